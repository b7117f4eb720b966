/*
 * Routes clicks on the main screen's controls, each instance fixed to one mode when it is built.
 * Many modes just forward a control name to MainActivity.onControlClick. The others do one of
 * these things: request storage, notification or camera permissions; open system settings through
 * the activity's IntentLauncher with request codes; start the settings import or multi-SMS screen;
 * clear or step the four-digit counter in the secondary search field and persist it; or start a
 * capture into a temporary file. Results return to the activity under the request codes used here.
 */
package app.events;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import permissions.IntentLauncher;
import app.prefs.AppStorage;
import app.messages.ToastUtils;
import privero.app.MainActivity;
import privero.app.R;
import privero.app.SettingsActivity;
import privero.app.dlg.MultiSMSActivity;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;

public final class MainClickListener implements View.OnClickListener {
	/**
	 * Picks the branch in onClick. Values 0 to 21 have their own case; any other value takes the
	 * default branch.
	 */
	public final int mode;
	public final MainActivity activity;

	public MainClickListener(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {

		switch (this.mode) {

			case 0:

                // The activity decides what to do from the control name string passed with the
                // view.
                activity.onControlClick(view, "txtCntIn4Digit");

				break;


			case 1:
                {
                    // On Android 11 (R) and later, the all-files access page for this package
                    // opens through IntentLauncher with code 4. On older versions the checks below
                    // run in order (full storage, then storage permission, then notifications),
                    // and at most one request is made per click.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        IntentLauncher helper = this.activity.intentLauncher;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + helper.host.getPackageName()));
                            helper.startForResult(intent, 4);
                        } else {
                            helper.continueWith(4);
                        }
                    } else if (!this.activity.hasStoragePermission(true)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                            try {
                                this.activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + this.activity.getPackageName())), 100);
                            } catch (Exception e) {
                                AppLog.logError(this.activity.logTag, "Error trying to get ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", e);
                                this.activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), 100);
                            }
                        }
                    } else if (!this.activity.hasStoragePermission(false)) {
                        String[] permissionArray;
                        // Notification permission joins the same request only on Android 13
                        // (TIRAMISU) and later, where it is a runtime permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS};
                        } else {
                            permissionArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                        }
                        ActivityCompat.requestPermissions(this.activity, permissionArray, 100);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && this.activity.notificationRequestCount < 2) {
                        ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
                        ++this.activity.notificationRequestCount;
                    }
                }

				break;


			case 2: {

                IntentLauncher helper = this.activity.intentLauncher;
                try {
                    // Asks the system to exempt this package from battery optimizations under code
                    // 3. If that call throws, the general battery optimization list opens under
                    // code 2.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + helper.host.getPackageName()));
                    helper.startForResult(intent, 3);
                } catch (Exception e) {
                    helper.startForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 2);
                }

				break;
			}


			case 3: {

                IntentLauncher helper = this.activity.intentLauncher;
                try {
                    Intent intent = new Intent();
                    // Targets the tethering screen of the stock settings app by class name. If
                    // that throws, the generic wireless settings open instead; both use code 1.
                    intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                    helper.startForResult(intent, 1);
                } catch (Exception e) {
                    helper.startForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 1);
                }

				break;
			}


			case 4: {

                IntentLauncher helper = this.activity.intentLauncher;
                // On Android 13 and later, the notification request goes out with code 102, while
                // IntentLauncher records pendingType 5 and the request time. Older versions
                // continue with type 5 at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 102);
                    IntentLauncher.pendingType = 5;
                    helper.requestTime = System.currentTimeMillis();
                } else {
                    helper.continueWith(5);
                }

				break;
			}
				
				
			case 5: {
				
				Intent intent = 
				new Intent(this.activity, SettingsActivity.class);

				// SettingsActivity starts with the boolean extra import set to true, and its
				// result arrives under code 10013.
				intent.putExtra("import", true);
				this.activity.startActivityForResult(intent, 10013);

				
				break;
			}
				


			case 6:

                activity.onControlClick(view, "txtCntInSearch");

				break;


			case 7:

                activity.onControlClick(view, "btn_img_sendInEMail");

				break;


			case 8:

                activity.onControlClick(view, "btn_img_sendIn4Digit");

				break;


			case 9:

                activity.onControlClick(view, "btn_img_sendInSearch");

				break;


			case 10:

                activity.onControlClick(view, "btn_img_sendInSMS");

				break;


			case 11:

                activity.onControlClick(view, "btn_img_sendInSMS_Multi");

				break;
				
				
				
			case 12:

                // The inline send path runs only when preference 2131755224 is true and
                // 2131755226, 2131755223 and 2131755227 are all false. In every other case
                // MultiSMSActivity opens under code 10007.
                if (AppStorage.getBooleanPref(2131755224) &&
                        !AppStorage.getBooleanPref(2131755226) &&
                        !AppStorage.getBooleanPref(2131755223) &&
                        !AppStorage.getBooleanPref(2131755227)) {
                    // When the send button shows the return symbol U+23CE, the click acts as the
                    // multi-SMS menu item. Otherwise images are uploaded, with integer preference
                    // 2131755321 choosing group NEW for 0 and MASTER for any other value.
                    if (activity.sendButton.getText().toString().equalsIgnoreCase("\u23ce")) {
                        activity.onOptionsItemSelected(activity.menu.findItem(R.id.action_sendMultiSMS));
                    } else {
                        int multiSMSSendMode = AppStorage.getIntPref(2131755321);
                        if (multiSMSSendMode == 0) {
                            activity.uploadImages(view, false, "btn_OpenSMS_Multi => as Send New", "NEW", false, null, false);
                        } else {
                            String priorityGroup = "MASTER";
                            activity.uploadImages(view, false, "btn_OpenSMS_Multi => as Send Master", priorityGroup, false, null, false);
                        }
                    }
                } else {
                    activity.startActivityForResult(new Intent(activity, MultiSMSActivity.class), 10007);
                }

				break;


			case 13:

                // Both fields are cleared, and the stored value is read from the now empty primary
                // field, so the preference becomes an empty string.
                activity.searchFieldPrimary.setText("");
                activity.searchFieldSecondary.setText("");
                AppStorage.putStringPref(2131755324, activity.searchFieldPrimary.getText().toString());
				break;


			case 14:

                // Same as mode 13 with the fields cleared in the other order.
                activity.searchFieldSecondary.setText("");
                activity.searchFieldPrimary.setText("");
                AppStorage.putStringPref(2131755324, activity.searchFieldSecondary.getText().toString());
				break;


			case 15:

                // An empty field counts as 0. The value steps down, wraps to 9999 below zero, and
                // is written back zero-padded to four digits and saved: 0 becomes 9999 and 0100
                // becomes 0099. Non-numeric text only shows a toast and stores nothing.
                String countDownText = activity.searchFieldSecondary.getText().toString();
                if (countDownText.equalsIgnoreCase("")) {
                    countDownText = "0";
                }

                try {
                    Integer counter = (Integer.parseInt(countDownText) - 1);
                    if (counter < 0) {
                        counter = 9999;
                    }
                    activity.searchFieldSecondary.setText(String.format("%04d", counter));
                    AppStorage.putStringPref(2131755324, activity.searchFieldSecondary.getText().toString());
                } catch (NumberFormatException e) {
                    ToastUtils.show(view, "Not numeric: " + countDownText, false);
                }

				break;


			case 16:

                // Mirror of mode 15 stepping up. 0041 becomes 0042, and any result above 9999
                // resets to 0000, so 9999 becomes 0000.
                String countUpText = activity.searchFieldSecondary.getText().toString();
                if (countUpText.equalsIgnoreCase("")) {
                    countUpText = "0";
                }
                try {
                    Integer counter = (Integer.parseInt(countUpText) + 1);
                    if (counter > 9999) {
                        counter = 0;
                    }
                    activity.searchFieldSecondary.setText(String.format("%04d", counter));
                    AppStorage.putStringPref(2131755324, activity.searchFieldSecondary.getText().toString());
                } catch (NumberFormatException e) {
                    ToastUtils.show(view, "Not numeric: " + countUpText, false);
                }

				break;


			case 17: {

				// Integer preference 2131755285 picks the capture: 1 photo, 3 video, 2 the
				// still-image camera app. Zero or less does nothing, and other positive values
				// only log.
				if (AppStorage.getIntPref(2131755285) > 0) {

					AppLog.logDebug(activity.logTag,
							"startCameraActivity (" + AppStorage.getIntPref(2131755285) + ")");

					if (AppStorage.getIntPref(2131755285) == 1) {
						// Without camera permission only the request with code 101 is made;
						// nothing in this branch resumes the capture once it is granted.
						if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							String[] permissions = {Manifest.permission.CAMERA};
							ActivityCompat.requestPermissions(this.activity, permissions, 101);
						} else {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							File fileTempPath = AppStorage.getStorageDirectory("Temp", false);
							// Only this File's name is used, giving Temp/Capture.jpg. An existing
							// capture is deleted first so the camera writes a fresh file at that
							// path.
							File cameraFile = new File("Capture.jpg");
							File tempFile = new File(fileTempPath, cameraFile.getName());
							if (tempFile.exists()) {
								FileUtils.deleteFile(tempFile, true);
							}
							// The FileProvider authority is the package name. getUriForFile throws
							// unless a provider with that authority covers the Temp directory.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this.activity, this.activity.getPackageName(), tempFile));
							// The camera app gets read and write access to the content URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							this.activity.startActivityForResult(intent, 10006);
						}
					} else if (AppStorage.getIntPref(2131755285) == 3) {
						if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							String[] permissions = {Manifest.permission.CAMERA};
							ActivityCompat.requestPermissions(this.activity, permissions, 101);
						} else {
							Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							File fileTempPath = AppStorage.getStorageDirectory("Temp", false);
							// Same flow as the photo branch, writing Temp/Capture.mp4 and using
							// the same result code 10006.
							File cameraFile = new File("Capture.mp4");
							File tempFile = new File(fileTempPath, cameraFile.getName());
							if (tempFile.exists()) {
								FileUtils.deleteFile(tempFile, true);
							}
							intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this.activity, this.activity.getPackageName(), tempFile));
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							this.activity.startActivityForResult(intent, 10006);
						}
					} else if (AppStorage.getIntPref(2131755285) == 2) {
						// The counts of images and of videos in external media are stored as text
						// before the camera app starts; this intent names no output file.
						Cursor image_cursor = this.activity.queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						AppStorage.putStringPref(2131755121, "" + image_cursor.getCount());
						image_cursor.close();
						Cursor video_cursor = this.activity.queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
						AppStorage.putStringPref(2131755467, "" + video_cursor.getCount());
						video_cursor.close();
						Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
						this.activity.startActivityForResult(intent, 10006);
					}
				}
				break;
			}

			case 18:

                // Mode 19 passes true as the first flag and mode 18 passes false; both pass false
                // and -1 for the rest.
                activity.loadImages(view, false, false, -1);

				break;


			case 19:

                activity.loadImages(view, true, false, -1);

				break;


			case 20:

                activity.onControlClick(view, "txtCntInSMS");

				break;


			case 21:

                activity.onControlClick(view, "txtCntInSMS_Multi");

				break;
				
				
			default: 

                // Any mode not listed above, negatives included, lands here.
                activity.onControlClick(view, "txtCntInEMail");

				break;

		}

	}

}
