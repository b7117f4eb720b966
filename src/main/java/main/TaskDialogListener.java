package main;

import android.content.DialogInterface;

import app.events.UploadTask;
import privero.app.MainActivity;
import privero.app.utils.StoredTask;

/** Mode 1: "Cancel" on the progress dialog cancels the UploadTask. Mode 3: "Retry" resends the StoredTask. */
public final class TaskDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object task;
    public final int mode;

    public TaskDialogListener(MainActivity activity, Object task, int mode) {
        this.activity = activity;
        this.task = task;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode == 3) {
            activity.sendStoredTask(UploadTask.currentTask = (StoredTask) task, false);
        } else {
            // UploadTask.onCancelled reports the cancelled run to the activity
            ((UploadTask) task).cancel(true);
        }
    }
}
