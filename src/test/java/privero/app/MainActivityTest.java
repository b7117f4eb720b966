/*
 * Launches MainActivity over a prepared Photos folder and checks the jobs the screen starts:
 * loading the grid, storage permission, search and refresh, sending, stored tasks, the tablet grid
 * and the licence dialog. Before each test the Photos and StoredTasks folders are emptied and four
 * files are written with fixed ages, while Media serves JPEG rows for that folder, so the grid
 * depends on both the provider and the app's own folder listing. The all-files grant is set per
 * test through the AppOpsManager shadow, and blockSharedStorage, names and Media are also used by
 * FtpAppTest. Background work is awaited by idling the main looper, with waitFor polling for up to
 * about 30 seconds.
 */
package privero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.gallery.picture.PhotoInfo;
import app.prefs.AppStorage;
import privero.app.utils.AppLog;

/** The main screen's jobs, each started from MainActivity as the user starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The system's media store: the JPEG rows of the Photos folder, as MediaStore returns them. */
    public static class Media extends ContentProvider {
        /**
         * Returning true marks the provider ready, so queries reach it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The id is always 1 and both date columns carry the file time in seconds, as the app
            // reads from MediaStore.
            MatrixCursor c = new MatrixCursor(new String[]{"_data", "_display_name", "_size", "date_modified", "date_added", "_id"});
            // the folder that "_data like %folder%" asks for; Photos where no folder is given
            File[] files = (args == null ? AppStorage.getStorageDirectory("Photos", false) : new File(args[0].replace("%", ""))).listFiles();
            for (File f : files == null ? new File[0] : files) {
                // Only .jpg names become rows, so RAW and video files reach the grid only through
                // the app's own folder listing.
                if (f.getName().endsWith(".jpg")) c.addRow(new Object[]{f.getPath(), f.getName(), f.length(), f.lastModified() / 1000, f.lastModified() / 1000, 1});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        /**
         * The write methods do nothing, since the tests only query.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File photos;

    @Before
    public void storage() throws Exception {
        StandIns.start();
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        AppStorage.init(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(Media.class, "media");
        // Both folders are deleted so files and stored tasks from earlier tests do not carry over;
        // Photos is recreated empty right after.
        privero.app.utils.FileUtils.deleteRecursively(photos = AppStorage.getStorageDirectory("Photos", false));
        privero.app.utils.FileUtils.deleteRecursively(AppStorage.getStorageDirectory("StoredTasks", false));
        photos.mkdirs();
        // Ages are seconds after a fixed base: the RAW file at 3000 is newest in the grid, then
        // the video at 2000, then the JPEG at 1000; notes.txt at 4000 is newest of all but never
        // appears.
        photo("20200306112833_00020913.jpg", 1000);
        photo("b_raw.cr2", 3000);
        photo("clip.mp4", 2000);
        photo("notes.txt", 4000);
        AppStorage.putStringPref(2131755336, "/");
    }

    private void photo(String name, long time) throws Exception {
        File f = new File(photos, name);
        java.nio.file.Files.write(f.toPath(), new byte[]{1, 2, 3});
        // The seconds are turned into milliseconds after the base; 1000 gives 1 600 001 000 000.
        f.setLastModified(1_600_000_000_000L + time * 1000);
    }

    static void allowAllFiles(boolean allowed) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED denies the all-files grant, which is the state the app sees before the user
        // allows it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Shared storage the app cannot write to, as without the all-files grant: no folder under it can be made. */
    static void blockSharedStorage() throws java.io.IOException {
        File blocked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blocked");
        // An empty regular file is written and external storage is pointed beneath it; a file
        // cannot hold children, so every mkdirs under it fails.
        java.nio.file.Files.write(blocked.toPath(), new byte[0]);
        ShadowEnvironment.setExternalStorageDirectory(new File(blocked, "sdcard").toPath());
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup lets the posted grid load finish before the test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ArrayList<String> names(MainActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (Object p : activity.photoList) names.add(((PhotoInfo) p).name);
        return names;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 300 tries at 100 ms, about 30 seconds; the loop ends as soon as done is true, and
        // the caller asserts afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startsToTheMainScreen() {
        allowAllFiles(true);
        AppStorage.putIntPref(2131755258, 3);
        AppStorage.putStringPref(2131755360, "Studio A");
        AppStorage.putStringPref(2131755365, "anna");
        AppStorage.putBooleanPref(2131755226, true);
        AppStorage.putBooleanPref(2131755223, true);
        MainActivity activity = launch();
        // The subtitle joins the two string prefs with " / ".
        assertEquals("Studio A / anna", activity.getSupportActionBar().getSubtitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smsLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emailLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.searchLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.bottomNav.getVisibility());
        // the JPEG from the media store, RAW and video from the folder, newest first
        assertEquals(java.util.Arrays.asList("b_raw.cr2", "clip.mp4", "20200306112833_00020913.jpg"), names(activity));
        // The adapter count matches the list, so the text file is left out of both.
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void withoutStoragePermissionTheGridStaysEmptyUntilGranted() {
        // With the grant denied, the first load is skipped, and a denied permission result then
        // logs the storage warning.
        allowAllFiles(false);
        MainActivity activity = launch();
        assertTrue(activity.photoList.isEmpty());
        String[] read = {"android.permission.READ_EXTERNAL_STORAGE"};
        activity.onRequestPermissionsResult(100, read, new int[]{-1});
        assertTrue(AppLog.allLines.toString().contains(activity.storageWarning));
        allowAllFiles(true);
        // A granted result, with the grant now allowed, reloads the grid with the three media
        // files.
        activity.onRequestPermissionsResult(100, read, new int[]{0});
        assertEquals(3, activity.photoList.size());
    }

    @Test
    public void searchFieldsFilterAndPullToRefreshReloads() throws Exception {
        allowAllFiles(true);
        AppStorage.putIntPref(2131755319, 1);
        MainActivity activity = launch();
        activity.searchFieldPrimary.setText("clip");
        activity.findViewById(R.id.searchPrimaryButton).performClick();
        // The primary search keeps the names that contain its text.
        assertEquals(java.util.Arrays.asList("clip.mp4"), names(activity));
        // the 4-digit sequence search matches the name after its timestamp
        activity.searchFieldSecondary.setText("0002");
        activity.findViewById(R.id.searchSecondaryButton).performClick();
        assertEquals(java.util.Arrays.asList("20200306112833_00020913.jpg"), names(activity));
        activity.searchFieldPrimary.setText("");
        // Clearing the primary search restores the full list before the refresh.
        activity.findViewById(R.id.clearPrimaryButton).performClick();
        photo("new.cr3", 5000);
        // The refresh listener is private, so reflection fetches it to call onRefresh as a pull
        // gesture would.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.pullToRefresh))).onRefresh();
        // The CR3 written at 5000 seconds is now the newest, so it heads the list after the
        // reload.
        assertEquals("new.cr3", names(activity).get(0));
    }

    @Test
    public void sendStopsAtTheMissingInfoAndAtTheLicence() {
        allowAllFiles(true);
        AppStorage.putBooleanPref(2131755366, true);
        AppStorage.putBooleanPref(2131755353, true);
        MainActivity activity = launch();
        // Marking adapter position 0 as selected gives the send a photo to work on.
        activity.photoAdapter.selectedStates.put(0, true);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.menu_send));
        AlertDialog missing = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Missing Extra Info", shadowOf(missing).getMessage().toString());
        // "OK" sends anyway; the licence server refuses, and the licence dialog opens
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.licenseDialog.isShowing());
    }

    @Test
    public void aStoredTaskIsSentFromTheQueue() throws Exception {
        allowAllFiles(true);
        AppStorage.putIntPref(2131755290, 2);
        MainActivity activity = launch();
        // behind the licence check, an offline send stores the selection as a task
        activity.uploadTask = new app.events.UploadTask();
        AppStorage.putBooleanPref(2131755312, true); // the gallery existence check, online
        ArrayList<File> files = new ArrayList<>();
        files.add(new File(photos, "clip.mp4"));
        activity.storeTask(files, new privero.app.utils.GalleryURLParams());
        // The count starts from zero because setUp empties StoredTasks.
        assertEquals(1, MainActivity.getStoredTaskCount());
        // a photo gone meanwhile: the user is told, and the task before it is not handed on again
        ArrayList<File> gone = new ArrayList<>(java.util.Arrays.asList(new File(photos, "gone.jpg")));
        // A missing file makes the store fail: pendingStoredTask is cleared and a toast names the
        // failure, while the menu title still shows one task.
        activity.storeTask(gone, new privero.app.utils.GalleryURLParams());
        assertNull(activity.pendingStoredTask);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Task could not be stored: "));
        assertEquals("Send stored tasks [1]", activity.menu.findItem(R.id.menu_send_saves).getTitle().toString());
        // Storing the task took the video out of Photos.
        assertFalse(new File(photos, "clip.mp4").exists());
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.menu_send_saves));
        // The negative button is the one that sends from the queue here; the licence check then
        // finishes in the background, so waitFor polls until the dialog shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // UploadTask asks the licence server first, which refuses: the licence dialog opens
        waitFor(() -> activity.licenseDialog != null && activity.licenseDialog.isShowing());
        assertTrue(activity.licenseDialog.isShowing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-port")
    public void tabletGridUsesTheStoredSpanSizesCardsToTheirColumnAndAPinchStoresANewSpan() {
        allowAllFiles(true);
        // A stored portrait span of 4 is applied at layout, so the thumbnail size and each card's
        // height equal the grid width divided by 4.
        AppStorage.putIntPref(R.string.pref_gallery_imageSpanPortrait, 4);
        privero.app.gallery.AutoFitRecyclerView grid = launch().recyclerView;
        assertEquals(4, grid.gridLayoutManager.getSpanCount());
        assertEquals(grid.getWidth() / 4, app.gallery.picture.PhotoAdapter.thumbSize);
        assertEquals(grid.getWidth() / 4, grid.getChildAt(0).getHeight());
        // a pass that measures no width keeps the column width for the next one
        int width = grid.getWidth(), height = View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY);
        // A pass with zero width must not reset the column width; the following pass with the real
        // width gives width / 4 again.
        grid.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), height);
        grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height);
        assertEquals(width / 4, app.gallery.picture.PhotoAdapter.thumbSize);
        android.view.ScaleGestureDetector pinch = grid.scaleDetector;
        // A scale factor below 1 is a pinch-in, which adds a column: the span goes from 4 to 5 and
        // is stored under the portrait key; onScale returns true when it handles the gesture.
        shadowOf(pinch).setScaleFactor(0.8f);
        assertTrue(shadowOf(pinch).getListener().onScale(pinch));
        assertEquals(5, AppStorage.getIntPref(R.string.pref_gallery_imageSpanPortrait));
    }

    @Test
    public void licenseDialogRequestsEntersAKeyAndChangesTheId() throws Exception {
        allowAllFiles(true);
        MainActivity activity = launch();
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.menu_license));
        AlertDialog dialog = activity.licenseDialog;
        // The negative button sends a trial request, shows its toast and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("License request (Trial): "));
        assertFalse(dialog.isShowing());
        // Reopening builds a new dialog, so the field is read from it again.
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.menu_license));
        dialog = activity.licenseDialog;
        ((EditText) dialog.findViewById(R.id.licenseKey)).setText("KEY-123");
        // The neutral button stores the key locally before it is checked.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // stored, checked, refused: the dialog stays for another try
        assertEquals("KEY-123", AppStorage.getLocalStringPref(R.string.localpref_pkey));
        assertTrue(dialog.isShowing());
        TextView id = dialog.findViewById(R.id.licenseId);
        // Clicking the id opens a second dialog whose view is an EditText for the new id.
        id.performClick();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, change);
        String newId = "ID" + System.nanoTime(); // the stand-in's log outlives a run
        ((EditText) shadowOf(change).getView()).setText(newId);
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the next check sends the new id, and the dialog shows it when opened again
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // chk.log holds one line per check with the id between spaces, so the new id appearing
        // there shows the next check sent it.
        assertTrue(java.nio.file.Files.readAllLines(new File(StandIns.STATE, "backend/chk.log").toPath()).stream().anyMatch(l -> l.contains(" " + newId + " ")));
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.menu_license));
        // The reopened dialog shows the id after the prefix "PixId: ".
        assertEquals("PixId: " + newId, ((TextView) activity.licenseDialog.findViewById(R.id.licenseId)).getText().toString());
    }
}
