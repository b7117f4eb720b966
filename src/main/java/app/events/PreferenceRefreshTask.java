/*
 * When run, it simulates a click on the given preference through performClick; both mode values do
 * the same thing.
 */
package app.events;

import androidx.preference.Preference;

public final class PreferenceRefreshTask implements Runnable {
    public final int mode;
    public final Preference preference;

    public PreferenceRefreshTask(int mode, Preference preference) {
        this.mode = mode;
        this.preference = preference;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // SummaryPreferenceChangeListener posts this task with a delay, so the click
                // follows the stored change.
                preference.performClick();
                break;
            default:
                preference.performClick();
                break;
        }
    }
}
