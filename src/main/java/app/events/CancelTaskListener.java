package app.events;

import android.content.DialogInterface;
import android.widget.Toast;

import privero.app.MainActivity;
import privero.app.utils.FileUtils;

public final class CancelTaskListener implements DialogInterface.OnCancelListener 
{
	public final int mode;
	public final MainActivity activity;
	public final boolean showToast;

	public CancelTaskListener(MainActivity activity, boolean showToast, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.showToast = showToast;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Mode only picks the toast text. When showToast is true nothing happens at all, not even
		// the deletion.
		switch (this.mode) {
			case 0: {
				if (!this.showToast) {
					Toast.makeText(this.activity, "Task cancelled", 1).show();
					FileUtils.deleteStoredTask(this.activity.pendingStoredTask);
					this.activity.updateToolbar();
				}
				return;
			}
			default: {
				if (!this.showToast) {
					Toast.makeText(this.activity, "Task cancelled...", 1).show();
					FileUtils.deleteStoredTask(this.activity.pendingStoredTask);
					this.activity.updateToolbar();
				}
				return;
			}
		}
	}
}
