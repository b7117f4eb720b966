/*
 * Checks two things around MainActivity. First, resuming work starts UploadService in the
 * foreground and links service and activity to each other. Second, the listeners behind the QR
 * dialog's buttons save the code image and either queue or delete the pending StoredTask. setUp
 * gives every test shared storage, initialised AppStorage, a created activity and a laid-out 40 by
 * 40 ImageView to save. It also empties the static UploadService.queue. saved() rebuilds the file
 * name the listeners are expected to write.
 */
package privero.app;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.events.CancelTaskListener;
import app.events.DeferredSaveCancelListener;
import app.events.DeferredSaveClickListener;
import app.events.MainActivityTask;
import app.events.QueueSaveClickListener;
import app.prefs.AppStorage;
import privero.app.utils.StoredTask;

import static org.robolectric.Shadows.shadowOf;

/** The upload service as MainActivity starts and binds it, and the QR dialog's buttons. */
@RunWith(RobolectricTestRunner.class)
public class QrButtonsTest {
    MainActivity activity;
    View qr;
    /**
     * The same pattern is handed to the listeners, so saved() computes exactly the name they
     * write; it resolves to seconds, so two dates in the same second share one name.
     */
    final SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HHmmss");

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        AppStorage.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        qr = new ImageView(activity);
        // The view gets a drawing cache and a fixed non-zero size so it has pixels for the
        // listeners to save.
        qr.setDrawingCacheEnabled(true);
        qr.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        qr.layout(0, 0, 40, 40);
        // queue is static and outlives each test; clearing it keeps the contains() check below
        // from seeing tasks left by earlier tests.
        UploadService.queue.clear();
    }

    File saved(Date date) {
        // The expected file is the formatted date followed by _QRCode.jpg, inside the QRCodes
        // folder.
        return new File(AppStorage.getStorageDirectory("QRCodes", false), format.format(date) + "_QRCode.jpg");
    }

    @Test
    public void resumeWorkStartsTheServiceInTheForegroundAndBindsIt() {
        AppStorage.putBooleanPref(R.string.pref_background_send, true);
        ServiceController<UploadService> controller = Robolectric.buildService(UploadService.class).create();
        UploadService service = controller.get();
        // When bindService is called for UploadService, the shadow application hands back this
        // binder, so the activity connects to the very instance created above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, UploadService.class), service.onBind(null));
        new MainActivityTask(activity, 0).run();
        // The task's start and bind requests go through the main looper; idling delivers them
        // before the assertions run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(UploadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertSame(service, activity.uploadService);
        assertSame(activity, service.mainActivity);
        assertTrue(activity.serviceBound);
        // Once the connection has arrived, the bound flag must be set and the binding-in-progress
        // flag cleared.
        assertFalse(activity.serviceBinding);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void queueButtonSavesTheQrAndQueuesThePendingTask() {
        StoredTask pending = new StoredTask();
        activity.pendingStoredTask = pending;
        // The listener queues through the activity's uploadService, so a created but unbound
        // service is assigned directly.
        activity.uploadService = Robolectric.buildService(UploadService.class).create().get();
        Date date = new Date(1_700_000_000_000L);
        new QueueSaveClickListener(activity, false, "QRPriorityPre on", qr, date, format, 1).onClick(null, 0);
        assertTrue(saved(date).exists());
        assertTrue(UploadService.queue.contains(pending));
    }

    @Test
    public void cancelDeletesThePendingTask() {
        File folder = new File(AppStorage.getStorageDirectory("StoredTasks", false), "2026_01_02_030407");
        folder.mkdirs();
        activity.pendingStoredTask = new StoredTask();
        activity.pendingStoredTask.str_FolderLocation = folder.getPath();
        // The folder is created first, so its absence afterwards shows that cancelling deleted the
        // pending task's folder.
        new CancelTaskListener(activity, false, 0).onCancel(null);
        assertFalse(folder.exists());
    }

    @Test
    public void viewerModeSavesNothingOtherModesSave() {
        // Different dates give different file names, so each listener's result can be checked on
        // its own.
        Date viewer = new Date(1_700_000_100_000L), shown = new Date(1_700_000_200_000L);
        new DeferredSaveClickListener(activity, "QRViewer", qr, viewer, format).onClick(null, 0);
        new DeferredSaveCancelListener(activity, "3", qr, shown, format).onCancel(null);
        assertFalse(saved(viewer).exists());
        assertTrue(saved(shown).exists());
    }
}
