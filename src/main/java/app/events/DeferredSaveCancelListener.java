package app.events;

import android.content.DialogInterface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import privero.app.MainActivity;

/**
 * Counterpart of DeferredSaveClickListener for cancelling by back press or outside tap. The entry
 * is saved unless qrMode starts with "QRViewer".
 */
public final class DeferredSaveCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final String qrMode;
    public final View view;
    public final Date date;
    public final SimpleDateFormat format;

    public DeferredSaveCancelListener(
            final MainActivity activity, final String qrMode, final View view, final Date date, final SimpleDateFormat format) {
        this.activity = activity;
        this.qrMode = qrMode;
        this.view = view;
        this.date = date;
        this.format = format;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        if(!qrMode.startsWith("QRViewer")) {
            activity.saveQrImage(view, date, format);
        }
    }
}
