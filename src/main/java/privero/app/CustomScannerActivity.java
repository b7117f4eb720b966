/*
 * A barcode scanner screen built on the ZXing embedded DecoratedBarcodeView. onCreate finds the
 * layout's views, hands the intent and saved state to a CaptureManager and starts one decode. Each
 * later lifecycle, save and permission callback is passed on to that manager, so capture must
 * exist before any of them runs. The flashlight button and the torch listener work as a pair: the
 * button's current label decides whether switchFlashlight turns the torch on or off, and onTorchOn
 * and onTorchOff swap the label to match.
 */
package privero.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import com.journeyapps.barcodescanner.CaptureManager;

import java.util.Random;

public class CustomScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {

    public DecoratedBarcodeView barcodeView;
    public CaptureManager capture;
    public ViewfinderView viewfinder;
    public Button flashlightButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_scanner);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setTorchListener(this);

        flashlightButton = findViewById(R.id.flashlight_button);
        viewfinder = findViewById(R.id.zxing_viewfinder_view);

        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight button...
        if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Without a camera flash the button is hidden, so switchFlashlight cannot be triggered
            // from it.
            flashlightButton.setVisibility(View.GONE);
        }

        capture = new CaptureManager(this, barcodeView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Passing false turns off the library's own dialog when camera permission is missing.
        capture.setShowMissingCameraPermissionDialog(false, "");

        // start single decoding with the capture's callback
        capture.decode();

        // The View argument is never read, so null works here; the View parameter lets the method
        // also serve as a click handler.
        changeMaskColor(null);

        viewfinder.setLaserVisibility(true);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first, and only keys it does not consume reach the default
        // Activity handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    public void switchFlashlight(View view) {

        // The label is the torch state: "on" text means the torch is off and should be turned on.
        // The listener callbacks below then flip the text.
        if (getString(R.string.zxing_button_text_on).equals(flashlightButton.getText())) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
    }

    public void changeMaskColor(View view) {
        Random rnd = new Random();
        // Alpha 100 of 255 keeps the mask partly transparent; nextInt(256) gives each color
        // channel a value from 0 to 255.
        int color = Color.argb(100, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        viewfinder.setMaskColor(color);
    }

    @Override
    public void onTorchOn() {
        flashlightButton.setText(R.string.zxing_button_text_off);
    }

    @Override
    public void onTorchOff() {
        flashlightButton.setText(R.string.zxing_button_text_on);
    }
}
