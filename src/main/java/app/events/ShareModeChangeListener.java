/*
 * Listens for changes to the share-mode list setting. Modes 0 and 1 post their work to the
 * fragment's handler, while other modes apply the new mode at once and then check it. Every
 * non-null value is accepted.
 */
package app.events;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.io.Serializable;

import app.ui.PreferenceChangeListener;

public final class ShareModeChangeListener implements PreferenceChangeListener {
    public final int mode;
    public final SettingsFragment owner;
    public final ListPreference preference;

    public ShareModeChangeListener(SettingsFragment settingsFragment, ListPreference listPreference, int mode) {
        this.mode = mode;
        this.owner = settingsFragment;
        this.preference = listPreference;
    }

    @Override
public final boolean onPreferenceChange(Preference preference, Serializable serializable) {

    // A null new value returns false at once, and no mode does any work.
    boolean retval = true;

    // Returning false keeps the previous value stored.
    if (serializable == null) {
        retval = false;
        return retval;
    }

    switch (this.mode) {
        case 0:
            {
                // Modes 0 and 1 defer their work by 50 ms through TaskRunnable modes 4 and 5 and
                // return true before it runs.
                TaskRunnable runnable = new TaskRunnable(this, this.preference, 4);
                // The fragment's handler must exist by the time a change arrives.
                owner.handler.postDelayed(runnable, 50);
                break;
            }
        case 1:
            {
                TaskRunnable runnable = new TaskRunnable(this, this.preference, 5);
                owner.handler.postDelayed(runnable, 50);
                break;
            }
        default:
            {
                // Any other mode needs a String value. The value is applied immediately and then
                // checked against the preference's current state.
                String value = (String) serializable;
                owner.applyShareMode(value, true);
                // getValue still gives the old value here, because the new value is stored only
                // after this method returns true.
                owner.checkShareMode(this.preference.getValue());
                break;
            }
    }

    return retval;
}

}
