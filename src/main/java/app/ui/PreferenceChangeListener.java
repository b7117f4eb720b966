package app.ui;

import androidx.preference.Preference;

import java.io.Serializable;

/**
 * Callback for a preference's new value before it is applied.
 */
public interface PreferenceChangeListener {
    boolean onPreferenceChange(Preference preference, Serializable serializable);
}
