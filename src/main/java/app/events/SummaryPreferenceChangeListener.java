/*
 * Writes a changed preference value as text into the edit-text preference, then schedules a click
 * on the summary preference 50 ms later through the fragment's handler. The two modes differ only
 * in the mode passed to PreferenceRefreshTask, and both always return true.
 */
package app.events;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.io.Serializable;

import app.ui.PreferenceChangeListener;

public final class SummaryPreferenceChangeListener implements PreferenceChangeListener {
    public final int mode;
    public final SettingsFragment owner;
    public final EditTextPreference editPreference;
    public final Preference summaryPreference;

    public SummaryPreferenceChangeListener(SettingsFragment settingsFragment, EditTextPreference editTextPreference, Preference summaryPreference, int mode) {
        this.mode = mode;
        this.owner = settingsFragment;
        this.editPreference = editTextPreference;
        this.summaryPreference = summaryPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Serializable serializable) {
        switch (this.mode) {
            case 0:
                {
                    boolean retval = true;

                    // toString is called on the new value, so a null value throws
                    // NullPointerException here.
                    editPreference.setText(serializable.toString());

                    // Refresh the summary preference after a short delay
                    PreferenceRefreshTask runnable = new PreferenceRefreshTask(0, summaryPreference);
                    // Posting the click instead of making it now lets the current change callback
                    // finish first; postDelayed counts the 50 in milliseconds.
                    owner.handler.postDelayed(runnable, 50);

                    return retval;
                }
            default:
                {
                    boolean retval = true;

                    editPreference.setText(serializable.toString());

                    // Refresh the summary preference after a short delay
                    PreferenceRefreshTask runnable = new PreferenceRefreshTask(1, summaryPreference);
                    owner.handler.postDelayed(runnable, 50);

                    return retval;
                }
        }
    }
}
