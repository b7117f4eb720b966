/*
 * Accepts files whose name starts with "GalleryLabel_" and ends with ".json", case-sensitively,
 * e.g. "GalleryLabel_x.json" but not "gallerylabel_x.JSON".
 */
package app.events;

import java.io.File;
import java.io.FileFilter;

public final class LabelFileFilter implements FileFilter {
    public final int mode;

    public LabelFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File f) {
        // Both branches apply the identical test, so the mode value does not change the result.
        switch (mode) {
            case 0:
                return f.getName().startsWith("GalleryLabel_") && f.getName().endsWith(".json");
            default:
                return f.getName().startsWith("GalleryLabel_") && f.getName().endsWith(".json");
        }
    }
}
