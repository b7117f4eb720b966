/*
 * Handles the button of two .pix file dialogs, according to mode. Mode 0 takes the clicked index
 * into the file names, downloads that file into the hidden storage directory and passes it to the
 * settings fragment's importSettings. Any IOException in mode 0 ends in an error dialog. Mode 1
 * collects the files whose checkbox is set and deletes them on a new thread through
 * DeleteFilesTask. If none are set, it posts DeferredTask mode 2 instead.
 */
package app.events;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.messages.ToastUtils;
import app.prefs.AppStorage;
import privero.app.utils.FileUtils;
import privero.app.utils.PixFile;

public final class PixFileDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Holds a SettingsHandler in mode 0 and the selection array in mode 1; items holds the name
     * array or the PixFile list, indexed in step with it.
     */
    public final Object source;
    public final Object items;
    public final String user;
    public final String pass;

    public PixFileDialogClickListener(SettingsHandler settingsHandler, String[] fileArray, String username, String password, FragmentActivity activity) {
        this.mode = 0;
        this.source = settingsHandler;
        this.items = fileArray;
        this.user = username;
        this.pass = password;
        this.activity = activity;
    }

    public PixFileDialogClickListener(boolean[] selectionStates, List pixFileList, FragmentActivity activity, String username, String password) {
        this.mode = 1;
        this.source = selectionStates;
        this.items = pixFileList;
        this.activity = activity;
        this.user = username;
        this.pass = password;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        switch (this.mode) {
            case 0:
                String vuser = this.user;
                String vpass = this.pass;
                SettingsHandler settingsHandler = (SettingsHandler) source;

                {
                    // The click index selects the file, so the dialog must list its names in
                    // fileArray order.
                    String pixFileName = ((String[]) this.items)[i];

                    File download_to = new File(AppStorage.getStorageDirectory("Hidden", false), pixFileName);
                    // Trial.pix, in any letter case, is downloaded with fixed Trial credentials
                    // instead of the user's.
                    boolean trialFile = pixFileName.equalsIgnoreCase("Trial.pix");
                    SettingsFragment fragment = settingsHandler.settingsFragment;

                    try {

                        // Resolving "." inside the directory yields its canonical path. The
                        // trailing separator keeps a sibling directory whose name merely starts
                        // with the same characters from passing the prefix test.
                        String basePath = new File(AppStorage.getStorageDirectory("Hidden", false), ".").getCanonicalPath();
                        if (!basePath.endsWith(File.separator)) {
                            basePath = basePath + File.separator;
                        }
                        // A name such as ../x.pix resolves outside the directory and is rejected
                        // before any download.
                        if (!download_to.getCanonicalPath().startsWith(basePath)) {
                            throw new IOException("Invalid file name: " + pixFileName);
                        }

                        if (trialFile) {
                            FileUtils.downloadFile(download_to, pixFileName, "Trial", "Trial");
                            // The toast is shown before the import, so it appears even when the
                            // import then fails.
                            ToastUtils.show(fragment.getView(), "Downloaded Trial.pix", false);
                        } else {
                            FileUtils.downloadFile(download_to, pixFileName, vuser, vpass);
                            ToastUtils.show(fragment.getView(), "Downloaded " + download_to.getName(), false);
                        }

                        // Import the downloaded settings
                        try {
                            try (FileInputStream fis = new FileInputStream(download_to)) {
                                fragment.importSettings(fis);
                            }
                        } catch (InterruptedException ex) {
                            // An interrupted import is rewrapped as an IOException so that it
                            // reaches the same error dialog.
                            throw new IOException(ex);
                        }

                    } catch (IOException e) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Error")
                                .setMessage("Failed downloading settings:\n" + e.getMessage())
                                .setPositiveButton("OK", null)
                                .show();
                    }

                }

                break;

            default:

                List<PixFile> filesToDelete = new ArrayList<>();
                // Index i of the selection array matches index i of the list, because both were
                // built from the same fetched list.
                for (int index = 0; index < ((boolean[]) this.source).length; index++) {
                    if (((boolean[]) this.source)[index]) {
                        filesToDelete.add(((List<PixFile>) this.items).get(index));
                    }
                }

                // No files selected
                if (filesToDelete.isEmpty()) {

                    activity.runOnUiThread(new app.events.DeferredTask(2, activity));
                } else {
                    // Start a background thread to delete the selected files
                    Thread deleteThread = new Thread(new DeleteFilesTask(user, pass, (ArrayList<PixFile>) filesToDelete, activity));
                    // DeleteFilesTask mode 1 blocks on deleteRemoteFiles and posts its result back
                    // itself with runOnUiThread.
                    deleteThread.start();
                }

                break;
        }
    }

    public final FragmentActivity activity;
}
