/*
 * Sends a click on any license row to the PixId row, which reruns the license check.
 */
package app.events;

import androidx.preference.Preference;

import app.ui.PreferenceClickListener;

/** Click on a license row (0 PixId below, 1 status, 2 status below): runs the license check again through the PixId row. */
public final class PreferenceActionListener implements PreferenceClickListener {
    public final int mode;
    public final Preference licenseId;

    public PreferenceActionListener(int mode, Preference licenseId) {
        this.mode = mode;
        this.licenseId = licenseId;
    }

    @Override
    public final void onPreferenceSelected(Preference preference) {
        // performClick runs the PixId row's own click handling, whatever the mode.
        licenseId.performClick();
    }
}
