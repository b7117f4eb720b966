/*
 * Runs a settings jump or search against the fragment's preference lists. Mode 0 only scrolls.
 * Other modes rebuild visibility: a preference is shown when its state map entry is TRUE, its
 * title matches, and no item up to the screen is marked FALSE or is lockable while locked.
 */
package app.ui;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import java.util.HashMap;

import app.events.SettingsFragment;

/** Mode 0 scrolls to the preference with the key; mode 1 shows the preferences whose title holds the key, or restores all for "". */
public final class ScrollTask implements Runnable {
    public final SettingsFragment fragment;
    public final String key;
    public final int mode;

    public ScrollTask(SettingsFragment fragment, String key, int mode) {
        this.fragment = fragment;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public final void run() {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Mode 0 returns before the null check on the screen.
        if (mode == 0) {
            fragment.scrollToPreference(key);
            return;
        }
        if (screen == null) {
            return;
        }
        boolean locked = ((TwoStatePreference) fragment.findPreference("lock")).isChecked();
        HashMap<Preference, Boolean> states = fragment.buildStateMap();
        String needle = key.toLowerCase();
        for (PreferenceCategory category : fragment.categories) {
            // While searching every category is hidden first; matching preferences below re-show
            // their own chain of groups.
            category.setVisible(key.isEmpty() && !Boolean.FALSE.equals(states.get(category)));
        }
        for (Preference preference : fragment.allPrefs) {
            CharSequence title = preference.getTitle();
            // A preference missing from the state map counts as hidden. Example: key "Mail" gives
            // needle "mail", which matches the title "Email address".
            boolean shown = Boolean.TRUE.equals(states.get(preference))
                    && (key.isEmpty() || title != null && title.toString().toLowerCase().contains(needle));
            // The loop stops at the first failing item, so shown stays true only if every item
            // from the preference up to the screen passes.
            for (Preference item = preference; shown && item != null && item != screen; item = SettingsFragment.findParentGroup(screen, item)) {
                shown = !Boolean.FALSE.equals(states.get(item)) && !(locked && fragment.lockablePrefs.contains(item));
            }
            if (shown && !key.isEmpty()) {
                for (Preference group = preference; group != null && group != screen; group = SettingsFragment.findParentGroup(screen, group)) {
                    group.setVisible(true);
                }
            } else {
                preference.setVisible(shown);
            }
        }
        // Enabled states are reset only when the full list is restored, all off while locked.
        if (key.isEmpty()) {
            fragment.setAllEnabled(!locked);
        }
    }
}
