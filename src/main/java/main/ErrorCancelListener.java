/*
 * Refreshes the activity's selection count and toolbar when the dialog is cancelled, which happens
 * on back or a touch outside, not on button clicks.
 */
package main;

import android.content.DialogInterface;

import privero.app.MainActivity;

/** Back on the upload error dialog: the toolbar and counts are shown again for the next send. */
public final class ErrorCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final int mode;

    public ErrorCancelListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.updateSelectionCount();
        activity.updateToolbar();
    }
}
