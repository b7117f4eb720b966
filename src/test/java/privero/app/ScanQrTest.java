package privero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.widget.Button;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import qr.QrImageLoader;

/** The scan screen MainActivity.startScan opens, and the gallery URL's QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanQrTest {

    @Test
    public void scanScreenOpensWithCameraPreviewAndTorchButtonSwitchesBothWays() {
        Application app = RuntimeEnvironment.getApplication();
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
        Intent intent = integrator.createScanIntent();

        CustomScannerActivity scanner = Robolectric.buildActivity(CustomScannerActivity.class, intent).setup().get();
        assertEquals("Scan QR code", scanner.barcodeView.getStatusView().getText().toString());
        assertNotNull(scanner.barcodeView.getBarcodeView().getCameraInstance());
        Button torch = scanner.flashlightButton;
        assertEquals("Turn on flashlight", torch.getText().toString());
        torch.performClick();
        assertEquals("Turn off flashlight", torch.getText().toString());
        torch.performClick();
        assertEquals("Turn on flashlight", torch.getText().toString());
    }

    @Test
    public void galleryUrlQrCodeDecodesBackToTheUrl() throws Exception {
        String url = "https://photos.smugmug.com/Events/n-x7Kq2/Gallery-1";
        Bitmap bitmap = QrImageLoader.generate(url);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        assertEquals(url, new MultiFormatReader().decode(binary).getText());
    }
}
