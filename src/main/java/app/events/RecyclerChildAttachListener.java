/*
 * Attaches per-row handlers as settings rows are attached to the list. Each row's adapter position
 * is mapped back to its preference, so categories and hinted rows get their handlers.
 */
package app.events;

import android.app.AlertDialog;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.recyclerview.widget.RecyclerView;

/** On each settings row shown: a category header toggles its settings when tapped; a row with a hint shows it on a long press. */
public final class RecyclerChildAttachListener implements RecyclerView.OnChildAttachStateChangeListener {
    public final SettingsFragment fragment;
    public final RecyclerView recyclerView;

    public RecyclerChildAttachListener(SettingsFragment fragment, RecyclerView recyclerView) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onChildViewAttachedToWindow(View view) {
        // For a view that is not bound to an adapter item, this gives -1.
        int position = recyclerView.getChildAdapterPosition(view);
        // The new one-element array is the running counter the lookup advances as it walks the
        // preference tree, so each lookup starts at 0.
        Preference preference = SettingsFragment.findPreferenceByPosition(fragment.getPreferenceScreen(), position, new int[]{0});
        if (preference instanceof PreferenceCategory) {
            // Tapping a category header goes to DialogClickListener mode 1 with that category.
            view.setOnClickListener(new DialogClickListener(this, preference, 1));
        } else if (preference != null && fragment.hints.containsKey(preference.getKey())) {
            String hint = fragment.hints.get(preference.getKey());
            // The lambda captures this row's hint and title at attach time.
            view.setOnLongClickListener(v -> {
                new AlertDialog.Builder(v.getContext()).setTitle(preference.getTitle()).setMessage(hint).setPositiveButton("OK", null).show();
                return true;
            });
        }
    }

    @Override
    public final void onChildViewDetachedFromWindow(View view) {
        // The long-press handler is cleared on detach, so a recycled view does not show another
        // row's hint.
        view.setOnLongClickListener(null);
    }
}
