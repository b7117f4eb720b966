/*
 * Handles the confirm click on a dialog that holds a checkbox. When the box is ticked, true is
 * stored in a boolean preference before the dialog closes. Mode 0 works on the permission dialog
 * and then opens the warning dialog; any other mode closes the info dialog.
 */
package app.events;

import android.view.View;
import android.widget.CheckBox;

import app.prefs.AppStorage;
import privero.app.MainActivity;

public final class CheckBoxClickListener implements android.view.View.OnClickListener
{
	public final int mode;
	public final MainActivity activity;
	public final CheckBox checkBox;

	public CheckBoxClickListener(MainActivity activity, CheckBox checkBox, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public final void onClick(View view) {

		switch (this.mode) {

		case 0:
				
				// An unticked box leaves the preference untouched; this code never writes false.
				if (this.checkBox.isChecked()) {
					AppStorage.putBooleanPref(2131755296, true);
				}
				
				activity.permissionDialog.dismiss();
				activity.showWarningDialog();
				break;
				
				
	
		default:

				if (this.checkBox.isChecked()) {
					AppStorage.putBooleanPref(2131755266, true);
				}

				activity.infoDialog.dismiss();
				break;
		}

	}

}
