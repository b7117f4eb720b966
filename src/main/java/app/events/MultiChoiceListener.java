package app.events;

import android.content.DialogInterface;

/**
 * Copies each checkbox change into the shared array, keeping it in step with what the dialog
 * shows.
 */
public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] selections;

    public MultiChoiceListener(boolean[] selectionStates) {
        this.selections = selectionStates;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean bl) {
        ((boolean[]) this.selections)[i] = bl;
    }
}
