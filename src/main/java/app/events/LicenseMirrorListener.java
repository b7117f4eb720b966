/*
 * Mirrors a license field edit into its twin field and schedules the license check.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.io.Serializable;

import app.ui.PreferenceChangeListener;

/** A lower license field's change: copies the value into its upper twin, then runs the license check 50 ms later. */
public final class LicenseMirrorListener implements PreferenceChangeListener {
    public final EditTextPreference mirror;
    public final Preference licenseId;
    public final int mode;

    public LicenseMirrorListener(EditTextPreference mirror, Preference licenseId, int mode) {
        this.mirror = mirror;
        this.licenseId = licenseId;
        this.mode = mode;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Serializable serializable) {
        // The new value is copied as text; a null value would throw here.
        mirror.setText(serializable.toString());
        // The 50 ms delay lets the check run after this change has been stored, because the value
        // is saved only once this method returns true.
        new Handler(Looper.getMainLooper()).postDelayed(new PreferenceRefreshTask(mode, licenseId), 50);
        // The edit is always accepted.
        return true;
    }
}
