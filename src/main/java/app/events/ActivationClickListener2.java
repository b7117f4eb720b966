package app.events;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.prefs.AppStorage;

/** OK of the ID dialog: stores the new id, shows it on the licence dialog and closes. */
public final class ActivationClickListener2 implements View.OnClickListener {
    public final EditText editText;
    public final TextView idText;
    public final AlertDialog dialog;

    public ActivationClickListener2(EditText editText, TextView idText, AlertDialog dialog) {
        this.editText = editText;
        this.idText = idText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String id = editText.getText().toString();
        AppStorage.putLocalStringPref(2131755300, id);
        idText.setText("PixId: " + id);
        dialog.dismiss();
    }
}
