package privero.app;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The QR scanner screen, turning with the device (screenOrientation fullSensor in the manifest). */
public class AnyOrientationCaptureActivity extends CaptureActivity {
}
