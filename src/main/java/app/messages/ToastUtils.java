/*
 * Shows short messages and the scan-info edit dialog. The view overload needs an anchor and falls
 * back to a toast on that view's context when a snackbar cannot be made; the context overloads
 * always use a toast, short by default. The dialog builds its three fields in code and reports
 * back through ResultCallback.
 */
package app.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import callbacks.ResultCallback;
import privero.app.utils.AppLog;

/**
 * Short messages: a snackbar on a view, or a toast on a context; and the dialog that shows scanned values.
 */
public final class ToastUtils {

    /** A message anchored on a view; long when longer is set. Without an anchor it is only logged. */
    public static void show(View anchor, String message, boolean longer) {
        // Logged before the null check, so the message is recorded even when nothing can be shown.
        AppLog.logInfo("ToastUtils", message);
        if (anchor == null) {
            return;
        }
        try {
            // Snackbar.make throws IllegalArgumentException when the view has no suitable parent;
            // the catch turns that case into a toast.
            Snackbar.make(anchor, message, longer ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            // no parent a snackbar can sit in: a toast does
            show(anchor.getContext(), message, longer);
        }
    }

    public static void show(Context context, String message, boolean longer) {
        Toast.makeText(context, message, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String message) { show(context, message, false); }

    /**
     * The scanned sequence number, extra info and mobile number in editable fields; type 2 reviews a
     * fresh scan, type 3 edits the saved values. OK hands the fields to the callback, Cancel reports false.
     */
    public static void showScanInfo(Context context, String sequence, String extraInfo, String mobile, int type, ResultCallback callback) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        String[] hints = {"Sequence#", "Extra Info", "Mobile"};
        String[] values = {sequence, extraInfo, mobile};
        EditText[] fields = new EditText[3];
        // Index i pairs hint, start value and field: 0 sequence, 1 extra info, 2 mobile; the array
        // handed to the callback keeps this order.
        for (int i = 0; i < 3; i++) {
            fields[i] = new EditText(context);
            fields[i].setHint(hints[i]);
            fields[i].setText(values[i]);
            layout.addView(fields[i]);
        }
        // Only type 3 gets the edit title; any other type, 2 included, gets the review title. A
        // button click dismisses without cancelling, so OK and Cancel each fire the callback once,
        // and the cancel listener covers back press or a touch outside, again passing the
        // untouched start values with false.
        new AlertDialog.Builder(context)
                .setTitle(type == 3 ? "Edit scan info" : "Review scan info")
                .setView(layout)
                .setPositiveButton("OK", (dialog, which) -> callback.showResult(new String[]{
                        fields[0].getText().toString(), fields[1].getText().toString(), fields[2].getText().toString()}, true))
                .setNegativeButton("Cancel", (dialog, which) -> callback.showResult(values, false))
                .setOnCancelListener(dialog -> callback.showResult(values, false))
                .show();
    }
}
