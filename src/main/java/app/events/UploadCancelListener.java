/*
 * Cancels the running upload when its progress dialog is cancelled.
 */
package app.events;

import android.content.DialogInterface;

import privero.app.MainActivity;

/** Back on the upload progress dialog cancels the upload. */
public final class UploadCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final UploadTask task;

    public UploadCancelListener(MainActivity activity, UploadTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // UploadTask.onCancelled reports the cancelled run to the activity
        task.cancel(true);
    }
}
