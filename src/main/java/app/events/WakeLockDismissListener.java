/*
 * Releases the send-time locks when the dialog of a cancelled upload closes.
 */
package app.events;

import android.content.DialogInterface;

import privero.app.MainActivity;

/**
 * Closing the progress dialog of a cancelled upload releases the wake lock and the orientation
 * lock taken at the send's start; a finished upload releases them in onPostExecute.
 */
public final class WakeLockDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int mode;

    public WakeLockDismissListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        UploadTask task = activity.uploadTask;
        // An upload that has not been cancelled keeps both locks here.
        if (task != null && task.isCancelled()) {
            activity.wakeLock.release();
            activity.lockOrientation(false);
        }
    }
}
