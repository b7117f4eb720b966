/*
 * Reacts to a dialog being cancelled, according to mode. Mode 0 starts a CancelTask thread given
 * this listener, mode 1 logs the cancel under the activity's log tag, and any other mode does
 * nothing.
 */
package app.events;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.hbb20.CountryCodePicker;

import privero.app.MainActivity;
import privero.app.utils.AppLog;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final KeyEvent.Callback callback;

    public DialogCancelListener(KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        switch (this.mode) {
            case 0:
                // Start a background thread for the cancel action
                new CancelTask(this).start();
                break;
            case 1:

                String tag = "Upload ErrorDialog";
                // Mode 1 requires the callback to be a MainActivity; any other type makes this
                // cast throw ClassCastException.
                AppLog.logInfo(((MainActivity) this.callback).logTag, tag + " -> Cancel");
                break;
            default:
                break;


        }
    }
}
