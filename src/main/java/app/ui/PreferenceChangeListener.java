/*
 * Lets implementers receive a preference's new value typed as Serializable; the default bridge
 * casts it, so a non-Serializable value throws ClassCastException.
 */
package app.ui;

import androidx.preference.Preference;

import java.io.Serializable;

public interface PreferenceChangeListener extends Preference.OnPreferenceChangeListener {
    boolean onPreferenceChange(Preference preference, Serializable serializable);

    @Override
    default boolean onPreferenceChange(Preference preference, Object newValue) {
        return onPreferenceChange(preference, (Serializable) newValue);
    }
}
