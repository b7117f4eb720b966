/*
 * Adapts preference clicks to a void callback; the default always returns true, reporting every
 * click as handled.
 */
package app.ui;

import androidx.preference.Preference;

public interface PreferenceClickListener extends Preference.OnPreferenceClickListener {
    void onPreferenceSelected(Preference preference);

    @Override
    default boolean onPreferenceClick(Preference preference) {
        onPreferenceSelected(preference);
        return true;
    }
}
