/*
 * When the dialog button is pressed, saves the QR image through the activity and then opens a
 * second dialog for sending an SMS. That dialog uses a country code picker prefilled with a phone
 * number. Its Send button passes the task, picker and text to PopupDialogListener with mode 2, and
 * its Cancel button uses CancelButtonListener with 7.
 */
package app.events;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.hbb20.CountryCodePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

import privero.app.MainActivity;
import privero.app.R;
import app.prefs.AppStorage;

public final class SendSmsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final View view;
    public final Date date;
    public final SimpleDateFormat format;
    public final String text;
    public final UploadTask task;

    public SendSmsClickListener(
            final MainActivity activity, final View view, final Date date,
            final SimpleDateFormat format, final String text, final String removed, final UploadTask task) {
        this.activity = activity;
        this.view = view;
        this.date = date;
        this.format = format;
        this.text = text;
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Saving happens before the SMS dialog is shown, so the image stays saved even if that
        // dialog is cancelled.
        activity.saveQrImage(view, date, format);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Send SMS");

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_with_ccp, null);
        alert.setView(dialogView);

        final CountryCodePicker ccp = dialogView.findViewById(R.id.ccp);
        // Registering the EditText lets the picker combine the selected country code with the
        // typed carrier number.
        ccp.registerCarrierNumberEditText((EditText) dialogView.findViewById(R.id.editText));
        // The preferred country comes from whatever is currently selected in the activity's own
        // phone picker.
        ccp.setCountryPreference(activity.phonePicker.getSelectedCountryNameCode());

        // Use the stored number, falling back to the other one when it is empty
        if (!AppStorage.getBooleanPref(R.string.country_detection_string)) {
            // With country detection off, the stored number replaces task.mobileNumber;
            // pref_num_1 is used only when pref_num_2 is exactly empty. With detection on,
            // task.mobileNumber is used unchanged.
            task.mobileNumber = AppStorage.getStringPref(R.string.pref_num_2);
            // This writes into the shared task object, so PopupDialogListener and any later user
            // of task see the number chosen here.
            if (AppStorage.getStringPref(R.string.pref_num_2).equalsIgnoreCase(""))
                task.mobileNumber = AppStorage.getStringPref(R.string.pref_num_1);
        }

        // This runs after the preference branch, so the picker shows whichever value that branch
        // left in task.mobileNumber.
        ccp.setFullNumber(task.mobileNumber);

        alert.setPositiveButton("Send", new PopupDialogListener(activity, task, ccp, text, 2));
        alert.setNegativeButton("Cancel", new CancelButtonListener(7));
        alert.show();
    }
}
