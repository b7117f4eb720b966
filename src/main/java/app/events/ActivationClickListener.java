/*
 * Handles the activation button of the key dialog. It saves the typed key as a local preference
 * and runs a license check. On an "ok" response it closes the key dialog and the activity's
 * license dialog, thanks the user and rebuilds the toolbar. On any other response it only shows a
 * hint toast.
 */
package app.events;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import app.messages.ToastUtils;
import app.prefs.AppStorage;
import privero.app.MainActivity;
import privero.app.R;
import privero.app.utils.FileUtils;

public final class ActivationClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText keyInput;
    public final AlertDialog dialog;
    public final View anchorView;

    public ActivationClickListener(MainActivity mainActivity, EditText editText, AlertDialog alertDialog, View view) {
        this.activity = mainActivity;
        this.keyInput = editText;
        this.dialog = alertDialog;
        this.anchorView = view;
    }

    @Override
    public final void onClick(View v) {
        File file = MainActivity.sharedFile;
        MainActivity activity = this.activity;


        // The key is saved before the check runs, and it stays saved even when the check does not
        // return ok.
        AppStorage.putLocalStringPref(R.string.localpref_pkey, this.keyInput.getText().toString());


        String statusResponse = FileUtils.checkLicense(0, 0, "Activation", "") ;
        // Only a response equal to "ok", ignoring case, counts as activated; any other text is
        // treated as a failed activation.
        Boolean isActivated = statusResponse.equalsIgnoreCase("ok");

        if (!isActivated) {

            // No toast is shown when the listener was built without an anchor view; the same holds
            // for the thank-you toast below.
            if ( this.anchorView != null)
                ToastUtils.show(this.anchorView, "Please enter a valid PixKey", false);

        } else {
            // Both the key dialog and the license dialog close before the toolbar is rebuilt.
            this.dialog.dismiss();

            activity.licenseDialog.dismiss();

            if ( this.anchorView != null)
                ToastUtils.show(this.anchorView, "Thank you for your activation", false);

            activity.updateToolbar();
        }
    }
}
