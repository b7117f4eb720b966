/*
 * Handles long presses on the main screen's send controls by asking to move the selected images.
 */
package app.events;

import android.app.AlertDialog;
import android.view.View;

import app.ui.ClickActionListener;
import main.PlainDialogListener;
import privero.app.MainActivity;

/**
 * Long press on the main screen's send controls (modes 0-12): offers to move the selected images
 * into Photos (ClickActionListener 3). Without a selection the press is left to the view.
 */
public final class MainLongClickListener implements View.OnLongClickListener {
    public final Object target;
    public final int mode;

    public MainLongClickListener(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public boolean onLongClick(View view) {
        if (!(target instanceof MainActivity)) {
            // A non-activity target, such as the PictureAdapter that thumbnails pass in, leaves
            // the press unconsumed.
            return false;
        }
        MainActivity activity = (MainActivity) target;
        int selected = activity.photoAdapter.countSelected();
        if (selected == 0) {
            // Returning false here lets the view handle the press normally.
            return false;
        }
        new AlertDialog.Builder(activity).setTitle("Move images")
                .setMessage("Move " + selected + " selected image(s) to Photos?")
                .setPositiveButton("Yes", new ClickActionListener(3, this))
                .setNegativeButton("No", new PlainDialogListener(13)).show();
        // True consumes the long press, so no click follows it.
        return true;
    }
}
