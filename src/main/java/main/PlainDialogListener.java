package main;

import android.content.DialogInterface;

/** Button of an information dialog: closes the dialog; the code only tells the buttons apart. */
public final class PlainDialogListener implements DialogInterface.OnClickListener {
    public final int code;

    public PlainDialogListener(int code) {
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
