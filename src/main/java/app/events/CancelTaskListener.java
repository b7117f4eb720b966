/*
 * Responds to a dialog being cancelled by dropping the main activity's pending stored task. A long
 * toast tells the user, FileUtils deletes the task and the toolbar is refreshed.
 */
package app.events;

import android.content.DialogInterface;
import android.widget.Toast;

import privero.app.MainActivity;
import privero.app.utils.FileUtils;

public final class CancelTaskListener implements DialogInterface.OnCancelListener 
{
	public final int mode;
	public final MainActivity activity;
	public final boolean queueNow;

	public CancelTaskListener(MainActivity activity, boolean queueNow, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.queueNow = queueNow;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Mode only picks the toast text. When queueNow is true nothing happens at all, not even
		// the deletion.
		switch (this.mode) {
			case 0: {
				if (!this.queueNow) {
					Toast.makeText(this.activity, "Task cancelled", Toast.LENGTH_LONG).show();
					// The toolbar refresh comes after the deletion, so it runs once the pending
					// stored task has been removed.
					FileUtils.deleteStoredTask(this.activity.pendingStoredTask);
					this.activity.updateToolbar();
				}
				return;
			}
			default: {
				if (!this.queueNow) {
					Toast.makeText(this.activity, "Task cancelled...", Toast.LENGTH_LONG).show();
					FileUtils.deleteStoredTask(this.activity.pendingStoredTask);
					this.activity.updateToolbar();
				}
				return;
			}
		}
	}
}
