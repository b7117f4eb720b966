/*
 * Routes a dialog button click to one of twenty-one private handlers, chosen by the actionId given
 * at construction; the pressed button index is passed along but no handler reads it. Three ids do
 * work: 8 dismisses the dialog, 13 empties the "Temp" and then the "Trash" folder through
 * FileUtils.cleanupFolderAll, and 16 empties "Photos". Every other id, including values outside 0
 * to 20, leaves the click with no effect. One instance always runs the same handler, so a dialog
 * that needs different behaviour per button needs one listener per button.
 */
package app.events;

import android.content.DialogInterface;

import privero.app.utils.FileUtils;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction and read on every click; it alone picks the handler, whichever button
     * fired.
     */
    public final int actionId;

    public DialogActionListener(int actionId) {
        this.actionId = actionId;
    }

    private final void handleAction0(DialogInterface dialog, int which) {
    }
    private final void handleAction1(DialogInterface dialog, int which) {
    }
    private final void handleAction2(DialogInterface dialog, int which) {
    }
    private final void handleAction3(DialogInterface dialog, int which) {
    }
    private final void handleAction4(DialogInterface dialog, int which) {
    }
    private final void handleAction5(DialogInterface dialog, int which) {
    }
    private final void handleAction6(DialogInterface dialog, int which) {
    }
    private final void handleAction7(DialogInterface dialog, int which) {
    }
    /**
     * Dismisses no matter which button was pressed, because the which argument is ignored.
     */
    private final void handleAction8(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    private final void handleAction9(DialogInterface dialog, int which) {
    }
    private final void handleAction10(DialogInterface dialog, int which) {
    }
    private final void handleAction11(DialogInterface dialog, int which) {
    }
    private final void handleAction12(DialogInterface dialog, int which) {
    }
    /**
     * Clears Temp before Trash; both calls run on every click, so a repeated click just repeats
     * the cleanup of both folders.
     */
    private final void handleAction13(DialogInterface dialog, int which) {
        FileUtils.cleanupFolderAll("Temp");
        FileUtils.cleanupFolderAll("Trash");
    }
    private final void handleAction14(DialogInterface dialog, int which) {
    }
    private final void handleAction15(DialogInterface dialog, int which) {
    }
    /**
     * Passes "Photos" as the folder name to the same FileUtils helper that action 13 uses for Temp
     * and Trash.
     */
    private final void handleAction16(DialogInterface dialog, int which) {
        FileUtils.cleanupFolderAll("Photos");
    }
    private final void handleAction17(DialogInterface dialog, int which) {
    }
    private final void handleAction18(DialogInterface dialog, int which) {
    }
    private final void handleAction19(DialogInterface dialog, int which) {
    }
    private final void handleAction20(DialogInterface dialog, int which) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Plain int switch over the fixed id; each case calls exactly one handler and breaks, so
        // no handler falls through into the next.
        switch (actionId) {
            case 0:
                handleAction0(dialog, which);
                break;
            case 1:
                handleAction1(dialog, which);
                break;
            case 2:
                handleAction2(dialog, which);
                break;
            case 3:
                handleAction3(dialog, which);
                break;
            case 4:
                handleAction4(dialog, which);
                break;
            case 5:
                handleAction5(dialog, which);
                break;
            case 6:
                handleAction6(dialog, which);
                break;
            case 7:
                handleAction7(dialog, which);
                break;
            case 8:
                handleAction8(dialog, which);
                break;
            case 9:
                handleAction9(dialog, which);
                break;
            case 10:
                handleAction10(dialog, which);
                break;
            case 11:
                handleAction11(dialog, which);
                break;
            case 12:
                handleAction12(dialog, which);
                break;
            case 13:
                handleAction13(dialog, which);
                break;
            case 14:
                handleAction14(dialog, which);
                break;
            case 15:
                handleAction15(dialog, which);
                break;
            case 16:
                handleAction16(dialog, which);
                break;
            case 17:
                handleAction17(dialog, which);
                break;
            case 18:
                handleAction18(dialog, which);
                break;
            case 19:
                handleAction19(dialog, which);
                break;
            case 20:
                handleAction20(dialog, which);
                break;
            // Ids below 0 or above 20 land here and are silently ignored rather than raising an
            // error.
            default:
                break;
        }
    }
}
