/*
 * Watches the settings search box and, after each edit, passes the whole text to the settings
 * fragment's filter.
 */
package app.events;

import android.text.Editable;
import android.text.TextWatcher;

import privero.app.SettingsActivity;

/** The settings search box: each edit filters the settings to the typed text. */
public final class MultiTextWatcher implements TextWatcher {
    public final int mode;
    public final SettingsActivity activity;

    public MultiTextWatcher(int mode, SettingsActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        SettingsFragment fragment = activity.settingsFragment;
        // Nothing happens before the fragment exists or before its preference list has been
        // collected.
        if (fragment != null && !fragment.allPrefs.isEmpty()) {
            // The text is kept in currentKey as well as used right away to select matches.
            fragment.currentKey = s.toString();
            fragment.selectKey(s.toString());
        }
    }
}
