package main;

import android.content.DialogInterface;
import android.content.Intent;

import org.primftpd.util.ServicesStartStopUtil;

import java.io.File;

import app.events.UploadTask;
import app.prefs.AppStorage;
import privero.app.MainActivity;
import privero.app.UploadService;
import privero.app.utils.FileUtils;

/** Buttons of MainActivity's dialogs that act on the activity; the mode names the button. */
public final class MainDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public MainDialogListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: // "OK" on "License expired"
                activity.showLicenseDialog(false);
                break;
            case 1: // "Cancel" on the QR code of a task not yet queued
                FileUtils.deleteStoredTask(activity.pendingStoredTask);
                activity.updateSelectionCount();
                activity.updateToolbar();
                break;
            case 2: // "Send never shown": send the stored task now
                activity.sendStoredTask(UploadTask.currentTask = activity.pendingStoredTask, false);
                break;
            case 3: // "Authenticate"
                activity.onOptionsItemSelected(activity.menu.findItem(2131296423));
                break;
            case 4: // "API Key": the key is entered in Settings
                activity.onOptionsItemSelected(activity.menu.findItem(2131296419));
                break;
            case 5: // Clear Stored Tasks
                File[] tasks = AppStorage.getStorageDirectory("StoredTasks", false).listFiles();
                if (tasks != null) {
                    for (File task : tasks) {
                        FileUtils.deleteRecursively(task);
                    }
                }
                activity.updateSelectionCount();
                activity.updateToolbar();
                break;
            case 6: // Clear Labels
                File[] labels = AppStorage.getStorageDirectory("Settings", false).listFiles();
                if (labels != null) {
                    for (File label : labels) {
                        if (label.getName().startsWith("GalleryLabel_")) {
                            label.delete();
                        }
                    }
                }
                break;
            case 7: // Exit: stop the FTP server and Background Send, then close
                if (ServicesStartStopUtil.checkServicesRunning(activity).atLeastOneRunning()) {
                    ServicesStartStopUtil.stopServers(activity);
                }
                if (activity.serviceBound) {
                    activity.unbindService(activity.serviceConnection);
                    activity.serviceBound = false;
                }
                activity.stopService(new Intent(activity, UploadService.class));
                activity.uploadService = null;
                activity.finish();
                break;
            case 8: // Send the saved tasks
                activity.sendStoredTasks();
                break;
            case 9: // "Retry" after a failed direct send
                activity.uploadImages(activity.statusText1, true, "Retry", activity.uploadTask.processingLabel, false, null, true);
                break;
            case 10: // "Save" the failed direct send as a stored task
                activity.storeTask(activity.newFiles, activity.uploadTask.URLParams);
                break;
            default: // "OK"
                dialog.dismiss();
                break;
        }
    }
}
