package org.primftpd.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.slf4j.Logger;

/** Stands in for pRiMFTPd's LoadPrefsUtil: reads the FTP server settings from the app's preferences. */
public final class LoadPrefsUtil {
    public static final String PREF_PORT = "ftpPort";
    public static final String PREF_USER = "ftpUser";
    public static final String PREF_PASSWORD = "ftpPassword";
    public static final String PREF_NOTIFICATION = "ftpStartStopNotification";

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PrefsBean loadPrefs(Logger logger, SharedPreferences prefs) {
        return new PrefsBean(prefs.getString(PREF_USER, "ftp"), prefs.getString(PREF_PASSWORD, "ftp"),
                Integer.parseInt(prefs.getString(PREF_PORT, "2121")));
    }

    public static Boolean showStartStopNotification(SharedPreferences prefs) {
        return prefs.getBoolean(PREF_NOTIFICATION, false);
    }
}
