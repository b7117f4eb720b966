/*
 * Mirrors each checkbox toggle of a multi-choice dialog into the shared selections array. Any code
 * holding the same array then reads the current choice without querying the dialog.
 */
package app.events;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] selections;

    public MultiChoiceListener(boolean[] selectionStates) {
        this.selections = selectionStates;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        this.selections[which] = isChecked;
    }
}
