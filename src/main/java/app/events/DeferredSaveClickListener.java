package app.events;

import android.content.DialogInterface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import privero.app.MainActivity;

/**
 * Saves the entry when the dialog button is pressed, unless qrMode starts with "QRViewer". For
 * those, pressing the button saves nothing.
 */
public final class DeferredSaveClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String qrMode;
    public final View view;
    public final Date date;
    public final SimpleDateFormat format;

    public DeferredSaveClickListener(
            final MainActivity activity, final String qrMode, final View view, final Date date, final SimpleDateFormat format) {
        this.activity = activity;
        this.qrMode = qrMode;
        this.view = view;
        this.date = date;
        this.format = format;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(!qrMode.startsWith("QRViewer")) {
            activity.saveQrImage(view, date, format);
        }
    }
}
