package app.events;

import android.content.DialogInterface;

/** OK (2) and Cancel (3) of the ID dialog: closes it; OK is replaced after show(). */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public ChoiceClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
