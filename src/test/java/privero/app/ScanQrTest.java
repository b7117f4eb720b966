/*
 * Exercises MainActivity's scan flow with real QR images. Scan results reach onActivityResult as
 * intents carrying SCAN_RESULT extras. Galleries are created through the SmugMug class against the
 * services StandIns.start() brings up. Codes are generated by QrImageLoader and decoded back with
 * ZXing. setUp prepares storage, AppStorage, MainActivityTest's media provider, all-files access,
 * an empty Photos folder and two preferences. Tests that need a gallery call signedInGallery
 * before launch(), so its stored settings exist when the activity starts.
 */
package privero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.events.UploadTask;
import app.prefs.AppStorage;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import privero.app.api.SmugMug;
import privero.app.utils.FileUtils;
import privero.app.utils.GalleryURLParams;
import qr.QrImageLoader;

/** The scan screen MainActivity.startScan opens, and the gallery URL's QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanQrTest {
    /**
     * Set by launch(); tests that touch the activity must call launch first.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        AppStorage.init(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(MainActivityTest.Media.class, "media");
        MainActivityTest.allowAllFiles(true);
        // Photos is emptied and recreated, so each test starts with only the files it writes
        // itself.
        FileUtils.deleteRecursively(AppStorage.getStorageDirectory("Photos", false));
        AppStorage.getStorageDirectory("Photos", false).mkdirs();
        AppStorage.putStringPref(2131755336, "/");
        AppStorage.putStringPref(2131755280, "+49");
    }

    void launch() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the licence dialog shown on resume, so getLatestDialog below returns the dialogs
        // the tests open rather than that one.
        MainMenuTest.dismissResumeLicenceDialog(activity);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the result a scanner returns: the decoded text plus the QR_CODE format.
     */
    static Intent scanned(String contents) {
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
    }

    /** Signs in to the SmugMug stand-in (direct API mode) as the settings would, and creates a gallery; returns its URL. */
    static String signedInGallery() throws Exception {
        // The time suffix makes the user new on every run, so galleries from earlier runs never
        // collide with this one.
        String user = "scan" + System.currentTimeMillis();
        AppStorage.putLocalStringPref(2131755298, "ann@mail.example");
        AppStorage.putLocalStringPref(2131755300, "PIX-1");
        AppStorage.putLocalStringPref(2131755302, "KEY-1");
        SmugMug smug = new SmugMug();
        smug.api_key = "app-key";
        smug.api_secret = "app-secret";
        // Fetches the auth URL's page directly with OkHttp, with the user appended as a query
        // parameter, so no browser is involved.
        String page = new OkHttpClient().newCall(new Request.Builder().url(smug.getAuthURL() + "&user=" + user).build()).execute().body().string();
        // Gson's toJson wraps the page text as a quoted JSON string before extractAccessToken
        // reads it.
        smug.extractAccessToken(new Gson().toJson(page));
        smug.StoreWebURI();
        // The key, secret, tokens and user are copied into the preferences the app reads, so a
        // later launch sees a signed-in account.
        AppStorage.putBooleanPref(2131755399, true);
        AppStorage.putStringPref(2131755349, "app-key");
        AppStorage.putStringPref(2131755350, "app-secret");
        AppStorage.putStringPref(2131755346, smug.access_token);
        AppStorage.putStringPref(2131755347, smug.access_token_secret);
        AppStorage.putStringPref(2131755360, user);
        AppStorage.putStringPref(2131755365, user);
        // Only the url entry of the returned map is used; the gallery is named Smith under
        // Weddings, which the label list later shows as Weddings / Smith.
        return smug.CreateGallery(false, "Smith", "Weddings", "", "Smith-2026", "", "", "", "NEW", new GalleryURLParams(), false, null).get("url");
    }

    static GalleryURLParams label(String name) throws Exception {
        // Labels are JSON files named GalleryLabel_ plus the name plus _.json in the Settings
        // folder, so label("SCAN") reads GalleryLabel_SCAN_.json.
        File f = new File(AppStorage.getStorageDirectory("Settings", false), "GalleryLabel_" + name + "_.json");
        return new Gson().fromJson(new String(java.nio.file.Files.readAllBytes(f.toPath())), GalleryURLParams.class);
    }

    @Test
    public void scannedExtraInfoIsReviewedAndAppliedPhoneGoesToPickerCancelSaysSo() throws Exception {
        launch();
        activity.startScan(2);
        // A result with Sequence#, Extra Info and Mobile fields separated by semicolons opens a
        // review dialog whose second child is the editable extra info.
        activity.onActivityResult(49374, Activity.RESULT_OK, scanned("Sequence#: 0042; Extra Info: Table 5; Mobile: 0170123456"));
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        EditText extra = (EditText) ((LinearLayout) shadowOf(review).getView()).getChildAt(1);
        assertEquals("Table 5", extra.getText().toString());
        extra.setText("Table 6");
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0042", AppStorage.getStringPref(2131755421));
        assertEquals("Table 6", AppStorage.getStringPref(2131755419));
        // The stored mobile is +49170123456: the leading zero of 0170123456 is dropped and +49 is
        // put in front.
        assertEquals("+49170123456", AppStorage.getStringPref(2131755420));

        // A bare full number goes into the phone picker instead of opening the review dialog.
        activity.onActivityResult(49374, Activity.RESULT_OK, scanned("+4917098765432"));
        assertEquals("+4917098765432", activity.phonePicker.getFullNumberWithPlus());
        // A cancelled scan carries no intent; the toast is the only effect checked.
        activity.onActivityResult(49374, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedGalleryUrlBecomesTheScanLabelListedCopiedAndShown() throws Exception {
        String url = signedInGallery();
        launch();
        activity.onActivityResult(49374, Activity.RESULT_OK, scanned(url));
        // A scanned gallery URL is stored as the SCAN label.
        assertEquals(url, label("SCAN").str_URL);
        activity.onOptionsItemSelected(activity.menu.findItem(2131296422));
        ListView list = ShadowDialog.getLatestDialog().findViewById(2131296463);
        // Item 1 of the label list is the SCAN label, displayed with a padded arrow before the
        // gallery group and name.
        assertEquals("   =>   Weddings / Smith", ((android.util.Pair<?, ?>) list.getAdapter().getItem(1)).second);
        // Clicking it copies the URL to the clipboard and opens the QR dialog, which writes
        // Temp/QR.jpg; decoding that file shows the image encodes the URL.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("QR Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(url, MainActivity.decodeQrFromFile(new File(AppStorage.getStorageDirectory("Temp", false), "QR.jpg").getPath()));
    }

    @Test
    public void photoOfAGalleryQrCodeAssignsTheGalleryToTheChosenLabel() throws Exception {
        String url = signedInGallery();
        // The code is written into Photos as a JPEG at quality 95, so assignLabelFromImage has a
        // photo to decode.
        try (FileOutputStream out = new FileOutputStream(new File(AppStorage.getStorageDirectory("Photos", false), "qr.jpg"))) {
            QrImageLoader.generate(url).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        launch();
        activity.assignLabelFromImage(0, null, "AssignLabel-QRGrid");
        ListView list = ShadowDialog.getLatestDialog().findViewById(2131296463);
        // Item 2 of the chooser is the TEMP label, which then carries both the gallery's URL and
        // its name.
        shadowOf(list).performItemClick(2);
        assertEquals(url, label("TEMP").str_URL);
        assertEquals("Smith", label("TEMP").str_GalleryName);
    }

    @Test
    public void qrDialogShowsTheUrlsCodeAndSavesItAsADatedJpeg() throws Exception {
        String url = "https://photos.smugmug.com/Events/n-x7Kq2/Gallery-1";
        launch();
        UploadTask task = new UploadTask();
        // The task points at a photo that is never created.
        task.firstFilePath = new File(AppStorage.getStorageDirectory("Photos", false), "none.jpg").getPath();
        activity.showQrCode(url, "3", task);
        // Waits up to 100 rounds of 50 ms, about five seconds, idling the main looper each round
        // until the dialog's image has a drawable; the test carries on even if it never appears.
        for (int i = 0; i < 100 && ((ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(2131296733)).getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(url, MainActivity.decodeQrFromFile(new File(AppStorage.getStorageDirectory("Temp", false), "QR.jpg").getPath()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File[] saved = AppStorage.getStorageDirectory("QRCodes", false).listFiles();
        assertEquals(1, saved.length);
        // The name must be four digits, two, two and six, separated by underscores, before
        // _QRCode.jpg; the name is passed as the message so a mismatch shows it.
        assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d{6}_QRCode\\.jpg"));
        assertEquals(url, MainActivity.decodeQrFromFile(saved[0].getPath()));
    }

    @Test
    public void scanScreenOpensWithCameraPreviewAndTorchButtonSwitchesBothWays() {
        Application app = RuntimeEnvironment.getApplication();
        // The camera permission, the flash feature and one back-facing camera at index 0 let the
        // scanner open a camera and offer the torch.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The intent startScan builds.
        IntentIntegrator integrator = new IntentIntegrator(Robolectric.buildActivity(Activity.class).setup().get());
        integrator.addExtra("PROMPT_MESSAGE", "Scan QR code");
        integrator.addExtra("BEEP_ENABLED", false);
        integrator.addExtra("SCAN_ORIENTATION_LOCKED", false);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        // createScanIntent turns the integrator's extras and capture activity into an intent that
        // starts CustomScannerActivity directly here.
        Intent intent = integrator.createScanIntent();

        CustomScannerActivity scanner = Robolectric.buildActivity(CustomScannerActivity.class, intent).setup().get();
        assertEquals("Scan QR code", scanner.barcodeView.getStatusView().getText().toString());
        assertNotNull(scanner.barcodeView.getBarcodeView().getCameraInstance());
        Button torch = scanner.flashlightButton;
        assertEquals("Turn on flashlight", torch.getText().toString());
        // Each click toggles the torch and swaps the label, so two clicks bring it back to the
        // start.
        torch.performClick();
        assertEquals("Turn off flashlight", torch.getText().toString());
        torch.performClick();
        assertEquals("Turn on flashlight", torch.getText().toString());
    }

    @Test
    public void galleryUrlQrCodeDecodesBackToTheUrl() throws Exception {
        String url = "https://photos.smugmug.com/Events/n-x7Kq2/Gallery-1";
        // Decodes fully in memory: the bitmap's ARGB pixels feed a luminance source,
        // HybridBinarizer thresholds it, and MultiFormatReader must return exactly the URL.
        Bitmap bitmap = QrImageLoader.generate(url);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        assertEquals(url, new MultiFormatReader().decode(binary).getText());
    }
}
