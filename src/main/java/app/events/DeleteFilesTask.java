/*
 * Performs two steps of deleting remote .pix files, chosen by mode. Mode 0 runs on the UI thread
 * and shows a multi-choice dialog of the fetched file names. That dialog's Delete button hands the
 * choice to PixFileDialogClickListener. Mode 1 runs on a worker thread, sends the chosen names to
 * FileUtils.deleteRemoteFiles, and posts the responses or the IOException back to the UI thread
 * through TaskRunnable.
 */
package app.events;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import privero.app.utils.FileUtils;
import privero.app.utils.PixFile;

public final class DeleteFilesTask implements Runnable {
    public final int mode;
    public final String user;
    public final String pass;
    /**
     * Holds the full fetched list in mode 0 and only the chosen files in mode 1.
     */
    public final List sharedField;

    public DeleteFilesTask(List sharedField, FragmentActivity activity, String username, String password) {
        this.mode = 0;
        this.sharedField = sharedField;
        this.activity = activity;
        this.user = username;
        this.pass = password;
    }

    /**
     * Builds the mode 1 task; the list must contain PixFile entries, since only their names are
     * sent.
     */
    public DeleteFilesTask(String username, String password, ArrayList filesToDelete, FragmentActivity activity) {
        this.mode = 1;
        this.user = username;
        this.pass = password;
        this.sharedField = filesToDelete;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    List<PixFile> fileList = (List<PixFile>) this.sharedField;
                    String[] fileNames = new String[fileList.size()];
                    // Every entry starts unchecked. MultiChoiceListener writes each toggle into
                    // this same array, and the Delete listener reads it by index, so its indexes
                    // match fileList.
                    boolean[] selectionStates = new boolean[fileList.size()];

                    for (int i = 0; i < fileList.size(); i++) {
                        fileNames[i] = ((PixFile) fileList.get(i)).name;
                    }

                    // Show alert dialog with options to select files to delete
                    new AlertDialog.Builder(this.activity)
                            .setTitle("Select Files to Delete")
                            .setMultiChoiceItems(fileNames, selectionStates, new MultiChoiceListener(selectionStates))
                            .setPositiveButton("Delete", new app.events.PixFileDialogClickListener(selectionStates, fileList, this.activity, this.user, this.pass))
                            .setNegativeButton("Cancel", null)
                            .show();

                    break;
                }
            case 1:
                {
                    String user = (String) this.user;
                    String pass = (String) this.pass;
                    ArrayList<PixFile> fileList = (ArrayList<PixFile>) this.sharedField;
                    Activity activity = this.activity;

                    try {

                        // Call deleteRemoteFiles with the array of selected files to delete
                        Map<String, String> responses = (Map<String, String>) FileUtils.deleteRemoteFiles(user, pass, fileList.stream().map(file -> file.name).collect(java.util.stream.Collectors.toCollection(ArrayList::new)));

                        // The response map goes to TaskRunnable mode 3 on the UI thread; an
                        // IOException goes to mode 1 instead.
                        activity.runOnUiThread(new app.events.TaskRunnable(responses, activity, 3));

                    } catch (IOException e) {
                        final IOException exception = e;
                        activity.runOnUiThread(new app.events.TaskRunnable(activity, exception, 1));
                    }

                    break;
                }
            default:
                break;
        }
    }

    public final FragmentActivity activity;
}
