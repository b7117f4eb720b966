package qr;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/** Draws a gallery URL as a QR code bitmap. */
public final class QrImageLoader {
    public static Bitmap generate(String text) throws WriterException {
        return new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 800, 800);
    }
}
