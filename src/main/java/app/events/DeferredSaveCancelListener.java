package app.events;

import android.content.DialogInterface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import privero.app.MainActivity;

/**
 * Counterpart of DeferredSaveClickListener for cancelling by back press or outside tap. The entry
 * is saved unless number starts with "QRViewer".
 */
public final class DeferredSaveCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final String number;
    public final View view;
    public final Date date;
    public final SimpleDateFormat format;

    public DeferredSaveCancelListener(
            final MainActivity activity, final String number, final View view, final Date date, final SimpleDateFormat format) {
        this.activity = activity;
        this.number = number;
        this.view = view;
        this.date = date;
        this.format = format;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        if(!number.startsWith("QRViewer")) {
            activity.saveQrImage(view, date, format);
        }
    }
}
