/*
 * Toggles the visibility of the debug setting categories and accepts preference changes, so one
 * object can serve a settings row as both its click and its change listener. On a click, the
 * stored switch's checked state is applied to seven fixed rows, and then the fragment is asked to
 * navigate.
 */
package actions;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import java.io.Serializable;

import app.events.SettingsFragment;
import app.ui.PreferenceChangeListener;
import app.ui.PreferenceClickListener;

/** Mode 15: the debug switch shows or hides the debug categories; modes 16 and 17 accept every new value. */
public final class ClickAction implements PreferenceClickListener, PreferenceChangeListener {
    public final SettingsFragment fragment;
    public final Preference preference;
    public final int mode;

    public ClickAction(SettingsFragment fragment, Preference preference, int mode, boolean unused) {
        this.fragment = fragment;
        this.preference = preference;
        this.mode = mode;
    }

    public ClickAction(String key, Preference preference, int mode) {
        // The key argument is not stored, and fragment stays null, so onPreferenceSelected needs
        // an object built with the other constructor.
        this(null, preference, mode, false);
    }

    @Override
    public final void onPreferenceSelected(Preference clicked) {
        // The state comes from the stored preference, not from the clicked one passed in.
        boolean debug = ((TwoStatePreference) preference).isChecked();
        for (String key : new String[]{"prefs_DebugCatShootProof", "prefs_DebugCatPixQR", "prefs_DebugCatMessageBird",
                "prefs_DebugCatSmugMug", "catGalleryType", "catTransferNow", "catShootProof"}) {
            // Every listed key must exist on the fragment's screen, because findPreference gives
            // null for a missing key and this call then fails.
            fragment.findPreference(key).setVisible(debug);
        }
        // Navigation runs only after all seven rows have their new visibility.
        fragment.handleNavigation(2, preference);
    }

    @Override
    public final boolean onPreferenceChange(Preference changed, Serializable value) {
        // No mode rejects a value, so the new value is always stored.
        return true;
    }
}
