/*
 * Shows one of two dialogs, chosen by mode, which each constructor fixes. Mode 0 lists the names
 * of the fetched PixFile entries and hands the pick to PixFileDialogClickListener with the email,
 * pixId and activity. Mode 1 reports a failed fetch with the email, pixId, exception message and
 * details. payload and extra hold different types per mode and run casts them by mode, so they
 * must match the constructor used; run shows dialogs, so it belongs on the main thread.
 */
package app.events;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import app.ui.PreferenceClickListener;
import privero.app.utils.PixFile;

public final class PixFileListTask implements Runnable
{
	public final int mode;
	public final PreferenceClickListener owner;
	public final Object payload;
	public final Object extra;
	public final String email;
	public final String pixId;

	public PixFileListTask(SettingsHandler owner, List files, FragmentActivity activity, String email, String pixId)
	{
		this.mode = 0;

		this.owner = owner;
		this.payload = files;
		this.extra = activity;
		this.email = email;
		this.pixId = pixId;
	}

	public PixFileListTask(SettingsHandler owner, String email, String pixId, Exception exception, String details)
	{
		this.mode = 1;

		this.owner = owner;
		this.email = email;
		this.pixId = pixId;
		this.payload = exception;
		this.extra = details;
	}

	@Override
	public final void run()
	{
		switch(mode)
		{
			case 0:
			{
				// Let the user pick one of the fetched settings files
				SettingsHandler handler = (SettingsHandler) owner;
				List files = (List) payload;
				// One name per list entry in list order, so a dialog index maps straight back to
				// an entry in files; an empty list gives a dialog with no items.
				String[] names = new String[files.size()];

				for(int i = 0; i < files.size(); i++)
					names[i] = ((PixFile) files.get(i)).name;

				FragmentActivity activity = (FragmentActivity) extra;

				new AlertDialog.Builder(activity)
					.setTitle("Select Settings File")
					.setItems(names, new PixFileDialogClickListener(handler, names, email, pixId, activity))
					.setNegativeButton("Cancel", null)
					.show();
				break;
			}
			default:
			{
				SettingsHandler handler = (SettingsHandler) owner;

				new AlertDialog.Builder(handler.settingsFragment.getContext())
					.setTitle("Error fetching PixFile List")
					.setMessage("An error occurred while fetching Pix files.\n\nEmail: " + email + "\nPixID: " + pixId
						+ "\n\nError: " + ((Exception) payload).getMessage() + "\n\nDetails:\n" + (String) extra)
					.setPositiveButton("OK", null)
					.show();
				break;
			}
		}
	}

}
