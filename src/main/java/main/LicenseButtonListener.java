package main;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.events.ActivationClickListener;
import privero.app.MainActivity;
import privero.app.utils.FileUtils;

/** Buttons of the licence dialog: 0 Request Full, 1 Request Trial, 2 enter the key. */
public final class LicenseButtonListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText keyField;
    public final View dialogLayout;
    public final int mode;

    public LicenseButtonListener(MainActivity activity, EditText keyField, View dialogLayout, int mode) {
        this.activity = activity;
        this.keyField = keyField;
        this.dialogLayout = dialogLayout;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (mode == 2) {
            // stores the key, checks it, and closes the dialog when the check passes
            new ActivationClickListener(activity, keyField, activity.licenseDialog, dialogLayout).onClick(view);
            return;
        }
        // the licence server records the request that comes with the check
        String status = FileUtils.checkLicense(0, 0, "LicenseDialog", mode == 0 ? "Full" : "Trial");
        activity.licenseDialog.dismiss();
        Toast.makeText(activity, "License request (" + (mode == 0 ? "Full" : "Trial") + "): " + status, Toast.LENGTH_LONG).show();
        activity.updateToolbar();
    }
}
