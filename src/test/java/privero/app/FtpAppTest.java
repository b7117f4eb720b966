/*
 * Runs MainActivity against the FTP server on a free local port and checks the jobs the activity
 * schedules on the main looper: the menu item that starts and stops the server, the poll tick that
 * moves settled uploads from FTP/ into Photos/ and refreshes the grid, the folder monitors and the
 * autostart. The before method writes the port, the delays and the toast flag into preferences
 * before any activity starts, so the tick reads them from its first run. The after method stops
 * the servers so the port is free again. Looper time is advanced with idleFor, but the refresh
 * delay is measured on the real clock, so one test also sleeps.
 */
package privero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.primftpd.prefs.LoadPrefsUtil;
import org.primftpd.util.ServicesStartStopUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.gallery.picture.PhotoInfo;
import app.prefs.AppStorage;

/** The FTP jobs as MainActivity runs them: the menu items, the poll tick's moves and the autostart. */
@RunWith(RobolectricTestRunner.class)
public class FtpAppTest {
    private int port;

    @Before
    public void storage() throws Exception {
        StandIns.start();
        // External storage points at a fresh directory, so every folder AppStorage makes lands
        // under it.
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        AppStorage.init(RuntimeEnvironment.getApplication());
        // Registers MainActivityTest.Media under the "media" authority, which is where MediaStore
        // queries go.
        Robolectric.setupContentProvider(MainActivityTest.Media.class, "media");
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // commit writes synchronously, so the port is in place before any start reads it.
        LoadPrefsUtil.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("ftpPort", String.valueOf(port)).commit();
        AppStorage.putIntPref(2131755287, 60_000); // move delay
        AppStorage.putIntPref(2131755310, 1_000); // refresh delay (the tick reads the real clock)
        AppStorage.putBooleanPref(2131755288, true); // refresh toasts
    }

    @After
    public void stop() {
        ServicesStartStopUtil.stopServers(RuntimeEnvironment.getApplication());
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void idle(long ms) {
        // idleFor advances the shadow clock and runs every task due within the span, which is what
        // drives the repeated tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void menu(MainActivity activity, int id) {
        activity.onOptionsItemSelected(activity.menu.findItem(id));
    }

    static String snackbar(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar text is looked up in the decor view after idling, so the posted work that
        // shows it has run.
        return ((TextView) activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private FTPClient login() throws IOException {
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertTrue(client.login("ftp", "ftp"));
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    private static File settled(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        // Two bytes of a JPEG start marker are enough content; backdating by 120 000 ms makes the
        // file older than the 60 000 ms move delay.
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});
        file.setLastModified(file.lastModified() - 120_000);
        return file;
    }

    @Test
    public void menuStartsTheServerAndTheTickMovesTheUploadIntoTheGrid() throws Exception {
        AppStorage.putBooleanPref(2131755317, true); // FTP folder scan
        MainActivity activity = launch();
        menu(activity, R.id.menu_ftp);
        assertEquals("FTP server started", snackbar(activity));
        // One second of looper time lets the menu be rebuilt with the stop title.
        idle(1000);
        assertEquals("Stop FTP", activity.menu.findItem(R.id.menu_ftp).getTitle().toString());

        FTPClient client = login();
        // The upload lands in FTP/ first; with a fresh timestamp it is younger than the 60 000 ms
        // move delay.
        assertTrue(client.storeFile("IMG_0001.jpg", new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9})));
        client.disconnect();
        File uploaded = new File(AppStorage.getStorageDirectory("FTP", false), "IMG_0001.jpg");
        File photo = new File(AppStorage.getStorageDirectory("Photos", false), "IMG_0001.jpg");
        idle(800);
        // younger than the move delay: it waits in FTP/
        assertTrue(uploaded.exists());
        // Backdating by 120 000 ms makes the file older than the move delay, so a tick within the
        // next 800 ms moves it to Photos/.
        uploaded.setLastModified(uploaded.lastModified() - 120_000);
        idle(800);
        assertFalse(uploaded.exists());
        assertTrue(photo.exists());
        // the grid refresh waits for the refresh delay after the move
        assertFalse(activity.photoList.stream().anyMatch(p -> ((PhotoInfo) p).name.equals("IMG_0001.jpg")));
        // The 1000 ms refresh delay is compared with the wall clock, so the test sleeps 1100 ms of
        // real time before the next tick can refresh the grid and show the toast.
        Thread.sleep(1100);
        idle(800);
        assertEquals("Refresh Main (NI) 13", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.photoList.stream().anyMatch(p -> ((PhotoInfo) p).name.equals("IMG_0001.jpg")));

        menu(activity, R.id.menu_ftp);
        assertEquals("FTP server stopped", snackbar(activity));
        assertFalse(ServicesStartStopUtil.checkServicesRunning(activity).atLeastOneRunning());
        // Once the server is stopped, connecting to its port must fail with an IOException.
        assertThrows(IOException.class, () -> new FTPClient().connect("127.0.0.1", port));
    }

    @Test
    public void theTickGoesOnWhereTheFtpFolderCannotBeMade() throws Exception {
        // blockSharedStorage makes every folder under external storage, FTP/ included, impossible
        // to create; two seconds of ticks must pass without the activity finishing.
        MainActivityTest.blockSharedStorage();
        AppStorage.putBooleanPref(2131755317, true); // FTP folder scan
        MainActivity activity = launch();
        idle(2000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ipInfoShowsTheLastClientAndTheMonitorsMoveTheirFolders() throws Exception {
        AppStorage.putBooleanPref(2131755315, true); // Lightroom monitor
        AppStorage.putBooleanPref(2131755316, true); // Rush monitor
        File lightroom = settled(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AdobeLightroom"), "LR_1.jpg");
        File rush = settled(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Adobe Rush"), "RUSH_1.jpg");
        MainActivity activity = launch();
        menu(activity, R.id.menu_ftp);
        // A login is enough for the server to record the client address that the info item then
        // shows.
        login().disconnect();
        menu(activity, R.id.menu_ftp_info);
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Client: 127.0.0.1:"));

        // With both monitors on, one second of ticks moves each settled file into its own
        // processed folder under Photos/.
        idle(1000);
        assertFalse(lightroom.exists());
        assertFalse(rush.exists());
        assertTrue(new File(AppStorage.getStorageDirectory("Photos/Lightroom_Processed", false), "LR_1.jpg").exists());
        assertTrue(new File(AppStorage.getStorageDirectory("Photos/Rush_Processed", false), "RUSH_1.jpg").exists());
    }

    @Test
    public void resumeStartsTheServerWhenAutostartIsOn() throws Exception {
        // The first launch, with autostart off, must leave the servers stopped.
        MainActivity activity = launch();
        idle(1000);
        assertFalse(ServicesStartStopUtil.checkServicesRunning(activity).atLeastOneRunning());
        AppStorage.putBooleanPref(2131755371, true);
        // A new activity built after the pref is set starts the server when it resumes; the first
        // activity serves only as the context for the check.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        assertTrue(ServicesStartStopUtil.checkServicesRunning(activity).atLeastOneRunning());
        login().disconnect();
    }
}
