/*
 * Opens the settings source and passes the stream to the fragment's import.
 */
package listeners;

import android.os.Bundle;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.InputStream;

import app.events.SettingsFragment;
import privero.app.utils.AppLog;

/** Imports the settings file that was opened with the app (its intent's data, else the path in file_to_import). */
public final class ImportRunnable implements Runnable {
    public final SettingsFragment fragment;
    public final Bundle bundle;

    public ImportRunnable(SettingsFragment fragment, Bundle bundle, int mode, boolean unused) {
        this.fragment = fragment;
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        try {
            // A pending intent with a data URI wins and is read through the content resolver;
            // otherwise the bundle's file_to_import path is opened, and a missing key makes
            // FileInputStream throw.
            InputStream in = SettingsFragment.pendingIntent != null && SettingsFragment.pendingIntent.getData() != null
                    ? fragment.requireActivity().getContentResolver().openInputStream(SettingsFragment.pendingIntent.getData())
                    : new FileInputStream(bundle.getString("file_to_import"));
            fragment.importSettings(in);
        } catch (Exception e) {
            AppLog.logError(fragment.TAG, "import " + bundle.getString("file_to_import"), e);
            Toast.makeText(fragment.getContext(), "Error: settings not imported!", Toast.LENGTH_LONG).show();
        }
    }
}
