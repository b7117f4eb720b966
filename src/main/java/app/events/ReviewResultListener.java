package app.events;

import android.widget.Toast;

import callbacks.ResultCallback;
import privero.app.MainActivity;

/**
 * Mode 1 is the edit flow and any other mode is the review flow. The two differ only in the cancel
 * message.
 */
public final class ReviewResultListener implements ResultCallback {
    public final MainActivity activity;
    public final int mode;
    public ReviewResultListener(MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }
    @Override
    public void showResult(String[] fields, boolean ok) {
        switch(mode){
            default:
                if (ok) {
                    // When ok is true, fields must hold at least three entries. For example, "7",
                    // "x", "555" become "Sequence#: 7;Extra Info: x;Mobile: 555".
                    this.activity.updateRecord("Sequence#: " + fields[0] + ";Extra Info: " + fields[1] + ";Mobile: " + fields[2]);
                } else {
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(this.activity, "Review cancelled. No changes made.", 0).show();
                }
                break;
            case 1:
                if (ok) {
                    this.activity.updateRecord("Sequence#: " + fields[0] + ";Extra Info: " + fields[1] + ";Mobile: " + fields[2]);
                } else {
                    Toast.makeText(this.activity, "Edit cancelled. No changes made.", 0).show();
                }
                break;
        }
    }

}
