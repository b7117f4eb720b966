/*
 * Runs one job on behalf of MainActivity, chosen by the action code fixed at construction. Action
 * 0 is resume work: reload images when storage permission is granted, start the FTP servers and
 * their notification, and start and bind the upload service. Action 4 is a polling tick that
 * copies preferences into static fields of DefaultFtpletContainer, tints the action bar by upload
 * state, moves finished files from watched folders into the app's storage and triggers a delayed
 * gallery refresh, then reposts activity.pollRunnable every 750 ms while the activity is resumed.
 * Action 5 sets the action bar subtitle by account type. The other codes show the license dialog,
 * post a delayed runnable or update the toolbar.
 */
package app.events;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import org.apache.ftpserver.ftpletcontainer.impl.DefaultFtpletContainer;
import org.primftpd.prefs.PrefsBean;

import app.prefs.AppStorage;
import privero.app.MainActivity;
import privero.app.UploadService;
import privero.app.api.ShootProof;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;

public final class MainActivityTask implements Runnable {
    /**
     * Fixed per instance; one instance always performs the same job each time it runs.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                try {
                    // Only the permission check and reload sit in the try, so a failure there is
                    // logged and the rest of the resume work still runs.
                    if (activity.hasStoragePermission(false)) {
                        activity.reloadImages(-1);
                    }
                } catch (Exception ex) {
                    AppLog.logError(activity.logTag, "onResume/Search", ex);
                }

                activity.updateToolbar();
                org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(MainActivityTask.class);
                // Preferences are read fresh on each run and handed to startServers below.
                SharedPreferences sharedPrefs = org.primftpd.prefs.LoadPrefsUtil.getPrefs(activity.getBaseContext());
                PrefsBean prefsBean = org.primftpd.prefs.LoadPrefsUtil.loadPrefs(logger, sharedPrefs);

                // Servers start only when the boolean preference is on and the check reports none
                // running, so repeated resumes do not start them a second time.
                if (AppStorage.getBooleanPref(2131755371) &&
                    !org.primftpd.util.ServicesStartStopUtil.checkServicesRunning(activity).atLeastOneRunning()) {
                    AppLog.logInfo(activity.logTag, "startServers");
                    org.primftpd.util.ServicesStartStopUtil.startServers(activity, prefsBean, new org.primftpd.util.KeyFingerprintProvider(), null);
                }

                // The setting comes back as a Boolean that may be null; null is treated as off.
                Boolean notificationEnabled = org.primftpd.prefs.LoadPrefsUtil.showStartStopNotification(sharedPrefs);
                if (notificationEnabled != null && notificationEnabled) {
                    org.primftpd.util.NotificationUtil.createStartStopNotification(activity);
                }

                // The upload service is started and bound unless it is bound or a bind is
                // pending; the connection clears serviceBinding when it arrives.
                if (AppStorage.getBooleanPref(2131755220) && !activity.serviceBound) {
                    if (!activity.serviceBinding) {
                        Intent intent = new Intent(activity, UploadService.class);
                        int sdkVersion = Build.VERSION.SDK_INT;
                        // From Android O on, a service started while the app may be in the
                        // background must go through startForegroundService.
                        if (sdkVersion >= Build.VERSION_CODES.O) {
                            androidx.core.content.ContextCompat.startForegroundService(activity, intent);
                        } else {
                            activity.startService(intent);
                        }
                        // Set before bindService so a second run while the bind is still pending
                        // skips this block.
                        activity.serviceBinding = true;
                        activity.bindService(intent, activity.serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
                break;
            case 1:
                this.activity.showLicenseDialog(true);
                break;
            case 2:
                tasks.DelayedRunnable delayedReload = new tasks.DelayedRunnable(7, this);
                // Posted on the activity's handler with a half-second delay; the runnable carries
                // this task as an argument.
                this.activity.handler.postDelayed(delayedReload, 500L);
                break;
            case 3:
                this.activity.updateToolbar();
                break;
            case 4: {
                // Runs on every tick before the resumed check, so changed preferences reach the
                // static fields even while the activity is paused.
                DefaultFtpletContainer.scanChange2_UseFTP = AppStorage.getBooleanPref(2131755317);
                DefaultFtpletContainer.prefs_AllowPartialThumbnails = AppStorage.getBooleanPref(2131755231);
                DefaultFtpletContainer.scanChange2_UseFTP_doinbackground = AppStorage.getBooleanPref(2131755318);
                DefaultFtpletContainer.scanChange2_MonitorAdobeLightroom = AppStorage.getBooleanPref(2131755315);
                DefaultFtpletContainer.scanChange2_MonitorAdobeRush = AppStorage.getBooleanPref(2131755316);
                DefaultFtpletContainer.prefs_MoveDelay = AppStorage.getIntPref(2131755287);
                DefaultFtpletContainer.prefs_RefreshDelay = AppStorage.getIntPref(2131755310);
                DefaultFtpletContainer.prefs_SuppressDuplicates = AppStorage.getBooleanPref(2131755373);
                // All work below, including the re-post at the end, happens only while
                // resumed is true. Clearing it ends the loop after the current tick.
                if (activity.resumed) {
                    // Red takes precedence over blue: a retry count above zero wins even while
                    // busy. The actionBarTinted and actionBarTint pair records what is showing, so
                    // the drawable is only replaced when the wanted colour differs, e.g. blue
                    // showing with retries pending switches to red once.
                    if (activity.actionBarColorChanged && activity.getSupportActionBar() != null) {
                        // Without a service the retry count is forced to zero, so a red bar cannot
                        // stay stuck after the service is gone.
                        if (activity.uploadService == null) {
                            UploadService.retryCount = 0;
                        }
                        if (UploadService.retryCount > 0) {
                            if (!activity.actionBarTinted || !activity.actionBarTint.equalsIgnoreCase("#FF0000")) {
                                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF0000")));
                                activity.actionBarTinted = true;
                                activity.actionBarTint = "#FF0000";
                                activity.updateToolbar();
                            }
                        } else if (UploadService.busy) {
                            if (!activity.actionBarTinted || !activity.actionBarTint.equalsIgnoreCase("#0000FF")) {
                                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0000FF")));
                                activity.actionBarTinted = true;
                                activity.actionBarTint = "#0000FF";
                                activity.updateToolbar();
                            }
                        } else if (activity.actionBarTinted) {
                            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(activity.originalActionBarColor));
                            activity.actionBarTinted = false;
                            activity.actionBarTint = "";
                            activity.updateToolbar();
                        }
                    }

                    if (DefaultFtpletContainer.refreshNeededMenus) {
                        // Cleared before posting so one set of the flag causes exactly one delayed
                        // menu refresh.
                        DefaultFtpletContainer.refreshNeededMenus = false;
                        tasks.DelayedRunnable delayedMenuRefresh = new tasks.DelayedRunnable(9, this);
                        activity.handler.postDelayed(delayedMenuRefresh, 500L);
                    }

                    // When the background-mode preference is on, this tick moves no files at all.
                    if (!DefaultFtpletContainer.scanChange2_UseFTP_doinbackground) {
                        if (DefaultFtpletContainer.scanChange2_UseFTP) {
                            File ftpDir = AppStorage.getStorageDirectory("FTP", false);
                            File photosDir = AppStorage.getStorageDirectory("Photos", true);
                            File[] ftpFiles = ftpDir.listFiles();
                            // listFiles returns null for a missing or unreadable folder; an empty
                            // array keeps the loop safe.
                            if (ftpFiles == null) ftpFiles = new File[0];
                            for (File file : ftpFiles) {
                                if (!file.getName().equalsIgnoreCase(".nomedia")) {
                                    // A file is moved only after prefs_MoveDelay ms have passed
                                    // since its last modification, e.g. modified at t with a 5000
                                    // ms delay it moves on the first tick after t + 5000, leaving
                                    // files still being written in place.
                                    Date fileDate = new Date(file.lastModified() + (long) DefaultFtpletContainer.prefs_MoveDelay);
                                    if (new Date().after(fileDate)) {
                                        FileUtils.moveFile(file, new File(photosDir, file.getName()));
                                        // Each move restamps the time, so the refresh below waits
                                        // for the refresh delay after the most recent move; the
                                        // code 13 here and 15 in the Adobe folders only appear in
                                        // the debug toast.
                                        DefaultFtpletContainer.refreshNeededMS = System.currentTimeMillis();
                                        DefaultFtpletContainer.refreshNeeded = 13;
                                    }
                                }
                            }
                        }

                        if (DefaultFtpletContainer.scanChange2_MonitorAdobeLightroom) {
                            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            File lightroomDest = AppStorage.getStorageDirectory("Photos/Lightroom_Processed", true);
                            if (picturesDir.exists()) {
                                File lightroomDir = new File(picturesDir, "AdobeLightroom");
                                File[] lightroomFiles = lightroomDir.listFiles();
                                // The listing is taken before this check; the loop is only reached
                                // when the folder exists.
                                if (lightroomDir.exists()) {
                                    for (File file : lightroomFiles) {
                                        if (!file.getName().equalsIgnoreCase(".nomedia")) {
                                            Date fileDate = new Date(file.lastModified() + (long) DefaultFtpletContainer.prefs_MoveDelay);
                                            if (new Date().after(fileDate)) {
                                                FileUtils.moveFile(file, new File(lightroomDest, file.getName()));
                                                DefaultFtpletContainer.refreshNeededMS = System.currentTimeMillis();
                                                DefaultFtpletContainer.refreshNeeded = 15;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (DefaultFtpletContainer.scanChange2_MonitorAdobeRush) {
                            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            File rushDest = AppStorage.getStorageDirectory("Photos/Rush_Processed", true);
                            if (dcimDir.exists()) {
                                File rushDir = new File(dcimDir, "Adobe Rush");
                                File[] rushFiles = rushDir.listFiles();
                                if (rushDir.exists()) {
                                    for (File file : rushFiles) {
                                        if (!file.getName().equalsIgnoreCase(".nomedia")) {
                                            Date fileDate = new Date(file.lastModified() + (long) DefaultFtpletContainer.prefs_MoveDelay);
                                            if (new Date().after(fileDate)) {
                                                FileUtils.moveFile(file, new File(rushDest, file.getName()));
                                                DefaultFtpletContainer.refreshNeededMS = System.currentTimeMillis();
                                                DefaultFtpletContainer.refreshNeeded = 15;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (DefaultFtpletContainer.refreshNeeded > 0) {
                        long currentTime = System.currentTimeMillis();
                        // Debounce: with refreshNeededMS 10000 and prefs_RefreshDelay 2000 the
                        // refresh runs on the first tick after 12000.
                        if (currentTime > DefaultFtpletContainer.refreshNeededMS + (long) DefaultFtpletContainer.prefs_RefreshDelay) {
                            int refreshNeeded = DefaultFtpletContainer.refreshNeeded;
                            String debugMsg;
                            // Three outcomes: a visible fullscreen gallery with the preference on
                            // reloads with 0; an existing gallery fragment otherwise gets no
                            // reload; no gallery fragment reloads the grid with -1. Each path
                            // clears refreshNeeded so one batch of moves causes at most one
                            // refresh.
                            if (AppStorage.getBooleanPref(2131755235) && activity.galleryFragment != null && activity.galleryFragment.isVisible()) {
                                debugMsg = "Refresh Fullscreen (NI) " + refreshNeeded;
                                if (AppStorage.getBooleanPref(2131755288)) {
                                    // The toast is shown only when the separate boolean preference
                                    // is on; the refresh happens either way.
                                    Toast.makeText(activity, debugMsg, Toast.LENGTH_LONG).show();
                                }
                                activity.reloadImages(0);
                                DefaultFtpletContainer.refreshNeeded = 0;
                            } else {
                                if (activity.galleryFragment != null) {
                                    debugMsg = "Refresh Skipped (NI) " + refreshNeeded;
                                    if (AppStorage.getBooleanPref(2131755288)) {
                                        Toast.makeText(activity, debugMsg, Toast.LENGTH_LONG).show();
                                    }
                                    DefaultFtpletContainer.refreshNeeded = 0;
                                } else {
                                    debugMsg = "Refresh Main (NI) " + refreshNeeded;
                                    if (AppStorage.getBooleanPref(2131755288)) {
                                        Toast.makeText(activity, debugMsg, Toast.LENGTH_LONG).show();
                                    }
                                    activity.reloadImages(-1);
                                    DefaultFtpletContainer.refreshNeeded = 0;
                                }
                            }
                        }
                    }
                    // Reposting here, inside the resumed block, is what keeps the tick loop alive.
                    activity.handler.postDelayed(activity.pollRunnable, 750L);
                }
                break;
            }
            case 5: {
                String suffix = "";
                try {
                    androidx.appcompat.app.ActionBar supportActionBar = activity.getSupportActionBar();
                    // The int preference chooses the source: 1 asks ShootProof for studio info, 3
                    // shows the stored SmugMug name, any other value shows the stored TransferNow
                    // name.
                    if (AppStorage.getIntPref(2131755258) == 1) {
                        ShootProof shootProof = new ShootProof();
                        String studioInfo = shootProof.getStudioInfo();
                        // An empty result counts as failure; a toast appears only when a non-empty
                        // fail reason is available, otherwise the failure is silent.
                        if (!studioInfo.equalsIgnoreCase("")) {
                            activity.loggedIn = true;
                            AppStorage.putStringPref(2131755340, studioInfo);
                            if (AppStorage.getBooleanPref(2131755243)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Studio: ");
                                sb.append(studioInfo);
                                try {
                                    // The suffix is the literal " - S:false", so the subtitle
                                    // reads "Studio: <info> - S:false".
                                    suffix = " - S:" + "false";
                                } catch (Exception ignored) {
                                }
                                supportActionBar.setSubtitle(sb.append(suffix).toString());
                            } else {
                                supportActionBar.setSubtitle("Studio: " + studioInfo);
                            }
                        } else if (shootProof.getFailReason() != null && !shootProof.getFailReason().equalsIgnoreCase("")) {
                            app.messages.ToastUtils.show(activity, "Studio info failed: " + shootProof.getFailReason(), false);
                        }
                    } else if (AppStorage.getIntPref(2131755258) == 3) {
                        String smugName = AppStorage.getStringPref(2131755360);
                        supportActionBar.setSubtitle("SmugMug: " + smugName);
                    } else {
                        String transferName = AppStorage.getStringPref(2131755377);
                        supportActionBar.setSubtitle("TransferNow: " + transferName);
                    }
                    MainActivity.updateSubtitle(supportActionBar);
                } catch (Exception ex) {
                    AppLog.logError(activity.logTag, "ActionBar/getStudioInfo", ex);
                }
                break;
            }
            // Any other code, negative ones included, updates the toolbar just like action 3.
            default:
                this.activity.updateToolbar();
                break;
        }
    }
}
