/*
 * Confirm handler of a rename dialog. It moves the file to the name typed in the text field,
 * within the same folder. It then copies the adapter's stored state for the old path to the new
 * path and updates the item's name and location data. Finally it either sets the action bar
 * subtitle in the QR interface or reloads the gallery.
 */
package app.events;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import app.gallery.picture.PhotoAdapter;
import privero.app.MainActivity;
import privero.app.utils.FileUtils;

public final class RenameListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    public final File file;
    public final PhotoAdapter adapter;
    public final int position;
    public final boolean isQRInterface;
    public RenameListener(MainActivity activity, EditText editText, File file, PhotoAdapter photoAdapter, int position, boolean isQRInterface) {
        this.activity = activity;
        this.nameField = editText;
        this.file = file;
        this.adapter = photoAdapter;
        this.position = position;
        this.isQRInterface = isQRInterface;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String new_name = nameField.getText().toString();
        File old_file = file;
        // The typed text is used as given, as a file name inside the old file's folder.
        File new_file = new File(old_file.getParentFile(), new_name);
        FileUtils.moveFile(old_file, new_file);
        // The selection is read before anything changes so it can be stored again for the same
        // position.
        boolean selected = this.adapter.isSelected(this.position);
        // carry the state stored for the old path over to the new path
        boolean state = false;
        Iterator iterator = this.adapter.starredPaths.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Path matching ignores case, so a TRUE stored for "/pics/IMG.JPG" is carried over
            // when renaming "/pics/img.jpg". Only the first match counts, and false is used when
            // nothing matches.
            if (((String) entry.getKey()).equalsIgnoreCase(old_file.getPath())) {
                state = (Boolean) entry.getValue();
                break;
            }
        }
        // The old path's entry is kept; the new path gets the value that was found.
        this.adapter.starredPaths.put(new_file.getPath(), state);
        this.adapter.selectedStates.put(this.position, selected);
        this.adapter.getItem(this.position).name = new_file.getName();
        // Location data is read again from the renamed file's path.
        this.adapter.getItem(this.position).loadExifLocation(new_file.getPath());
        // In the QR interface only the action bar title shows the new name. Otherwise the selection is
        // put back and the gallery is reloaded.
        if (this.isQRInterface) {
            String name = new_file.getName();
            this.activity.getSupportActionBar().setSubtitle(name);
        } else {
            this.adapter.selectedStates.put(this.position, selected);
            this.activity.reloadImages(-1);
        }
    }
}
