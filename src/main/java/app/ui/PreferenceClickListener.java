package app.ui;

import androidx.preference.Preference;

/**
 * Callback when a preference is chosen.
 */
public interface PreferenceClickListener {
    void onPreferenceSelected(Preference preference);
}
