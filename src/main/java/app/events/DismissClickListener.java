/*
 * Dialog button handler whose mode decides whether a click closes the dialog. Modes 0 and 2 leave
 * the dialog open, while mode 1, mode 3 and any other value dismiss it.
 */
package app.events;

import android.content.DialogInterface;



public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DismissClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {

        switch (this.mode) {
            case 0:
                return;
            case 1:
                d.dismiss();

                break;
            case 2:
                break;
            case 3:
                d.dismiss();

                break;
            default:

                d.dismiss();

                break;
        }
    }
}
