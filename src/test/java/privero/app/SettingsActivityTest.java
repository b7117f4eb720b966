/*
 * Drives SettingsActivity and its SettingsFragment. Preferences are clicked or given values the
 * way their dialogs would, and the tests check what AppStorage holds, which preferences are
 * visible, and which files end up in storage or on the file server. open() builds a fresh activity
 * for an intent and must run before pref(). choose, answer and pick act on the last opened screen
 * and idle the main looper so posted work is done before the assertions. Imports schedule an app
 * restart, which dropRestart removes. settle gives the threads that talk to StandIns' services
 * time to finish.
 */
package privero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.events.SettingsFragment;
import app.prefs.AppStorage;
import locking.LockListener;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Replaced on every open(), so references taken earlier still point at the older screen.
     */
    SettingsActivity activity;
    SettingsFragment fragment;


    void open(Intent intent) {
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // Read only after idling, once setup has finished and the fragment exists.
        fragment = activity.settingsFragment;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Preference> T pref(String key) {
        // Generic so callers get the preference subclass without a cast; an unknown key gives null
        // and the first call on it throws.
        return fragment.findPreference(key);
    }

    /** What the list and text dialogs do with the value the user gives. */
    static boolean choose(Preference p, String value) {
        // A false from the change listener means the value was refused; it is then neither set nor
        // stored, which the sender-name check below relies on.
        if (!p.callChangeListener(value)) return false;
        // Only list and text preferences are handled; any other type fails with a
        // ClassCastException.
        if (p instanceof ListPreference) ((ListPreference) p).setValue(value); else ((EditTextPreference) p).setText(value);
        idle();
        return true;
    }

    /** An import leaves the main thread free and restarts the app 8.5 s later from the main looper; that restart would end the test JVM, so it is taken off the queue. */
    static void dropRestart() {
        // The last scheduled task must lie more than 5 s ahead, so it is the delayed restart and
        // not ordinary work; the reset then drops every pending message on the queue, not just
        // that one.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - android.os.SystemClock.uptimeMillis() > 5000);
        ((org.robolectric.shadows.ShadowPausedMessageQueue) org.robolectric.shadow.api.Shadow.extract(Looper.getMainLooper().getQueue())).reset();
    }

    static AlertDialog answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // With null text the button is clicked without typing; otherwise the dialog's view must be
        // the EditText itself.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    /** Clicks a preference that starts a picker and hands the picker's answer back. */
    void pick(String key, String action, Uri answer) {
        pref(key).performClick();
        // Takes the next activity started for a result; the action check makes sure it is the
        // expected picker.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // The picker's answer comes back as the data URI of a RESULT_OK intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(answer));
        idle();
    }

    @Test
    public void opensWithCategoriesAndStoresWhatTheAppReads() {
        open(new Intent());
        assertEquals("Version: ", activity.getSupportActionBar().getSubtitle());
        assertTrue(pref("catLicense").isVisible());
        // On a fresh start the top licence category shows while the bottom one and catShootProof
        // are hidden; switching debug on reveals catShootProof.
        assertFalse(pref("catLicense_Bottom").isVisible());
        assertFalse(pref("catShootProof").isVisible());

        pref("prefs_Debug").performClick();
        idle();
        assertTrue(AppStorage.getBooleanPref(R.string.prefs_debug));
        assertTrue(pref("catShootProof").isVisible());

        // Share mode 0 sets the text message flag and hides prefs_Active_SMS; mode 3 shows it
        // again.
        assertTrue(choose(pref("prefs_ShareMode"), "0"));
        assertTrue(AppStorage.getBooleanPref(R.string.prefs_txtmessage));
        assertFalse(pref("prefs_Active_SMS").isVisible());
        assertTrue(choose(pref("prefs_ShareMode"), "3"));
        assertTrue(pref("prefs_Active_SMS").isVisible());
        assertTrue(choose(pref("theme_key"), "2"));
        assertEquals(2, AppStorage.getIntPref(R.string.theme_key));

        // The first sender value is refused, so nothing is stored; the number in full
        // international form is accepted and stored under the short URL preference.
        assertFalse(choose(pref("prefs_MessageBird_Sender"), "ShopName1234"));
        assertTrue(choose(pref("prefs_MessageBird_Sender"), "+41791234567"));
        assertEquals("+41791234567", AppStorage.getStringPref(R.string.prefs_messagebird_shorturl));
    }

    @Test
    public void searchFiltersAndCategoryHeaderToggles() {
        open(new Intent());
        // The settings action shows the search box.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        EditText box = activity.findViewById(R.id.search_key);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Filtering on hints keeps the matching preference and its category and hides the rest; an
        // empty box brings everything back.
        box.setText("hints");
        idle();
        assertTrue(pref("prefs_DownloadHints").isVisible() && pref("catHints").isVisible());
        assertFalse(pref("prefs_Import").isVisible() || pref("catCleanup").isVisible());
        box.setText("");
        idle();
        assertTrue(pref("prefs_Import").isVisible() && pref("catCleanup").isVisible());

        // The first row is a category header: one click collapses its preferences and a second
        // click expands them again.
        headerRow().performClick();
        idle();
        assertFalse(pref("prefs_PixEMail").isVisible());
        headerRow().performClick();
        idle();
        assertTrue(pref("prefs_PixEMail").isVisible());
    }

    View headerRow() {
        RecyclerView list = fragment.getListView();
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at 480 by 800 before the first holder is fetched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void exportWritesTheSettingsFileAndImportReadsItBack() throws Exception {
        open(new Intent());
        AppStorage.putStringPref(R.string.pref_license_purpose, "shop1");
        AppStorage.putStringPref(R.string.pref_pix_email, "me@mail.example");
        File out = new File(activity.getCacheDir(), "export.pix");
        // The export goes through the document picker and writes to the file URI given as its
        // answer.
        pick("prefs_Export", Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(out));
        String exported;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(out.toPath()))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("prefs.xml", entry.getName());
            exported = new String(zip.readAllBytes());
        }
        // The zip holds one prefs.xml entry. The licence purpose is exported as it is, but the
        // e-mail is exported as NA while the stored value stays unchanged, and exporting turns the
        // settings lock on.
        assertTrue(exported.contains(">shop1<") && exported.contains("\"prefs_PixEMail\">NA<"));
        assertEquals("me@mail.example", AppStorage.getStringPref(R.string.pref_pix_email));
        assertTrue(AppStorage.getBooleanPref(R.string.pref_settings_lock));

        // Changing the purpose and adding a label file make the import visible: it must restore
        // shop1 and remove the label.
        AppStorage.putStringPref(R.string.pref_license_purpose, "changed");
        File label = new File(AppStorage.getStorageDirectory("Settings", false), "GalleryLabel_1.json");
        assertTrue(label.createNewFile());
        // The import is run with all-files access, so the permission is granted and
        // isExternalStorageManager confirmed first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        ShadowEnvironment.addExternalDir("sdcard");
        assertTrue(Environment.isExternalStorageManager());
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(out)));
        // Runs 300 ms of scheduled work, enough for the import to start without reaching the
        // restart.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        dropRestart();
        File prefs = new File(activity.getDataDir(), "shared_prefs/privero.app_preferences.xml");
        // The preferences file is read from disk, since the restart that would reload it has been
        // dropped.
        assertTrue(new String(Files.readAllBytes(prefs.toPath())).contains(">shop1<"));
        assertFalse(label.exists());
    }

    @Test
    public void lockAsksForThePasswordAndHidesTheLockedSettings() throws Exception {
        open(new Intent());
        Preference lock = pref("lock");
        lock.performClick();
        // Setting a password stores its md5, turns the lock on and hides protected entries such as
        // prefs_Import; a wrong password leaves the lock on, and the right one clears it.
        answer("secret", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppStorage.getBooleanPref(R.string.pref_settings_lock));
        assertEquals(LockListener.md5("secret"), AppStorage.getStringPref(R.string.pref_settings_lock_password));
        assertFalse(pref("prefs_Import").isVisible());

        lock.performClick();
        answer("wrong", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppStorage.getBooleanPref(R.string.pref_settings_lock));
        lock.performClick();
        answer("secret", DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppStorage.getBooleanPref(R.string.pref_settings_lock));
        assertTrue(pref("prefs_Import").isVisible());
    }

    @Test
    public void cleanUpActionsEmptyFoldersAndPickersStoreTheirFiles() throws Exception {
        open(new Intent());
        File temp = AppStorage.getStorageDirectory("Temp", false), trash = AppStorage.getStorageDirectory("Trash", false);
        File photos = AppStorage.getStorageDirectory("Photos", false);
        // One file in each of Temp, Trash and Photos makes every action's effect countable.
        for (File dir : new File[]{temp, trash, photos}) assertTrue(new File(dir, "a.jpg").createNewFile());
        pref("ClearPhotos").performClick();
        // Declining the confirmation leaves Photos untouched.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, photos.list().length);
        pref("EmptyTrash").performClick();
        // EmptyTrash empties Temp and Trash but leaves Photos alone.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, temp.list().length + trash.list().length);
        assertEquals(1, photos.list().length);
        pref("ClearPhotos").performClick();
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, photos.list().length);

        File png = new File(activity.getCacheDir(), "logo.png");
        // Four bytes are enough, because the copy is checked by its length and not decoded.
        try (FileOutputStream os = new FileOutputStream(png)) { os.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'}); }
        pick("prefs_PathToBranding", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(png));
        String stored = AppStorage.getStringPref(R.string.pref_branding_logo_path);
        // The picked file is copied into Settings as Branding.png, and that path is both stored
        // and shown as the summary.
        assertEquals(new File(AppStorage.getStorageDirectory("Settings", false), "Branding.png").getPath(), stored);
        assertEquals(4, new File(stored).length());
        assertEquals(stored, pref("prefs_PathToBranding").getSummary());
        pick("prefs_PathToWatermark", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(png));
        assertTrue(AppStorage.getStringPref(R.string.prefs_watermark_file).endsWith("Watermark.png"));

        pref("ClearAll").performClick();
        // ClearAll resets the branding path and its summary to empty.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", AppStorage.getStringPref(R.string.pref_branding_logo_path));
        assertEquals("", pref("prefs_PathToBranding").getSummary().toString());

        // without shared storage the app's own folders are emptied
        MainActivityTest.blockSharedStorage();
        // The true argument picks the folder used once shared storage is blocked, and EmptyTrash
        // must now empty that folder.
        File own = AppStorage.getStorageDirectory("Temp", true);
        assertTrue(new File(own, "b.jpg").createNewFile());
        pref("EmptyTrash").performClick();
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, own.list().length);
    }

    /** Waits for the app's own server threads, then runs what they post. */
    static void settle() throws Exception {
        // Fifty rounds of a 100 ms sleep plus 100 ms of looper time take about five seconds,
        // letting background threads finish and post their results.
        for (int i = 0; i < 50; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); }
    }

    @Test
    public void settingsOnTheFileServerUploadListPickDownloadAndDelete() throws Exception {
        StandIns.start();
        open(new Intent());
        // nanoTime makes the user new on every run, so the server list starts with only this
        // upload.
        String user = "u" + System.nanoTime() + "@mail.example";
        AppStorage.putStringPref(R.string.pref_pix_email, user);
        AppStorage.putStringPref(R.string.pref_pix_id, "pix1");
        AppStorage.putStringPref(R.string.pref_license_purpose, "shop1");
        pref("prefs_ExportServer").performClick();
        idle();
        assertEquals(user, AppStorage.getStringPref(R.string.pref_pix_email));
        // The upload is named from the licence purpose, giving PixQR-Settings-shop1.pix.
        assertEquals("PixQR-Settings-shop1.pix",
                privero.app.utils.FileUtils.listRemoteFiles(user, "pix1").get(0).get("name"));

        AppStorage.putStringPref(R.string.pref_license_purpose, "changed");
        open(new Intent().putExtra("import", true)); // as the main screen's warning dialog starts it
        settle();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Select Settings File", shadowOf(list).getTitle());
        assertEquals(2, list.getListView().getCount()); // the upload and Trial.pix
        // Item 0 is the upload, so importing it brings back shop1; the restart it schedules is
        // dropped.
        shadowOf(list).clickOnItem(0);
        dropRestart();
        File prefs = new File(activity.getDataDir(), "shared_prefs/privero.app_preferences.xml");
        assertTrue(new String(Files.readAllBytes(prefs.toPath())).contains(">shop1<"));

        open(new Intent());
        // The imported file carries NA for the e-mail, as the export test shows, so the account is
        // written again before deleting.
        AppStorage.putStringPref(R.string.pref_pix_email, user);
        AppStorage.putStringPref(R.string.pref_pix_id, "pix1");
        pref("prefs_DeleteServer").performClick();
        settle();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Select Files to Delete", shadowOf(choice).getTitle());
        // Ticking item 0 and confirming deletes the upload; the result dialog follows and the
        // server list is then empty.
        shadowOf(choice).clickOnItem(0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Delete Results", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
        assertTrue(privero.app.utils.FileUtils.listRemoteFiles(user, "pix1").isEmpty());
    }

    @Test
    public void hintsGoToTheFileServerAndBackAndAFailedConnectionIsShown() throws Exception {
        StandIns.start();
        open(new Intent());
        File hints = new File(AppStorage.getStorageDirectory("Hints", false), "Hints.bin");
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new FileOutputStream(hints))) {
            // Hints.bin holds a serialized HashMap from preference key to hint text.
            out.writeObject(new java.util.HashMap<>(java.util.Map.of("prefs_PixKey", "The key from the licence mail")));
        }
        pref("prefs_UploadHints").performClick();
        assertEquals("Hints uploaded", FtpAppTest.snackbar(activity));
        // Removing the local file shows that the download recreates the hints from the server.
        assertTrue(hints.delete());
        pref("prefs_DownloadHints").performClick();
        assertEquals("Hints downloaded", FtpAppTest.snackbar(activity));
        assertEquals("The key from the licence mail", fragment.hints.get("prefs_PixKey"));
        // no connection: the user is told, and the screen stays
        StandIns.stop();
        try {
            pref("prefs_DownloadHints").performClick();
            assertTrue(FtpAppTest.snackbar(activity).startsWith("Failed downloading hints:"));
            pref("prefs_UploadHints").performClick();
            assertTrue(FtpAppTest.snackbar(activity).startsWith("Failed uploading hints:"));
        } finally {
            // Restarting in finally keeps the services up for later tests even if an assertion
            // fails.
            StandIns.start();
        }
    }

    @Test
    public void licenceFieldsRunTheCheckAndShowItsStatus() throws Exception {
        StandIns.start();
        open(new Intent());
        // Setting the top key copies it into the bottom field and starts a licence check; after
        // settling, the status is some non-empty text other than ok and is shown as the status
        // summary.
        assertTrue(choose(pref("prefs_PixKey"), "KEY-1"));
        assertEquals("KEY-1", ((EditTextPreference) pref("prefs_PixKey_Bottom")).getText());
        settle();
        String status = AppStorage.getLocalStringPref(R.string.pref_license_status);
        assertNotEquals("ok", status);
        assertFalse(status.isEmpty());
        assertEquals(status, pref("prefs_LicStatus").getSummary());
        assertTrue(pref("catLicense").isVisible());
        assertFalse(pref("catLicense_Bottom").isVisible());
    }
}
