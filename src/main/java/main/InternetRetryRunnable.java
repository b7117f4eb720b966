package main;

import android.view.View;

import privero.app.MainActivity;

/** "Retry" of the No Internet dialog during a send: the send runs again. */
public final class InternetRetryRunnable implements Runnable {
    public final MainActivity activity;
    public final View view;
    public final boolean callAsScannedQR;
    public final String label;
    public final boolean silent;

    public InternetRetryRunnable(MainActivity activity, View view, boolean callAsScannedQR, String label, boolean silent) {
        this.activity = activity;
        this.view = view;
        this.callAsScannedQR = callAsScannedQR;
        this.label = label;
        this.silent = silent;
    }

    @Override
    public void run() {
        activity.uploadImages(view, callAsScannedQR, "InternetRetry", label, false, null, silent);
    }
}
