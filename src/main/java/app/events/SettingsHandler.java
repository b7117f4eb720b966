/*
 * Handles clicks and value changes for settings preferences, with the action fixed at construction
 * choosing what each callback does. onPreferenceChange checks text lengths, keeps two cover
 * switches opposite, or passes a share mode to the fragment, and returns false to reject a value.
 * onPreferenceSelected opens document pickers under request codes, starts background tasks with
 * resolved credentials, exports and uploads settings, moves hints to and from storage, and asks
 * for confirmations. Everything reaches the screen and storage through settingsFragment.
 */
package app.events;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;

import app.messages.ToastUtils;
import app.prefs.AppStorage;
import app.time.ExportTimestamp;
import app.ui.PreferenceChangeListener;
import app.ui.PreferenceClickListener;
import privero.app.ScrollingActivity;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;
import privero.app.utils.LicenseDialog;

public final class SettingsHandler implements PreferenceClickListener, PreferenceChangeListener
{
	/**
	 * Selects the branch in both callbacks, and one number means different things in each: 17 is
	 * the sender check on change but falls to the clear-photos default on click.
	 */
	public final int action;
	public final SettingsFragment settingsFragment;

	public SettingsHandler(SettingsFragment settingsFragment, int action)
	{
		this.action = action;
		this.settingsFragment = settingsFragment;
	}

	@Override // app.ui.PreferenceChangeListener
	public boolean onPreferenceChange(Preference preference, Serializable value)
	{
		switch(action)
		{
			case 17:
			{
				// Sender: up to 11 characters, or up to 18 digits if numeric
				if(value == null)
					return false;

				String sender = value.toString();
				boolean numeric;

				// Anything Double.parseDouble accepts counts as numeric, including "-12" or "1e5",
				// not only plain digits.
				try
				{
					Double.parseDouble(sender);
					numeric = true;
				}
				catch(NumberFormatException e)
				{
					numeric = false;
				}

				// Example: "ABCDEFGHIJKL" has 12 characters and does not parse, so the 11 limit
				// rejects it; "123456789012" parses, so its 12 digits pass the 18 limit.
				if(sender.length() <= (numeric ? 18 : 11))
					return true;

				ToastUtils.show(settingsFragment.getView(), "Sender max. length: 11 characters / 18 digits", false);
				return false;
			}
			case 18:
			{
				if(value == null)
					return false;

				// Length 18 passes and 19 is refused with a toast.
				if(value.toString().length() > 18)
				{
					ToastUtils.show(settingsFragment.getView(), "Max length:  18", false);
					return false;
				}

				return true;
			}
			case 19:
			{
				if(value == null)
					return false;

				if(value.toString().length() > 30)
				{
					ToastUtils.show(settingsFragment.getView(), "Max length: 30", false);
					return false;
				}

				return true;
			}
			case 20:
			{
				if(value == null)
					return false;

				// The new state must be a Boolean; the other cover switch is set to its opposite,
				// so turning this one on turns the user-set cover off and the reverse.
				Boolean checked = (Boolean) value;
				((SwitchPreferenceCompat) settingsFragment.findPreference("prefs_ShootProof_UserSetAsCover")).setChecked(!checked);

				return true;
			}
			case 21:
			{
				if(value == null)
					return false;

				// Mirror of case 20: this switch's new state flips the first-image cover switch to
				// the opposite.
				Boolean checked = (Boolean) value;
				((SwitchPreferenceCompat) settingsFragment.findPreference("prefs_ShootProof_FirstImageAsCover")).setChecked(!checked);

				return true;
			}
			default:
			{
				if(value == null)
					return false;

				// The value is cast to String and passed on as the share mode, so any other type
				// throws ClassCastException.
				String prefKey = (String) value;

				settingsFragment.checkShareMode(prefKey);

				return true;
			}
		}
	}

	/**
	 * Picker branches only start the activity; the chosen document comes back later to the
	 * fragment's result callback under the request code given here.
	 */
	@Override // app.ui.PreferenceClickListener
	public void onPreferenceSelected(Preference preference)
	{
		AlertDialog.Builder    builder;
		File                   file;
		BackgroundTask         task;
		String                 username;
		String                 password;
		String                 altUsername;
		String                 altPassword;
		String                 pixID;
		String                 fileName;
		Intent                 intent;
		LicenseDialog          licenseDialog;
		List <UriPermission>   permissions;
		Context                context;

		switch(action)
		{
			case 0: // Licenses
			{
				licenseDialog = settingsFragment.licenseDialog;
				FragmentActivity activity = settingsFragment.getActivity();
				licenseDialog.showLicense(activity);
				break;
			}
			case 1: // Import settings from a local file
			{
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// The suggested name is built but not handed to the picker
					pixID = AppStorage.getStringPref(2131755360);

					if(!pixID.equalsIgnoreCase(""))
					{
						pixID.concat("-");
					}

					ExportTimestamp.appendTimestamp(LocalDateTime.now(), ExportTimestamp.timestampFormat());
				}

				// 10008 tags this pick so the fragment can tell it apart from the other request
				// codes used here.
				settingsFragment.startActivityForResult(intent, 10008);
				break;
			}
			case 2: // Export settings to a local file
			{
				intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");

				// java.time needs API 26, so older devices get a fixed name with no ID or
				// timestamp.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					LocalDateTime now = LocalDateTime.now();
					DateTimeFormatter formatter = ExportTimestamp.timestampFormat();

					fileName = "PixQR-Settings-";
					pixID = AppStorage.getStringPref(2131755360);

					if(!pixID.equalsIgnoreCase(""))
					{
						fileName += pixID + "-";
					}

					// Example: pix ID "A1" gives "PixQR-Settings-A1-" plus the formatted time plus
					// ".pix"; an empty ID drops the "A1-" part.
					fileName += now.format(formatter) + ".pix";
				}
				else
				{
					fileName = "PixQR-Settings.pix";
				}

				intent.putExtra(Intent.EXTRA_TITLE, fileName);

				settingsFragment.startActivityForResult(intent, 10009);
				break;
			}
			case 3: // Background task 1 with the current credentials
			{
				// Credential resolution, repeated in cases 4 and 5: the alternate pair replaces
				// the primary only when both alternate values are non-empty after trimming.
				username = AppStorage.getStringPref(2131755298).trim();
				password = AppStorage.getStringPref(2131755300).trim();

				altUsername = AppStorage.getStringPref(2131755255).trim();
				altPassword = AppStorage.getStringPref(2131755256).trim();

				if(!altUsername.equalsIgnoreCase("") && !altPassword.equalsIgnoreCase(""))
				{
					username = altUsername;
					password = altPassword;
				}

				// Trial in any letter case becomes exactly "Trial"; anything else is lowercased,
				// so "TRIAL"/"trial" gives "Trial"/"Trial" while "Bob"/"Pw" gives "bob"/"pw".
				if(username.equalsIgnoreCase("Trial") && password.equalsIgnoreCase("Trial"))
				{
					username = "Trial";
					password = "Trial";
				}
				else
				{
					username = username.toLowerCase();
					password = password.toLowerCase();
				}

				task = new BackgroundTask(this, username, password, 1);
				// The task gets this handler and runs on its own thread, so the click returns
				// without waiting for it.
				new Thread(task).start();
				break;
			}
			case 4: // Background task 2 with the current credentials
			{
				username = AppStorage.getStringPref(2131755298).trim();
				password = AppStorage.getStringPref(2131755300).trim();

				altUsername = AppStorage.getStringPref(2131755255).trim();
				altPassword = AppStorage.getStringPref(2131755256).trim();

				if(!altUsername.equalsIgnoreCase("") && !altPassword.equalsIgnoreCase(""))
				{
					username = altUsername;
					password = altPassword;
				}

				if(username.equalsIgnoreCase("Trial") && password.equalsIgnoreCase("Trial"))
				{
					username = "Trial";
					password = "Trial";
				}
				else
				{
					username = username.toLowerCase();
					password = password.toLowerCase();
				}

				// Same resolution as case 3; only the final argument 2 differs.
				task = new BackgroundTask(this, username, password, 2);
				new Thread(task).start();
				break;
			}
			case 5: // Export settings and upload them
			{
				AppStorage.getStringPref(2131755360);

				fileName = "PixQR-Settings-";
				// Example: a stored value "Studio" yields "PixQR-Settings-Studio.pix" in the
				// Hidden directory.
				fileName += AppStorage.getStringPref(2131755275).trim();
				fileName += ".pix";

				username = AppStorage.getStringPref(2131755298).trim();
				password = AppStorage.getStringPref(2131755300).trim();

				altUsername = AppStorage.getStringPref(2131755255).trim();
				altPassword = AppStorage.getStringPref(2131755256).trim();

				if(!altUsername.equalsIgnoreCase("") && !altPassword.equalsIgnoreCase(""))
				{
					username = altUsername;
					password = altPassword;
				}

				if(username.equalsIgnoreCase("Trial") && password.equalsIgnoreCase("Trial"))
				{
					username = "Trial";
					password = "Trial";
				}
				else
				{
					username = username.toLowerCase();
					password = password.toLowerCase();
				}

				file = AppStorage.getStorageDirectory("Hidden", false);
				file = new File(file, fileName);

				// Trial credentials write to Trial.pix instead, whatever the stored name.
				if(username.equalsIgnoreCase("Trial") && password.equalsIgnoreCase("Trial"))
				{
					file = AppStorage.getStorageDirectory("Hidden", false);
					file = new File(file, "Trial.pix");
				}

				// Opening the stream, exporting and uploading all throw IOException into one
				// catch, so a failure in any of them shows the error dialog and no success toast.
				try(FileOutputStream output = new FileOutputStream(file))
				{
					settingsFragment.initDefaults();
					settingsFragment.exportSettings(output);
					// Closed before uploading so the upload reads the finished file; the automatic
					// close at the end of the try then has no further effect.
					output.close();
					FileUtils.uploadFile(file, username, password);
					ToastUtils.show(settingsFragment.getView(), "Uploaded " + file.getName(), false);
				}
				catch(IOException e)
				{
					context = settingsFragment.getContext();

					new AlertDialog.Builder(context)
						.setTitle("Error")
						.setMessage("Failed uploading settings:\n" + e.getMessage())
						.setPositiveButton("OK", null)
						.show();
				}

				break;
			}
			case 6: // Download hints
			{
				file = AppStorage.getStorageDirectory("Hints", false);
				file = new File(file, "Hints.bin");

				try
				{
					// An IOException here shows the error instead, so the summary refresh,
					// navigation and toast below run only after the hints have loaded.
					FileUtils.downloadFile(file, file.getName(), "Hints", "");
					settingsFragment.hints = SettingsFragment.loadHints(file.getPath());
				}
				catch(IOException e)
				{
					ToastUtils.show(settingsFragment.getView(), "Failed downloading hints:\n" + e.getMessage(), false);
					break;
				}

				settingsFragment.updateSummaries();
				settingsFragment.handleNavigation(2, null);
				ToastUtils.show(settingsFragment.getView(), "Hints downloaded", false);

				break;
			}
			case 7: // Upload hints
			{
				file = AppStorage.getStorageDirectory("Hints", false);
				file = new File(file, "Hints.bin");

				try
				{
					// The local file is reloaded into the fragment's hints only after a successful
					// upload; a failure breaks out before that and before the success toast.
					FileUtils.uploadFile(file, "Hints", "");
				}
				catch(IOException e)
				{
					ToastUtils.show(settingsFragment.getView(), "Failed uploading hints:\n" + e.getMessage(), false);
					break;
				}

				settingsFragment.hints = SettingsFragment.loadHints(file.getPath());

				ToastUtils.show(settingsFragment.getView(), "Hints uploaded", false);
				break;
			}
			case 8: // Empty trash/temp
			{
				context = settingsFragment.getContext();
				builder = new AlertDialog.Builder(context);

				builder.setTitle("Empty Trash/Temp");
				builder.setMessage("Are you sure to empty trash/temp?");
				// This branch only asks; what Yes, Cancel and dismissal do is up to the listeners
				// built with these codes.
				builder.setPositiveButton("Yes", new DialogActionListener(13));
				builder.setOnCancelListener(new EmptyCancelListener(0));
				builder.setNegativeButton("Cancel", new DialogActionListener(14));

				builder.show();
				break;
			}
			case 9: // Toggle log
			{
				String logUri = AppStorage.getStringPref(2131755277);
				// The stored string is parsed as a URI and handed to AppLog with the activity's
				// base context.
				Uri logFileUri = Uri.parse(logUri);

				AppLog.openLogFile("toggle prefs_log", logFileUri, settingsFragment.getActivity().getBaseContext());
				break;
			}
			case 10: // Pick a document tree with persistable access
			{
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// The persistable flag lets the access granted to the picked tree be kept across
				// restarts; case 14 requests a tree without it.
				intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

				settingsFragment.startActivityForResult(intent, 10004);
				break;
			}
			case 11: // Watermark
			{
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				// Each image pick has its own request code (10010, 10011, 10012) so the fragment
				// can tell which image the chosen document is for.
				intent.putExtra(Intent.EXTRA_TITLE, "Watermark.png");

				settingsFragment.startActivityForResult(intent, 10010);
				break;
			}
			case 12: // Second watermark
			{
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_TITLE, "Watermark2nd.png");

				settingsFragment.startActivityForResult(intent, 10011);
				break;
			}
			case 13: // Branding
			{
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_TITLE, "Branding.png");

				settingsFragment.startActivityForResult(intent, 10012);
				break;
			}
			case 14: // Release all persisted permissions and pick a new tree
			{
				// Every persisted grant is released, read and write together, before a new tree is
				// requested with code 10003.
				permissions = settingsFragment.getActivity().getContentResolver().getPersistedUriPermissions();
				Iterator <UriPermission> itr1 = permissions.iterator();

				while(itr1.hasNext())
				{
					UriPermission permission = itr1.next();
					settingsFragment.getActivity().getContentResolver().releasePersistableUriPermission(permission.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}

				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				settingsFragment.startActivityForResult(i, 10003);
				break;
			}
			case 15: // README
			{
				context = settingsFragment.getContext();
				intent = new Intent(context, ScrollingActivity.class);
				settingsFragment.startActivity(intent);
				break;
			}
			case 16: // Help
			{
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://help.example/Help"));
				settingsFragment.startActivity(intent);
				break;
			}
			// Any action above 16 lands here; this method only asks for confirmation and deletes
			// nothing itself.
			default: // Clear photos
			{
				context = settingsFragment.getContext();
				builder = new AlertDialog.Builder(context);

				builder.setTitle("Clear Photos");
				builder.setMessage("Are you sure to delete all photos?");
				builder.setPositiveButton("Yes", new DialogActionListener(16));
				builder.setOnCancelListener(new EmptyCancelListener(2));
				builder.setNegativeButton("Cancel", new DialogActionListener(17));

				builder.show();
				break;
			}
		}
	}
}
