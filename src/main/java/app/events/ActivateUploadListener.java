/*
 * Answers the AutoSend dialog when images are selected: mode 0 sends the selection and activates,
 * and any other mode first clears the selection and then activates. Both paths end in the same
 * uploadImages call, and they differ only in the answer string that is passed and appended to the
 * source.
 */
package app.events;

import android.content.DialogInterface;
import android.view.View;

import privero.app.MainActivity;

/** AutoSend with a selection: 0 uploads the selection and activates, 1 clears the selection and activates. */
public final class ActivateUploadListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final View view;
    public final boolean callAsScannedQR;
    public final String source;
    public final String label;
    public final boolean reverseSequence;
    public final boolean silent;
    public final int mode;

    public ActivateUploadListener(MainActivity activity, View view, boolean callAsScannedQR, String source, String label,
            boolean reverseSequence, boolean silent, int mode) {
        this.activity = activity;
        this.view = view;
        this.callAsScannedQR = callAsScannedQR;
        this.source = source;
        this.label = label;
        this.reverseSequence = reverseSequence;
        this.silent = silent;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The clicked button index is ignored; the mode fixed at construction picks the answer.
        String answer = mode == 0 ? "UploadNActivate" : "JustActivate";
        // Clearing the selection takes three steps: deselecting, updating the count display, and
        // swapping in the same adapter so the rows redraw without their selection marks.
        if (mode != 0) {
            activity.photoAdapter.deselectAll();
            activity.updateSelectionCount();
            activity.recyclerView.swapAdapter(activity.photoAdapter, false);
        }
        // the source keeps "AutoSend" and gets the answer, so the 3 s debounce of the first call does not apply
        activity.uploadImages(view, callAsScannedQR, source + " => " + answer, label, reverseSequence, answer, silent);
    }
}
