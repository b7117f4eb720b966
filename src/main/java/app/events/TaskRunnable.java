/*
 * Runs one of several small UI steps chosen by kind, where source and payload have a different
 * type for each kind and are cast to match. Kinds 0 and 2 show the same settings error through a
 * handler's fragment, kind 1 shows a delete failure on an activity, and kind 3 lists a map of
 * delete results. Kinds 4 and 5 both read a list preference's current value and pass it to the
 * listener owner's checkShareMode; any other kind does nothing.
 */
package app.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public final class TaskRunnable implements Runnable
{
	/**
	 * Must match the types given as source and payload, since run casts them without checking.
	 */
	public final int kind;
	public final Object source;
	public final Object payload;

	public TaskRunnable(Object source, Object payload, int kind)
	{
		this.kind = kind;
		this.source = source;
		this.payload = payload;
	}

	@Override
	public final void run()
	{
		switch(kind)
		{
			case 0:
			{
				SettingsHandler handler = (SettingsHandler) source;
				Context context = handler.settingsFragment.getContext();

				new AlertDialog.Builder(context)
					.setTitle("Error")
					.setMessage("Failed getting settings:\n" + ((Exception) payload).getMessage())
					.setPositiveButton("OK", null)
					.show();
				break;
			}
			case 1:
			{
				FragmentActivity activity = (FragmentActivity) source;

				new AlertDialog.Builder(activity)
					.setTitle("Error")
					.setMessage("Failed deleting files:\n" + ((IOException) payload).getMessage())
					.setPositiveButton("OK", null)
					.show();
				break;
			}
			case 2:
			{
				SettingsHandler handler = (SettingsHandler) source;
				Context context = handler.settingsFragment.getContext();

				new AlertDialog.Builder(context)
					.setTitle("Error")
					.setMessage("Failed getting settings:\n" + ((Exception) payload).getMessage())
					.setPositiveButton("OK", null)
					.show();
				break;
			}
			case 3:
			{
				// KeyValueAppender is given details and is called for each map entry, and the text
				// it builds becomes the dialog message.
				var details = new StringBuilder();
				((Map) source).forEach(new KeyValueAppender(details));
				var activity = (FragmentActivity) payload;
				//noinspection DialogTitleCapitalization
				new AlertDialog.Builder(activity)
					.setTitle("Delete Results")
					.setMessage(details.toString())
					.setPositiveButton("OK", null)
					.show();
				break;
			}
			case 4:
			{
				ShareModeChangeListener listener = (ShareModeChangeListener) source;
				ListPreference offlineModePref = (ListPreference) payload;
				// The value is read when run executes, not when the runnable was created.
				String value = offlineModePref.getValue();
				listener.owner.checkShareMode(value);
				break;
			}
			case 5:
			{
				ShareModeChangeListener listener = (ShareModeChangeListener) source;
				ListPreference offlineModePref = (ListPreference) payload;
				String value = offlineModePref.getValue();
				listener.owner.checkShareMode(value);
				break;
			}
			default:
			{
				// zxing-android-embedded's CaptureManager.returnResult: the library returns the scan result itself.
				break;
			}
		}
	}
}
