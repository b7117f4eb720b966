package main;

import android.content.DialogInterface;

import app.events.UploadTask;
import privero.app.MainActivity;

/** "Yes" on "Show QR Code": opens the QR dialog of the sent gallery. */
public final class ShowQrListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final String count;
    public final UploadTask task;
    public final int mode;

    public ShowQrListener(MainActivity activity, String url, String count, UploadTask task, int mode) {
        this.activity = activity;
        this.url = url;
        this.count = count;
        this.task = task;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showQrCode(url, count, task);
    }
}
