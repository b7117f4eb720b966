/*
 * Dialog button listener that saves three preferences and then resends with the same view, flags
 * and label it was built with.
 */
package main;

import android.content.DialogInterface;
import android.view.View;

import app.prefs.AppStorage;
import privero.app.MainActivity;

/** "First image" on the missing-cover dialog: cover mode 1 (first selected image), then the send again. */
public final class FirstImageListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final View view;
    public final boolean callAsScannedQR;
    public final String label;
    public final boolean silent;

    public FirstImageListener(MainActivity activity, View view, boolean callAsScannedQR, String label, boolean silent) {
        this.activity = activity;
        this.view = view;
        this.callAsScannedQR = callAsScannedQR;
        this.label = label;
        this.silent = silent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The preference ids are raw numbers; putBooleanPref and putStringPref commit
        // synchronously, so all three values are stored before uploadImages runs with "FirstImage"
        // as its origin.
        AppStorage.putBooleanPref(2131755330, Boolean.TRUE);
        AppStorage.putBooleanPref(2131755341, Boolean.FALSE);
        AppStorage.putStringPref(2131755328, "1");
        activity.uploadImages(view, callAsScannedQR, "FirstImage", label, false, null, silent);
    }
}
