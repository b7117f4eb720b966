/*
 * Asks for confirmation before the clear-all action runs, with Cancel handled by a separate dialog
 * listener.
 */
package cleanup;

import android.app.AlertDialog;

import androidx.preference.Preference;

import app.events.DialogActionListener;
import app.events.SettingsFragment;
import app.ui.ClickActionListener;
import app.ui.PreferenceClickListener;

/** The "Clear all" setting: after a confirmation, ClickActionListener type 5 empties the app's folders and the image paths. */
public final class ClearAllListener implements PreferenceClickListener {
    public SettingsFragment fragment;
    public Preference watermarkPref;
    public Preference watermark2ndPref;
    public Preference brandingPref;

    @Override
    public final void onPreferenceSelected(Preference preference) {
        // fragment must be assigned before the first click, since the dialog uses its context; Yes
        // hands this listener itself to ClickActionListener, so its public fields travel with the
        // action.
        new AlertDialog.Builder(fragment.getContext())
                .setTitle("Clear all")
                .setMessage("Are you sure to delete all photos, logs, settings files and tasks?")
                .setPositiveButton("Yes", new ClickActionListener(5, this))
                .setNegativeButton("Cancel", new DialogActionListener(14))
                .show();
    }
}
