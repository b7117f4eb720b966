/*
 * Drives each item of the main screen's options menu through a running MainActivity under
 * Robolectric, then checks what each item leaves behind: stored preferences, menu and subtitle
 * text, dialogs, started intents, and files under AppStorage. The setup builds a fixed state
 * before each test, with one three-byte photo a.jpg in an otherwise empty Photos folder and no
 * stored tasks, then dismisses the licence dialog. The small helpers choose, confirm, said and
 * shown wrap every menu tap, dialog answer and check. Each helper drains the main looper, so the
 * effects of posted work are visible before the asserts run.
 */
package privero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.prefs.AppStorage;
import privero.app.utils.FileUtils;

/** Each item of the main screen's menu, chosen from the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    MainActivity activity;
    File photos;

    @Before
    public void start() throws Exception {
        // StandIns.start() runs before storage and the activity are set up, so the activity starts
        // on the state it leaves.
        StandIns.start();
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        android.app.Application app = RuntimeEnvironment.getApplication();
        // All-files access is allowed before AppStorage.init and the activity start, so storage
        // and the permission status shown later see it as already granted.
        MainActivityTest.allowAllFiles(true);
        AppStorage.init(app);
        Robolectric.setupContentProvider(MainActivityTest.Media.class, "media");
        // Photos and StoredTasks are emptied on every run, so the grid starts with exactly the one
        // file written below and the stored-task count begins at zero.
        FileUtils.deleteRecursively(photos = AppStorage.getStorageDirectory("Photos", false));
        FileUtils.deleteRecursively(AppStorage.getStorageDirectory("StoredTasks", false));
        photos.mkdirs();
        java.nio.file.Files.write(new File(photos, "a.jpg").toPath(), new byte[]{1, 2, 3});
        AppStorage.putStringPref(2131755336, "/");
        // setup() runs the activity through create, start and resume. The resume triggers the
        // licence check that dismissResumeLicenceDialog then waits for.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dismissResumeLicenceDialog(activity);
        // The start-up log lines are dropped here, so said() matches only text logged during the
        // test itself.
        privero.app.utils.AppLog.allLines.clear();
    }

    /** The licence check at resume answers from another thread: its dialog comes first. */
    static void dismissResumeLicenceDialog(MainActivity activity) throws InterruptedException {
        // The loop polls up to 300 times at 100 ms each, about 30 seconds, and drains the main
        // looper each time. This lets the other thread's answer post its dialog. If no dialog is
        // showing by then, the dismiss below fails the test.
        for (int i = 0; i < 300 && (activity.licenseDialog == null || !activity.licenseDialog.isShowing()); i++) {
            Thread.sleep(100);
            idle();
        }
        activity.licenseDialog.dismiss();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void choose(int id) {
        // The item is looked up in the activity's own menu, so the call goes through the same
        // onOptionsItemSelected path as a real tap.
        activity.onOptionsItemSelected(activity.menu.findItem(id));
        idle();
    }

    static void confirm() {
        // The dialog answered is always the latest one shown, so confirm() must run straight after
        // the item that opens the question.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Yes"
        idle();
    }

    /** Whether a snackbar showed the text since the test began (ToastUtils logs each one). */
    static boolean said(String text) {
        return privero.app.utils.AppLog.allLines.toString().contains(text);
    }

    static boolean shown(String title) {
        // The check covers every dialog shown since the last ShadowAlertDialog reset, not only the
        // latest one. Titles are compared through String.valueOf, so a dialog without a title
        // never matches.
        return ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
    }

    String title(int id) {
        return activity.menu.findItem(id).getTitle().toString();
    }

    @Test
    public void sendModeAndGalleryServiceRadios() {
        // Each radio item writes its own number into an integer preference and rewrites the
        // summary title of its parent item. Offline stores 2, and the Studio backend below stores
        // 1, SmugMug 3.
        choose(R.id.menu_mode_offline);
        assertEquals(2, AppStorage.getIntPref(2131755290));
        assertEquals("Mode: Offline", title(R.id.menu_mode));
        choose(R.id.menu_mode_online);
        assertEquals("Mode: Online", title(R.id.menu_mode));
        AppStorage.putStringPref(2131755332, "Studio");
        AppStorage.putStringPref(2131755340, "me");
        // The two string preferences set just before make the subtitle "Studio / me" once this
        // backend is chosen. TransferNow, chosen next, shows an import prompt in its place.
        choose(R.id.menu_backend_studio);
        assertEquals(1, AppStorage.getIntPref(2131755258));
        assertEquals("Gallery type: ShootProof", title(R.id.menu_gallery_type));
        assertEquals("Studio / me", activity.getSupportActionBar().getSubtitle().toString());
        choose(R.id.menu_backend_transfernow);
        assertEquals("Gallery type: TransferNow", title(R.id.menu_gallery_type));
        assertEquals("* Import Settings file to setup *", activity.getSupportActionBar().getSubtitle().toString());
        choose(R.id.menu_backend_smugmug);
        assertEquals(3, AppStorage.getIntPref(2131755258));
        assertEquals("Gallery type: SmugMug", title(R.id.menu_gallery_type));
    }

    @Test
    public void checkInternetAsksTheStandInAndOffersRetryWhenOffline() {
        // A key is set first, so the first check gets past any key requirement and reports the
        // connection as available.
        AppStorage.putStringPref(2131755278, "abcdefghij0123456789ABCDE");
        choose(R.id.menu_check_internet);
        assertTrue(said("Internet connection is available."));
        ProxySelector saved = ProxySelector.getDefault();
        try {
            // no route to any server
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", 9)));
            choose(R.id.menu_check_internet);
        } finally {
            // The default selector is restored in finally, so an assertion failure here can't
            // leave every later connection in the test run routed to port 9.
            ProxySelector.setDefault(saved);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle().toString());
        // The negative button carries "Retry" here, matching confirm(), which also treats the
        // negative button as the affirmative answer.
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void testSmsSendsThroughTheStandInOrAsksForTheKey() {
        // With no key stored, the item logs a refusal and opens the SMS setup dialog instead of
        // sending.
        choose(R.id.menu_test_sms);
        assertTrue(said("MessageBird API key not set"));
        assertTrue(shown("SMS setup"));
        AppStorage.putStringPref(2131755278, "abcdefghij0123456789ABCDF");
        AppStorage.putBooleanPref(2131755226, true);
        AppStorage.putStringPref(2131755283, "Studio");
        AppStorage.putStringPref(2131755284, "Your photos: {url}");
        activity.phonePicker.setFullNumber("+41791234567");
        choose(R.id.menu_test_sms);
        // The whole log is passed as the failure message, so a failed match shows what was
        // actually logged. The expected text includes the balance reported after the send.
        assertTrue(privero.app.utils.AppLog.allLines.toString(), said("SMS sent to: +41791234567\n\nRemaining balance: 9.0 credits"));
    }

    @Test
    public void folderToggleAndBackReturnFromQrCodes() throws Exception {
        File qr = AppStorage.getStorageDirectory("QRCodes", false);
        new File(qr, "q.jpg").createNewFile();
        new File(qr, "r.jpg").createNewFile();
        // q.jpg is dated back to a fixed past time while r.jpg keeps its creation time, making r
        // the newer file. The expected order r.jpg, q.jpg therefore shows the grid lists newest
        // first.
        new File(qr, "q.jpg").setLastModified(1_600_000_000_000L);
        choose(R.id.action_sendMultiSMS);
        assertEquals("QRCodes", AppStorage.currentFolder);
        assertEquals("\u23ce", activity.sendButton.getText().toString());
        assertEquals(java.util.Arrays.asList("r.jpg", "q.jpg"), MainActivityTest.names(activity));
        // Back in the QR folder returns to Photos and restores the send button's text. It does not
        // finish the activity.
        activity.onBackPressed();
        idle();
        assertEquals("Photos", AppStorage.currentFolder);
        assertEquals(java.util.Arrays.asList("a.jpg"), MainActivityTest.names(activity));
        assertEquals("Send NEW", activity.sendButton.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clearTasksClearLabelsAndExitAfterConfirmation() throws Exception {
        // A stored task is a folder holding StoredTask.json and its images. Deleting the whole
        // folder is what brings the count in the menu title to zero.
        File task = new File(AppStorage.getStorageDirectory("StoredTasks", false), "2026_01_01_000000");
        task.mkdirs();
        new File(task, "StoredTask.json").createNewFile();
        new File(task, "a.jpg").createNewFile();
        File label = new File(AppStorage.getStorageDirectory("Settings", false), "GalleryLabel_MASTER_.json");
        label.createNewFile();
        choose(R.id.menu_clear_tasks);
        confirm();
        assertFalse(task.exists());
        assertEquals("Send stored tasks [0]", title(R.id.menu_send_saves));
        choose(R.id.menu_clear_labels);
        confirm();
        assertFalse(label.exists());
        choose(R.id.menu_exit);
        // In the exit dialog the positive button answers "No", so the activity keeps running until
        // confirm() presses the negative one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "No"
        assertFalse(activity.isFinishing());
        choose(R.id.menu_exit);
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpensAndItsReturnRecreatesTheScreen() {
        choose(R.id.menu_settings);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The preference is changed as if on the settings screen. Result code 0 is
        // Activity.RESULT_CANCELED, yet the screen is still rebuilt and reads the new setting.
        AppStorage.putBooleanPref(2131755226, true); // SMS turned on there, without an API key
        // Earlier dialogs are cleared, so shown() can only find an SMS setup dialog raised by the
        // rebuilt screen.
        ShadowAlertDialog.reset();
        shadowOf(activity).receiveResult(started, 0, null);
        idle();
        // the screen is built anew and asks for the key
        assertTrue(shown("SMS setup"));
    }

    /** Answers the picker the menu item started, and opens the settings screen the answer starts. */
    void pick(android.net.Uri answer) {
        // Result -1 is Activity.RESULT_OK. The picker's answer makes the activity start
        // SettingsActivity, which is why a second started intent is read right after.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent().setData(answer));
        // Building SettingsActivity from that intent and running setup() performs the actual
        // import or export, so the file exists only after this line.
        Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        idle();
    }

    @Test
    public void importAndExportItemsHandTheFileToTheSettingsCode() throws Exception {
        AppStorage.putStringPref(R.string.pref_license_purpose, "shop1");
        File file = new File(activity.getCacheDir(), "privero_settings.xml");
        choose(R.id.menu_export_settings);
        pick(android.net.Uri.fromFile(file));
        // The exported settings file is a zip archive whose first entry is prefs.xml, even though
        // it is named .xml.
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.FileInputStream(file))) {
            assertEquals("prefs.xml", zip.getNextEntry().getName());
        }
        // The value is changed after the export, so finding "shop1" on disk after the import
        // proves the import wrote the exported value back.
        AppStorage.putStringPref(R.string.pref_license_purpose, "changed");
        choose(R.id.menu_import_settings);
        pick(android.net.Uri.fromFile(file));
        SettingsActivityTest.dropRestart();
        File prefs = new File(activity.getDataDir(), "shared_prefs/privero.app_preferences.xml");
        // The check reads the shared-preferences XML file directly, so the imported value must
        // have reached disk and not only memory.
        assertTrue(new String(java.nio.file.Files.readAllBytes(prefs.toPath())).contains(">shop1<"));
    }

    @Test
    public void cameraCaptureIsImportedAndTheGridReloaded() throws Exception {
        // With this integer preference at 1, the capture result is handled as an import. The
        // one-byte Temp/Capture.jpg is then moved into Photos beside a.jpg, giving two files and
        // two grid entries.
        AppStorage.putIntPref(2131755285, 1);
        java.nio.file.Files.write(new File(AppStorage.getStorageDirectory("Temp", false), "Capture.jpg").toPath(), new byte[]{4});
        activity.onActivityResult(10006, -1, null);
        assertEquals(2, activity.photoList.size());
        assertEquals(2, photos.list().length);
    }

    @Test
    public void coverIsTheOneSelectedImageOrTheFirst() {
        choose(R.id.menu_cover_selected);
        // With nothing selected, the cover item refuses with a message instead of taking the first
        // image.
        assertEquals("Please select only one image.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.photoAdapter.selectedStates.put(0, true);
        choose(R.id.menu_cover_selected);
        // Choosing the selected image stores "2" and a cover file path inside the Settings folder.
        // Choosing the first image, below, stores "1".
        assertEquals("2", AppStorage.getStringPref(2131755328));
        assertTrue(new File(AppStorage.getStringPref(2131755335)).getParentFile().equals(AppStorage.getStorageDirectory("Settings", false)));
        choose(R.id.menu_cover_first);
        assertEquals("1", AppStorage.getStringPref(2131755328));
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void shareCurrentGoesThroughTheFileProviderAndMovesTheOriginal() {
        // A long click on position 0 opens the item menu, where entry 4 is the share entry.
        activity.onItemLongClick(null, 0, activity.photoList);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // "Share current: a.jpg"
        idle();
        assertEquals("Keep original in PixQR?", message());
        // Answering "No" to keeping the original means that, once the share chooser returns, the
        // file is moved to the Shared folder and leaves the grid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "No"
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(802, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://privero.app/", send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString().substring(0, 22));
        shadowOf(activity).receiveResult(chooser.intent, -1, null);
        idle();
        assertTrue(new File(AppStorage.getStorageDirectory("Shared", false), "a.jpg").exists());
        assertTrue(activity.photoList.isEmpty());
    }

    @Test
    public void autoSendAndBackgroundSendWithTheirRefusals() {
        choose(R.id.menu_autosend);
        // AutoSend refuses while the background-send preference is off. Once it is on, the
        // confirmation ends with "AutoSend...".
        assertEquals("AutoSend can only be used with Background Send being active.\n\nCannot activate AutoSend.", message());
        AppStorage.putBooleanPref(2131755220, true);
        choose(R.id.menu_autosend);
        assertTrue(message().endsWith("AutoSend..."));
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        // The bind is registered so that the activity's bindService connects to this
        // already-created service instance. The assertSame below depends on this.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(activity, UploadService.class), service.onBind(null));
        choose(R.id.menu_background_send);
        assertEquals(UploadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertSame(service, activity.uploadService);
        choose(R.id.menu_autosend);
        // With the service bound, AutoSend still refuses while the gallery holds images. Here
        // a.jpg is still present.
        assertTrue(message().startsWith("There are still images in the gallery."));
        choose(R.id.menu_background_send);
        // Choosing background send a second time unbinds the service and clears the activity's
        // reference to it.
        assertNull(activity.uploadService);
        choose(R.id.menu_retry);
        assertTrue(UploadService.verbose);
        assertEquals("Resetting error and retrying", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watermarkPreviewOfTheOneSelectedPhoto() throws Exception {
        choose(R.id.menu_watermark);
        // The first attempt is refused because the watermark is off. The two integer preferences
        // set next turn it on before the second attempt.
        assertTrue(said("Turn on Watermark in settings"));
        AppStorage.putIntPref(2131755385, 1);
        AppStorage.putIntPref(2131755387, 90);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(photos, "a.jpg"))) {
            // a.jpg is replaced with a real 40×30 JPEG, because the three bytes written in setup
            // are not an image that can be decoded and drawn on.
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.photoAdapter.selectedStates.put(0, true);
        choose(R.id.menu_watermark);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://privero.app/", view.getData().toString().substring(0, 22));
        // The watermarked copy is written to the Watermark folder under the same name, and the
        // viewer is handed a content URI for it.
        assertTrue(new File(AppStorage.getStorageDirectory("Watermark", false), "a.jpg").exists());
    }

    @Test
    public void logFolderPickSetsTheLogLocation() throws Exception {
        // Both the public file log and debug mode are turned on before the item is chosen, so it
        // opens the folder picker.
        AppStorage.putBooleanPref(R.string.pref_log_enablePublicFileLog, true);
        AppStorage.putBooleanPref(R.string.pref_debugmode, true);
        choose(R.id.menu_log_folder);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/primary%3APriveRo%2FLogs";
        shadowOf(activity).receiveResult(picker, -1, new Intent().setData(android.net.Uri.parse(tree)));
        // The tree URI is stored exactly as the picker returned it, and the log writer is opened
        // at once.
        assertEquals(tree, AppStorage.getStringPref(2131755277));
        assertTrue(said("Init done, reason: log folder selected (main)"));
        assertNotNull(privero.app.utils.AppLog.fileWriter);
        // opened again by a restart the same day, the day's file keeps what it holds
        Robolectric.buildActivity(MainActivity.class).create();
        // The log file is named after today's date in the yyyy-MM-dd format plus a fixed suffix,
        // so a second start on the same day writes to the same file. The check needs lines from
        // both starts in it.
        File day = new File(AppStorage.getStorageDirectory("Logs", false), new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + "_PixQR_log.txt");
        String log = new String(java.nio.file.Files.readAllBytes(day.toPath()));
        assertTrue(log, log.contains("Init done, reason: log folder selected (main)") && log.contains("Init done, reason: onCreate"));
    }

    @Test
    public void permissionAndWarningDialogsWithTheirDontShowBoxes() {
        activity.showPermissionDialog();
        android.app.Dialog dialog = activity.permissionDialog;
        // With all-files access allowed in setup, the status line reports that access is granted.
        assertEquals("Status: Allowed to manage all files", ((android.widget.TextView) dialog.findViewById(2131296855)).getText().toString());
        ((android.widget.CheckBox) dialog.findViewById(2131296477)).setChecked(true);
        // The ticked don't-show box is saved as a boolean preference when the button is pressed,
        // and the warning dialog then follows.
        dialog.findViewById(2131296445).performClick();
        assertTrue(AppStorage.getBooleanPref(2131755296));
        dialog = activity.infoDialog;
        assertTrue(dialog.isShowing());
        ((android.widget.CheckBox) dialog.findViewById(2131296476)).setChecked(true);
        dialog.findViewById(2131296445).performClick();
        assertFalse(dialog.isShowing());
        // neither shows again: the permission dialog goes to the warning, which stays away
        activity.showPermissionDialog();
        // Showing the permission dialog again opens nothing new: infoDialog is still the same,
        // closed instance.
        assertSame(dialog, activity.infoDialog);
        assertFalse(dialog.isShowing());
    }
}
