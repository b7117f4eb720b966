/*
 * Sends the gallery text by SMS through MessageBird to the number chosen in the country-code
 * picker. It then shows a toast with the result and the remaining balance.
 */
package app.events;

import android.content.DialogInterface;

import com.hbb20.CountryCodePicker;

import app.prefs.AppStorage;
import app.messages.ToastUtils;
import privero.app.MainActivity;
import privero.app.api.MessageBird;

/** "Send" in the QR dialog's SMS popup: sends the gallery link to the number picked there. */
public final class PopupDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final UploadTask task;
    public final CountryCodePicker ccp;
    public final String text;
    public final int mode;

    public PopupDialogListener(MainActivity activity, UploadTask task, CountryCodePicker ccp, String text, int mode) {
        this.activity = activity;
        this.task = task;
        this.ccp = ccp;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The full number includes the country code, with a leading plus sign.
        String number = ccp.getFullNumberWithPlus();
        // The number is stored on the upload task before sending, so it is kept even if the send
        // fails.
        task.mobileNumber = number;
        // The two values read from settings by resource id go to the sender together with the
        // number, the separate country code and the text; the boolean result picks the toast.
        if (MessageBird.SendViaMessageBird(AppStorage.getStringPref(2131755283), number,
                ccp.getSelectedCountryCodeWithPlus(), AppStorage.getStringPref(2131755284), text)) {
            // The balance text is appended directly after the number.
            ToastUtils.show(activity.phonePicker, "SMS sent to: " + number + MessageBird.MessageBird_RemainingBalance, false);
        } else {
            ToastUtils.show(activity.phonePicker, "Failed sending SMS to: " + number + MessageBird.MessageBird_RemainingBalance, false);
        }
    }
}
