package main;

import android.content.DialogInterface;

/** Cancel, No and OK buttons of MainActivity's question dialogs: closes the dialog. */
public final class SimpleDialogListener implements DialogInterface.OnClickListener {
    public final int code;

    public SimpleDialogListener(int code) {
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
