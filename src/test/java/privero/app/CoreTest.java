/*
 * Checks, under Robolectric, what the application object sets up when it starts and the settings
 * layer that the rest of the app reads through AppStorage. setUp calls AppStorage.init on the
 * application context before every test, so each test writes and reads the same default and local
 * preference stores the app uses. The crash test calls the installed default handler directly and
 * inspects the intent it starts and the shadow process state. The last test takes the licences
 * activity through its full lifecycle and then sends messages through ToastUtils.
 */
package privero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import org.apache.ftpserver.ftpletcontainer.impl.DefaultFtpletContainer;

import app.events.CrashReporter;
import app.messages.ToastUtils;
import app.prefs.AppStorage;
import privero.app.utils.FileUtils;

/** The app start, the crash handler, settings storage and the licences screen. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every put and get below needs this call first; the runner has already created the
        // application, so its onCreate has run once before it.
        AppStorage.init(context);
    }

    @Test
    public void appStartInstallsCrashHandlerAndSetsNightModeFromTheme() {
        // The cast holds because the runner builds the application class the manifest names; the
        // handler and FileUtils.appContext checked next were set by that first onCreate.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReporter);
        assertEquals(app, ((CrashReporter) handler).app);
        assertEquals(app.getApplicationContext(), FileUtils.appContext);

        // Theme "2" gives night mode yes, and the move delay, written as text, comes back as the
        // int 1500; both are read only when onCreate runs again.
        AppStorage.putStringPref(R.string.theme_key, "2");
        AppStorage.putStringPref(R.string.PREF_KEY_MOVE_DELAY, "1500");
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(1500, DefaultFtpletContainer.prefs_MoveDelay);
        AppStorage.putStringPref(R.string.theme_key, "0");
        // A second onCreate with theme "0" shows the night mode is recomputed on every call rather
        // than kept from the last one.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void crashStartsErrorActivityWithTheStackTraceAndEndsTheProcess() {
        // Calling the handler on the test thread runs the crash path synchronously; the shadow
        // only records the kill, so the JVM keeps running for the checks.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("privero.app.ErrorActivity", shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("stacktrace").contains("IllegalStateException: boom"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void settingsRoundTripAsTheCodeReadsThem() {
        // a list preference stores text; the code reads it as a number, under the key its id names
        AppStorage.putStringPref(R.string.prefs_backend, "3");
        // The getter takes a raw resource id as well as an R constant, and the stored text "3"
        // comes back as the int 3.
        assertEquals(3, AppStorage.getIntPref(2131755258));
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(context).getString("prefs_backend", null));
        // A value that is not a number, such as "none", reads as 0 instead of throwing.
        AppStorage.putStringPref(R.string.prefs_backend, "none");
        assertEquals(0, AppStorage.getIntPref(R.string.prefs_backend));
        // names the code gives one setting share its key
        AppStorage.putBooleanPref(2131755243, true);
        assertTrue(AppStorage.getBooleanPref(R.string.pref_debugmode));
        // A string pref that was never written reads as the empty string, not null.
        assertEquals("", AppStorage.getStringPref(R.string.prefs_email));

        // licence data lives in the local store, never in the exported default one
        AppStorage.putLocalStringPref(R.string.localpref_pkey, "KEY-1");
        assertEquals("KEY-1", AppStorage.getLocalStringPref(2131755302));
        assertEquals("", AppStorage.getStringPref(R.string.localpref_pkey));
        // Checking the values rather than the keys catches the licence key stored under any name
        // in the default store.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getAll().containsValue("KEY-1"));

        // Asking with false already creates the folder; the call with true returns an equal File,
        // so the flag does not change the path.
        File temp = AppStorage.getStorageDirectory("Temp", false);
        assertTrue(temp.isDirectory());
        assertEquals(temp, AppStorage.getStorageDirectory("Temp", true));
        assertEquals("PriveRo", temp.getParentFile().getName());
        String shared = android.os.Environment.getExternalStorageDirectory().getPath();
        // A tree id on the primary volume resolves under the external storage root, and any other
        // volume id resolves under /storage/ followed by that id, as the next case shows.
        assertEquals(shared + "/PriveRo/Photos", AppStorage.resolveDocumentFilePath("/tree/primary:PriveRo/Photos"));
        assertEquals("/storage/1234-ABCD/DCIM", AppStorage.resolveDocumentFilePath("1234-ABCD:DCIM"));
    }

    @Test
    public void phoneHasNoThumbnailStrip() {
        // The default qualifiers give a phone-sized screen, so neither the static flag nor the
        // stored detection pref is set.
        assertFalse(AppStorage.showThumbnailStrip);
        assertFalse(AppStorage.getBooleanPref(R.string.pref_flexibleUI_detected_isTablet));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletGetsTheThumbnailStrip() {
        // The xlarge qualifier makes the same detection set both the static flag and the stored
        // pref.
        assertTrue(AppStorage.showThumbnailStrip);
        assertTrue(AppStorage.getBooleanPref(2131755232));
    }

    @Test
    public void licencesScreenShowsItsActionBarText() {
        // setup() runs create, start, resume and visible, so the action bar and the content view
        // exist when they are read.
        ScrollingActivity activity = Robolectric.buildActivity(ScrollingActivity.class).setup().get();
        assertEquals("Open Source, Licenses", activity.getSupportActionBar().getSubtitle());
        // The first child of the content frame is the scroll container, and its first child is the
        // text view that holds the licence text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("OkHttp"));

        // messages: a view-anchored one tolerates a missing anchor; a context one is a toast
        ToastUtils.show((android.view.View) null, "no anchor", false);
        ToastUtils.show(scroll, "Hints downloaded", false);
        // Only the Context overload is checked through ShadowToast, since it is the one shown as a
        // toast.
        ToastUtils.show(activity, "Restart");
        assertEquals("Restart", ShadowToast.getTextOfLatestToast());
    }
}
