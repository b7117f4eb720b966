package privero.app.api;

import static org.junit.Assert.*;

import app.prefs.AppStorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privero.app.R;
import privero.app.StandIns;
import privero.app.utils.FileUtils;

/** ShootProof, TransferNow, MessageBird and the file server, each against the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ApiClientsTest {
    /**
     * Resolved once against the working directory, so reads do not depend on any later relative
     * path handling.
     */
    static final File STATE = StandIns.STATE.getAbsoluteFile();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    /**
     * Byte i is (i * 31 + name length) cut to a byte, so contents differ by name; for "cover.jpg"
     * byte 2 is 2 * 31 + 9 = 71. The first two bytes are overwritten with the JPEG start marker FF
     * D8, so size must be at least 2.
     */
    static File file(String name, int size) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + name.length());
        b[0] = (byte) 0xff;
        b[1] = (byte) 0xd8;
        Files.write(f.toPath(), b);
        return f;
    }

    static String key() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 25);
    }

    static Response get(String url, boolean follow) throws IOException {
        // With follow false the redirect response itself is returned, so its Location header can
        // be read.
        return new OkHttpClient.Builder().followRedirects(follow).build().newCall(new Request.Builder().url(url).build()).execute();
    }

    /** The sign-in page's redirect to redirect_uri?code=..., as the WebView would follow it. */
    static String shootProofCode() throws IOException {
        // These preferences match the authorize URL's client_id and URL-encoded redirect_uri, so
        // the later exchange uses the same values.
        AppStorage.putStringPref(R.string.shootproof_client_id, "client-1");
        AppStorage.putStringPref(R.string.shootproof_redirect_uri, "https://localhost/sp-done");
        String location = get("https://auth.shootproof.com/oauth2/authorization/new?response_type=code&client_id=client-1&redirect_uri=https%3A%2F%2Flocalhost%2Fsp-done&scope=sp.event.create", false).header("Location");
        // Everything after "code=" is taken as the code, which relies on it being the Location's
        // last parameter.
        return location.substring(location.indexOf("code=") + 5);
    }

    @Test
    public void shootProofEventWithPasswordCoverAndPhotos() throws Exception {
        ShootProof sp = new ShootProof();
        assertTrue(sp.getFailReason(), sp.auth(shootProofCode()));
        String firstToken = AppStorage.getStringPref(R.string.shootproof_access_token);
        assertTrue(sp.getFailReason(), sp.refreshToken());
        // A refresh replaces the stored access token.
        assertNotEquals(firstToken, AppStorage.getStringPref(R.string.shootproof_access_token));
        assertEquals("Stand-in Studio", sp.getStudioInfo());

        Map<String, String> event = sp.createGallery("Smith wedding");
        assertTrue(event.get("url").endsWith(event.get("id")));
        assertTrue(sp.setPassword("secret7"));
        assertTrue(sp.uploadGalleryCover(file("cover.jpg", 2000)));
        assertTrue(sp.uploadPhoto(file("p1.jpg", 3000)));
        assertTrue(sp.uploadPhoto(file("p2.jpg", 4000)));

        File dir = new File(STATE, "shootproof/" + event.get("id"));
        String props = new String(Files.readAllBytes(new File(dir, "event.properties").toPath()));
        assertTrue(props, props.contains("password=secret7") && props.contains("cover=cover.jpg") && props.contains("access_level=public_password"));
        assertEquals(4000, new File(dir, "p2.jpg").length());
    }

    @Test
    public void shootProofRefusals() throws Exception {
        ShootProof sp = new ShootProof();
        String code = shootProofCode();
        assertTrue(sp.auth(code));
        // A code is accepted once; the second exchange is refused with the server's reason.
        assertFalse(sp.auth(code));
        assertEquals("unknown or used authorization code", sp.getFailReason());
        // no event created: the upload names an empty event id
        assertFalse(sp.uploadPhoto(file("p3.jpg", 100)));
        // The empty id leaves two spaces between "event" and "not".
        assertEquals("event  not found", sp.getFailReason());
        // A local file that does not exist makes the upload return false.
        assertFalse(sp.uploadPhoto(new File("missing.jpg")));
    }

    @Test
    public void transferNowUploadsPartByPart() throws Exception {
        TransferNow tn = new TransferNow();
        tn.apiKey = "tn-key";
        File big = file("big.jpg", 600_000), small = file("small.jpg", 1234);
        // Varargs order matters: the 600000-byte file is files.get(0).
        Map<String, String> r = tn.uploadFileList("Your photos", "pw", big, small);
        assertEquals(r.get("id"), tn.lastResult.transferId);
        assertEquals(3, tn.lastResult.files.get(0).multipartUpload.parts.size());
        for (TransferNow.fileRes f : tn.lastResult.files) {
            // Each part is uploaded before its file is completed; the transfer is completed only
            // after every file.
            for (TransferNow.partRes p : f.multipartUpload.parts) assertTrue(tn.uploadFilePart(f, p));
            assertTrue(tn.completeFile(f));
        }
        assertTrue(tn.completeTransfer());

        String page = get(r.get("url"), true).body().string();
        assertTrue(page, page.contains("big.jpg (600000 bytes)") && page.contains("small.jpg (1234 bytes)"));
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(STATE, "transfernow/" + r.get("id") + "/big.jpg").toPath()));
    }

    @Test
    public void transferNowFailureIsRetriedOnceThenThrown() throws Exception {
        TransferNow tn = new TransferNow();
        File f = file("a.jpg", 10);
        try {
            tn.uploadFileList("m", "", f);
            fail();
        } catch (Exception e) {
            // Without an apiKey the server answers 401, and the exception message carries that
            // status.
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
        // The fail reason holds the server's own error text.
        assertTrue(tn.getFailReason().contains("x-api-key missing"));
        tn.apiKey = "tn-key";
        tn.uploadFileList("m", "", f);
        // a file marked done before its parts arrived
        try {
            tn.completeFile(tn.lastResult.files.get(0));
            fail();
        } catch (Exception e) {
            // Completing a file whose part 1 never arrived throws, with a message ending in "area:
            // PUT".
            assertTrue(e.getMessage(), e.getMessage().contains("part 1 of a.jpg is missing") && e.getMessage().endsWith("area: PUT"));
        }
    }

    @Test
    public void smsWithGalleryUrlAndBalance() throws Exception {
        AppStorage.putStringPref(R.string.messagebird_api_key, key());
        // A fresh key starts at 10 credits; two recipients cost 2, leaving 8.0, and the direct
        // send to one more leaves 7.0.
        assertEquals(10.0, MessageBird.GetMessageBirdBalance(true), 0);
        // "{url}" in the text is replaced by the gallery URL, and both comma-separated recipients
        // go into one message.
        assertTrue(MessageBird.SendViaMessageBird("PriveRo", "31612345678, 31687654321", "+31", "Your gallery: {url}", "https://photos.example/g/1"));
        // After a send the remaining balance is kept as a ready-made text in a static field.
        assertEquals("\n\nRemaining balance: 8.0 credits", MessageBird.MessageBird_RemainingBalance);
        AppStorage.putBooleanPref(R.string.checkbox_bypass_messagebird_api, true);
        assertTrue(MessageBird.SendViaMessageBird("PriveRo", "31612345678", "+31", "Direct: {url}", "https://photos.example/g/2"));
        assertEquals(7.0, MessageBird.GetMessageBirdBalance(true), 0);

        List<String> sent = Files.readAllLines(new File(STATE, "messagebird/messages.jsonl").toPath());
        String last = sent.get(sent.size() - 1), before = sent.get(sent.size() - 2);
        assertTrue(before, before.contains("\"body\":\"Your gallery: https://photos.example/g/1\"") && before.contains("\"totalCount\":2"));
        assertTrue(last, last.contains("\"body\":\"Direct: https://photos.example/g/2\""));
    }

    @Test
    public void smsRefusals() throws Exception {
        AppStorage.putStringPref(R.string.messagebird_api_key, "");
        // Both an empty key and an unknown key make the send return false.
        assertFalse(MessageBird.SendViaMessageBird("PriveRo", "31612345678", "", "{url}", "u"));
        AppStorage.putStringPref(R.string.messagebird_api_key, "wrong");
        assertFalse(MessageBird.SendViaMessageBird("PriveRo", "31612345678", "", "{url}", "u"));
        // the refusal is no balance reply
        assertEquals(-2, MessageBird.GetMessageBirdBalance(true), 0);
        AppStorage.putStringPref(R.string.messagebird_api_key, key());
        // A recipient with a leading space is refused even with a valid key.
        assertFalse(MessageBird.SendViaMessageBird("PriveRo", " 31612345678", "", "{url}", "u"));
        // the direct send reports the server's refusal too
        AppStorage.putBooleanPref(R.string.checkbox_bypass_messagebird_api, true);
        assertFalse(MessageBird.SendViaMessageBird("PriveRo", "123", "", "{url}", "u"));
    }

    @Test
    public void settingsFilesOnTheFileServer() throws Exception {
        // The nanoTime suffix gives a new folder each run, so files left by earlier runs cannot
        // appear in the list.
        String folder = "me" + System.nanoTime() + "@mail.example";
        File settings = file("PriveRo-Settings-x.pix", 500);
        FileUtils.uploadFile(settings, folder, "PIX1");
        FileUtils.uploadFile(file("Trial.pix", 20), folder, "PIX1");
        List<Map<?, ?>> list = FileUtils.listRemoteFiles(folder, "PIX1");
        assertEquals(Arrays.asList("PriveRo-Settings-x.pix", "Trial.pix"), Arrays.asList(list.get(0).get("name"), list.get(1).get("name")));
        // The size arrives as a Double, so it is compared with 500.0.
        assertEquals(500.0, list.get(0).get("size"));

        File back = new File(settings.getParentFile(), "back.pix");
        FileUtils.downloadFile(back, "PriveRo-Settings-x.pix", folder, "PIX1");
        assertArrayEquals(Files.readAllBytes(settings.toPath()), Files.readAllBytes(back.toPath()));

        // Each requested name maps to its own outcome, including names the server never had.
        Map<?, ?> deleted = FileUtils.deleteRemoteFiles(folder, "PIX1", new ArrayList<>(Arrays.asList("Trial.pix", "gone.pix")));
        assertEquals("deleted", deleted.get("Trial.pix"));
        assertEquals("not found", deleted.get("gone.pix"));
        assertEquals(1, FileUtils.listRemoteFiles(folder, "PIX1").size());
        try {
            FileUtils.downloadFile(back, "Trial.pix", folder, "PIX1");
            fail();
        } catch (IOException e) {
            // A missing remote file raises IOException with the HTTP status in its message.
            assertEquals("Download failed: 404", e.getMessage());
        }
    }

    @Test
    public void unreachableServers() throws Exception {
        AppStorage.putStringPref(R.string.messagebird_api_key, key());
        StandIns.stop();
        try {
            assertEquals(-1, MessageBird.GetMessageBirdBalance(true), 0);
            ShootProof sp = new ShootProof();
            assertFalse(sp.refreshToken());
            // The fail reason carries the connection exception's text.
            assertTrue(sp.getFailReason(), sp.getFailReason().contains("Exception"));
        } finally {
            StandIns.start();
        }
    }
}
