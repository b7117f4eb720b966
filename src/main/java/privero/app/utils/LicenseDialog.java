/*
 * Builds and shows a license dialog whose content view is inflated from a layout. The Contact
 * button is handled by a ClickActionListener and the OK button by a DialogActionListener.
 */
package privero.app.utils;

import app.ui.ClickActionListener;

import app.events.DialogActionListener;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;

import java.util.Date;

import privero.app.R;

public final class LicenseDialog {
    public static final int ZERO;
    public Runnable pendingTask;

    static {
        ZERO = 0;
        Date date = new Date(0);
    }

    public LicenseDialog() {
        Handler handler = new Handler();
    }

    public static void showLicense(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("License");
        // Inflated with a null parent, since the dialog provides its own container.
        builder.setView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_license_text, null));
        builder.setPositiveButton("Contact", new ClickActionListener(8,context));
        builder.setNegativeButton(R.string.string_OK, new DialogActionListener(23));
        builder.show();
    }

}
