/*
 * Process-wide start-up that runs before any activity. It installs a CrashReporter as the handler
 * for uncaught exceptions and initializes AppStorage. It then copies FTP monitoring and delay
 * preferences into static fields of DefaultFtpletContainer, applies the saved theme and publishes
 * the application context in static fields for code that has no Context.
 */
package privero.app;

import app.events.CrashReporter;

import android.app.Application;
import android.content.Context;

import app.prefs.AppStorage;

import androidx.appcompat.app.AppCompatDelegate;

import org.apache.ftpserver.ftpletcontainer.impl.DefaultFtpletContainer;

import privero.app.utils.FileUtils;

public class MyApplication extends Application {
    public static Context appContext;

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();

        CrashReporter handler = new CrashReporter();
        handler.app = this;
        // This is installed first so that exceptions thrown during the initialization below also
        // reach the reporter.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Every preference read below depends on this call, so it must stay ahead of them.
        AppStorage.init(this);

        // The values are copied once at start-up. Preference changes made later do not reach these
        // static fields through this method.
        DefaultFtpletContainer.scanChange2_UseFTP_doinbackground = AppStorage.getBooleanPref(R.string.PREF_KEY_USE_FTP_DOINBACKGROUND);
        DefaultFtpletContainer.scanChange2_MonitorAdobeLightroom = AppStorage.getBooleanPref(R.string.PREF_KEY_MONITOR_CONNECTION_LIGHTROOM);
        DefaultFtpletContainer.scanChange2_MonitorAdobeRush = AppStorage.getBooleanPref(R.string.PREF_KEY_MONITOR_CONNECTION_RUSH);
        DefaultFtpletContainer.prefs_MoveDelay = AppStorage.getIntPref(R.string.PREF_KEY_MOVE_DELAY);
        DefaultFtpletContainer.prefs_RefreshDelay = AppStorage.getIntPref(R.string.PREF_KEY_REFRESH_CONNECTION_DELAY);

        int theme = AppStorage.getIntPref(R.string.theme_key);
        // Theme 0 follows the system, 1 is always light and 2 always dark. Any other value leaves the
        // default night mode unchanged.
        switch (theme) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                break;
        }

        // The application context lives as long as the process, so keeping it in static fields
        // does not hold on to any activity.
        appContext = getApplicationContext();
        FileUtils.appContext = getApplicationContext();
    }

}
