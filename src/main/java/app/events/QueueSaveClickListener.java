package app.events;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import privero.app.MainActivity;
import privero.app.UploadService;

/**
 * Queues the current task when a dialog button is pressed. Both switch branches run identical
 * code, so mode has no effect on the result.
 */
public final class QueueSaveClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final boolean queueNow;
    public final String qrMode;
    public final View view;
    public final Date date;
    public final SimpleDateFormat format;

    public QueueSaveClickListener(MainActivity activity, boolean queueNow, String qrMode, View view, Date date, SimpleDateFormat format, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.queueNow = queueNow;
        this.qrMode = qrMode;
        this.view = view;
        this.date = date;
        this.format = format;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // When queueNow is true, nothing happens. Only QR modes starting with "QRPriorityPre"
                // save the entry first, and the toast shows whether or not the task was enqueued.
                if(!queueNow) {
                    if(qrMode.startsWith("QRPriorityPre")) {
                        activity.saveQrImage(view, date, format);
                    }
                    if(activity.uploadService != null){
                        // Only enqueue while the upload service is available
                        UploadService.enqueue(activity.pendingStoredTask);
                    }
                    Toast.makeText(activity, "Task saved to queue", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                if(!queueNow) {
                    if(qrMode.startsWith("QRPriorityPre")) {
                        activity.saveQrImage(view, date, format);
                    }
                    if(activity.uploadService != null){
                        // Only enqueue while the upload service is available
                        UploadService.enqueue(activity.pendingStoredTask);
                    }
                    Toast.makeText(activity, "Task saved to queue", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
