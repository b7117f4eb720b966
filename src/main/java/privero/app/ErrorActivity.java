/*
 * Error-report screen that shows a dialog with the text passed in the intent. It offers to copy
 * the stack trace to the clipboard and restart the app, or to cancel, and a static counter limits
 * how many times it appears in one process.
 */
package privero.app;

import app.events.ClipboardRestartListener;
import app.events.CancelButtonListener;
import app.events.DialogCancelListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class ErrorActivity extends Activity {

    public static int crashCount = 0;

    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The counter is static, so it lasts for the whole process. The pre-increment lets
        // launches 1 to 3 show the dialog, while the fourth and later launches finish at once.
        if (++crashCount > 3) {
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        String stacktrace = extras.getString("stacktrace");
        // The "message" extra is only shown in brackets at the end of the dialog text, and a
        // missing extra shows as "null".
        final String timestamp = extras.getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Report error");
        builder.setMessage("Sorry, an error occured within PixQR.\n\nWould you like to report this error to the developer?\n\nClipboard restarts the app and copies the exception to the clipboard. Please send the Clipboard content to the developer.\n\nCancel exits and cleans up resources.\n\n[" + timestamp + "]");

        builder.setPositiveButton("Clipboard & Restart", new ClipboardRestartListener(this, stacktrace, 0));

        builder.setNegativeButton("Cancel", new CancelButtonListener(0));
        builder.setOnCancelListener(new DialogCancelListener(this, 0));

        builder.show();
    }
}
