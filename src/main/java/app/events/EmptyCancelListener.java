/*
 * Cancel listener that takes no action; onCancel does not read the stored mode.
 */
package app.events;

import android.content.DialogInterface;

public final class EmptyCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;

    public EmptyCancelListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        // Cancelling needs no further action.
    }
}
