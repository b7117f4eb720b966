/*
 * Records a checkbox toggle in a MultiChoiceDialog by adding or removing the entry value at the
 * clicked index in selectedValues. The changed flag turns true once any add or remove actually
 * alters the set.
 */
package app.ui;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final MultiChoiceDialog object;


    public MultiChoiceListener(MultiChoiceDialog dialog) {
        this.object = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        boolean changed;
        MultiChoiceDialog dialog = this.object;
        // Keep track of whether the selection differs from the initial one
        if (isChecked) {
            // The non-short-circuit | makes add or remove run even when changed is already true;
            // || would skip updating the set.
            changed = dialog.changed | dialog.selectedValues.add(dialog.entryValues[which].toString());
        } else {
            changed = dialog.changed | dialog.selectedValues.remove(dialog.entryValues[which].toString());
        }
        dialog.changed = changed;
    }
}
