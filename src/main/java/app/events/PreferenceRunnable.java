/*
 * Scrolls the settings list to one preference when it is posted after the list has been built.
 */
package app.events;

import androidx.preference.Preference;

/** Brings a preference into view once the settings list has been (re)built; mode 0 after navigation, mode 1 after a rebuild. */
public final class PreferenceRunnable implements Runnable {
    public final SettingsFragment fragment;
    public final Preference preference;
    public final int mode;

    public PreferenceRunnable(SettingsFragment fragment, Preference preference, int mode) {
        this.fragment = fragment;
        this.preference = preference;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Both modes do the same thing; only the time of posting differs.
        fragment.scrollToPreference(preference);
    }
}
