/*
 * Starts the FTP server before each test with the same call the app makes, on a free port written
 * to the server's preferences, and talks to it with a commons-net client. The tests read the
 * static state of DefaultFtpletContainer that the server updates during a session: the last client
 * info, the map of files still arriving, the media-scan map and the refresh flags. That state is
 * static and outlives each test, so the after method stops the servers and clears the background
 * flag, and the first test zeroes refreshNeeded before it acts.
 */
package privero.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.ftpletcontainer.impl.DefaultFtpletContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.primftpd.prefs.LoadPrefsUtil;
import org.primftpd.util.KeyFingerprintProvider;
import org.primftpd.util.ServicesStartStopUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

import app.prefs.AppStorage;

/** The FTP server that receives photos from a camera, started and stopped as the app does. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    private Context context;
    private int port;

    @Before
    public void startAsTheAppDoes() throws IOException {
        context = RuntimeEnvironment.getApplication(); // MyApplication, as the manifest names it
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The port must be committed before startServers, which is handed preferences loaded from
        // this store.
        LoadPrefsUtil.getPrefs(context).edit().putString("ftpPort", String.valueOf(port)).commit();
        // MainActivity's FTP menu item and MainActivityTask's autostart make this call
        ServicesStartStopUtil.startServers(context, LoadPrefsUtil.loadPrefs(LoggerFactory.getLogger(getClass()),
                LoadPrefsUtil.getPrefs(context)), new KeyFingerprintProvider(), null);
    }

    @After
    public void stop() {
        ServicesStartStopUtil.stopServers(context);
        DefaultFtpletContainer.scanChange2_UseFTP_doinbackground = false;
    }

    private FTPClient login() throws IOException {
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertTrue(client.login("ftp", "ftp"));
        // Passive mode has the client open the data connections, and binary type keeps the JPEG
        // bytes unchanged.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    @Test
    public void uploadedJpegIsHiddenWhileArrivingThenMarkedForScanAndRefresh() throws IOException {
        assertTrue(ServicesStartStopUtil.checkServicesRunning(context).atLeastOneRunning());
        // Zeroed so the check after the upload shows that this upload raised the counter.
        DefaultFtpletContainer.refreshNeeded = 0;
        FTPClient client = login();
        // Both ends are recorded on connect: the client part with its own port, the server part
        // with the configured port.
        assertTrue(DefaultFtpletContainer.sLastIPInfo.startsWith("Client: 127.0.0.1:"));
        assertTrue(DefaultFtpletContainer.sLastIPInfo.endsWith("Server: 127.0.0.1:" + port));

        OutputStream out = client.storeFileStream("IMG_0001.JPG");
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        // The name is in syncMap while the data connection is still open.
        out.flush();
        assertTrue(DefaultFtpletContainer.syncMap.containsKey("IMG_0001.JPG"));
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD9});
        out.close();
        // completePendingCommand waits for the server's transfer reply, so the end-of-upload work
        // is done before the maps are read.
        assertTrue(client.completePendingCommand());

        // When the upload ends, the name moves from syncMap to syncMapMediaScan and both refresh
        // flags are set.
        assertFalse(DefaultFtpletContainer.syncMap.containsKey("IMG_0001.JPG"));
        assertTrue(DefaultFtpletContainer.syncMapMediaScan.containsKey("IMG_0001.JPG"));
        assertTrue(DefaultFtpletContainer.refreshNeeded > 0);
        assertTrue(DefaultFtpletContainer.refreshNeededMenus);
        // without the background mode the file waits in FTP/ for the poll tick to move it
        assertEquals(5, new File(AppStorage.getStorageDirectory("FTP", false), "IMG_0001.JPG").length());
        client.disconnect();
    }

    @Test
    public void backgroundModeMovesFinishedUploadIntoPhotos() throws IOException {
        // With the flag on, the server itself moves the finished upload into Photos/, without any
        // poll tick.
        DefaultFtpletContainer.scanChange2_UseFTP_doinbackground = true;
        FTPClient client = login();
        assertTrue(client.storeFile("IMG_0002.JPG", new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xD8})));
        client.disconnect();
        assertTrue(new File(AppStorage.getStorageDirectory("Photos", true), "IMG_0002.JPG").exists());
        assertFalse(new File(AppStorage.getStorageDirectory("FTP", false), "IMG_0002.JPG").exists());
    }

    @Test
    public void stoppedServerRefusesClients() {
        // MainActivity's FTP menu item and SettingsFragment's import make this call
        ServicesStartStopUtil.stopServers(context);
        assertFalse(ServicesStartStopUtil.checkServicesRunning(context).atLeastOneRunning());
        // Connecting to the same port must fail once the server is stopped.
        assertThrows(IOException.class, () -> new FTPClient().connect("127.0.0.1", port));
    }
}
