/*
 * Runs the license check on a new thread, off the UI thread, then posts showStatus to the main
 * looper, where preference views may be changed. The check's result is only logged; the screen
 * reads the status kept in the local store.
 */
package listeners;

import android.os.Handler;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.events.SettingsFragment;
import app.prefs.AppStorage;
import app.ui.PreferenceClickListener;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;

/** The PixId row: runs the license check off the UI thread, then shows the stored status and the license block it calls for. */
public final class LicenseStatusListener implements PreferenceClickListener {
    public final SettingsFragment fragment;
    public final EditTextPreference email;
    public final EditTextPreference key;
    public final Preference statusTop;
    public final Preference statusBottom;

    public LicenseStatusListener(SettingsFragment fragment, EditTextPreference email, EditTextPreference key, Preference statusTop, Preference statusBottom) {
        this.fragment = fragment;
        this.email = email;
        this.key = key;
        this.statusTop = statusTop;
        this.statusBottom = statusBottom;
    }

    @Override
    public final void onPreferenceSelected(Preference preference) {
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                AppLog.logInfo(fragment.TAG, "licCheck Settings " + email.getText() + ": " + FileUtils.runPixQrCheck(0, 0, "Settings", ""));
            } catch (Exception e) {
                AppLog.logError(fragment.TAG, "licCheck Settings", e);
            }
            // Posted even when the check threw, so the screen always refreshes.
            ui.post(this::showStatus);
        }).start();
    }

    public final void showStatus() {
        String status = AppStorage.getLocalStringPref(2131755127);
        statusTop.setSummary(status);
        statusBottom.setSummary(status);
        // The comparison ignores case; a missing status reads as "" and counts as not ok. When ok,
        // the top license block hides and the bottom one shows; otherwise the reverse.
        boolean ok = status.equalsIgnoreCase("ok");
        fragment.findPreference("catLicense").setVisible(!ok);
        fragment.findPreference("catLicense_Bottom").setVisible(ok);
    }
}
