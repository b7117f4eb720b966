package main;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import privero.app.MainActivity;

/** Row of the label list shown before a send: the send goes on with the chosen label; CANCEL only closes. */
public final class SendLabelClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final String[] cmds;
    public final Dialog dialog;
    public final View view;
    public final boolean callAsScannedQR;
    public final String source;
    public final boolean silent;

    public SendLabelClickListener(MainActivity activity, String[] cmds, Dialog dialog, View view, boolean callAsScannedQR,
            String source, boolean silent) {
        this.activity = activity;
        this.cmds = cmds;
        this.dialog = dialog;
        this.view = view;
        this.callAsScannedQR = callAsScannedQR;
        this.source = source;
        this.silent = silent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        dialog.dismiss();
        String label = cmds[position];
        if (!label.equalsIgnoreCase("CANCEL")) {
            // a new source, so the 3 s debounce of the first call does not swallow this one
            activity.uploadImages(view, callAsScannedQR, source + " => " + label, label, false, null, silent);
        }
    }
}
