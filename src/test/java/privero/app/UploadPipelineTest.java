package privero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import app.events.TaskCallback;
import app.events.UploadBinder;
import app.events.UploadTask;
import app.prefs.AppStorage;
import mail.EmailSender;
import privero.app.utils.FileUtils;
import privero.app.utils.StoredTask;

/** The upload pipeline: UploadTask behind the licence check, its log and mail, stored tasks in UploadService. */
@RunWith(RobolectricTestRunner.class)
public class UploadPipelineTest {
    /** The listener as the app's screens implement it; keeps what UploadTask hands over. */
    static final class Listener implements TaskCallback {
        /**
         * Stays null until onPostExecute runs; tests wait on it becoming non-null.
         */
        String status;
        public void onPreExecute(boolean cancelled, UploadTask task) {}
        public void onProgressUpdate(UploadTask task, String... values) {}
        public void onPostExecute(boolean cancelled, UploadTask task, StoredTask stored, String status, Map result) {
            this.status = status;
        }
    }

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void setUp() {
        // AppStorage needs the application before any preference or storage directory is used.
        AppStorage.init(RuntimeEnvironment.getApplication());
        UploadService.queue.clear();
        UploadService.retryCount = 0;
    }

    /**
     * Creates the directory if needed and writes a blank w by h bitmap as a JPEG at quality 90, so
     * the decoder reads it as a real photo.
     */
    static File jpeg(File dir, String name, int w, int h) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * Returns an empty string until the backend has written any mail, so contains checks fail
     * instead of throwing.
     */
    static String mail() throws Exception {
        File f = new File(StandIns.STATE, "backend/mail.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    /**
     * Each round drains the main looper, so callbacks posted there, such as onPostExecute, can
     * run. After 60 seconds it returns without failing and leaves the next assertion to fail.
     */
    static void await(java.util.function.BooleanSupplier done) throws Exception {
        long until = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void refusedLicenceEndsTheSendWithChkFailed() throws Exception {
        Listener listener = new Listener();
        UploadTask task = new UploadTask();
        task.listener = listener;
        task.execute(new File[]{jpeg(AppStorage.getStorageDirectory("Photos", false), "a.jpg", 8, 6)});
        await(() -> listener.status != null);
        // The status is also the assertion message; it must begin with the chk failed prefix
        // followed by the server's reply.
        assertTrue(listener.status, listener.status.startsWith("chk failed => Reply: "));
    }

    @Test
    public void uploadLogIsWrittenToTheTaskAndLogsAndMailed() throws Exception {
        AppStorage.putBooleanPref(R.string.prefs_uploadlog, true);
        AppStorage.putBooleanPref(R.string.prefs_uploadlog_email, true);
        AppStorage.putStringPref(R.string.prefs_uploadlog_email_rcpt, "log@studio.example");
        // With mode 3 a successful upload's log is mailed; the next test shows that mode 1 does
        // not mail it.
        AppStorage.putIntPref(R.string.prefs_uploadmode_uploadlogmode, 3);
        File folder = new File(AppStorage.getStorageDirectory("StoredTasks", false), "2026_01_02_030405");
        folder.mkdirs();
        UploadTask task = new UploadTask();
        task.storedTask = new StoredTask();
        task.storedTask.str_FolderLocation = folder.getPath();
        task.email = "guest@example.org";

        // Called directly with a result map and status "ok", without running an upload.
        UploadTask.sendUploadLog(Collections.singletonMap("url", "https://gallery.example/g1"), "ok", task);

        // The task's folder gets an Upload.txt holding the status and the guest's email.
        String log = new String(Files.readAllBytes(new File(folder, "Upload.txt").toPath()));
        assertTrue(log.contains("Status: ok") && log.contains("EMail: guest@example.org"));
        // Exactly one file ending in _upload.txt is added to Logs for this log.
        File[] logs = AppStorage.getStorageDirectory("Logs", false).listFiles((d, n) -> n.endsWith("_upload.txt"));
        assertEquals(1, logs.length);
        assertTrue(mail().contains("log@studio.example"));
    }

    @Test
    public void uploadLogIsNotMailedForSuccessInFailureMode() throws Exception {
        AppStorage.putBooleanPref(R.string.prefs_uploadlog, true);
        AppStorage.putBooleanPref(R.string.prefs_uploadlog_email, true);
        AppStorage.putStringPref(R.string.prefs_uploadlog_email_rcpt, "failures-only@studio.example");
        AppStorage.putIntPref(R.string.prefs_uploadmode_uploadlogmode, 1);
        UploadTask.sendUploadLog(Collections.singletonMap("url", "u"), "ok", new UploadTask());
        // The recipient never reaches the backend's mail file for an "ok" status in this mode.
        assertFalse(mail().contains("failures-only@studio.example"));
    }

    @Test
    public void galleryLinkEmailGoesToTheBackend() throws Exception {
        // send returns true, and the body reaches the backend's mail file unchanged.
        assertTrue(EmailSender.send("guest@example.org", "Gallery", "See https://gallery.example/g2", "privero.app"));
        assertTrue(mail().contains("See https://gallery.example/g2"));
    }

    @Test
    public void watermarkIsComposedOntoTheUprightPhoto() throws Exception {
        File overlay = jpeg(AppStorage.getStorageDirectory("Watermark", false), "mark.jpg", 10, 4);
        AppStorage.putStringPref(R.string.prefs_watermark_file, overlay.getPath());
        AppStorage.putIntPref(R.string.prefs_watermark, 9);
        AppStorage.putIntPref(R.string.prefs_watermark_width, 100);
        AppStorage.putIntPref(R.string.prefs_watermark_transparency, 100);
        Bitmap out = UploadTask.composeWatermark(jpeg(AppStorage.getStorageDirectory("Photos", false), "b.jpg", 40, 30));
        // The result keeps the photo's 40 by 30 size, although the overlay is 10 by 4.
        assertEquals(40, out.getWidth());
        assertEquals(30, out.getHeight());
        // a photo the decoder cannot read gives null, for the caller's retry and copy
        File broken = new File(AppStorage.getStorageDirectory("Photos", false), "broken.jpg");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        // By default Robolectric's BitmapFactory shadow accepts any bytes; turning that off makes
        // decoding these three bytes fail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(UploadTask.composeWatermark(broken));
    }

    @Test
    public void storedTaskIsSentByTheServiceAndClearingEmptiesTheQueue() throws Exception {
        File folder = new File(AppStorage.getStorageDirectory("StoredTasks", false), "2026_01_02_030406");
        StoredTask stored = new StoredTask();
        stored.str_FolderLocation = folder.getPath();
        stored.files.add(jpeg(folder, "c.jpg", 8, 6).getPath());
        // The task is saved as StoredTask.json in its folder, which is the file restoreTasks reads
        // back.
        Files.write(new File(folder, "StoredTask.json").toPath(), new Gson().toJson(stored).getBytes());
        AppStorage.putIntPref(R.string.pref_send_mode, 1);
        // The service is only created, not started, so the test drives restoreTasks and poll by
        // hand.
        UploadService service = Robolectric.buildService(UploadService.class).create().get();

        service.restoreTasks();
        assertEquals(1, UploadService.queue.size());
        // poll takes the queued task as currentJob and starts an UploadTask marked as started by
        // the service.
        service.poll();
        assertEquals(folder.getPath(), service.currentJob.str_FolderLocation);
        assertTrue(UploadTask.currentTask.bStartedByService);
        // currentJob returns to null once the upload has ended.
        await(() -> service.currentJob == null);
        // refused by the licence check: counted, queued again and retried later
        assertEquals(1, UploadService.retryCount);
        assertEquals(1, UploadService.queue.size());

        FileUtils.cleanupFolderAll("StoredTasks");
        // nextAttempt is reset to 0 before polling again; with the stored folders deleted, poll
        // starts no job and leaves the queue empty.
        service.nextAttempt = 0;
        service.poll();
        assertNull(service.currentJob);
        assertTrue(UploadService.queue.isEmpty());
    }

    @Test
    public void serviceRunsInTheForegroundBindsAndStops() {
        // Flags 0 and start id 1; startCommand is what moves the service into the foreground.
        ServiceController<UploadService> controller = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        UploadService service = controller.get();
        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());
        // The binder returned by onBind carries the service instance itself.
        assertSame(service, ((UploadBinder) service.onBind(new Intent())).service);
        assertTrue(UploadService.running);
        service.stopForeground(true);
        service.stopSelf();
        controller.destroy();
        assertTrue(shadow.isStoppedBySelf());
        // Destroying the service clears the static running flag.
        assertFalse(UploadService.running);
    }
}
