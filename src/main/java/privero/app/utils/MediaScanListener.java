/*
 * Logs two info lines for each finished media scan: the scanned path, then the URI the scanner
 * returned.
 */
package privero.app.utils;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    public final void onScanCompleted(String path, Uri uri) {
        AppLog.logInfo("mediaScan", "Scanned " + path + ":");
        AppLog.logInfo("mediaScan", "-> uri=" + uri);
    }
}
