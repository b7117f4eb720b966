/*
 * Captures the context of a newly built dialog. Once that dialog appears, and only if queueNow is
 * set, a QueueTaskRunnable in mode 8 is posted to the main thread with a 500 ms delay. Without
 * queueNow, showing the dialog triggers nothing further.
 */
package app.events;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.common.QueueTaskRunnable;
import privero.app.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
	public final MainActivity activity;
	public final boolean queueNow;
	public final AlertDialog dialog;
	public final String qrMode;
	public final View view;
	public final Date date;
	public final SimpleDateFormat dateFormat;

	public DialogShowListener(MainActivity activity, boolean queueNow, AlertDialog dialog,
									   String qrMode, View view, Date date, SimpleDateFormat dateFormat) {
		this.activity = activity;
		this.queueNow = queueNow;
		this.dialog = dialog;
		this.qrMode = qrMode;
		this.view = view;
		this.date = date;
		this.dateFormat = dateFormat;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		if (queueNow) {
			// Passing this listener gives the runnable every field captured at construction.
			new Handler(Looper.getMainLooper()).postDelayed(new QueueTaskRunnable(8, this), 500L);
		}
	}
}
