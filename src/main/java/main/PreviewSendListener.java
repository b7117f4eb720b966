package main;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.prefs.AppStorage;
import privero.app.MainActivity;

/** Send button of the SMS preview: keeps the edited texts, then sends without showing the preview again. */
public final class PreviewSendListener implements View.OnClickListener {
    public final MainActivity activity;
    public final CheckBox stopCheckBox;
    public final EditText textMessage;
    public final EditText numberText;
    public final String label;
    public final boolean silent;
    public final AlertDialog dialog;

    public PreviewSendListener(MainActivity activity, CheckBox stopCheckBox, EditText textMessage, EditText numberText, String label,
            boolean silent, AlertDialog dialog) {
        this.activity = activity;
        this.stopCheckBox = stopCheckBox;
        this.textMessage = textMessage;
        this.numberText = numberText;
        this.label = label;
        this.silent = silent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (stopCheckBox.isChecked()) {
            AppStorage.putBooleanPref(2131755305, Boolean.TRUE);
        }
        // the fields were filled from these two settings
        AppStorage.putStringPref(2131755283, textMessage.getText().toString());
        AppStorage.putStringPref(2131755284, numberText.getText().toString());
        dialog.dismiss();
        activity.uploadImages(activity.statusText1, true, "PreviewSend", label, false, null, silent);
    }
}
