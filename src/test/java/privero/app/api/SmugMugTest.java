package privero.app.api;

import static org.junit.Assert.*;

import app.prefs.AppStorage;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privero.app.StandIns;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;
import privero.app.utils.GalleryURLParams;

/** The licence check and SmugMug galleries (backend and direct API mode), against the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class SmugMugTest {
    static final int DIRECT = 2131755399, LICENCE = 2131755127;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        AppStorage.putLocalStringPref(2131755298, "ann@mail.example");
        AppStorage.putLocalStringPref(2131755300, "PIX-1");
        AppStorage.putLocalStringPref(2131755302, "KEY-1");
    }

    /** Signs in through the backend: its auth_url page carries the tokens, read as the app's WebView callback reads them. */
    static SmugMug signedIn(String user) throws Exception {
        SmugMug smug = new SmugMug();
        smug.api_key = "app-key";
        smug.api_secret = "app-secret";
        String page = ApiClientsTest.get(smug.getAuthURL() + "&user=" + user, true).body().string();
        smug.extractAccessToken(new Gson().toJson(page));
        assertEquals(user, smug.username);
        smug.StoreWebURI();
        assertEquals("https://" + user + ".smugmug.com", AppStorage.getStringPref(2131755367));
        return smug;
    }

    static List<String> imagesOf(SmugMug smug) throws Exception {
        List<String> names = new ArrayList<>();
        ArrayList<LinkedTreeMap> images = smug.getArrayFromLTM(smug.smugMugRequest("list", "get", smug.album_uri + "!images", null), "Response", "AlbumImage");
        if (images != null) for (LinkedTreeMap m : images) names.add(m.get("FileName") + ":" + ((Double) m.get("OriginalSize")).longValue());
        return names;
    }

    @Test
    public void licenceCheckAsksTheBackendAndReportsItsRefusal() {
        assertEquals("no licence for this key", FileUtils.runPixQrCheck(3, 1, "AsyncRunner", null));
        assertEquals("no licence for this key", AppStorage.getLocalStringPref(LICENCE));
    }

    @Test
    public void backendModeGalleryAndUploads() throws Exception {
        SmugMug smug = signedIn("bea");
        AppStorage.putBooleanPref(DIRECT, false);
        Map<String, String> g = smug.CreateGallery(false, "Party", "Events", "", "{uid}", "", "guests", "", "NEW", new GalleryURLParams(), false, null);
        assertTrue(g.get("url"), g.get("url").startsWith("https://bea.smugmug.com/Events/"));
        assertTrue(smug.uploadPhoto(ApiClientsTest.file("a.jpg", 5000), 1, 2, null));
        assertTrue(smug.uploadPhoto(ApiClientsTest.file("b.jpg", 6000), 2, 2, null));
        // the logged request leaves out the secrets it sends
        String logged = String.join("", AppLog.allLines);
        assertTrue(logged.contains("+uploadPhoto") && !logged.contains(smug.api_secret) && !logged.contains(smug.access_token_secret));
        assertEquals(Arrays.asList("a.jpg:5000", "b.jpg:6000"), imagesOf(smug));
        smug.SendLog(new ArrayList<>(Arrays.asList("line one", "line two")));
        String log = new String(Files.readAllBytes(new File(StandIns.STATE, "backend/sendlog.txt").toPath()));
        assertTrue(log.contains("line one\nline two\n"));

        // a failed upload is retried once, then reported
        smug.album_uri = "/api/v2/album/none";
        try {
            smug.uploadPhoto(ApiClientsTest.file("c.jpg", 10), 1, 1, null);
            fail();
        } catch (Exception e) {
            assertTrue(smug.getFailReason(), smug.getFailReason().contains("404"));
        }
    }

    @Test
    public void directModeGalleryAndUploadsSkipTheSameFile() throws Exception {
        SmugMug smug = signedIn("cid");
        AppStorage.putBooleanPref(DIRECT, true);
        Map<String, String> g = smug.CreateGallery(false, "Smith", "Weddings", "pw1", "Smith-2026", "Ceremony", "", "", "Blue", new GalleryURLParams(), false, null);
        assertEquals("https://cid.smugmug.com/Weddings/Smith-2026", g.get("url"));
        GalleryURLParams label = new Gson().fromJson(new String(Files.readAllBytes(new File(AppStorage.getStorageDirectory("Settings", false), "GalleryLabel_Blue_.json").toPath())), GalleryURLParams.class);
        assertEquals(g.get("id"), label.str_URI);

        File photo = ApiClientsTest.file("d.jpg", 7000);
        assertTrue(smug.uploadPhoto(photo, 1, 1, null));
        byte[] sent = Files.readAllBytes(photo.toPath());
        byte[] changed = sent.clone();
        changed[100]++;
        Files.write(photo.toPath(), changed);
        // same name and size: not sent again
        assertTrue(smug.uploadPhoto(photo, 1, 1, null));
        File stored = new File(StandIns.STATE, "smugmug/cid/" + g.get("id").substring(14) + "/d.jpg");
        assertArrayEquals(sent, Files.readAllBytes(stored.toPath()));
        assertEquals(Arrays.asList("d.jpg:7000"), imagesOf(smug));

        // the second run finds folder and gallery
        Map<String, String> again = smug.CreateGallery(true, "Smith", "Weddings", "pw1", "Smith-2026", "", "", "", "NEW", new GalleryURLParams(), true, null);
        assertEquals("1", again.get("gallery_exists"));
    }

    @Test
    public void statFailReplyOnARawFile() throws Exception {
        SmugMug smug = signedIn("dan");
        AppStorage.putBooleanPref(DIRECT, true);
        smug.CreateGallery(true, "Raw", "Tests", "", "Raw1", "", "", "", "NEW", new GalleryURLParams(), false, null);
        File raw = new File(RuntimeEnvironment.getApplication().getCacheDir(), "e.cr2");
        Files.write(raw.toPath(), new byte[]{1, 2, 3, 4});
        try {
            smug.uploadPhoto(raw, 1, 1, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("stat=fail, code=6.0"));
        }
        assertTrue(SmugMug.fail_raw_support);
        assertTrue(imagesOf(smug).isEmpty());
    }

    @Test
    public void unreachableBackendKeepsTheStoredLicenceStatus() throws Exception {
        AppStorage.putLocalStringPref(LICENCE, "expired");
        StandIns.stop();
        try {
            assertEquals("expired", FileUtils.runPixQrCheck(1, 1, "AsyncRunner", null));
            assertEquals("", new SmugMug().getAuthURL());
        } finally {
            StandIns.start();
        }
    }
}
