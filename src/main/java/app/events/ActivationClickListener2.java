/*
 * Saves the PixId typed into the change dialog, shows it and closes the dialog, in that order.
 */
package app.events;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.prefs.AppStorage;

/** OK of the "change PixId" dialog: stores the new PixId in both stores (the licence check reads the local one), shows it and closes the dialog. */
public final class ActivationClickListener2 implements View.OnClickListener {
    public final EditText editText;
    public final TextView pixIdText;
    public final AlertDialog dialog;

    public ActivationClickListener2(EditText editText, TextView pixIdText, AlertDialog dialog) {
        this.editText = editText;
        this.pixIdText = pixIdText;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Surrounding spaces are trimmed, so input that is all spaces is stored as an empty PixId.
        String pixId = editText.getText().toString().trim();
        // The same resource key is written to both stores, so the two stores hold the same value.
        AppStorage.putStringPref(2131755300, pixId);
        AppStorage.putLocalStringPref(2131755300, pixId);
        pixIdText.setText("PixId: " + pixId);
        // The dialog is dismissed only after both stores and the label have been updated.
        dialog.dismiss();
    }
}
