package main;

import android.content.DialogInterface;
import android.view.View;

import privero.app.MainActivity;

/** "OK" on "Missing ...": sends anyway, past the mandatory check. */
public final class MissingInfoListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final View view;
    public final boolean callAsScannedQR;
    public final String source;
    public final String processingLabel;
    public final boolean reverseSequence;
    public final String forceAsAutoSend;

    public MissingInfoListener(MainActivity activity, View view, boolean callAsScannedQR, String source, String processingLabel,
            boolean reverseSequence, String forceAsAutoSend) {
        this.activity = activity;
        this.view = view;
        this.callAsScannedQR = callAsScannedQR;
        this.source = source;
        this.processingLabel = processingLabel;
        this.reverseSequence = reverseSequence;
        this.forceAsAutoSend = forceAsAutoSend;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.uploadImages(view, callAsScannedQR, source, processingLabel, reverseSequence, forceAsAutoSend, true);
    }
}
