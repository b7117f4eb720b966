/*
 * Runs the app's main screen: a photo grid filled from the media store and the current storage
 * folder, selection and long-press menus, a fullscreen pager, QR scanning and display, and the
 * send flow. A send either runs an UploadTask at once or writes the selection as a StoredTask
 * folder with JSON, for later or background sending. Control enters through lifecycle callbacks,
 * toolbar and bottom-nav menu items, and listener objects built with this activity, and many
 * decisions read AppStorage settings identified by resource ids. uploadImages runs a chain of
 * checks and dialogs before it creates an UploadTask, which reports back through onPreExecute and
 * onPostExecute; onPostExecute may chain into the next stored task. State shared across methods
 * includes photoAdapter and photoList, uploadTask, pendingStoredTask, the static
 * UploadTask.currentTask, galleryParams as a scratch slot for label files, and galleryFragment
 * with fullscreenOpen.
 */
package privero.app;

import java.util.Collections;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import app.events.ActivateUploadListener;
import app.events.LabelItemClickListener;
import main.BackStackListener;
import app.events.BackgroundTask;
import app.events.CheckBoxClickListener;
import main.ConnectivityRunnable;
import app.events.DeferredSaveCancelListener;
import app.events.DeferredSaveClickListener;
import app.events.DirectoryWatcher;
import main.ErrorCancelListener;
import main.FirstImageListener;
import app.events.GalleryFragment;
import main.InternetRetryRunnable;
import app.events.ItemMenuClickListener;
import app.events.DialogResultListener;
import app.events.GalleryLabelClickListener;
import app.events.GalleryLabelLongClickListener;
import main.LicenseButtonListener;
import app.events.MainClickListener;
import main.MainDialogListener;
import app.events.MainLongClickListener;
import app.events.MainActivityTask;
import main.MissingInfoListener;
import main.OlderThanPredicate;
import app.events.PairArrayAdapter;
import app.events.DialogClickListener;
import main.PlainDialogListener;
import main.PreviewSendListener;
import app.events.DialogShowListener;
import app.events.CancelTaskListener;
import app.events.QueueSaveClickListener;
import app.events.RenameListener;
import app.events.ReviewResultListener;
import main.SendLabelClickListener;
import app.events.SendSmsClickListener;
import main.ShowQrListener;
import app.events.SwipeNavListener;
import app.events.TaskCallback;
import main.TaskDialogListener;
import app.events.UploadCancelListener;
import app.events.UploadServiceConnection;
import app.events.UploadTask;
import app.events.WakeLockCounter;
import app.events.WakeLockDismissListener;
import app.events.WakeLockManager;

import app.messages.ToastUtils;

import org.apache.ftpserver.ftpletcontainer.impl.DefaultFtpletContainer;
import org.primftpd.prefs.LoadPrefsUtil;
import org.primftpd.util.KeyFingerprintProvider;
import org.primftpd.util.ServicesStartStopUtil;
import org.slf4j.LoggerFactory;

import permissions.IntentLauncher;

import app.gallery.picture.GridSpacingDecoration;
import app.gallery.picture.ItemActionListener;
import app.gallery.picture.PhotoAdapter;
import app.gallery.picture.PhotoInfo;
import app.gallery.picture.PhotoViewHolder;

import privero.app.api.MessageBird;
import privero.app.api.ShootProof;
import privero.app.api.SmugMug;
import privero.app.gallery.AutoFitRecyclerView;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;
import privero.app.utils.GalleryURLParams;
import privero.app.utils.LicenseDialog;
import privero.app.utils.StoredTask;

import app.prefs.AppStorage;

import storage.UriPathResolver;

/**
 * Implements ItemActionListener for taps and long presses on grid items and TaskCallback for
 * UploadTask progress. Fields are public, and the listener classes from app.events and main
 * receive this activity in their constructors together with an int argument, so they read and
 * change this state directly.
 */
public class MainActivity extends AppCompatActivity implements ItemActionListener, TaskCallback {
    /**
     * Static, so it outlives a single activity instance. shareImages clears it and then sets it to
     * the file at an explicit position. A RESULT_OK return for request 802 or 803 moves that one
     * file into the Shared folder and resets it; when it is null, the selected items are moved
     * instead.
     */
    public static File sharedFile;
    public LinearLayout searchRowA;
    public LinearLayout searchRowB;
    public LinearLayout smsRow;
    public LinearLayout sendRow1;
    public LinearLayout sendRow2;
    public EditText searchFieldPrimary;
    public EditText searchFieldSecondary;
    public CountryCodePicker phonePicker;
    public EditText carrierNumberField;
    public EditText emailField;
    public PhotoAdapter photoAdapter;
    public GalleryFragment galleryFragment;
    public IntentLauncher intentLauncher;
    public Toolbar toolbar;
    /**
     * Copied from the keep-original answer by shareImages; when false, a successful share moves
     * the shared files out of the gallery into the Shared folder.
     */
    public boolean keepOriginal;
    public GestureDetector gestureDetector;
    public Menu menu;
    public AutoFitRecyclerView recyclerView;
    /**
     * Raw list of PhotoInfo. loadImages replaces it with a new sorted list whenever the image
     * folder exists, and the same list goes to the new PhotoAdapter and to openFullscreen.
     */
    public ArrayList photoList;
    public BottomNavigationView bottomNav;
    public ProgressBar progressBar;
    public ImageButton searchButton;
    public ImageButton moreButton;
    public ImageButton deleteButton;
    public ImageButton cameraButton;
    public ImageButton scanCodeButton;
    public AlertDialog permissionDialog;
    public AlertDialog infoDialog;
    public ImageButton previewButton;
    /**
     * Non-null while background send counts as running: sendStoredTasks hands work to it,
     * uploadImages queues with UploadService.enqueue instead of running a direct UploadTask, and
     * the toolbar offers "Stop Background Send". The stop branch in onOptionsItemSelected sets it
     * back to null.
     */
    public UploadService uploadService;
    public ImageButton labelButton;
    public Button sendButton;
    public TextView statusText1;
    public TextView statusText2;
    public TextView statusText3;
    public TextView statusText4;
    public TextView statusText5;
    public final String logTag;
    public String title;
    public final String storageWarning;
    /**
     * Scratch slot shared by loadGalleryLabel, getGalleryLabelName and storeGalleryLabel. The
     * first two overwrite it while reading a label file, and storeGalleryLabel writes whatever it
     * holds, so a caller that wants specific params saved has to assign them here first, as the QR
     * priority path of uploadImages does.
     */
    public GalleryURLParams galleryParams;
    /**
     * Acquired before an upload or task store starts and released in onPostExecute or storeTask.
     * Both calls sit in try blocks, so a failure is logged and the flow continues.
     */
    public WakeLockCounter wakeLock;
    /**
     * Read by uploadImages, which blocks gallery type 1 until it is true, and by updateToolbar to
     * pick the login item's title.
     */
    public boolean loggedIn;
    public final LicenseDialog licenseHelper;
    /**
     * Holds the theme's colorPrimary once onCreate has read it with setting 2131755320 on, and
     * Color.BLUE until then; actionBarColorChanged records that the read succeeded.
     */
    public int originalActionBarColor;
    public boolean actionBarColorChanged;
    public boolean actionBarTinted;
    public String actionBarTint;
    /**
     * Tracks the state toggleImmersive last applied; the next call does the opposite.
     */
    public boolean immersiveMode;
    /**
     * True between onResume and onPause.
     */
    public boolean resumed;
    /**
     * Created by the constructor, so it posts to the looper of the thread that builds the
     * activity, which is the main thread when the system creates it. It carries pollRunnable and
     * the delayed camera-import retries.
     */
    public final Handler handler;
    /**
     * The same instance is posted one second after onResume and removed in onPause, so
     * removeCallbacks finds it.
     */
    public final MainActivityTask pollRunnable;
    /**
     * Screen width in dp minus 392, set in onCreate and added by widenView to every widening. It
     * stays 0 before onCreate computes it or when that computation throws.
     */
    public float widthOffset;
    public int pageIndex;
    /**
     * True while the fullscreen GalleryFragment is shown. updateToolbar and updateBottomNav switch
     * menus on it, and onSaveInstanceState stores it under "fullscreen_open".
     */
    public boolean fullscreenOpen;
    /**
     * Id of the menu last inflated into the toolbar. updateToolbar re-inflates only when it
     * differs, and onResume sets it to 0 so the next updateToolbar inflates afresh.
     */
    public int menuRes;
    /**
     * Set by startScan(2) and cleared at the start of every startScan call. When set, a scanned
     * "Extra Info" code goes to a review dialog instead of being applied at once.
     */
    public boolean awaitingScan;
    /**
     * Same role as menuRes, for the bottom navigation menu.
     */
    public int bottomNavMenuRes;
    /**
     * Time in ms of the last accepted send per source string, used to drop repeated triggers
     * within 3 s.
     */
    public final HashMap<String, Long> lastSendTimes;
    /**
     * Reused list of selected files for the current send; uploadImages clears and refills it on
     * each run that gets past its checks.
     */
    public final ArrayList<File> newFiles;
    /**
     * Unselected gallery files from the last uploadImages split. They go to a direct UploadTask as
     * cachedFiles and are deleted by storeTask when setting 2131755229 is 4 or 5.
     */
    public final ArrayList<File> keptFiles;
    /**
     * The StoredTask written by the last successful storeTask, or null after a failed one.
     * onPreExecute also sets it from UploadTask.currentTask, and showQrCode reads its file list in
     * the QR priority modes.
     */
    public StoredTask pendingStoredTask;
    /**
     * The task most recently created by uploadImages or sendStoredTask; storeTask copies its
     * recipient, scan and label fields.
     */
    public UploadTask uploadTask;
    public AlertDialog licenseDialog;
    /**
     * Together with serviceBinding and uploadService, decides whether the background-send menu
     * item starts and binds the service or stops it. onPause clears it after unbinding.
     */
    public boolean serviceBound;
    public boolean serviceBinding;
    /** POST_NOTIFICATIONS requests made from the permission dialog; MainClickListener asks twice at most. */
    public int notificationRequestCount;
    /**
     * One connection object reused for bindService and unbindService, since unbindService has to
     * be given the connection the binding was made with.
     */
    public final UploadServiceConnection serviceConnection;

    /**
     * Sets defaults only; views, settings and the wake lock are wired in onCreate, after the
     * framework has attached a context.
     */
    public MainActivity() {
        logTag = "MainActivity";
        title = "BrandedPixQR";
        storageWarning = "Cannot laod images without storage permission";
        galleryParams = null;
        wakeLock = null;
        loggedIn = false;
        licenseHelper = new LicenseDialog();
        originalActionBarColor = Color.BLUE;
        actionBarColorChanged = false;
        actionBarTinted = false;
        actionBarTint = "";
        immersiveMode = false;
        resumed = false;
        handler = new Handler();
        pollRunnable = new MainActivityTask(this, 4);
        widthOffset = 0.0F;
        pageIndex = 0;
        fullscreenOpen = false;
        menuRes = 0;
        awaitingScan = false;
        bottomNavMenuRes = 0;
        lastSendTimes = new HashMap<>();
        newFiles = new ArrayList<>();
        keptFiles = new ArrayList<>();
        pendingStoredTask = null;
        uploadTask = null;
        licenseDialog = null;
        serviceBound = false;
        serviceBinding = false;
        serviceConnection = new UploadServiceConnection(this);
    }

    /**
     * Clears any tint, then tints blue when setting 2131755290 is 2, the value sendStoredTasks
     * treats as offline mode. It then overrides with red while UploadTask.currentTask holds a task
     * not started by the service. The red check comes last, so it wins when both apply.
     */
    public static void tintSendState(ImageView imageView) {
        imageView.clearColorFilter();
        if (AppStorage.getIntPref(2131755290) == 2) {
            imageView.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
        }
        StoredTask currentTask = UploadTask.currentTask;
        if (currentTask != null && !currentTask.bStartedByService) {
            imageView.clearColorFilter();
            imageView.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Lime #BED630, the colour updateSelectionCount uses for the selected count. uploadImages
     * applies it to the five buttons when a send begins, and updateButtonTints puts back the
     * tintSendState colours.
     */
    public static void tintBusy(ImageView imageView) {
        imageView.clearColorFilter();
        imageView.setColorFilter(Color.parseColor("#BED630"), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Picks the subtitle from gallery type 2131755258 (1, 3 or any other value) and from setting
     * 2131755394, which asks for the short form with one value instead of the long "first /
     * second" form. Missing settings show "* Import Settings file to setup *". For type 3 the
     * value "EXCLUDED CHECK" in 2131755360 counts as not set up, while an empty 2131755360 with a
     * non-empty 2131755365 falls back to "User/Client Name".
     */
    public static void updateSubtitle(ActionBar actionBar) {
        if (AppStorage.getBooleanPref(2131755394)) {
            if (AppStorage.getIntPref(2131755258) == 1) {
                actionBar.setSubtitle(AppStorage.getStringPref(2131755332));
            } else if (AppStorage.getIntPref(2131755258) == 3) {
                if (!AppStorage.getStringPref(2131755360).equalsIgnoreCase("EXCLUDED CHECK")
                        && !AppStorage.getStringPref(2131755365).equalsIgnoreCase("")) {
                    if (AppStorage.getStringPref(2131755360).equalsIgnoreCase("")) {
                        actionBar.setSubtitle("User/Client Name");
                    } else {
                        actionBar.setSubtitle(AppStorage.getStringPref(2131755360));
                    }
                } else {
                    actionBar.setSubtitle("* Import Settings file to setup *");
                }
            } else {
                // The short form for other types shows 2131755377 as it is, even when empty; the
                // long form further down substitutes the setup hint for an empty value.
                actionBar.setSubtitle(AppStorage.getStringPref(2131755377));
            }
        } else if (AppStorage.getIntPref(2131755258) == 1) {
            if (!AppStorage.getStringPref(2131755332).equalsIgnoreCase("")
                    && !AppStorage.getStringPref(2131755340).equalsIgnoreCase("")) {
                // Example: with 2131755332 = "A" and 2131755340 = "B" the subtitle reads "A / B";
                // if either is empty the setup hint is shown.
                actionBar.setSubtitle(AppStorage.getStringPref(2131755332) + " / " + AppStorage.getStringPref(2131755340));
            } else {
                actionBar.setSubtitle("* Import Settings file to setup *");
            }
        } else if (AppStorage.getIntPref(2131755258) == 3) {
            if (!AppStorage.getStringPref(2131755360).equalsIgnoreCase("EXCLUDED CHECK")
                    && !AppStorage.getStringPref(2131755365).equalsIgnoreCase("")) {
                if (AppStorage.getStringPref(2131755360).equalsIgnoreCase("")) {
                    // Example: an empty 2131755360 with 2131755365 = "abc" gives "User/Client Name
                    // / abc".
                    actionBar.setSubtitle("User/Client Name / " + AppStorage.getStringPref(2131755365));
                } else {
                    actionBar.setSubtitle(AppStorage.getStringPref(2131755360) + " / " + AppStorage.getStringPref(2131755365));
                }
            } else {
                actionBar.setSubtitle("* Import Settings file to setup *");
            }
        } else if (AppStorage.getStringPref(2131755377).equalsIgnoreCase("")) {
            actionBar.setSubtitle("* Import Settings file to setup *");
        } else {
            actionBar.setSubtitle(AppStorage.getStringPref(2131755377));
        }
    }

    /**
     * Returns "" when the file cannot be opened or no barcode is found; the decode exceptions are
     * only printed. BitmapFactory.decodeStream returns null for data it cannot decode, and
     * getWidth then throws; assignLabelFromImage catches that and keeps "Not found".
     */
    public static String decodeQrFromFile(String file) {
        String qrCodeData = "";
        File mFile = new File(file);
        FileInputStream fis;
        try {
            fis = new FileInputStream(mFile);
        } catch (FileNotFoundException e) {
            return qrCodeData;
        }
        // The stream is closed right after decoding, since the pixels are read from the bitmap
        // from here on.
        Bitmap bMap = BitmapFactory.decodeStream(fis);
        try { fis.close(); } catch (IOException ignored) {}
        int width = bMap.getWidth();
        int height = bMap.getHeight();
        // One int per pixel: a 4000 by 3000 photo needs 12,000,000 ints, about 48 MB, before
        // decoding starts.
        int[] pixels = new int[width * height];
        bMap.getPixels(pixels, 0, width, 0, 0, width, height);
        // RGBLuminanceSource turns the ARGB pixels into luminance, HybridBinarizer thresholds that
        // to black and white, and MultiFormatReader tries the barcode formats it supports, QR
        // among them.
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        com.google.zxing.Reader reader = new com.google.zxing.MultiFormatReader();
        try {
            qrCodeData = reader.decode(bitmap).getText();
        } catch (NotFoundException notFound) {
            notFound.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return qrCodeData;
    }

    // Drops a leading "yyyyMMddHHmmss_" timestamp from a file name
    public static String stripTimestampPrefix(String imageFilePath) {
        // Checks only that character 14 is an underscore, not that the first 14 are digits.
        // Example: "12345678901234_A12.jpg" gives "A12.jpg", while "short_A.jpg" (under 15
        // characters) and "12345678901234A.jpg" come back unchanged.
        return imageFilePath.length() >= 15 && imageFilePath.substring(14, 15).equalsIgnoreCase("_")
                ? imageFilePath.substring(15) : imageFilePath;
    }

    /**
     * Counts entries in the StoredTasks folder, where storeTask creates a folder per task. A
     * missing or unreadable folder gives null from listFiles and a count of 0.
     */
    public static int getStoredTaskCount() {
        File[] files = AppStorage.getStorageDirectory("StoredTasks", false).listFiles();
        if (files != null) {
            return files.length;
        }
        return 0;
    }

    /**
     * Rebuilds photoList and a new PhotoAdapter from the media store and the current folder (Photos or QRCodes).
     * Setting 2131755289 scrolls the grid to the top before loading (1) or after it (2). The
     * search text is written to 2131755324 first, because the filter below reads it back from
     * there.
     */
    public final void loadImages(View v, boolean masterMode, boolean labelMode, int pos) {
        if (AppStorage.getIntPref(2131755289) == 1) {
            recyclerView.scrollToPosition(0);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The adapter must exist before snapshotSelection and isStarred are used below; it is replaced
        // by a fresh one after loading.
        if (photoAdapter == null) {
            photoAdapter = new PhotoAdapter(photoList, this, this);
        }
        // The selection is saved under the "search" key here and restored after the new adapter is
        // built, with setting 2131755270 on.
        if (AppStorage.getBooleanPref(2131755270)) {
            photoAdapter.snapshotSelection("search");
        }
        // masterMode reads the secondary search field and otherwise the primary one; labelMode
        // then overwrites the stored search with "", so nothing is filtered.
        if (masterMode) {
            AppStorage.putStringPref(2131755324, searchFieldSecondary.getText().toString());
        } else {
            AppStorage.putStringPref(2131755324, searchFieldPrimary.getText().toString());
        }
        if (labelMode) {
            AppStorage.putStringPref(2131755324, "");
        }
        if (labelMode) {
            AppLog.logDebug(logTag, "Search string is: " + AppStorage.getStringPref(2131755324));
        } else {
            AppLog.logDebug(logTag, "Search string is: no_filter");
        }
        // Emptied before the rebuild; if the folder check below fails, the new adapter is built
        // over this empty list.
        photoList.clear();
        // Without storage permission, only the warning toast appears and the current adapter stays
        // in place.
        if (hasStoragePermission(false)) {
            String imageLocation = AppStorage.getStringPref(2131755336);
            // Setting 2131755336 is the image location, which onCreate fills with the Photos
            // directory when it holds "/".
            if (new File(imageLocation).exists()) {
                // Files come from the folder named by AppStorage.currentFolder, which the
                // folder-switch menu item flips between "Photos" and "QRCodes".
                String allowedFolder = AppStorage.getStorageDirectory(AppStorage.currentFolder, false).getPath();
                String searchString = AppStorage.getStringPref(2131755324);
                ArrayList<PhotoInfo> filePaths = new ArrayList<>();
                Uri photoUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {"_data", "_display_name", "_size", "date_modified", "date_added"};
                ArrayList<String> knownImages = new ArrayList<>();
                // With setting 2131755319 at 2, the search is a prefix match on the name after
                // stripTimestampPrefix, and an empty search passes everything. Otherwise it is a
                // substring match, which an empty string also passes.
                boolean searchMode = AppStorage.getIntPref(2131755319) == 2;
                // The LIKE pattern wraps the folder path in %, so rows from subfolders such as
                // Rush_Processed, and from any path that contains the folder path, match as well.
                try (Cursor cur = getContentResolver()
                            .query(photoUri, projection, "_data like ? ", new String[]{"%" + allowedFolder + "%"}, null)) {
                    // On an empty result moveToFirst returns false, the do body then reads from an
                    // invalid position and throws, and the catch below logs it with filePaths
                    // still empty.
                    cur.moveToFirst();
                    do {
                        PhotoInfo imageInfo = new PhotoInfo();
                        String photoName = cur.getString(cur.getColumnIndexOrThrow("_display_name"));
                        String photoPath = cur.getString(cur.getColumnIndexOrThrow("_data"));
                        // Inside a do-while, continue jumps to the moveToNext condition, so
                        // skipping a row still advances the cursor.
                        if (!(photoPath.toLowerCase().endsWith(".jpg") || photoPath.toLowerCase().endsWith(".jpeg"))) {
                            continue;
                        }
                        // skip derived files whose name ends with a 1-2 character suffix
                        if (AppStorage.getBooleanPref(2131755373)) {
                            int lastDotIndex = photoPath.lastIndexOf(".");
                            int lastUnderscoreIndex = photoPath.lastIndexOf("_");
                            // Example: "IMG_0001_ab.jpg" has suffix "ab" and is skipped;
                            // "IMG_0001.jpg" has suffix "0001" and is kept; "photo.jpg" has no
                            // underscore and is kept.
                            if (lastUnderscoreIndex != -1 && lastDotIndex != -1 && lastDotIndex > lastUnderscoreIndex) {
                                String suffix = photoPath.substring(lastUnderscoreIndex + 1, lastDotIndex);
                                if (suffix.length() >= 1 && suffix.length() <= 2) {
                                    continue;
                                }
                            }
                        }
                        File file = new File(photoPath);
                        // Media store rows can outlive their files; rows whose file is gone are
                        // dropped here.
                        if (!file.exists()) {
                            continue;
                        }
                        String fileName = file.getName();
                        // syncMap is pruned against now minus 15 000 ms on every row. A name still
                        // in the map after pruning is skipped, as is a file photoAdapter.isStarred
                        // rejects; such files only appear on a later reload.
                        Date thresholdDate = new Date(new Date().getTime() - 15000L);
                        DefaultFtpletContainer.syncMap.entrySet().removeIf(new OlderThanPredicate(thresholdDate, 0));
                        if (DefaultFtpletContainer.syncMap.containsKey(fileName) || !photoAdapter.isStarred(file)) {
                            continue;
                        }
                        // A name in syncMapMediaScan triggers one media scan and is then removed,
                        // so the scan is not repeated on the next load.
                        if (DefaultFtpletContainer.syncMapMediaScan.containsKey(fileName)) {
                            FileUtils.scanMediaFile(file);
                            DefaultFtpletContainer.syncMapMediaScan.remove(fileName);
                        }
                        // Recorded before the search filter, so the folder pass below does not add
                        // a file the media store already returned, even when the filter rejected
                        // it here.
                        knownImages.add(photoPath.toLowerCase());
                        // Example with prefix search "A12": "12345678901234_A12x.jpg" strips to
                        // "A12x.jpg" and is kept, and "B12.jpg" is skipped. With substring search
                        // "x", names containing x pass.
                        if (searchMode ? !searchString.equalsIgnoreCase("") && !stripTimestampPrefix(photoName).startsWith(searchString)
                                : !photoName.contains(searchString)) {
                            continue;
                        }
                        imageInfo.name = photoName;
                        imageInfo.loadExifLocation(photoPath);
                        imageInfo.size = new File(photoPath).length();
                        // date_added is in seconds, so it is multiplied by 1000 for Date; a raw
                        // value of 1,000 becomes 1,000,000 ms.
                        long dateAdded = cur.getLong(cur.getColumnIndexOrThrow("date_added")) * 1000L;
                        imageInfo.dateTaken = new Date(dateAdded);
                        filePaths.add(imageInfo);
                    } while (cur.moveToNext());
                    cur.close();
                } catch (Exception ex) {
                    AppLog.logError("getAllImagesByFolder", "Error listing images", ex);
                }
                // RAW and video files are not in the image media store, list them from the folder
                try {
                    // listFiles returns null for a missing folder. The resulting exception lands
                    // in the catch below, which also skips the date sort and leaves filePaths in
                    // media store order.
                    File[] fileList = new File(allowedFolder).listFiles();
                    // Files in the Rush_Processed subfolder are appended after the folder's own
                    // entries.
                    File rushFolder = new File(allowedFolder, "Rush_Processed");
                    if (rushFolder.exists()) {
                        File[] rushFiles = rushFolder.listFiles();
                        File[] combinedArray = new File[fileList.length + rushFiles.length];
                        System.arraycopy(fileList, 0, combinedArray, 0, fileList.length);
                        System.arraycopy(rushFiles, 0, combinedArray, fileList.length, rushFiles.length);
                        fileList = combinedArray;
                    }
                    for (File file : fileList) {
                        PhotoInfo imageInfo = new PhotoInfo();
                        String photoName = file.getName();
                        String photoPath = file.getPath();
                        // Only .cr2, .cr3 and .mp4 names, in either letter case, are picked up
                        // here; JPEGs come from the media store query.
                        if (photoPath.toLowerCase().endsWith(".cr2") || photoPath.toLowerCase().endsWith(".cr3")
                                || photoPath.toLowerCase().endsWith(".mp4")) {
                            File fileMoved = new File(photoPath);
                            String movedName = fileMoved.getName();
                            Date thresholdDate = new Date(new Date().getTime() - 15000L);
                            DefaultFtpletContainer.syncMap.entrySet().removeIf(new OlderThanPredicate(thresholdDate, 1));
                            // Same sync-map and isStarred rules as the media store pass, but
                            // pruned with second argument 1.
                            if (!DefaultFtpletContainer.syncMap.containsKey(movedName) && photoAdapter.isStarred(fileMoved)) {
                                if (DefaultFtpletContainer.syncMapMediaScan.containsKey(movedName)) {
                                    FileUtils.scanMediaFile(fileMoved);
                                    DefaultFtpletContainer.syncMapMediaScan.remove(movedName);
                                }
                                if (!knownImages.contains(photoPath.toLowerCase())) {
                                    knownImages.add(photoPath.toLowerCase());
                                    if (searchMode ? searchString.equalsIgnoreCase("") || stripTimestampPrefix(photoName).startsWith(searchString)
                                            : photoName.contains(searchString)) {
                                        imageInfo.name = photoName;
                                        imageInfo.loadExifLocation(photoPath);
                                        imageInfo.size = file.length();
                                        // Folder files take their date from lastModified, already
                                        // in ms, where media store rows use date_added.
                                        imageInfo.dateTaken = new Date(file.lastModified());
                                        filePaths.add(imageInfo);
                                    }
                                }
                            }
                        }
                    }
                    // The final order comes from comparator reverseOrderDates, and photoList keeps that order
                    // once this block completes.
                    java.util.Comparator<Date> reverseOrderDates = Collections.reverseOrder();
                    TreeMap<Date, PhotoInfo> treeMap = new TreeMap<>(reverseOrderDates);
                    // resolve conflicts on the same millisecond
                    for (int i = filePaths.size() - 1; i > -1; i--) {
                        Date out = filePaths.get(i).dateTaken;
                        while (treeMap.containsKey(out)) {
                            out.setTime(out.getTime() + 1L);
                        }
                        treeMap.put(out, filePaths.get(i));
                    }
                    filePaths.clear();
                    for (Map.Entry<Date, PhotoInfo> entry : treeMap.entrySet()) {
                        filePaths.add(entry.getValue());
                    }
                } catch (Exception ex) {
                    AppLog.logError("getAllImagesByFolder", "Error listing files", ex);
                }
                // photoList now points at the new list, which also backs the adapter built next.
                photoList = filePaths;
            } else {
                ToastUtils.show(v, "Image folder does not exist: " + AppStorage.getStringPref(2131755336), false);
            }
            // Built even when the folder was missing, in which case it wraps the list cleared
            // above.
            photoAdapter = new PhotoAdapter(photoList, this, this);
            // A non-empty search text selects every listed image, so a search leaves exactly the
            // matching images ready for the send flow, which works on the selection.
            if (!AppStorage.getStringPref(2131755324).equalsIgnoreCase("")) {
                photoAdapter.selectAll();
            }
            updateSelectionCount();
            // Applied after selectAll, with the state saved under "search" at the start of this
            // call.
            if (AppStorage.getBooleanPref(2131755270)) {
                photoAdapter.restoreSelection("search", false);
                updateSelectionCount();
            }
            // With false, swapAdapter keeps the existing item views for the new adapter instead of
            // removing and recycling them first.
            recyclerView.swapAdapter(photoAdapter, false);
        } else {
            ToastUtils.show(phonePicker, storageWarning, false);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // While the fullscreen fragment exists, it is refreshed with the new list at pos, where -1
        // keeps the pager's public position.
        if (galleryFragment != null) {
            openFullscreen(photoList, pos);
        }
        if (AppStorage.getIntPref(2131755289) == 2) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Runs one StoredTask, read from disk, as a foreground UploadTask: the recipient, scan and
     * label fields are copied onto a new UploadTask, and its file paths become the execute
     * arguments. bStartedByService false makes tintSendState paint the buttons red while it is
     * UploadTask.currentTask. The wake lock and orientation lock taken here are undone in
     * onPostExecute.
     */
    public final void sendStoredTask(StoredTask uTask, boolean bStartedInBatchMode) {
        AppLog.logDebug(logTag, "SendStoredTask: " + uTask.str_FolderLocation);
        uTask.bStartedInBatchMode = bStartedInBatchMode;
        uTask.bStartedByService = false;
        try {
            AppLog.logDebug(logTag, "wakeLock.acquire()");
            wakeLock.acquire();
        } catch (Exception e) {
            AppLog.logError(logTag, "Error acquiring wakeLock", e);
        }
        lockOrientation(true);
        ArrayList<File> menuGalleryList = new ArrayList<>();
        for (String file : uTask.files) {
            menuGalleryList.add(new File(file));
        }
        UploadTask task = new UploadTask();
        this.uploadTask = task;
        task.listener = this;
        // Set to "NEW" and then replaced from sameGalleryChoice below; the later value is the one
        // the task runs with.
        task.processingLabel = "NEW";
        setTitleText(title);
        AppLog.logInfo(logTag, "setTitle: " + title);
        task.storedTask = uTask;
        task.mobileNumber = uTask.str_Recipient;
        task.countryCode = uTask.str_Prefix;
        task.email = uTask.str_EMailRecipient;
        task.fullNumberWithPlus = uTask.str_FullNumberWithPlus_NOTUSED;
        task.started = uTask.bOngoing;
        task.scannedSequence = uTask.str_scanned_sequenceNumber;
        task.extraInfo = uTask.str_scanned_extraInfo;
        task.mobile = uTask.str_scanned_mobile;
        task.processingLabel = uTask.sameGalleryChoice;
        // A stored task carries its own file list, so no unselected-file list is passed, unlike
        // the direct path of uploadImages.
        task.cachedFiles = null;
        task.execute(menuGalleryList.toArray(new File[menuGalleryList.size()]));
    }

    /**
     * With the service bound, the work goes to UploadService.restoreTasks, refused in offline mode
     * (setting 2131755290 at 2) or while the service has a current job. Without it, the first task
     * folder holding StoredTask.json is parsed, made UploadTask.currentTask and sent, and the
     * method returns. onPostExecute calls back in under some settings to pick up the next one.
     * File.listFiles gives no guaranteed order, so which folder comes first is not fixed.
     */
    public final void sendStoredTasks() {
        AppLog.logDebug(logTag, "SendStoredTasks");
        if (this.uploadService != null) {
            if (AppStorage.getIntPref(2131755290) == 2) {
                Toast.makeText(this, "Cannot send in offline mode\nPlease switch to online mode", Toast.LENGTH_LONG).show();
            } else {
                UploadService service = this.uploadService;
                if (service.currentJob == null) {
                    service.restoreTasks();
                } else {
                    Toast.makeText(this, "Background Send is busy\nTry again later", Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        for (File fileEntry : AppStorage.getStorageDirectory("StoredTasks", false).listFiles()) {
            File taskFile = new File(fileEntry, "StoredTask.json");
            if (taskFile.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(taskFile));
                    String strLine = br.readLine();
                    // storeTask writes the JSON with Gson's default compact output, which has no
                    // line breaks, so the first line holds the whole task.
                    sendStoredTask(UploadTask.currentTask = new Gson().fromJson(strLine, StoredTask.class), true);
                    br.close();
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets the five action buttons to their tintSendState colours, undoing tintBusy.
     */
    public final void updateButtonTints() {
        tintSendState(scanCodeButton);
        tintSendState(deleteButton);
        tintSendState(cameraButton);
        tintSendState(previewButton);
        tintSendState(labelButton);
    }

    /**
     * Adds dp + widthOffset, converted to pixels, to the view's current width, so repeated calls
     * add up and a call with 0 still adds the offset. Example: density 2.75, widthOffset 19 and dp
     * 80 give 99 dp, about 272 px.
     */
    public final void widenView(View view, float dp) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp + widthOffset,
                getApplicationContext().getResources().getDisplayMetrics());
        view.setLayoutParams(lp);
    }

    /**
     * Appends, in braces, the folder name FileUtils.buildFolderName makes from settings 2131755419
     * and 2131755420. applyScanResult writes those settings, so scanned data shows in the title. A
     * null or empty result leaves the plain text.
     */
    public final void setTitleText(String extra) {
        ActionBar actionBar = getSupportActionBar();
        String info = FileUtils.buildFolderName(AppStorage.getStringPref(2131755419), AppStorage.getStringPref(2131755420), "");
        if (info != null && !info.equalsIgnoreCase("")) {
            actionBar.setTitle(extra + " {" + info + "}");
        } else {
            actionBar.setTitle(extra);
        }
    }

    /**
     * "Yes" sits on the negative button and "No" on the positive one. Each has its own
     * DialogResultListener, with last argument 0 for Yes and 1 for No, so any rearranging must
     * keep those pairs together.
     */
    public final void askKeepOriginal(int pos, PhotoAdapter pA, boolean toLightroom) {
        // A null adapter means the grid's own adapter; the fullscreen menu passes the fragment's
        // adapter.
        PhotoAdapter adapter = pA == null ? photoAdapter : pA;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Keep original in PixQR?");
        builder.setNegativeButton("Yes", new DialogResultListener(this, toLightroom, pos, adapter, 0));
        builder.setPositiveButton("No", new DialogResultListener(this, toLightroom, pos, adapter, 1));
        builder.setNeutralButton("Cancel", new PlainDialogListener(20));
        builder.show();
    }

    /**
     * With pos set, count is 1 and only the single-file toast appears, but the loop still adds
     * every selected item besides the one at pos; with pos -1, only selected items are shared.
     * sharedFile records the pos item alone, and onActivityResult later moves it when keep is
     * false.
     */
    public final void shareImages(boolean toLightroom, int pos, PhotoAdapter adapter, boolean keep) {
        keepOriginal = keep;
        sharedFile = null;
        int count;
        if (pos != -1) {
            count = 1;
        } else {
            count = 0;
            for (int i = 0; i < adapter.items.size(); i++) {
                if (adapter.isSelected(i)) {
                    count++;
                }
            }
        }
        if (pos == -1) {
            if (count == 0) {
                Toast.makeText(this, "No images selected", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Sharing " + count + " selected images", Toast.LENGTH_LONG).show();
            }
        }
        if (count > 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < adapter.items.size(); i++) {
                if (pos != -1 && pos == i) {
                    File file = new File(adapter.getItem(i).path);
                    Toast.makeText(this, "Sharing " + file.getName(), Toast.LENGTH_LONG).show();
                    // FileProvider.getUriForFile gets the package name as its authority, which has
                    // to match the provider declared for the app or the call throws
                    // IllegalArgumentException.
                    uris.add(FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file));
                    sharedFile = file;
                } else if (adapter.isSelected(i)) {
                    File file = new File(adapter.getItem(i).path);
                    uris.add(FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file));
                }
            }
            // ACTION_SEND_MULTIPLE is used even for a single file, with the URIs in EXTRA_STREAM.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Every activity of package com.adobe.lrmobile that resolves the intent is started
            // with request 803; when none is installed, nothing starts and no message appears.
            if (toLightroom) {
                for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0)) {
                    ActivityInfo activityInfo = info.activityInfo;
                    String packageName = activityInfo.packageName;
                    String name = activityInfo.name;
                    if (packageName.equalsIgnoreCase("com.adobe.lrmobile")) {
                        Intent lightroomIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        lightroomIntent.setComponent(new ComponentName(packageName, name));
                        lightroomIntent.setType("image/*");
                        lightroomIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startActivityForResult(lightroomIntent, 803);
                    }
                }
            } else {
                // Request 802 through a chooser; onActivityResult moves the shared files only on
                // RESULT_OK.
                startActivityForResult(Intent.createChooser(intent, "Share pictures..."), 802);
            }
        }
    }

    /**
     * Skipped entirely once setting 2131755266 is set. A visible earlier info dialog is dismissed
     * before the new one is created, so one info dialog exists at a time. The OK view gets a
     * CheckBoxClickListener holding the checkbox.
     */
    public final void showWarningDialog() {
        if (AppStorage.getBooleanPref(2131755266)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(2131492931, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        View warningText = dialogLayout.findViewById(2131296656);
        CheckBox warningCheckbox = dialogLayout.findViewById(2131296476);
        warningCheckbox.setChecked(false);
        View warningOk = dialogLayout.findViewById(2131296445);
        if (infoDialog != null && infoDialog.isShowing()) {
            this.infoDialog.dismiss();
        }
        this.infoDialog = builder.create();
        warningText.setOnClickListener(new MainClickListener(this, 5));
        warningOk.setOnClickListener(new CheckBoxClickListener(this, warningCheckbox, 1));
        this.infoDialog.show();
    }

    public final void showLabelNotAssigned(String label) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Label not assigned");
        builder.setMessage("The label '" + label + "' needs to be assigned to be used.");
        builder.setPositiveButton("OK", new PlainDialogListener(21));
        builder.show();
    }

    /**
     * Returns early while a license dialog is showing. With allowSkip and a local license status
     * of "ok", it moves on to showPermissionDialog instead, so onResume chains the license,
     * permission and warning dialogs. The key field is prefilled from local setting 2131755298 and
     * the PixId line from 2131755300.
     */
    public final void showLicenseDialog(boolean allowSkip) {
        if (licenseDialog != null && licenseDialog.isShowing()) {
            return;
        }
        String status = AppStorage.getLocalStringPref(2131755127);
        if (allowSkip && status != null && status.equalsIgnoreCase("ok")) {
            showPermissionDialog();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("License");
        View dialogLayout = getLayoutInflater().inflate(2131492942, null);
        builder.setView(dialogLayout);
        builder.setCancelable(true);
        builder.setPositiveButton("Request Full", new PlainDialogListener(9));
        builder.setNegativeButton("Request Trial", new PlainDialogListener(10));
        builder.setNeutralButton("Enter PixKey", new PlainDialogListener(11));
        this.licenseDialog = builder.create();
        EditText etLicense = dialogLayout.findViewById(2131296517);
        etLicense.setText(AppStorage.getLocalStringPref(2131755298));
        TextView pixIdText = dialogLayout.findViewById(2131296902);
        pixIdText.setText("PixId: " + AppStorage.getLocalStringPref(2131755300));
        pixIdText.setClickable(true);
        pixIdText.setOnClickListener(new DialogClickListener(this, pixIdText, 0));
        this.licenseDialog.show();
        // Buttons exist only after show(). A click listener set on the Button itself replaces the
        // dialog's own handler, which would otherwise dismiss it after the click, so the
        // PlainDialogListener objects given to the builder are superseded here.
        this.licenseDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new LicenseButtonListener(this, etLicense, dialogLayout, 0));
        this.licenseDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new LicenseButtonListener(this, etLicense, dialogLayout, 1));
        this.licenseDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new LicenseButtonListener(this, etLicense, dialogLayout, 2));
    }

    /**
     * Not cancelable, so "API Key" and "Later" are the ways out.
     */
    public final void showSmsSetupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SMS setup");
        builder.setView(2131492935);
        builder.setCancelable(false);
        builder.setNegativeButton("API Key", new MainDialogListener(this, 4));
        builder.setPositiveButton("Later", new PlainDialogListener(16));
        builder.create().show();
    }

    /**
     * On Android 11+ with all-files access granted and setting 2131755296 on, goes straight to
     * showWarningDialog. Otherwise builds a status dialog for storage, battery optimisation and
     * notifications, each line green or red, and replaces any visible earlier one.
     */
    public final void showPermissionDialog() {
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() && AppStorage.getBooleanPref(2131755296)) {
            showWarningDialog();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(2131492937, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        TextView batteryStatus = dialogLayout.findViewById(2131296856);
        TextView storageStatus = dialogLayout.findViewById(2131296855);
        TextView notificationStatus = dialogLayout.findViewById(2131296857);
        View storageSettings = dialogLayout.findViewById(2131296653);
        View batterySettings = dialogLayout.findViewById(2131296654);
        View tetheringSettings = dialogLayout.findViewById(2131296655);
        View notificationSettings = dialogLayout.findViewById(2131296657);
        CheckBox allFilesCheckbox = dialogLayout.findViewById(2131296477);
        View warningManageAllFiles = dialogLayout.findViewById(2131296722);
        allFilesCheckbox.setChecked(false);
        View permissionOk = dialogLayout.findViewById(2131296445);
        // Three storage states: all-files access granted (checkbox shown), Android 11+ without it,
        // and older versions without the manage-all-files model.
        if (apiVersion >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            storageStatus.setText("Status: Allowed to manage all files");
            storageStatus.setTextColor(Color.GREEN);
            allFilesCheckbox.setVisibility(View.VISIBLE);
        } else if (apiVersion >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            storageStatus.setText("Status: Not allowed to manage all files");
            storageStatus.setTextColor(Color.RED);
            allFilesCheckbox.setVisibility(View.GONE);
            warningManageAllFiles.setVisibility(View.VISIBLE);
        } else {
            storageStatus.setText("Status: Update to Android 11 or later recommended");
            storageStatus.setTextColor(Color.RED);
            allFilesCheckbox.setVisibility(View.GONE);
            warningManageAllFiles.setVisibility(View.VISIBLE);
        }
        // 1 = battery optimisation ignored, 2 = restricted, 9 = unknown
        int batteryState = 9;
        try {
            String packageName = getPackageName();
            // A failed PowerManager call leaves batteryState at 9, and the line reads unknown.
            if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName)) {
                batteryState = 1;
            } else {
                batteryState = 2;
            }
        } catch (Exception ignored) {}
        if (batteryState == 2) {
            batteryStatus.setText("Status: Running in background is restricted [" + batteryState + "]");
            batteryStatus.setTextColor(Color.RED);
        } else if (batteryState == 1) {
            batteryStatus.setText("Status: Running in background is allowed [" + batteryState + "]");
            batteryStatus.setTextColor(Color.GREEN);
        } else {
            batteryStatus.setText("Status: Unknown status [" + batteryState + "]");
            batteryStatus.setTextColor(Color.RED);
        }
        // POST_NOTIFICATIONS exists from Android 13, so older versions get the update hint instead
        // of a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationStatus.setText("Status: Notifications allowed");
                notificationStatus.setTextColor(Color.GREEN);
            } else {
                notificationStatus.setText("Status: Notifications not allowed");
                notificationStatus.setTextColor(Color.RED);
            }
        } else {
            notificationStatus.setText("Status: Update to Android 13 or later recommended");
            notificationStatus.setTextColor(Color.RED);
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            this.permissionDialog.dismiss();
        }
        this.permissionDialog = builder.create();
        storageSettings.setOnClickListener(new MainClickListener(this, 1));
        batterySettings.setOnClickListener(new MainClickListener(this, 2));
        tetheringSettings.setOnClickListener(new MainClickListener(this, 3));
        notificationSettings.setOnClickListener(new MainClickListener(this, 4));
        permissionOk.setOnClickListener(new CheckBoxClickListener(this, allFilesCheckbox, 0));
        this.permissionDialog.show();
    }

    /**
     * Serialises galleryParams into Settings/GalleryLabel_<name>_.json, for example
     * GalleryLabel_MASTER_.json. "NEW" and "UNDEFINED" are ignored; uploadImages treats those two
     * as requests for fresh params. Write failures are only logged.
     */
    public final void storeGalleryLabel(String labelName) {
        if (!labelName.equalsIgnoreCase("NEW") && !labelName.equalsIgnoreCase("UNDEFINED")) {
            Gson gson = new Gson();
            File dir = AppStorage.getStorageDirectory("Settings", false);
            // Gson writes a null galleryParams as the text "null", which loadGalleryLabel parses
            // back to null.
            String json = gson.toJson(galleryParams);
            File newFile = new File(dir, "GalleryLabel_" + labelName + "_.json");
            try {
                Writer fileWriter = new FileWriter(newFile);
                fileWriter.write(json);
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception e) {
                Log.e(logTag, "Error on Store_last_URL_For_QR", e);
            }
        }
    }

    /**
     * Grid mode uses menu 2131558400 and fullscreen mode 2131558401, inflated only on a change. In
     * the grid, item 1 mirrors PhotoAdapter.filterActive and item 4 shows only while the action
     * bar is hidden. In fullscreen, items 0 and 1 mirror the selected and star state of the
     * pager's current page, and item 2 the filter. The fragment's bottom padding follows the bar's
     * visibility.
     */
    public final void updateBottomNav(boolean showNavigation) {
        BottomNavigationView nav = bottomNav;
        if (nav != null) {
            if (!fullscreenOpen) {
                if (bottomNavMenuRes != 2131558400) {
                    nav.getMenu().clear();
                    bottomNav.inflateMenu(2131558400);
                    bottomNavMenuRes = 2131558400;
                }
                bottomNav.getMenu().setGroupCheckable(0, true, false);
                // Made checkable as a non-exclusive group and then cleared, so each item's checked
                // state comes from the lines below and not from the last tap.
                for (int i = 0; i < bottomNav.getMenu().size(); i++) {
                    bottomNav.getMenu().getItem(i).setChecked(false);
                }
                bottomNav.getMenu().getItem(1).setChecked(PhotoAdapter.filterActive);
                boolean actionBarShowing = getSupportActionBar().isShowing();
                bottomNav.getMenu().getItem(4).setVisible(!actionBarShowing);
            } else {
                if (bottomNavMenuRes != 2131558401) {
                    nav.getMenu().clear();
                    bottomNav.inflateMenu(2131558401);
                    bottomNavMenuRes = 2131558401;
                }
                bottomNav.getMenu().setGroupCheckable(0, true, false);
                for (int i = 0; i < bottomNav.getMenu().size(); i++) {
                    bottomNav.getMenu().getItem(i).setChecked(false);
                }
                MenuItem selectItem = bottomNav.getMenu().getItem(0);
                GalleryFragment fragment = galleryFragment;
                ViewPager pager = fragment.pager;
                boolean selected = pager != null && fragment.photoAdapter != null && fragment.photoAdapter.selectedStates != null
                        && fragment.photoAdapter.selectedStates.containsKey(pager.getCurrentItem())
                        && (Boolean) fragment.photoAdapter.selectedStates.get(fragment.pager.getCurrentItem());
                selectItem.setChecked(selected);
                MenuItem loveItem = bottomNav.getMenu().getItem(1);
                boolean loved = pager != null && fragment.photoAdapter != null && fragment.photoAdapter.selectedStates != null
                        && fragment.photoAdapter.starStates.containsKey(pager.getCurrentItem())
                        && (Boolean) fragment.photoAdapter.starStates.get(fragment.pager.getCurrentItem());
                loveItem.setChecked(loved);
                bottomNav.getMenu().getItem(2).setChecked(PhotoAdapter.filterActive);
            }
            if (showNavigation) {
                bottomNav.setVisibility(View.VISIBLE);
                GalleryFragment fragment = galleryFragment;
                if (fragment != null && fragment.rootView != null) {
                    // 56 dp in pixels, for example 154 px at density 2.75, as bottom padding for
                    // the fragment root while the bar shows; the hidden branch sets it to 0.
                    int bottomNavHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()));
                    View root = galleryFragment.rootView;
                    root.setPadding(root.getPaddingLeft(), galleryFragment.rootView.getPaddingTop(), galleryFragment.rootView.getPaddingRight(), bottomNavHeight);
                }
            } else {
                bottomNav.setVisibility(View.GONE);
                GalleryFragment fragment = galleryFragment;
                if (fragment != null && fragment.rootView != null) {
                    int bottomNavHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
                    View root = galleryFragment.rootView;
                    root.setPadding(root.getPaddingLeft(), galleryFragment.rootView.getPaddingTop(), galleryFragment.rootView.getPaddingRight(), bottomNavHeight);
                }
            }
        }
    }

    /**
     * Counts the entries in setting 2131755281, split on commas, whose trimmed text has at least 5
     * characters, and sets the send button text as a side effect. Example: "+4912345, 12,
     * ,+3312345678" counts 2; a string of only commas and spaces counts 0.
     */
    public final int countPhoneNumbers() {
        String mobileNumbers = AppStorage.getStringPref(2131755281);
        String[] mobileNumbersArray = mobileNumbers.split(",");
        int validPhoneNumberCount = 0;
        int count = 0;
        for (String mobileNumberString : mobileNumbersArray) {
            if (mobileNumberString.trim().length() >= 5) {
                count++;
            }
        }
        if (!mobileNumbers.replace(",", "").trim().equalsIgnoreCase("")) {
            validPhoneNumberCount = count;
        }
        // Under the same four-flag combination that onCreate uses for its first layout branch, the
        // button reads "Send NEW" or "Send MASTER" by setting 2131755321; otherwise it shows the
        // count, for example "Add Mobile [2]".
        if (AppStorage.getBooleanPref(2131755224) && !AppStorage.getBooleanPref(2131755226)
                && !AppStorage.getBooleanPref(2131755223) && !AppStorage.getBooleanPref(2131755227)) {
            if (AppStorage.getIntPref(2131755321) == 0) {
                sendButton.setText("Send NEW");
            } else {
                sendButton.setText("Send MASTER");
            }
        } else {
            sendButton.setText("Add Mobile [" + validPhoneNumberCount + "]");
        }
        return validPhoneNumberCount;
    }

    /**
     * In grid mode it sets title and logo, inflates the main menu when menuRes differs, sets item
     * visibility and titles from settings and service state, and then the subtitle. In fullscreen
     * mode it swaps in the fullscreen menu and an up arrow. Both modes end by refreshing the
     * bottom navigation with its current visibility.
     */
    public final void updateToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (!fullscreenOpen) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            // Branding: setting 2131755221 takes the title from 2131755236 and the logo file from
            // 2131755292, scaled to 144 by 144 px without filtering; a missing logo file keeps the
            // current logo.
            if (AppStorage.getBooleanPref(2131755221)) {
                setTitleText(title = AppStorage.getStringPref(2131755236));
                String logoFile = AppStorage.getStringPref(2131755292);
                if (new File(logoFile).exists()) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) Drawable.createFromPath(logoFile)).getBitmap(),
                            144, 144, false);
                    actionBar.setLogo(new BitmapDrawable(getResources(), scaledBitmap));
                }
            } else {
                title = "PixQR";
                setTitleText("PixQR");
                actionBar.setLogo(0);
            }
            if (menuRes != 2131558407) {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(2131558407);
                // this.menu has to point at the toolbar's menu for the findItem calls below;
                // onCreateOptionsMenu assigns it as well.
                this.menu = toolbar.getMenu();
                menuRes = 2131558407;
            }
            if (this.menu != null) {
                // Several items follow setting 2131755243, the same setting that turns on SmugMug
                // debug output in setSmugMugGallery and the path toast in openFullscreen.
                this.menu.findItem(2131296406).setVisible(AppStorage.getBooleanPref(2131755243));
                this.menu.findItem(2131296414).setVisible(AppStorage.getBooleanPref(2131755306));
                View previewView = findViewById(2131296414);
                if (previewView != null) {
                    previewView.setOnLongClickListener(new MainLongClickListener(this, 9));
                }
                MenuItem importItem = this.menu.findItem(2131296411);
                importItem.setVisible(AppStorage.getBooleanPref(2131755243));
                importItem.setVisible(false);
                this.menu.findItem(2131296401).setVisible(AppStorage.getBooleanPref(2131755243));
                this.menu.findItem(2131296392).setVisible(AppStorage.getBooleanPref(2131755243));
                this.menu.findItem(2131296388).setVisible(AppStorage.getBooleanPref(2131755243));
                MenuItem loginItem = this.menu.findItem(2131296423);
                if (this.loggedIn) {
                    loginItem.setTitle(2131755071);
                } else {
                    loginItem.setTitle(2131755070);
                }
                // Setting 2131755290 at 1 is shown as online and any other value as offline.
                if (AppStorage.getIntPref(2131755290) == 1) {
                    this.menu.findItem(2131296301).setTitle("Mode: Online");
                    updateSelectionCount();
                } else {
                    this.menu.findItem(2131296301).setTitle("Mode: Offline");
                    updateSelectionCount();
                }
                // getStoredTaskCount reads the StoredTasks folder on every refresh.
                this.menu.findItem(2131296375).setTitle("Send stored tasks [" + getStoredTaskCount() + "]");
                boolean hideItems = AppStorage.getBooleanPref(2131755394);
                // Gallery type 2131755258: 1 shows the login and token items, 3 the login item,
                // other values neither; setting 2131755394 hides the gallery, login and token
                // items in all three cases.
                if (AppStorage.getIntPref(2131755258) == 1) {
                    MenuItem galleryItem = this.menu.findItem(2131296567);
                    galleryItem.setTitle("Gallery type: ShootProof");
                    if (hideItems) {
                        galleryItem.setVisible(false);
                    }
                    MenuItem authItem = this.menu.findItem(2131296423);
                    authItem.setTitle("Login - ShootProof");
                    authItem.setVisible(true);
                    if (hideItems) {
                        authItem.setVisible(false);
                    }
                    MenuItem tokenItem = this.menu.findItem(2131296493);
                    tokenItem.setVisible(true);
                    if (hideItems) {
                        tokenItem.setVisible(false);
                    }
                } else if (AppStorage.getIntPref(2131755258) == 3) {
                    MenuItem galleryItem = this.menu.findItem(2131296567);
                    galleryItem.setTitle("Gallery type: SmugMug");
                    if (hideItems) {
                        galleryItem.setVisible(false);
                    }
                    MenuItem authItem = this.menu.findItem(2131296423);
                    authItem.setTitle("Login - SmugMug");
                    authItem.setVisible(true);
                    if (hideItems) {
                        authItem.setVisible(false);
                    }
                    MenuItem tokenItem = this.menu.findItem(2131296493);
                    tokenItem.setVisible(false);
                    if (hideItems) {
                        tokenItem.setVisible(false);
                    }
                } else {
                    MenuItem galleryItem = this.menu.findItem(2131296567);
                    galleryItem.setTitle("Gallery type: TransferNow");
                    if (hideItems) {
                        galleryItem.setVisible(false);
                    }
                    MenuItem authItem = this.menu.findItem(2131296423);
                    authItem.setVisible(false);
                    if (hideItems) {
                        authItem.setVisible(false);
                    }
                    MenuItem tokenItem = this.menu.findItem(2131296493);
                    tokenItem.setVisible(false);
                    if (hideItems) {
                        tokenItem.setVisible(false);
                    }
                }
                MenuItem ftpItem = this.menu.findItem(2131296373);
                ftpItem.setVisible(!AppStorage.getBooleanPref(2131755260));
                // The title follows whether ServicesStartStopUtil reports at least one server
                // running.
                boolean atLeastOneRunning = ServicesStartStopUtil.checkServicesRunning(this).atLeastOneRunning();
                if (atLeastOneRunning) {
                    ftpItem.setTitle("Stop FTP");
                    AppLog.logDebug(logTag, "Server is STARTED - GUI status");
                } else {
                    ftpItem.setTitle("Start FTP");
                    AppLog.logDebug(logTag, "Server is STOPPED - GUI status");
                }
                this.menu.findItem(2131296374).setVisible(!AppStorage.getBooleanPref(2131755260));
                MenuItem autoSendItem = this.menu.findItem(2131296369);
                // Setting 2131755234 is the AutoSend target, and 0 hides the item. The label comes
                // from pairing string arrays 2130903044 and 2130903045 by index: entries {"A","B"}
                // with values {"1","2"} map 2 to "B". A target missing from the values gives
                // "null" inside the brackets.
                int autoTarget = AppStorage.getIntPref(2131755234);
                if (autoTarget == 0) {
                    autoSendItem.setVisible(false);
                } else {
                    String[] autoTargetEntries = getResources().getStringArray(2130903044);
                    String[] autoTargetValues = getResources().getStringArray(2130903045);
                    HashMap<Integer, String> map = new HashMap<>();
                    for (int i = 0; i < autoTargetEntries.length; i++) {
                        map.put(Integer.parseInt(autoTargetValues[i]), autoTargetEntries[i]);
                    }
                    autoSendItem.setVisible(true);
                    // UploadService.busy is the AutoSend flag: uploadImages sets it for an
                    // AutoSend source, and the AutoSend menu item clears it.
                    if (UploadService.busy) {
                        autoSendItem.setTitle("Deactivate AutoSend [" + map.get(autoTarget) + "]");
                        AppLog.logDebug(logTag, "AutoSend is STARTED - GUI status");
                    } else {
                        autoSendItem.setTitle("Activate AutoSend [" + map.get(autoTarget) + "]");
                        AppLog.logDebug(logTag, "AutoSend is STOPPED - GUI status");
                    }
                }
                MenuItem syncItem = this.menu.findItem(2131296379);
                syncItem.setVisible(!AppStorage.getBooleanPref(2131755260));
                if (uploadService != null) {
                    syncItem.setTitle("Stop Background Send");
                    AppLog.logDebug(logTag, "Upload Server is STARTED - GUI status");
                } else {
                    syncItem.setTitle("Start Background Send");
                    AppLog.logDebug(logTag, "Upload Server is STOPPED - GUI status");
                }
                MenuItem watermarkItem = this.menu.findItem(2131296412);
                // Hidden for 0 and 501, visible for other values of setting 2131755385.
                if (AppStorage.getIntPref(2131755385) != 0 && AppStorage.getIntPref(2131755385) != 501) {
                    watermarkItem.setVisible(true);
                } else {
                    watermarkItem.setVisible(false);
                }
                MenuItem licenseItem = this.menu.findItem(2131296413);
                if (AppStorage.getLocalStringPref(2131755127).equalsIgnoreCase("ok")) {
                    licenseItem.setVisible(false);
                } else {
                    licenseItem.setVisible(true);
                }
                // Setting 2131755322 also reshapes the layout in onCreate.
                MenuItem sendItem = this.menu.findItem(2131296416);
                if (AppStorage.getBooleanPref(2131755322)) {
                    sendItem.setVisible(true);
                } else {
                    sendItem.setVisible(false);
                }
                View sendView = findViewById(2131296416);
                if (sendView != null) {
                    sendView.setOnLongClickListener(new MainLongClickListener(this, 10));
                }
                setTitleText(title);
                // For ShootProof a MainActivityTask(5) is posted instead of setting text.
                // updateSubtitle below passes its own text to the same action bar call on every
                // path, so the text set here is replaced.
                if (AppStorage.getIntPref(2131755258) == 1) {
                    // For gallery type 1 the subtitle is left to the posted MainActivityTask and
                    // to updateSubtitle.
                    MainActivityTask refreshTokens = new MainActivityTask(this, 5);
                    new Handler().post(refreshTokens);
                } else if (AppStorage.getIntPref(2131755258) == 3) {
                    actionBar.setSubtitle("SmugMug: " + AppStorage.getStringPref(2131755360));
                } else {
                    actionBar.setSubtitle("TransferNow: " + AppStorage.getStringPref(2131755377));
                }
                updateSubtitle(actionBar);
            }
        } else {
            // The fullscreen menu replaces the grid menu, and home becomes an up arrow that
            // onOptionsItemSelected routes to onBackPressed.
            if (menuRes != 2131558406) {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(2131558406);
                this.menu = toolbar.getMenu();
                menuRes = 2131558406;
            }
            setTitleText(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        // Passes the current visibility back in, so the menu switches without showing or hiding
        // the bar.
        View nav = bottomNav;
        if (nav != null) {
            updateBottomNav(nav.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Moves camera output into the Photos folder, in a mode picked by setting 2131755285. Modes 1
     * and 3 move a fixed Temp/Capture.jpg or Capture.mp4 under a new "yyyy-MM-dd_HH-mm-ss" name.
     * Mode 2 compares the media store with a count kept in settings and moves the new rows. Errors
     * are logged and reported with two toasts.
     */
    public final void importCameraImages(int attempt, Uri baseContentUri) {
        String exitingString = "exitingCamera (" + AppStorage.getIntPref(2131755285) + "): " + attempt + " - " + baseContentUri.toString();
        AppLog.logInfo(logTag, exitingString);
        try {
            if (AppStorage.getIntPref(2131755285) == 1) {
                File tempDir = AppStorage.getStorageDirectory("Temp", false);
                File tempFile = new File("Capture.jpg");
                File out = new File(tempDir, tempFile.getName());
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                File destDir = AppStorage.getStorageDirectory("Photos", true);
                File destFile = new File(format.format(new Date()) + ".jpg");
                File dest = new File(destDir, destFile.getName());
                AppLog.logDebug(logTag, "Move Photo from Camera");
                FileUtils.moveFile(out, dest);
            } else if (AppStorage.getIntPref(2131755285) == 3) {
                File tempDir = AppStorage.getStorageDirectory("Temp", false);
                File tempFile = new File("Capture.mp4");
                File out = new File(tempDir, tempFile.getName());
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                File destDir = AppStorage.getStorageDirectory("Photos", true);
                File destFile = new File(format.format(new Date()) + ".mp4");
                File dest = new File(destDir, destFile.getName());
                AppLog.logDebug(logTag, "Move Video from Camera");
                FileUtils.moveFile(out, dest);
            } else if (AppStorage.getIntPref(2131755285) == 2) {
                Cursor cur = queryMedia(baseContentUri);
                int total = cur.getCount();
                int saved = AppStorage.getIntPref(2131755121);
                // Reference comparison works here because onActivityResult passes the same static
                // constant.
                if (baseContentUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                    saved = AppStorage.getIntPref(2131755467);
                }
                // Example: saved 120 and total 123 give newCount 3, and rows 120 to 122 of the
                // date_added-ordered cursor are moved. More than 15 new rows, or a zero on either
                // side, stops with a toast.
                int newCount = total - saved;
                // sanity check against a broken media count
                if (saved == 0 || total == 0 || newCount > 15) {
                    cur.close();
                    Toast.makeText(this, "Invalid image count: " + newCount, Toast.LENGTH_LONG).show();
                    return;
                }
                // Total below saved gives a negative newCount, which passes the check above and
                // also ends up in the retry branch.
                if (total > saved) {
                    int remaining = cur.getCount() - saved;
                    String[] photos;
                    if (remaining <= 0) {
                        photos = null;
                    } else {
                        photos = new String[remaining];
                        int index = cur.getColumnIndex("_data");
                        for (int i = saved; i < cur.getCount(); i++) {
                            cur.moveToPosition(i);
                            photos[i - saved] = cur.getString(index);
                        }
                    }
                    cur.close();
                    AppLog.logDebug(logTag, "Move Photos from Camera");
                    if (photos != null) {
                        for (String photo : photos) {
                            // Files already inside a /PriveRo/ path are left where they are.
                            if (photo.contains("/PriveRo/")) {
                                // Paths inside /PriveRo/ are only logged.
                                AppLog.logDebug(logTag, "Skipping: " + photo);
                            } else {
                                File destDir = AppStorage.getStorageDirectory("Photos", true);
                                File org = new File(photo);
                                FileUtils.moveFile(org, new File(destDir, org.getName()));
                            }
                        }
                    }
                } else {
                    cur.close();
                    // media store not updated yet, retry a little later
                    if (attempt < 11) {
                        // Attempts 1 to 10 each schedule one more, so there are at most 10
                        // retries, 350 ms apart, about 3.5 s in all, through the activity's
                        // handler.
                        Runnable retry = () -> importCameraImages(attempt + 1, baseContentUri);
                        handler.postDelayed(retry, 350L);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError(logTag, "exitingCamera", e);
            ToastUtils.show(this, "Failure to acquire images", false);
            Toast.makeText(this, "Failure to acquire images", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads Settings/GalleryLabel_<name>_.json and returns "folder / gallery" when its params are
     * populated, else "No information". It overwrites galleryParams along the way. With a missing
     * file, galleryParams stays the empty GalleryURLParams created first, not null as after
     * loadGalleryLabel, and after a label list is built it holds the last label read.
     */
    public final String getGalleryLabelName(String labelName) {
        File dir = AppStorage.getStorageDirectory("Settings", false);
        try {
            galleryParams = new GalleryURLParams();
            File newFile = new File(dir, "GalleryLabel_" + labelName + "_.json");
            BufferedReader br = new BufferedReader(new FileReader(newFile));
            String temp = br.readLine();
            galleryParams = new Gson().fromJson(temp, GalleryURLParams.class);
            br.close();
            if (galleryParams.populated) {
                return galleryParams.str_FolderName + " / " + galleryParams.str_GalleryName;
            }
        } catch (Exception e) {
            Log.e(logTag, "Error on getName_last_URL_For_QR", e);
        }
        return "No information";
    }

    /**
     * Sorted by date_added ascending, so newly captured media sit at the end; importCameraImages
     * relies on that when it reads from index saved onward.
     */
    public final Cursor queryMedia(Uri baseContentUri) {
        String[] projection = {"_data", "_id"};
        return getContentResolver().query(baseContentUri, projection, null, null, "date_added");
    }

    /**
     * Setting 2131755291: 0 forces portrait, 1 landscape, and other values either lock the current
     * orientation or follow the user's rotation. With system auto-rotate off, the argument is
     * forced to true. Example: value 2 with auto-rotate on and false passed gives FULL_USER; with
     * auto-rotate off it gives LOCKED.
     */
    public final void lockOrientation(boolean portraitManualPrio) {
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
            portraitManualPrio = true;
        }
        if (AppStorage.getIntPref(2131755291) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (AppStorage.getIntPref(2131755291) != 1) {
                setRequestedOrientation(portraitManualPrio ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                        : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                return;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Completion callback from UploadTask. A cancelled task only refreshes buttons, counts and
     * toolbar. A failed one releases the wake lock, logs via sendUploadLog and shows an error
     * dialog, or for "chk failed =>" statuses an update, expiry or license dialog instead. A
     * successful one resets fields by settings, reloads when needed, deletes a finished stored
     * task's folder and then shows a QR code, asks about one, or sends the next stored task.
     */
    @Override
    public final void onPostExecute(boolean cancelled, UploadTask task, StoredTask storedTask, String status, Map result) {
        if (cancelled) {
            updateButtonTints();
            updateSelectionCount();
            updateToolbar();
            return;
        }
        // progressDialog was created in onPreExecute.
        task.progressDialog.dismiss();
        try {
            AppLog.logDebug(logTag + "onPostExecuteMainForm", "wakeLock.release()");
            wakeLock.release();
        } catch (Exception e) {
            AppLog.logError(logTag + "onPostExecuteMainForm", "Error releasing wakeLock", e);
        }
        updateButtonTints();
        // Undoes lockOrientation(true) from the start of the send, within the rotation setting.
        lockOrientation(false);
        if (!status.equalsIgnoreCase("ok")) {
            // Read before sendUploadLog and before currentTask is cleared below, so Retry still gets
            // the failed stored task.
            StoredTask failedTask = UploadTask.currentTask;
            UploadTask.sendUploadLog(null, status, task);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            String message = "Error while uploading: " + status + "\n\nPixQR [" + AppStorage.getStringPref(2131755384) + " ("
                    + AppStorage.getStringPref(2131755383) + ")]";
            // The raw-support flag is shown once and cleared here.
            if (SmugMug.fail_raw_support) {
                message = message + "\n\nBeware: SmugMug raw support is not active. Check on SmugMug.";
                SmugMug.fail_raw_support = false;
            }
            builder.setMessage(message);
            // With no stored task, the failure came from a direct upload, which is offered Retry
            // and Save. A stored task is offered Retry with the task captured above, and its
            // folder stays on disk, since deleteStoredTask runs only on success.
            if (UploadTask.currentTask == null) {
                builder.setNeutralButton("Retry", new MainDialogListener(this, 9));
                builder.setNegativeButton("Save", new MainDialogListener(this, 10));
            } else {
                builder.setNeutralButton("Retry", new TaskDialogListener(this, failedTask, 3));
            }
            builder.setPositiveButton("OK", new MainDialogListener(this, 11));
            builder.setOnCancelListener(new ErrorCancelListener(this, 1));
            UploadTask.currentTask = null;
            // For these statuses, the error dialog built above is not shown.
            if (status.contains("chk failed =>")) {
                if (status.contains("update")) {
                    AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this);
                    updateBuilder.setTitle("Update");
                    updateBuilder.setMessage("PixQR is outdated\n\nPlease update");
                    updateBuilder.setPositiveButton("OK", new PlainDialogListener(1));
                    updateBuilder.show();
                } else if (status.contains("expired")) {
                    AlertDialog.Builder expiredBuilder = new AlertDialog.Builder(this);
                    expiredBuilder.setTitle("Expired");
                    expiredBuilder.setMessage("License expired\n\nPlease acquire a valid license");
                    expiredBuilder.setPositiveButton("OK", new MainDialogListener(this, 0));
                    expiredBuilder.show();
                } else {
                    showLicenseDialog(false);
                }
            } else {
                builder.show();
            }
            updateSelectionCount();
            updateToolbar();
        } else {
            // Setting 2131755319 non-zero with 2131755269 on appends the search text in brackets,
            // for example "PixQR [A12]".
            if (AppStorage.getIntPref(2131755319) != 0 && AppStorage.getBooleanPref(2131755269)
                    && !AppStorage.getStringPref(2131755324).equalsIgnoreCase("")) {
                setTitleText(title + " [" + AppStorage.getStringPref(2131755324) + "]");
                AppLog.logInfo(logTag, "setTitle: " + title + " [" + AppStorage.getStringPref(2131755324) + "]");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Upload");
            // Read before the optional deselectAll further down. Reading it afterwards would
            // report 0 images sent.
            String sentCount = "" + photoAdapter.countSelected();
            // Setting 2131755239 resets the recipient: picker back to default prefix 2131755280,
            // number list to the template 2131755282, email cleared. 2131755238 clears the scanned
            // fields and, in search mode, the search fields. 2131755237 deselects the images.
            // uploadImages runs the same three resets on its stored-task paths.
            if (AppStorage.getBooleanPref(2131755239)) {
                phonePicker.setFullNumber(AppStorage.getStringPref(2131755280));
                AppStorage.putStringPref(2131755281, "");
                AppStorage.putStringPref(2131755281, AppStorage.getStringPref(2131755282));
                countPhoneNumbers();
                emailField.setText("");
            }
            if (AppStorage.getBooleanPref(2131755238)) {
                AppStorage.putStringPref(2131755421, "");
                AppStorage.putStringPref(2131755419, "");
                AppStorage.putStringPref(2131755420, "");
                if (AppStorage.getIntPref(2131755319) == 2) {
                    searchFieldSecondary.setText("");
                    searchFieldPrimary.setText("");
                    AppStorage.putStringPref(2131755324, searchFieldSecondary.getText().toString());
                    searchButton.callOnClick();
                }
                setTitleText(title);
            }
            if (AppStorage.getBooleanPref(2131755237)) {
                photoAdapter.deselectAll();
                updateSelectionCount();
                recyclerView.swapAdapter(photoAdapter, false);
            }
            builder.setMessage("Success\n" + sentCount + " Image(s) sent");
            builder.setPositiveButton("OK", new PlainDialogListener(2));
            // Reloads when setting 2131755229 is above 1 or a stored task has finished.
            if (AppStorage.getIntPref(2131755229) > 1 || UploadTask.currentTask != null) {
                reloadImages(-1);
            }
            // The gallery URL comes back in the result map under "url" and is what the QR code
            // encodes.
            String url = (String) result.get("url");
            if (UploadTask.currentTask != null) {
                String storedCount = "" + UploadTask.currentTask.files.size();
                StoredTask current = UploadTask.currentTask;
                boolean bStartedInBatchMode = current.bStartedInBatchMode;
                // The task folder is deleted before currentTask is cleared and before any
                // chaining, so sendStoredTasks no longer sees it.
                FileUtils.deleteStoredTask(current);
                UploadTask.currentTask = null;
                updateSelectionCount();
                updateToolbar();
                // Chaining: in batch mode with 2131755224 and 2131755225 on, the next stored task
                // starts without a QR. 2131755224 alone shows the QR with the task's file count,
                // 2131755219 asks first, and with neither the next stored task starts. The success
                // dialog built above is not shown on this branch.
                if (AppStorage.getBooleanPref(2131755224) && AppStorage.getBooleanPref(2131755225) && bStartedInBatchMode) {
                    sendStoredTasks();
                } else if (AppStorage.getBooleanPref(2131755224)) {
                    showQrCode(url, storedCount, uploadTask);
                } else if (AppStorage.getBooleanPref(2131755219)) {
                    askShowQrCode(url, storedCount, uploadTask);
                } else {
                    sendStoredTasks();
                }
            } else {
                updateSelectionCount();
                updateToolbar();
                if (AppStorage.getBooleanPref(2131755224)) {
                    showQrCode(url, sentCount, uploadTask);
                } else if (AppStorage.getBooleanPref(2131755219)) {
                    askShowQrCode(url, sentCount, uploadTask);
                } else {
                    builder.show();
                }
            }
        }
        updateButtonTints();
    }

    /**
     * Entering hides the status and navigation bars with sticky immersive flags, lets content
     * reach into a display cutout on Android 9+, and hides the action bar and the bottom
     * navigation. Leaving reverses each step.
     */
    public final void toggleImmersive() {
        Window window = getWindow();
        ActionBar supportActionBar = getSupportActionBar();
        if (!immersiveMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (supportActionBar != null) {
                supportActionBar.hide();
            }
            updateBottomNav(false);
            immersiveMode = true;
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                window.setAttributes(lp);
            }
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (supportActionBar != null) {
                supportActionBar.show();
            }
            updateBottomNav(true);
            immersiveMode = false;
        }
    }

    /**
     * Called by UploadTask before work starts. With settings 2131755224 and 2131755225 both on,
     * the progress dialog embeds the QR view from showQrCode, whose status text then shows
     * progress; otherwise a plain ProgressDialog is used. Both are cancelable but not by touching
     * outside; a cancel goes to UploadCancelListener and a dismissal to WakeLockDismissListener.
     */
    @Override
    public final void onPreExecute(boolean cancelled, UploadTask task) {
        if (cancelled) {
            return;
        }
        if (AppStorage.getBooleanPref(2131755224) && AppStorage.getBooleanPref(2131755225)) {
            // pendingStoredTask is taken from UploadTask.currentTask because showQrCode reads its
            // file list in this mode, so currentTask has to be set before a task reaches this
            // point with these settings.
            View view = showQrCode((pendingStoredTask = UploadTask.currentTask).URLParams.str_URL, "QRPriority", uploadTask);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Upload");
            builder.setView(view);
            task.statusText = view.findViewById(2131296894);
            // The status view found in the QR layout becomes task.statusText; without it, the
            // message goes to the dialog itself.
            AlertDialog dialog = task.progressDialog = builder.create();
            TextView statusText = task.statusText;
            if (statusText != null) {
                statusText.setText("Initialisation");
            } else {
                dialog.setMessage("Initialisation");
            }
        } else {
            (task.progressDialog = new ProgressDialog(this)).setTitle("Upload");
            task.progressDialog.setMessage("Initialisation");
        }
        task.progressDialog.setCancelable(true);
        task.progressDialog.setCanceledOnTouchOutside(false);
        task.progressDialog.setOnCancelListener(new UploadCancelListener(this, task));
        task.progressDialog.setOnDismissListener(new WakeLockDismissListener(this, 0));
        // The explicit Cancel button is added only to the plain ProgressDialog.
        if (!AppStorage.getBooleanPref(2131755224) || !AppStorage.getBooleanPref(2131755225)) {
            task.progressDialog.setButton("Cancel", new TaskDialogListener(this, task, 1));
        }
        task.progressDialog.show();
    }

    /**
     * Example: 3 selected and 2 stored tasks give "( 3 | 2 )" with the stored part in blue; online
     * with no stored tasks it is "( 3 )". The same text goes to all five status views, and
     * getStoredTaskCount reads the folder each time.
     */
    public final void updateSelectionCount() {
        String text = "( <font color=#BED630><b>" + photoAdapter.countSelected() + "</b></font> )";
        if (AppStorage.getIntPref(2131755290) == 2 || getStoredTaskCount() > 0) {
            text = "( <font color=#BED630><b>" + photoAdapter.countSelected() + "</b></font> | <font color=#0000ff><b>"
                    + getStoredTaskCount() + "</b></font> )";
        }
        statusText1.setText(Html.fromHtml(text));
        statusText2.setText(Html.fromHtml(text));
        statusText3.setText(Html.fromHtml(text));
        statusText4.setText(Html.fromHtml(text));
        statusText5.setText(Html.fromHtml(text));
        updateButtonTints();
    }

    /**
     * No progress handling happens in this activity.
     */
    @Override
    public final void onProgressUpdate(UploadTask task, String... values) {}

    /**
     * Vibrates for 250 ms when triggered from a view, then sends with label "UNDEFINED", so the
     * label picker appears when setting 2131755311 is on.
     */
    public final void onControlClick(View view, String source) {
        if (view != null) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250L);
        }
        uploadImages(view, false, source, "UNDEFINED", false, null, false);
    }

    /**
     * Setting 2131755374 makes a tap open fullscreen at the tapped position; otherwise only the
     * selection count is refreshed.
     */
    @Override
    public final void onItemClick(PhotoViewHolder holder, int pos, ArrayList list) {
        if (!AppStorage.getBooleanPref(2131755374)) {
            updateSelectionCount();
        } else {
            openFullscreen(list, pos);
        }
    }

    /**
     * Central send entry. The checks run in this order, several ending at a dialog whose listener
     * gets the same arguments: QR folder, mandatory scan fields, a 3 s debounce per source,
     * license, gallery login, SMS key, storage, AutoSend, selection, email and phone, label
     * choice, cover image, internet, AutoSend confirmation and SMS preview. Past them, the
     * selection is split into newFiles and keptFiles and a new UploadTask is filled. Then QR
     * priority stores the task first, online without the service runs it directly, and anything
     * else stores and queues it.
     */
    public final void uploadImages(View view, boolean callAsScannedQR, String source, String processingLabel,
            boolean reverseSequence, String forceAsAutoSend, boolean silentLateGalleryPrompt) {
        boolean isQrFolder = AppStorage.currentFolder.equalsIgnoreCase("QRCodes");
        int index = 0;
        if (isQrFolder) {
            ToastUtils.show(view, "Cannot send QR Codes", false);
            return;
        }
        boolean searchMode;
        boolean noLabel;
        if (AppStorage.getIntPref(2131755319) == 0) {
            searchMode = false;
            noLabel = true;
        } else if (AppStorage.getIntPref(2131755319) == 1 || AppStorage.getIntPref(2131755319) != 2) {
            noLabel = false;
            searchMode = false;
        } else {
            noLabel = false;
            searchMode = true;
        }
        if (!noLabel) {
            if (searchMode) {
                AppStorage.putStringPref(2131755324, searchFieldSecondary.getText().toString());
            } else {
                AppStorage.putStringPref(2131755324, searchFieldPrimary.getText().toString());
            }
        }
        boolean mandatoryCheck = AppStorage.getBooleanPref(2131755366);
        String empty = "";
        // silentLateGalleryPrompt skips this check. 2131755353 requires extra info and 2131755358
        // a mobile number from the last scan, and the message names what is missing, for example
        // "Missing Extra Info AND Mobile#".
        if (mandatoryCheck && !silentLateGalleryPrompt) {
            String extraInfo = AppStorage.getStringPref(2131755419);
            String mobile = AppStorage.getStringPref(2131755420);
            boolean missing = AppStorage.getBooleanPref(2131755353) && (extraInfo == null || extraInfo.equalsIgnoreCase(""));
            boolean extraInfoMissing = missing;
            boolean mobileMissing;
            if (AppStorage.getBooleanPref(2131755358) && (mobile == null || mobile.equalsIgnoreCase(""))) {
                missing = true;
                mobileMissing = true;
            } else {
                mobileMissing = false;
            }
            if (missing) {
                String msgMissing = extraInfoMissing && mobileMissing ? "Extra Info AND Mobile#"
                        : mobileMissing ? "Mobile#" : extraInfoMissing ? "Extra Info" : empty;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("WARNING");
                builder.setMessage("Missing ".concat(msgMissing));
                builder.setPositiveButton("OK", new MissingInfoListener(this, view, callAsScannedQR, source, processingLabel, reverseSequence, forceAsAutoSend));
                builder.setNegativeButton("Cancel", new PlainDialogListener(8));
                builder.create().show();
                return;
            }
        }
        // ignore repeated triggers from the same source within 3 seconds
        if (!lastSendTimes.containsKey(source)) {
            lastSendTimes.put(source, 0L);
        }
        Date last = new Date(lastSendTimes.get(source).longValue());
        Date current = new Date();
        if (last.after(new Date(current.getTime() - 3000L))) {
            return;
        }
        // Recorded after the mandatory-info check but before the later ones, so an attempt stopped
        // later still blocks the same source: a tap with nothing selected shows a toast, and a
        // second tap 2 s later returns silently.
        lastSendTimes.put(source, new Date().getTime());
        // A local status of "ok" skips FileUtils.checkLicense; otherwise checkLicense has to
        // return "ok".
        if (!AppStorage.getLocalStringPref(2131755127).equalsIgnoreCase("ok")
                && !FileUtils.checkLicense(0, 0, "uploadImages + " + source, null).equalsIgnoreCase("ok")) {
            showLicenseDialog(false);
            return;
        }
        // Gallery type 1 needs a login first; the dialog offers Authenticate or Later.
        if (AppStorage.getIntPref(2131755258) == 1 && !this.loggedIn) {
            ToastUtils.show(view, "Complete authentification first (Menu > Authenticate)", false);
            AlertDialog.Builder authSetup = new AlertDialog.Builder(this);
            authSetup.setTitle("Gallery Setup");
            authSetup.setView(2131492928);
            authSetup.setCancelable(false);
            authSetup.setNegativeButton("Authenticate", new MainDialogListener(this, 3));
            authSetup.setPositiveButton("Later", new PlainDialogListener(14));
            authSetup.create().show();
            return;
        }
        if (AppStorage.getBooleanPref(2131755226) && AppStorage.getStringPref(2131755278).equalsIgnoreCase("")) {
            ToastUtils.show(view, "MessageBird API key not set (Menu > Settings)", false);
            showSmsSetupDialog();
            return;
        }
        if (!hasStoragePermission(false)) {
            ToastUtils.show(view, storageWarning, false);
            return;
        }
        // No manual sends while AutoSend runs; an AutoSend start passes this check because the
        // busy flag is only set further down this method.
        if (UploadService.busy) {
            ToastUtils.show(view, "No manual send, while AutoSend is active.", false);
            return;
        }
        // An AutoSend start may go ahead with nothing selected.
        if (!source.contains("AutoSend")) {
            PhotoAdapter adapter = photoAdapter;
            if (adapter == null || adapter.countSelected() == 0) {
                ToastUtils.show(view, "No images are selected", false);
                return;
            }
        }
        if (AppStorage.getBooleanPref(2131755223) && (emailField.getText().toString().length() < 5
                || !emailField.getText().toString().contains("@"))) {
            ToastUtils.show(view, "Please enter valid email address", false);
            return;
        }
        if (AppStorage.getBooleanPref(2131755226)) {
            if (!AppStorage.getBooleanPref(2131755227)) {
                // Single-recipient mode with 2131755224 on, 2131755334 above 2 and 8 or fewer
                // characters entered: the number becomes the default prefix plus "00000", so "+49"
                // gives "+4900000", and no validation follows. Otherwise 2131755344 demands more
                // than 8 characters.
                if (AppStorage.getBooleanPref(2131755224) && AppStorage.getIntPref(2131755334) > 2
                        && phonePicker.getFullNumber().length() <= 8) {
                    phonePicker.setFullNumber(AppStorage.getStringPref(2131755280) + "00000");
                } else {
                    if (AppStorage.getBooleanPref(2131755344)) {
                        String completeNumber = phonePicker.getFullNumberWithPlus();
                        if (completeNumber == null || completeNumber.length() <= 8) {
                            ToastUtils.show(view, "Please enter valid phone number", false);
                            return;
                        }
                    }
                    // Unless 2131755345 is set, phonePicker.isValidFullNumber() must also return true.
                    if (!AppStorage.getBooleanPref(2131755345) && !phonePicker.isValidFullNumber()) {
                        ToastUtils.show(view, "Please enter valid phone number", false);
                        return;
                    }
                }
            } else if (countPhoneNumbers() < 1) {
                ToastUtils.show(view, "Please enter valid phone number(s)", false);
                return;
            }
        }
        String label;
        // With labels enabled by 2131755311 and label "UNDEFINED", a list of labels with their
        // stored gallery names is shown, and this call ends; the list's click listener receives
        // the same arguments. Without 2131755311 the label is "NEW".
        if (AppStorage.getBooleanPref(2131755311)) {
            label = processingLabel;
            if (processingLabel.equalsIgnoreCase("UNDEFINED")) {
                Dialog dialog = new Dialog(this);
                dialog.setContentView(2131492946);
                ListView lv = dialog.findViewById(2131296463);
                String[] cmds = {"MASTER", "SCAN", "TEMP", "LAST", "NEW", "CANCEL"};
                ArrayList<Pair<String, String>> myList = new ArrayList<>();
                // Each getGalleryLabelName call overwrites galleryParams, so after this list it
                // holds LAST's params.
                myList.add(new Pair<>("MASTER", "   =>   " + getGalleryLabelName("MASTER")));
                myList.add(new Pair<>("SCAN", "   =>   " + getGalleryLabelName("SCAN")));
                myList.add(new Pair<>("TEMP", "   =>   " + getGalleryLabelName("TEMP")));
                myList.add(new Pair<>("LAST", "   =>   " + getGalleryLabelName("LAST")));
                myList.add(new Pair<>("NEW", "   =>   New gallery"));
                myList.add(new Pair<>("CANCEL", ""));
                lv.setAdapter(new PairArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, myList, 0));
                lv.setOnItemClickListener(new SendLabelClickListener(this, cmds, dialog, view, callAsScannedQR, source, silentLateGalleryPrompt));
                lv.setOnItemLongClickListener(new GalleryLabelLongClickListener(this, cmds, dialog, 1));
                dialog.show();
                return;
            }
        } else {
            label = "NEW";
        }
        // Cover mode 2 needs the file named in setting 2131755335; if it is gone, the dialog
        // offers the first image instead.
        if (AppStorage.getIntPref(2131755328) == 2 && !new File(AppStorage.getStringPref(2131755335)).exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Cover image");
            builder.setMessage(2131755085);
            builder.setNegativeButton("First image", new FirstImageListener(this, view, callAsScannedQR, label, silentLateGalleryPrompt));
            builder.setPositiveButton(2131755008, new PlainDialogListener(9));
            builder.show();
            return;
        }
        String coverPath;
        // Online mode (2131755290 at 1) needs internet; a failed check shows a retry dialog and
        // ends this call.
        if (AppStorage.getIntPref(2131755290) == 1) {
            CountryCodePicker picker = phonePicker;
            coverPath = "";
            if (!checkInternet(picker, new InternetRetryRunnable(this, view, callAsScannedQR, label, silentLateGalleryPrompt), false)) {
                return;
            }
        } else {
            coverPath = "";
        }
        // An AutoSend start with images already selected asks whether to upload or unselect them,
        // unless forceAsAutoSend carries an answer.
        if (source.contains("AutoSend")) {
            PhotoAdapter adapter = photoAdapter;
            if (adapter != null && adapter.countSelected() > 0) {
                if (forceAsAutoSend == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Images selected");
                    builder.setMessage(photoAdapter.countSelected()
                            + " image(s) are selected\n\nDo you want to upload the selected image with activation of AutoSend?");
                    builder.setPositiveButton("Upload N Activate", new ActivateUploadListener(this, view, callAsScannedQR, source, label, reverseSequence, silentLateGalleryPrompt, 0));
                    builder.setNegativeButton("Unselect N Activate", new ActivateUploadListener(this, view, callAsScannedQR, source, label, reverseSequence, silentLateGalleryPrompt, 1));
                    builder.setNeutralButton("Cancel", new PlainDialogListener(10));
                    builder.show();
                    return;
                }
            }
        }
        // Shows a preview with editable message and number before an SMS send, unless this is a
        // scanned-QR call or setting 2131755305 is on. The Send button's listener is set after
        // show(), replacing the handler that would dismiss the dialog.
        if (!callAsScannedQR && !AppStorage.getBooleanPref(2131755305) && AppStorage.getBooleanPref(2131755226)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Preview");
            View dialogLayoutPreview = getLayoutInflater().inflate(2131492938, null);
            builder.setView(dialogLayoutPreview);
            ImageView imageView = dialogLayoutPreview.findViewById(2131296587);
            EditText textMessage = dialogLayoutPreview.findViewById(2131296793);
            textMessage.setText(AppStorage.getStringPref(2131755283));
            EditText numberText = dialogLayoutPreview.findViewById(2131296865);
            numberText.setText(AppStorage.getStringPref(2131755284));
            CheckBox stopCheckBox = dialogLayoutPreview.findViewById(2131296475);
            if (AppStorage.getIntPref(2131755328) == 2) {
                coverPath = new File(AppStorage.getStringPref(2131755335)).getAbsolutePath();
            }
            String previewImageFile;
            // Preview image: cover mode 1 stops at the first selected image; in other modes the
            // loop runs to the end and coverPath wins, which is the cover file in mode 2 and ""
            // otherwise.
            while (true) {
                if (index >= photoAdapter.items.size()) {
                    previewImageFile = coverPath;
                    break;
                }
                if (photoAdapter.isSelected(index)) {
                    previewImageFile = photoAdapter.getItem(index).path;
                    if (AppStorage.getIntPref(2131755328) == 1) {
                        break;
                    }
                }
                index++;
            }
            // Caching is off in both Glide layers, so a file replaced under the same path is read
            // afresh.
            Glide.with(this).load(previewImageFile).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).apply(new RequestOptions().fitCenter()).into(imageView);
            builder.setPositiveButton(2131755016, new PlainDialogListener(11));
            builder.setNegativeButton(2131755008, new PlainDialogListener(12));
            AlertDialog alertDialogPreview = builder.show();
            alertDialogPreview.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new PreviewSendListener(this, stopCheckBox, textMessage, numberText, label, silentLateGalleryPrompt, alertDialogPreview));
            return;
        }
        // Released in onPostExecute after a direct run, or in storeTask on the stored paths.
        try {
            AppLog.logDebug(logTag, "wakeLock.acquire()");
            wakeLock.acquire();
        } catch (Exception e) {
            AppLog.logError(logTag, "Error acquiring wakeLock", e);
        }
        tintBusy(scanCodeButton);
        tintBusy(deleteButton);
        tintBusy(cameraButton);
        tintBusy(previewButton);
        tintBusy(labelButton);
        lockOrientation(true);
        // newFiles and keptFiles are fields, so this split outlives the method; keptFiles feeds
        // storeTask's deletion of unselected files.
        ArrayList<File> selectedFiles = this.newFiles;
        selectedFiles.clear();
        keptFiles.clear();
        for (int i = 0; i < photoAdapter.items.size(); i++) {
            if (photoAdapter.isSelected(i)) {
                selectedFiles.add(new File(photoAdapter.getItem(i).path));
            } else {
                keptFiles.add(new File(photoAdapter.getItem(i).path));
            }
        }
        new Date();
        new Date(120, 7, 15);
        // The entered email and number are stored before they go into the task.
        AppStorage.putStringPref(2131755251, emailField.getText().toString());
        if (!AppStorage.getBooleanPref(2131755227)) {
            AppStorage.putStringPref(2131755281, phonePicker.getFullNumberWithPlus());
        }
        this.uploadTask = new UploadTask();
        // An AutoSend start marks the service busy and the task as started.
        if (source.contains("AutoSend")) {
            UploadService.busy = true;
            this.uploadTask.started = Boolean.TRUE;
        }
        UploadTask task = this.uploadTask;
        task.listener = this;
        task.processingLabel = label;
        setTitleText(title);
        AppLog.logInfo(logTag, "setTitle: " + title);
        // Multi-recipient mode sends the whole stored list, single mode the picker's number.
        if (AppStorage.getBooleanPref(2131755227)) {
            this.uploadTask.mobileNumber = AppStorage.getStringPref(2131755281);
        } else {
            this.uploadTask.mobileNumber = phonePicker.getFullNumberWithPlus();
        }
        this.uploadTask.countryCode = phonePicker.getSelectedCountryCodeWithPlus();
        this.uploadTask.email = emailField.getText().toString();
        this.uploadTask.fullNumberWithPlus = phonePicker.getFullNumberWithPlus();
        this.uploadTask.scannedSequence = AppStorage.getStringPref(2131755421);
        this.uploadTask.extraInfo = AppStorage.getStringPref(2131755419);
        this.uploadTask.mobile = AppStorage.getStringPref(2131755420);
        this.uploadTask.processingLabel = label;
        // Gallery type 3 with the service bound and 2131755224 on switches 2131755225 on as a
        // stored setting, sending such uploads down the QR priority path below.
        if (AppStorage.getIntPref(2131755258) == 3 && uploadService != null && AppStorage.getBooleanPref(2131755224)
                && !AppStorage.getBooleanPref(2131755225)) {
            AppStorage.putBooleanPref(2131755225, Boolean.TRUE);
        }
        if (AppStorage.getIntPref(2131755258) == 3 && AppStorage.getBooleanPref(2131755224) && AppStorage.getBooleanPref(2131755225)) {
            GalleryURLParams params;
            // Named labels reuse saved gallery params when populated. "NEW", "UNDEFINED" or an
            // unpopulated label get new params from FileUtils.buildGalleryParams.
            if (!label.equalsIgnoreCase("NEW") && !label.equalsIgnoreCase("UNDEFINED")) {
                loadGalleryLabel(label);
                params = this.galleryParams;
                if (params == null || !params.populated) {
                    params = FileUtils.buildGalleryParams(this.uploadTask, label);
                }
            } else {
                params = FileUtils.buildGalleryParams(this.uploadTask, label);
            }
            // storeTask moves or copies the files into the task folder, releases the wake lock and
            // reloads the grid; on failure pendingStoredTask is null and this path stops.
            storeTask(selectedFiles, params);
            if (pendingStoredTask == null) return;
            // reverseSequence only queues with the service and skips label saving, field resets
            // and the QR.
            if (reverseSequence) {
                if (uploadService != null) {
                    UploadService.enqueue(pendingStoredTask);
                }
                return;
            }
            this.galleryParams = params;
            // LAST and the chosen label both get these params, so the next label list shows this
            // gallery under both.
            storeGalleryLabel("LAST");
            storeGalleryLabel(label);
            if (AppStorage.getBooleanPref(2131755239)) {
                phonePicker.setFullNumber(AppStorage.getStringPref(2131755280));
                AppStorage.putStringPref(2131755281, "");
                AppStorage.putStringPref(2131755281, AppStorage.getStringPref(2131755282));
                countPhoneNumbers();
                emailField.setText("");
            }
            if (AppStorage.getBooleanPref(2131755238)) {
                AppStorage.putStringPref(2131755421, "");
                AppStorage.putStringPref(2131755419, "");
                AppStorage.putStringPref(2131755420, "");
                if (AppStorage.getIntPref(2131755319) == 2) {
                    searchFieldSecondary.setText("");
                    searchFieldPrimary.setText("");
                    AppStorage.putStringPref(2131755324, searchFieldSecondary.getText().toString());
                    searchButton.callOnClick();
                }
                setTitleText(title);
            }
            if (AppStorage.getBooleanPref(2131755237)) {
                photoAdapter.deselectAll();
                updateSelectionCount();
                recyclerView.swapAdapter(photoAdapter, false);
            }
            // Online without the service, the stored task runs at once as currentTask, and
            // onPreExecute embeds its QR. Otherwise a QR dialog in "QRPriorityPre" mode appears
            // with the task already stored.
            if (AppStorage.getIntPref(2131755290) == 1 && uploadService == null) {
                sendStoredTask(UploadTask.currentTask = pendingStoredTask, false);
            } else {
                showQrCode(params.str_URL, "QRPriorityPre", this.uploadTask);
            }
        } else if (AppStorage.getIntPref(2131755290) != 2 && uploadService == null) {
            GalleryURLParams params;
            if (!label.equalsIgnoreCase("NEW") && !label.equalsIgnoreCase("UNDEFINED")) {
                loadGalleryLabel(label);
                params = this.galleryParams;
                if (params == null || !params.populated) {
                    params = FileUtils.buildGalleryParams(this.uploadTask, label);
                }
            } else {
                params = FileUtils.buildGalleryParams(this.uploadTask, label);
            }
            storeGalleryLabel("LAST");
            storeGalleryLabel(label);
            UploadTask runTask = this.uploadTask;
            runTask.URLParams = params;
            runTask.cachedFiles = keptFiles;
            runTask.execute(selectedFiles.toArray(new File[selectedFiles.size()]));
        } else {
            GalleryURLParams params;
            if (!label.equalsIgnoreCase("NEW") && !label.equalsIgnoreCase("UNDEFINED")) {
                loadGalleryLabel(label);
                params = this.galleryParams;
                if (params == null || !params.populated) {
                    params = FileUtils.buildGalleryParams(this.uploadTask, label);
                }
            } else {
                params = FileUtils.buildGalleryParams(this.uploadTask, label);
            }
            storeTask(selectedFiles, params);
            if (pendingStoredTask == null) return;
            storeGalleryLabel("LAST");
            storeGalleryLabel(label);
            Toast.makeText(this, "Task saved to queue", Toast.LENGTH_LONG).show();
            if (AppStorage.getBooleanPref(2131755239)) {
                phonePicker.setFullNumber(AppStorage.getStringPref(2131755280));
                AppStorage.putStringPref(2131755281, "");
                AppStorage.putStringPref(2131755281, AppStorage.getStringPref(2131755282));
                countPhoneNumbers();
                emailField.setText("");
            }
            if (AppStorage.getBooleanPref(2131755238)) {
                AppStorage.putStringPref(2131755421, "");
                AppStorage.putStringPref(2131755419, "");
                AppStorage.putStringPref(2131755420, "");
                if (AppStorage.getIntPref(2131755319) == 2) {
                    searchFieldSecondary.setText("");
                    searchFieldPrimary.setText("");
                    AppStorage.putStringPref(2131755324, searchFieldSecondary.getText().toString());
                    searchButton.callOnClick();
                }
                setTitleText(title);
            }
            if (AppStorage.getBooleanPref(2131755237)) {
                photoAdapter.deselectAll();
                updateSelectionCount();
                recyclerView.swapAdapter(photoAdapter, false);
            }
            if (uploadService != null) {
                UploadService.enqueue(pendingStoredTask);
            }
        }
    }

    /**
     * The gesture detector sees every touch event first, and one it consumes does not reach the
     * views. An exception during dispatch is logged and the event reported as handled.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (gestureDetector.onTouchEvent(ev)) {
                return true;
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            AppLog.logError(logTag, "dispatchTouchEvent", e);
            return true;
        }
    }

    /**
     * Builds a context menu whose entries depend on the item and the selection, and tracks each
     * entry's index so ItemMenuClickListener can map the clicked row back to an action.
     */
    @Override
    public final void onItemLongClick(PhotoViewHolder holder, int pos, ArrayList list) {
        CountryCodePicker picker = phonePicker;
        int counter = 1;
        ToastUtils.show(picker, "onPicLongClicked", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        int selected = 0;
        for (int p = 0; p < photoAdapter.items.size(); p++) {
            if (photoAdapter.isSelected(p)) {
                selected++;
            }
        }
        int selectedLocations = 0;
        for (int p = 0; p < photoAdapter.items.size(); p++) {
            if (photoAdapter.isSelected(p) && photoAdapter.getItem(p).hasLocation) {
                selectedLocations++;
            }
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, 2131492997);
        PhotoInfo photo = (PhotoInfo) list.get(pos);
        // A video gets its one "View" entry at index 0 through the video path, an image through
        // the image path; the two never both apply.
        boolean isVideo = photo.name.toLowerCase().endsWith(".mp4");
        // positions of the optional entries in the menu, -1 when absent
        int deleteSelectedIndex = -1;
        int viewImageIndex;
        if (!isVideo) {
            arrayAdapter.add("View: " + photo.name);
            viewImageIndex = 0;
        } else {
            counter = 0;
            viewImageIndex = -1;
        }
        int viewVideoIndex;
        if (photo.name.toLowerCase().endsWith(".mp4")) {
            arrayAdapter.add("View: " + photo.name);
            viewVideoIndex = counter;
            counter++;
        } else {
            viewVideoIndex = -1;
        }
        int viewLocationIndex;
        if (photo.hasLocation) {
            arrayAdapter.add("View location: " + photo.name);
            viewLocationIndex = counter;
            counter++;
        } else {
            viewLocationIndex = -1;
        }
        // counter ends as the index of the "View N locations" entry, or -1, and selectIndex as the
        // index of the Select/Unselect entry.
        int selectIndex;
        if (selectedLocations > 0) {
            arrayAdapter.add("View " + selectedLocations + " locations of selected images");
            selectIndex = counter + 1;
        } else {
            selectIndex = counter;
            counter = -1;
        }
        if (photoAdapter.isSelected(pos)) {
            arrayAdapter.add("Unselect: " + photo.name);
        } else {
            arrayAdapter.add("Select: " + photo.name);
        }
        int favoritesIndex = selectIndex + 1;
        arrayAdapter.add("Select favorites");
        int loveIndex = selectIndex + 2;
        if (photoAdapter.isMarked(pos)) {
            arrayAdapter.add("Unlove this image");
        } else {
            arrayAdapter.add("Love this image");
        }
        int shareCurrentIndex = selectIndex + 3;
        arrayAdapter.add("Share current: " + photo.name);
        int shareSelectedIndex = selectIndex + 4;
        int deleteCurrentIndex;
        // Without a selection, the share-selected and delete-selected entries are left out, and
        // the later indexes move up.
        if (selected > 0) {
            arrayAdapter.add("Share " + selected + " selected images");
            deleteCurrentIndex = selectIndex + 5;
        } else {
            deleteCurrentIndex = shareSelectedIndex;
            shareSelectedIndex = -1;
        }
        arrayAdapter.add("Delete current: " + photo.name);
        int renameIndex = deleteCurrentIndex + 1;
        if (selected > 0) {
            arrayAdapter.add("Delete " + selected + " selected images");
            deleteSelectedIndex = renameIndex;
            renameIndex = deleteCurrentIndex + 2;
        }
        arrayAdapter.add("Rename: " + photo.name);
        arrayAdapter.add("Assign to label: " + photo.name);
        builder.setNegativeButton("cancel", new PlainDialogListener(23));
        String photoPath = photo.path;
        // Example: an image with a location, 3 selected of which 2 have locations: View 0, View
        // location 1, locations 2, Select 3, favorites 4, love 5, share current 6, share selected
        // 7, delete current 8, delete selected 9, rename 10, assign 11. With no location and no
        // selection: View 0, Select 1, favorites 2, love 3, share 4, delete 5, rename 6, assign 7.
        builder.setAdapter(arrayAdapter,
                new ItemMenuClickListener(this, arrayAdapter, loveIndex, pos, shareCurrentIndex, shareSelectedIndex,
                        deleteSelectedIndex, selected, favoritesIndex, deleteCurrentIndex, photoPath, renameIndex,
                        renameIndex + 1, viewVideoIndex, viewImageIndex, list, holder, viewLocationIndex, counter, selectIndex));
        builder.create().show();
    }

    /**
     * Shows the dialog only when setting 2131755219 is on; the callers in this class check the
     * same setting first.
     */
    public final void askShowQrCode(String url, String count, UploadTask task) {
        if (AppStorage.getBooleanPref(2131755219)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Show QR Code");
            builder.setMessage("Show QR Code");
            builder.setPositiveButton("Yes", new ShowQrListener(this, url, count, task, 3));
            builder.setNegativeButton("No", new PlainDialogListener(8));
            builder.show();
        }
    }

    /**
     * "Not found" survives only if decoding throws; an image without a code yields "" from
     * decodeQrFromFile.
     */
    public final void assignLabelFromImage(int pos, PhotoAdapter pA, String source) {
        String imagePath = (pA == null ? photoAdapter : pA).getItem(pos).path;
        String qrCodeData = "Not found";
        try {
            qrCodeData = decodeQrFromFile(imagePath);
        } catch (Exception ignored) {}
        showAssignLabelDialog(qrCodeData, null, source);
    }

    /**
     * Offers MASTER, SCAN and TEMP with their stored gallery names; LabelItemClickListener gets
     * the scanned or pasted text and the optional params. Building the list leaves galleryParams
     * holding TEMP's params.
     */
    public final void showAssignLabelDialog(String location, GalleryURLParams params, String source) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(2131492946);
        ListView lv = dialog.findViewById(2131296463);
        String[] cmds = {"MASTER", "SCAN", "TEMP", "CANCEL"};
        ArrayList<Pair<String, String>> myList = new ArrayList<>();
        myList.add(new Pair<>("MASTER", "   =>   " + getGalleryLabelName("MASTER")));
        myList.add(new Pair<>("SCAN", "   =>   " + getGalleryLabelName("SCAN")));
        myList.add(new Pair<>("TEMP", "   =>   " + getGalleryLabelName("TEMP")));
        myList.add(new Pair<>("CANCEL", ""));
        lv.setAdapter(new PairArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, myList, 2));
        lv.setOnItemClickListener(new LabelItemClickListener(this, cmds, dialog, params, location, source));
        dialog.show();
    }

    /**
     * Configures a SmugMug client from stored keys, tokens and account names, with debug output
     * from 2131755243, file logging from 2131755276 and 2131755359 as prefs_multi, then asks it to
     * set the gallery for urlParameter. An empty "id" counts as not found, and any exception ends
     * in a toast and an explanatory dialog. Success switches label use on through 2131755311,
     * which makes uploadImages offer the label list.
     */
    public final void setSmugMugGallery(String file, String urlParameter, String source) {
        SmugMug smugMug = new SmugMug();
        smugMug.setApiKey(AppStorage.getStringPref(2131755349));
        smugMug.setApiKeySecret(AppStorage.getStringPref(2131755350));
        smugMug.setAccToken(AppStorage.getStringPref(2131755346));
        smugMug.setAccTokenSecret(AppStorage.getStringPref(2131755347));
        smugMug.nick = AppStorage.getStringPref(2131755360);
        smugMug.username = AppStorage.getStringPref(2131755365);
        smugMug.prefs_debug = AppStorage.getBooleanPref(2131755243) ? 1 : 0;
        smugMug.prefs_log = AppStorage.getBooleanPref(2131755276) ? 1 : 0;
        smugMug.prefs_multi = AppStorage.getIntPref(2131755359);
        try {
            Map result = smugMug.SetLastGallery(file, false, urlParameter, source);
            if (((String) result.get("id")).equalsIgnoreCase("")) {
                throw new Exception("Gallery not found: " + file);
            }
            Toast.makeText(this, (String) result.get("Name") + " has been set as " + urlParameter + " Gallery", Toast.LENGTH_LONG).show();
            AppStorage.putBooleanPref(2131755311, Boolean.TRUE);
        } catch (Exception e) {
            AppLog.logError(logTag, "SetAsLastGallery failed: " + file, e);
            Toast.makeText(this, "Failed to set as Last Gallery", Toast.LENGTH_LONG).show();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Setting gallery failed - ".concat(urlParameter));
            builder.setMessage("Gallery not found. Domain mis-match?\n\nImport a matching Settings file or login to correct SmugMug account\n\n"
                    + e.getMessage());
            builder.setPositiveButton("OK", new PlainDialogListener(22));
            builder.show();
        }
    }

    public final boolean checkInternet(View view, Runnable action, boolean queryOnly) {
        // A balance of -1.0 from the MessageBird query counts as no internet. queryOnly returns
        // the result silently; otherwise a failure shows a non-cancelable dialog whose Retry runs
        // the given action, and a success shows a short toast when a view is given.
        if (MessageBird.GetMessageBirdBalance(true) == -1.0) {
            if (queryOnly) {
                return false;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Internet");
            builder.setView(getLayoutInflater().inflate(2131492932, null));
            builder.setCancelable(false);
            builder.setNegativeButton("Retry", (retryDialog, which) -> action.run());
            builder.setPositiveButton("Cancel", new PlainDialogListener(17));
            builder.create().show();
            return false;
        }
        if (queryOnly) {
            return true;
        }
        if (view != null) {
            ToastUtils.show(view, "Internet connection is available.", true);
        }
        return true;
    }

    /**
     * Runs a BackgroundTask on a new plain thread, off the main thread, passing title and message
     * through.
     */
    public final void runBackgroundCheck(String title, String message) {
        BackgroundTask task = new BackgroundTask(this, title, message, 0);
        new Thread(task).start();
    }

    /**
     * Android 13+ with all-files access passes at once. externalWriteOnly requires all-files
     * access on Android 11+ and passes on older versions. Otherwise both storage runtime
     * permissions are needed, plus all-files access on Android 11+.
     */
    public final boolean hasStoragePermission(boolean externalWriteOnly) {
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.TIRAMISU && Environment.isExternalStorageManager()) {
            return true;
        }
        if (externalWriteOnly) {
            if (apiVersion >= Build.VERSION_CODES.R) {
                return Environment.isExternalStorageManager();
            }
            return true;
        }
        if (apiVersion >= Build.VERSION_CODES.R) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Routes returning requests: scanner results first, then settings import or export, shares
     * (802, 803), camera (10006), gallery login (10001), settings (10002, 10013), folder picking
     * (10003) and 10007, which recounts phone numbers. Request 100 skips the routing, and every
     * path ends in updateToolbar.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult scanResult;
        // The scanner's request carries its SCAN_RESULT extras. Any result code other than
        // RESULT_OK gives null contents, shown as "Cancelled".
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
        } else {
            scanResult = null;
        }
        if (scanResult != null) {
            String contents = scanResult.getContents();
            if (contents == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Scanned: ".concat(contents), Toast.LENGTH_LONG).show();
                // Content starting with "http" is set as the SCAN gallery; content with "Extra
                // Info" is a scan card; anything else is taken as a phone number.
                if (contents.startsWith("http")) {
                    setSmugMugGallery(contents, "SCAN", "ScanQR");
                } else if (contents.contains("Extra Info")) {
                    if (awaitingScan) {
                        // Example: "Sequence#: 12; Extra Info: abc; Mobile: 0049123" gives 12, abc
                        // and 0049123. A pair whose value holds another colon splits into three
                        // parts and is ignored.
                        String[] entries = contents.split(";");
                        String sequenceNumber = "";
                        String extraInfo = "";
                        String mobile = "";
                        for (String entry : entries) {
                            String[] keyValue = entry.split(":");
                            if (keyValue.length == 2) {
                                String key = keyValue[0].trim();
                                switch (key) {
                                    case "Mobile":
                                        mobile = keyValue[1].trim();
                                        break;
                                    case "Extra Info":
                                        extraInfo = keyValue[1].trim();
                                        break;
                                    case "Sequence#":
                                        sequenceNumber = keyValue[1].trim();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // In review mode the parsed values go to a dialog; applyScanResult parses
                        // the same card itself when no review is wanted.
                        ToastUtils.showScanInfo(this, sequenceNumber, extraInfo, mobile, 2, new ReviewResultListener(this, 2));
                    } else {
                        applyScanResult(contents);
                    }
                } else {
                    // A bare number is put into the picker; in search mode (2131755319 at 2)
                    // moreButton is clicked afterwards.
                    phonePicker.setFullNumber(contents);
                    CountryCodePicker picker = phonePicker;
                    picker.setCountryPreference(picker.getSelectedCountryNameCode());
                    if (AppStorage.getIntPref(2131755319) == 2) {
                        moreButton.callOnClick();
                    }
                }
            }
        }
        // The settings file picked for import or export goes to the settings screen, which imports or exports it.
        if ((requestCode == 10008 || requestCode == 10009) && resultCode == RESULT_OK) startActivityForResult(new Intent(this, SettingsActivity.class).putExtra("result", requestCode).setData(data.getData()), 10002);
        // 10008 and 10009 were forwarded by the line above and are excluded again below, so
        // nothing more happens for them here.
        if (requestCode != 100) {
            // 802/803 act only on RESULT_OK; a cancelled share falls through and does
            // nothing.
            if (requestCode != 802 && requestCode != 803 || resultCode != RESULT_OK) {
                if (requestCode != 10008 && requestCode != 10009) {
                    if (requestCode == 10006) {
                        AppLog.logInfo(logTag, "exitingCamera (" + AppStorage.getIntPref(2131755285) + "): 1");
                        // Mode 2 checks images and videos. Other modes pass the images URI, which
                        // modes 1 and 3 ignore. The reload runs at once, before any delayed import
                        // retry.
                        if (AppStorage.getIntPref(2131755285) == 2) {
                            importCameraImages(1, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            importCameraImages(1, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        } else {
                            importCameraImages(1, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        }
                        reloadImages(-1);
                    } else if (requestCode == 10001) {
                        if (data != null && data.getExtras() != null && data.hasExtra("code")) {
                            String code = data.getStringExtra("code");
                            try {
                                // The gallery login returns either a "code", exchanged here before
                                // the token task runs, or four token extras, which are stored.
                                new ShootProof().auth(code);
                                MainActivityTask refreshTokens = new MainActivityTask(this, 5);
                                new Handler().post(refreshTokens);
                            } catch (Exception e) {
                                AppLog.logError(logTag, "processCode", e);
                            }
                        }
                        if (data != null && data.getExtras() != null && data.hasExtra("access_token")) {
                            String accessToken = data.getStringExtra("access_token");
                            String accessTokenSecret = data.getStringExtra("access_token_secret");
                            String reqToken = data.getStringExtra("req_token");
                            String reqTokenSecret = data.getStringExtra("req_token_secret");
                            AppStorage.putStringPref(2131755362, reqToken);
                            AppStorage.putStringPref(2131755363, reqTokenSecret);
                            AppStorage.putStringPref(2131755346, accessToken);
                            AppStorage.putStringPref(2131755347, accessTokenSecret);
                        }
                    } else if (requestCode != 10002 && requestCode != 10013) {
                        if (requestCode == 10003) {
                            if (resultCode == RESULT_OK) {
                                try {
                                    Uri treeUri = data.getData();
                                    // The new tree becomes the log folder: earlier persisted
                                    // grants are released, the new one is taken for read and
                                    // write, and the log file is reopened there.
                                    AppStorage.addPath(UriPathResolver.getPath(this, treeUri));
                                    for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
                                        getContentResolver().releasePersistableUriPermission(permission.getUri(),
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    }
                                    getContentResolver().takePersistableUriPermission(treeUri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    AppStorage.putStringPref(2131755277, treeUri.toString());
                                    AppLog.openLogFile("log folder selected (main)", Uri.parse(AppStorage.getStringPref(2131755277)),
                                            getBaseContext());
                                } catch (Exception e) {
                                    AppLog.logError(logTag + "+onActivityResult", "SAF, error while adding", e);
                                }
                            } else {
                                AppLog.logError(logTag + "+onActivityResult", "SAF, error picking folder: " + resultCode, null);
                            }
                        } else if (requestCode == 10007) {
                            countPhoneNumbers();
                        }
                    } else {
                        // returning from settings
                        AppStorage.putLocalStringPref(2131755302, AppStorage.getStringPref(2131755302));
                        AppStorage.putLocalStringPref(2131755298, AppStorage.getStringPref(2131755298));
                        AppStorage.putStringPref(2131755300, "");
                        AppStorage.putStringPref(2131755302, "");
                        AppStorage.putStringPref(2131755298, "");
                        AppStorage.putStringPref(2131755297, "");
                        // Outside multi-recipient mode, a comma list keeps only its first number.
                        if (!AppStorage.getBooleanPref(2131755227) && AppStorage.getStringPref(2131755281).contains(",")) {
                            String[] splitNumber = AppStorage.getStringPref(2131755281).split(",");
                            AppStorage.putStringPref(2131755281, splitNumber[0]);
                            phonePicker.setFullNumber(splitNumber[0]);
                        }
                        countPhoneNumbers();
                        // Read by onCreate after recreate() to restore the "settings" selection
                        // snapshot and show follow-up dialogs.
                        AppStorage.lastRequestCode = requestCode;
                        // With setting 2131755220 off, the service wake lock is dropped.
                        if (!AppStorage.getBooleanPref(2131755220)) {
                            WakeLockCounter serviceWakeLock = UploadService.wakeLock;
                            if (serviceWakeLock != null) {
                                serviceWakeLock.forceRelease();
                            }
                            UploadService.wakeLockActive = false;
                        }
                        // recreate() rebuilds the activity, so layout and menus follow the new
                        // settings.
                        recreate();
                    }
                }
            } else {
                // share finished: move shared files unless the original is kept
                if (!keepOriginal) {
                    File shared = MainActivity.sharedFile;
                    if (shared != null) {
                        FileUtils.moveFile(shared, new File(AppStorage.getStorageDirectory("Shared", false), shared.getName()));
                        MainActivity.sharedFile = null;
                    } else {
                        for (int i = 0; i < photoAdapter.items.size(); i++) {
                            if (photoAdapter.isSelected(i)) {
                                File fileShared = new File(photoAdapter.getItem(i).path);
                                FileUtils.moveFile(fileShared, new File(AppStorage.getStorageDirectory("Shared", false), fileShared.getName()));
                            }
                        }
                    }
                }
                // Reloads even when keepOriginal left the files in place.
                reloadImages(-1);
                // Request 803 also opens the com.adobe.lrmobile app when it has a launch intent.
                if (requestCode == 803) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.adobe.lrmobile");
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                }
            }
        }
        updateToolbar();
    }

    /**
     * In the QR codes grid, Back switches to Photos through the folder-toggle handler instead of
     * leaving the activity.
     */
    @Override
    public final void onBackPressed() {
        AppLog.logInfo(logTag, "Back button pressed");
        if (AppStorage.currentFolder.equalsIgnoreCase("QRCodes") && !fullscreenOpen) {
            onOptionsItemSelected(menu.findItem(2131296415));
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reopens the fullscreen content at its saved position after a configuration change that this
     * activity handles itself, so onCreate does not run.
     */
    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (galleryFragment != null) {
            openFullscreen(photoList, -1);
        }
    }

    /**
     * Wiring order: IntentLauncher callback, AppStorage.init before any setting is read, theme,
     * layout, toolbar and branding, version info, wake lock, StrictMode, fields and listeners,
     * layout visibility from settings, width tuning, grid and first load, then state restored
     * after a settings round trip or a restart.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        (intentLauncher = new IntentLauncher(this)).callback = new MainActivityTask(this, 2);
        AppStorage.init(this);
        // "/" is replaced by the Photos folder, and an empty log location by the Logs folder.
        if (AppStorage.getStringPref(2131755336).equalsIgnoreCase("/")) {
            AppStorage.putStringPref(2131755336, AppStorage.getStorageDirectory("Photos", false).getPath());
        }
        if (AppStorage.getStringPref(2131755277).equalsIgnoreCase("")) {
            AppStorage.putStringPref(2131755277, AppStorage.getStorageDirectory("Logs", false).getPath());
        }
        // 0 follows the system, 1 forces light, 2 forces dark; other values leave the night mode
        // as it was.
        int themeMode = AppStorage.getIntPref(2131755242);
        if (themeMode != 0) {
            if (themeMode != 1) {
                if (themeMode == 2) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        setContentView(2131492895);
        // The first getInstance call builds the shared PhoneNumberUtil instance, so later number
        // checks by the picker reuse it.
        PhoneNumberUtil.getInstance();
        View searchLayout = findViewById(2131296758);
        View labelLayout = findViewById(2131296762);
        View smsLayout = findViewById(2131296760);
        View multiRecipientLayout = findViewById(2131296761);
        View emailLayout = findViewById(2131296759);
        setSupportActionBar(toolbar = findViewById(2131296874));
        toolbar.setOnClickListener(new MainClickListener(this, 17));
        ActionBar supportActionBar = getSupportActionBar();
        // With setting 2131755320 on, the theme's colorPrimary is kept in originalActionBarColor.
        if (supportActionBar != null && AppStorage.getBooleanPref(2131755320)) {
            try {
                TypedArray array = getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
                originalActionBarColor = array.getColor(0, -1);
                array.recycle();
                actionBarColorChanged = true;
            } catch (Exception e) {
                Log.e(logTag, "Error getting originalABBackgroundColor", e);
            }
        }
        if (AppStorage.getBooleanPref(2131755221)) {
            setTitleText(title = AppStorage.getStringPref(2131755236));
            String logoFile = AppStorage.getStringPref(2131755292);
            if (new File(logoFile).exists()) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) Drawable.createFromPath(logoFile)).getBitmap(),
                        144, 144, false);
                supportActionBar.setLogo(new BitmapDrawable(getResources(), scaledBitmap));
            }
        } else {
            title = "PixQR";
            setTitleText("PixQR");
            supportActionBar.setLogo(0);
        }
        AppLog.logInfo(logTag, "setTitle: " + title);
        if (AppStorage.getIntPref(2131755258) == 1) {
            // These texts are replaced at once by updateSubtitle, which sets a subtitle on every
            // path.
            supportActionBar.setSubtitle("Studio: sign in / authenticate");
        } else if (AppStorage.getIntPref(2131755258) == 3) {
            supportActionBar.setSubtitle("SmugMug: sign in / authenticate");
        } else {
            supportActionBar.setSubtitle("TransferNow: " + AppStorage.getStringPref(2131755377));
        }
        updateSubtitle(supportActionBar);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayUseLogoEnabled(true);
        lockOrientation(false);
        AppLog.openLogFile("onCreate", Uri.parse(AppStorage.getStringPref(2131755277)), getBaseContext());
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            int verCode = packageInfo.versionCode;
            // Version name and code go into three settings; onPostExecute quotes two of them in
            // its error message.
            AppStorage.putStringPref(2131755382, version + " (" + verCode + ")");
            AppStorage.putStringPref(2131755384, version);
            AppStorage.putStringPref(2131755383, "" + verCode);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logError(logTag, "Error getting version info", e);
        }
        // The wake lock used by sendStoredTask, uploadImages, onPostExecute and storeTask.
        wakeLock = WakeLockManager.getWakeLock("PixQR:WakeLock");
        // permitAll turns off the thread checks, so the disk and file work this class does on the
        // main thread is not flagged, and the VM policy is set to an empty one.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        (searchFieldPrimary = findViewById(2131296515)).setText(AppStorage.getStringPref(2131755324));
        (searchFieldSecondary = findViewById(2131296510)).setText(AppStorage.getStringPref(2131755324));
        carrierNumberField = findViewById(2131296514);
        (phonePicker = findViewById(2131296466)).registerCarrierNumberEditText(carrierNumberField);
        (emailField = findViewById(2131296511)).setText(AppStorage.getStringPref(2131755251));
        // The last recipient is restored, or the default prefix when none is stored.
        phonePicker.setFullNumber(AppStorage.getStringPref(2131755281));
        if (AppStorage.getStringPref(2131755281).equalsIgnoreCase("")) {
            phonePicker.setFullNumber(AppStorage.getStringPref(2131755280));
        }
        CountryCodePicker picker = phonePicker;
        picker.setCountryPreference(picker.getSelectedCountryNameCode());
        findViewById(2131296448).setOnClickListener(new MainClickListener(this, 18));
        (searchButton = findViewById(2131296449)).setOnClickListener(new MainClickListener(this, 19));
        (statusText4 = findViewById(2131296897)).setOnClickListener(new MainClickListener(this, 20));
        statusText4.setOnLongClickListener(new MainLongClickListener(this, 11));
        (statusText5 = findViewById(2131296898)).setOnClickListener(new MainClickListener(this, 21));
        statusText5.setOnLongClickListener(new MainLongClickListener(this, 12));
        (statusText3 = findViewById(2131296896)).setOnClickListener(new MainClickListener(this, 22));
        statusText3.setOnLongClickListener(new MainLongClickListener(this, 0));
        (statusText1 = findViewById(2131296895)).setOnClickListener(new MainClickListener(this, 0));
        statusText1.setOnLongClickListener(new MainLongClickListener(this, 1));
        (statusText2 = findViewById(2131296899)).setOnClickListener(new MainClickListener(this, 6));
        statusText2.setOnLongClickListener(new MainLongClickListener(this, 2));
        searchRowA = findViewById(2131296664);
        searchRowB = findViewById(2131296668);
        smsRow = findViewById(2131296665);
        sendRow1 = findViewById(2131296666);
        sendRow2 = findViewById(2131296667);
        (scanCodeButton = findViewById(2131296451)).setOnClickListener(new MainClickListener(this, 7));
        scanCodeButton.setOnLongClickListener(new MainLongClickListener(this, 3));
        (deleteButton = findViewById(2131296450)).setOnClickListener(new MainClickListener(this, 8));
        deleteButton.setOnLongClickListener(new MainLongClickListener(this, 4));
        (cameraButton = findViewById(2131296454)).setOnClickListener(new MainClickListener(this, 9));
        cameraButton.setOnLongClickListener(new MainLongClickListener(this, 5));
        (previewButton = findViewById(2131296452)).setOnClickListener(new MainClickListener(this, 10));
        previewButton.setOnLongClickListener(new MainLongClickListener(this, 6));
        (labelButton = findViewById(2131296453)).setOnClickListener(new MainClickListener(this, 11));
        labelButton.setOnLongClickListener(new MainLongClickListener(this, 7));
        (sendButton = findViewById(2131296459)).setOnClickListener(new MainClickListener(this, 12));
        findViewById(2131296455).setOnClickListener(new MainClickListener(this, 13));
        findViewById(2131296456).setOnClickListener(new MainClickListener(this, 14));
        findViewById(2131296457).setOnClickListener(new MainClickListener(this, 15));
        (moreButton = findViewById(2131296460)).setOnClickListener(new MainClickListener(this, 16));
        // Setting 2131755319: 0 hides both search and label layouts, 1 shows the label layout with
        // searchRowB, 2 the search layout with searchRowA.
        int labelMethod = AppStorage.getIntPref(2131755319);
        View activeSearchRow = null;
        if (labelMethod == 0) {
            searchLayout.setVisibility(View.GONE);
            labelLayout.setVisibility(View.GONE);
        } else if (AppStorage.getIntPref(2131755319) == 1) {
            activeSearchRow = searchRowB;
            searchLayout.setVisibility(View.GONE);
            labelLayout.setVisibility(View.VISIBLE);
        } else if (AppStorage.getIntPref(2131755319) == 2) {
            activeSearchRow = searchRowA;
            searchLayout.setVisibility(View.VISIBLE);
            labelLayout.setVisibility(View.GONE);
        }
        // SMS off hides both recipient layouts, single-recipient hides the list layout, and
        // multi-recipient hides the single one; the email layout shows only with 2131755223.
        if (!AppStorage.getBooleanPref(2131755226)) {
            smsLayout.setVisibility(View.GONE);
            multiRecipientLayout.setVisibility(View.GONE);
        } else if (!AppStorage.getBooleanPref(2131755227)) {
            multiRecipientLayout.setVisibility(View.GONE);
        } else {
            smsLayout.setVisibility(View.GONE);
        }
        if (!AppStorage.getBooleanPref(2131755223)) {
            emailLayout.setVisibility(View.GONE);
        }
        // Same four-flag combination as countPhoneNumbers; 2131755322 decides the list layout
        // here.
        if (AppStorage.getBooleanPref(2131755224) && !AppStorage.getBooleanPref(2131755226)
                && !AppStorage.getBooleanPref(2131755223) && !AppStorage.getBooleanPref(2131755227)) {
            if (AppStorage.getBooleanPref(2131755322)) {
                multiRecipientLayout.setVisibility(View.GONE);
            } else {
                multiRecipientLayout.setVisibility(View.VISIBLE);
            }
        }
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = getResources().getDisplayMetrics().density;
            float dpHeight = outMetrics.heightPixels / density;
            float dpWidth = outMetrics.widthPixels / density;
            AppLog.logDebug(logTag, "density = " + density);
            AppLog.logDebug(logTag, "dpHeight = " + dpHeight);
            AppLog.logDebug(logTag, "dpWidth = " + dpWidth);
            AppLog.logDebug(logTag, "heightPixels = " + outMetrics.heightPixels);
            AppLog.logDebug(logTag, "widthPixels = " + outMetrics.widthPixels);
            // Example: 1080 px at density 2.75 is 392.7 dp, an offset of 0.7; 1440 px at density
            // 3.5 is 411.4 dp, an offset of 19.4.
            widthOffset = dpWidth - 392.0F;
            AppLog.logDebug(logTag, "width_offset = " + outMetrics.widthPixels);
        } catch (Exception ex) {
            AppLog.logError(logTag, "Error checking density/dimensions", ex);
        }
        // Each branch widens the search fields and picks which of the search, send and SMS rows
        // show; the last branch widens by the offset alone. Since widenView adds to the current
        // width, the 2131755322 block below adds again: 80 + 19 dp here and then 19 dp more.
        if (AppStorage.getBooleanPref(2131755224) && !AppStorage.getBooleanPref(2131755226)
                && !AppStorage.getBooleanPref(2131755223) && !AppStorage.getBooleanPref(2131755227)) {
            widenView(searchFieldSecondary, 80.0F);
            widenView(searchFieldPrimary, 80.0F);
            if (activeSearchRow != null) {
                activeSearchRow.setVisibility(View.GONE);
            }
            sendRow1.setVisibility(View.VISIBLE);
            sendRow2.setVisibility(View.VISIBLE);
            smsRow.setVisibility(View.GONE);
            if (AppStorage.getIntPref(2131755321) == 0) {
                sendButton.setText("Send NEW");
            } else {
                sendButton.setText("Send MASTER");
            }
        } else if (AppStorage.getBooleanPref(2131755226) && AppStorage.getBooleanPref(2131755223)) {
            widenView(searchFieldSecondary, 80.0F);
            widenView(searchFieldPrimary, 80.0F);
            if (activeSearchRow != null) {
                activeSearchRow.setVisibility(View.GONE);
            }
            sendRow1.setVisibility(View.GONE);
            sendRow2.setVisibility(View.GONE);
            smsRow.setVisibility(View.VISIBLE);
        } else if (AppStorage.getBooleanPref(2131755226)) {
            widenView(searchFieldSecondary, 80.0F);
            widenView(searchFieldPrimary, 80.0F);
            if (activeSearchRow != null) {
                activeSearchRow.setVisibility(View.GONE);
            }
            sendRow1.setVisibility(View.VISIBLE);
            sendRow2.setVisibility(View.VISIBLE);
            smsRow.setVisibility(View.GONE);
        } else if (AppStorage.getBooleanPref(2131755223)) {
            widenView(searchFieldSecondary, 80.0F);
            widenView(searchFieldPrimary, 80.0F);
            if (activeSearchRow != null) {
                activeSearchRow.setVisibility(View.GONE);
            }
            smsRow.setVisibility(View.VISIBLE);
            sendRow1.setVisibility(View.GONE);
            sendRow2.setVisibility(View.GONE);
        } else {
            widenView(searchFieldSecondary, 0.0F);
            widenView(searchFieldPrimary, 0.0F);
            if (activeSearchRow != null) {
                activeSearchRow.setVisibility(View.VISIBLE);
            }
            smsRow.setVisibility(View.GONE);
            sendRow1.setVisibility(View.GONE);
            sendRow2.setVisibility(View.GONE);
        }
        if (AppStorage.getBooleanPref(2131755322)) {
            widenView(searchFieldSecondary, 0.0F);
            widenView(searchFieldPrimary, 0.0F);
            widenView(carrierNumberField, 80.0F);
            widenView(emailField, 80.0F);
            if (activeSearchRow != null) {
                activeSearchRow.setVisibility(View.GONE);
            }
            smsRow.setVisibility(View.GONE);
            sendRow1.setVisibility(View.GONE);
            sendRow2.setVisibility(View.GONE);
        }
        // Final adjustments for every configuration: the number and email fields gain the offset,
        // and the send button narrows by 80 dp less the offset.
        widenView(carrierNumberField, 0.0F);
        widenView(sendButton, -80.0F);
        widenView(emailField, 0.0F);
        SwipeRefreshLayout pullToRefreshLayout = findViewById(2131296833);
        // Pull-to-refresh reloads and then stops the spinner, since the load finishes inside
        // reloadImages.
        pullToRefreshLayout.setOnRefreshListener(() -> {
            reloadImages(-1);
            pullToRefreshLayout.setRefreshing(false);
        });
        gestureDetector = new GestureDetector(this, new SwipeNavListener(this));
        countPhoneNumbers();
        // photoList was just created empty, so this block runs on every creation; images load only
        // with storage permission.
        photoList = new ArrayList<>();
        (this.recyclerView = findViewById(2131296745)).addItemDecoration(new GridSpacingDecoration(this));
        photoAdapter = new PhotoAdapter(photoList, this, this);
        this.progressBar = findViewById(2131296672);
        if (photoList.isEmpty()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            this.recyclerView.setAdapter(photoAdapter);
            if (hasStoragePermission(false)) {
                reloadImages(-1);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        LicenseDialog licenseHelperMain = licenseHelper;
        // The license helper gets a MainActivityTask to run later.
        licenseHelperMain.pendingTask = new MainActivityTask(this, 3);
        int lastRequestCode = AppStorage.lastRequestCode;
        // After a return from settings, the "settings" selection snapshot taken when settings
        // opened is restored, request 10013 also shows the warning dialog, and a missing SMS key
        // opens the SMS setup.
        if (lastRequestCode == 10002 || lastRequestCode == 10013) {
            if (lastRequestCode == 10013) {
                showWarningDialog();
            }
            AppStorage.lastRequestCode = 0;
            if (AppStorage.getBooleanPref(2131755270)) {
                photoAdapter.restoreSelection("settings", false);
                updateSelectionCount();
                this.recyclerView.swapAdapter(photoAdapter, false);
            }
            if (AppStorage.getBooleanPref(2131755226) && AppStorage.getStringPref(2131755278).equalsIgnoreCase("")) {
                showSmsSetupDialog();
            }
        }
        if (AppStorage.getBooleanPref(2131755396)) {
            // Watches the image folder; debug setting 2131755243 also colours the picker green.
            DirectoryWatcher watcher = new DirectoryWatcher(this, AppStorage.getStringPref(2131755336));
            if (AppStorage.getBooleanPref(2131755243)) {
                phonePicker.setBackgroundColor(Color.GREEN);
            }
            watcher.startWatching();
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        BackStackListener backStackListener = new BackStackListener(this);
        supportFragmentManager.addOnBackStackChangedListener(backStackListener);
        BottomNavigationView nav = bottomNav = findViewById(2131296443);
        MainLongClickListener mainLongClickListener = new MainLongClickListener(this, 8);
        // One long-click listener serves three bottom navigation item views.
        nav.findViewById(2131296703).setOnLongClickListener(mainLongClickListener);
        bottomNav.findViewById(2131296702).setOnLongClickListener(mainLongClickListener);
        bottomNav.findViewById(2131296700).setOnLongClickListener(mainLongClickListener);
        bottomNav.setOnNavigationItemSelectedListener(new ReviewResultListener(this, 0));
        // A restart restores fullscreenOpen, picks up the fragment the manager kept under tag
        // "full", and restores the "fullscreen" selection snapshot taken by openFullscreen.
        if (savedInstanceState != null) {
            boolean open = fullscreenOpen = savedInstanceState.getBoolean("fullscreen_open", false);
            if (galleryFragment == null && open) {
                galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag("full");
            }
            photoAdapter.restoreSelection("fullscreen", false);
            updateToolbar();
            updateSelectionCount();
        }
    }

    /**
     * Inflates the grid menu into the framework's menu and keeps it in this.menu before
     * updateToolbar adjusts it.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131558407, menu);
        this.menu = menu;
        updateToolbar();
        return true;
    }

    /**
     * Closes the shared log writer, which is set to null whether closing works or throws.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        String reason = logTag + "::onDestroy";
        if (AppLog.fileWriter != null) {
            try {
                AppLog.logDebug("Log", "Closing file, reason: " + reason);
                AppLog.fileWriter.flush();
                AppLog.fileWriter.close();
                AppLog.fileWriter = null;
            } catch (Exception e) {
                AppLog.fileWriter = null;
            }
        }
    }

    /**
     * Two if chains test the item id: the first covers navigation, labels, scanning and settings
     * files, the second settings and everything else. The ids differ, so one branch runs. Every
     * path ends in super except the settings item while AutoSend is active, which returns false.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();
        // Holds a file path for the cover and watermark items and the extra dialog text for the
        // exit item.
        String sourcePath = "";
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == 2131296416) {
            onControlClick(statusText1, "abSend");
        } else if (id == 2131296403) {
            // Assigns the LAST label's gallery to another label, provided LAST was saved with
            // populated params.
            loadGalleryLabel("LAST");
            GalleryURLParams params = this.galleryParams;
            if (params != null && params.populated) {
                showAssignLabelDialog(params.str_URL, params, "AssignLabelToCurrent");
            } else {
                showLabelNotAssigned("LAST");
            }
        } else if (id == 2131296422) {
            Dialog dialog = new Dialog(this);
            dialog.setContentView(2131492946);
            ListView lv = dialog.findViewById(2131296463);
            String[] cmds = {"MASTER", "SCAN", "TEMP", "LAST", "CANCEL"};
            ArrayList<Pair<String, String>> myList = new ArrayList<>();
            myList.add(new Pair<>("MASTER", "   =>   " + getGalleryLabelName("MASTER")));
            myList.add(new Pair<>("SCAN", "   =>   " + getGalleryLabelName("SCAN")));
            myList.add(new Pair<>("TEMP", "   =>   " + getGalleryLabelName("TEMP")));
            myList.add(new Pair<>("LAST", "   =>   " + getGalleryLabelName("LAST")));
            myList.add(new Pair<>("CANCEL", ""));
            lv.setAdapter(new PairArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, myList, 1));
            lv.setOnItemClickListener(new GalleryLabelClickListener(this, cmds, dialog));
            lv.setOnItemLongClickListener(new GalleryLabelLongClickListener(this, cmds, dialog, 0));
            dialog.show();
        } else if (id == 2131296402) {
            ClipboardManager clipBoard = (ClipboardManager) MyApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipBoard.hasText()) {
                showAssignLabelDialog(clipBoard.getText().toString(), null, "AssignLabelFromClipboard");
            } else {
                ToastUtils.show(phonePicker, "Clipboard is empty", false);
            }
        } else if (id == 2131296414) {
            // Setting 2131755314 picks the scan type passed to startScan.
            startScan(AppStorage.getIntPref(2131755314));
        } else if (id == 2131296401) {
            // Import opens and export creates an XML document; both results go on to the settings
            // screen through onActivityResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/xml");
            intent.putExtra(Intent.EXTRA_TITLE, "privero_settings.xml");
            startActivityForResult(intent, 10008);
        } else if (id == 2131296392) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/xml");
            intent.putExtra(Intent.EXTRA_TITLE, "privero_settings.xml");
            startActivityForResult(intent, 10009);
        }
        // Blocked while AutoSend runs. Otherwise the selection is snapshotted under "settings" and
        // the single recipient stored, and onCreate restores the snapshot after the activity is
        // recreated.
        if (id == 2131296419) {
            if (UploadService.busy) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("AutoSend");
                builder.setMessage("Stop AutoSend to access Settings.");
                builder.setPositiveButton("OK", new PlainDialogListener(25));
                builder.show();
                return false;
            }
            if (AppStorage.getBooleanPref(2131755270)) {
                photoAdapter.snapshotSelection("settings");
            }
            if (!AppStorage.getBooleanPref(2131755227)) {
                AppStorage.putStringPref(2131755281, phonePicker.getFullNumberWithPlus());
            }
            startActivityForResult(new Intent(this, SettingsActivity.class), 10002);
        } else {
            // Exactly one selected image is copied into the Settings folder and made the cover in
            // mode "2"; other counts get a dialog.
            if (id == 2131296417) {
                int p = 0;
                int counter = 0;
                try {
                    for (; p < photoAdapter.items.size(); p++) {
                        if (photoAdapter.isSelected(p)) {
                            if (counter == 0) {
                                sourcePath = photoAdapter.getItem(p).path;
                            }
                            counter++;
                        }
                    }
                    if (counter != 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Please select only one image.");
                        builder.setPositiveButton("OK", new PlainDialogListener(26));
                        builder.show();
                    } else {
                        File srcFile = new File(sourcePath);
                        File dstFile = new File(AppStorage.getStorageDirectory("Settings", false), srcFile.getName());
                        FileUtils.copyFile(srcFile, dstFile);
                        AppStorage.putBooleanPref(2131755330, Boolean.FALSE);
                        AppStorage.putBooleanPref(2131755341, Boolean.TRUE);
                        AppStorage.putStringPref(2131755328, "2");
                        AppStorage.putStringPref(2131755335, dstFile.getPath());
                        ToastUtils.show(phonePicker, srcFile.getName() + " used as cover", false);
                    }
                } catch (IOException ex) {
                    AppLog.logError(logTag, "Cannot set cover image", ex);
                    ToastUtils.show(phonePicker, "Cannot set cover image", false);
                }
            } else if (id == 2131296418) {
                // Cover mode "1" uses the first image.
                AppStorage.putBooleanPref(2131755330, Boolean.TRUE);
                AppStorage.putBooleanPref(2131755341, Boolean.FALSE);
                AppStorage.putStringPref(2131755328, "1");
                ToastUtils.show(phonePicker, "First image used as cover", false);
            } else if (id == 2131296423) {
                if (AppStorage.getIntPref(2131755258) == 1) {
                    startActivityForResult(new Intent(this, ShootProofAuthActivity.class), 10001);
                } else if (AppStorage.getIntPref(2131755258) == 3) {
                    startActivityForResult(new Intent(this, SmugMugAuthActivity.class), 10001);
                }
            } else if (id == 2131296406) {
                // Sends a test SMS with a placeholder URL, and the toast adds the remaining
                // balance.
                if (AppStorage.getStringPref(2131755278).equalsIgnoreCase("")) {
                    ToastUtils.show(phonePicker, "MessageBird API key not set (Menu > Settings)", false);
                    showSmsSetupDialog();
                } else if (AppStorage.getBooleanPref(2131755226)) {
                    if (MessageBird.SendViaMessageBird(AppStorage.getStringPref(2131755283), phonePicker.getFullNumberWithPlus(),
                            phonePicker.getSelectedCountryCodeWithPlus(), AppStorage.getStringPref(2131755284), "http://dummy_url")) {
                        ToastUtils.show(phonePicker, "SMS sent to: " + phonePicker.getFullNumberWithPlus()
                                + MessageBird.MessageBird_RemainingBalance, false);
                    } else {
                        ToastUtils.show(phonePicker, "Failed sending SMS to: " + phonePicker.getFullNumberWithPlus()
                                + MessageBird.MessageBird_RemainingBalance, false);
                    }
                }
            } else if (id == 2131296373) {
                if (ServicesStartStopUtil.checkServicesRunning(this).atLeastOneRunning()) {
                    AppLog.logDebug(logTag, "stopServers");
                    ServicesStartStopUtil.stopServers(this);
                    ToastUtils.show(phonePicker, "FTP server stopped", false);
                } else {
                    AppLog.logDebug(logTag, "startServers");
                    ServicesStartStopUtil.startServers(this,
                            LoadPrefsUtil.loadPrefs(LoggerFactory.getLogger(getClass()),
                                    LoadPrefsUtil.getPrefs(getBaseContext())), new KeyFingerprintProvider(), null);
                    ToastUtils.show(phonePicker, "FTP server started", false);
                }
                // The menu refresh task runs twice, at 250 ms and at 1000 ms after the toggle.
                MainActivityTask refreshMenu = new MainActivityTask(this, 6);
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(refreshMenu, 250L);
                delayHandler.postDelayed(refreshMenu, 1000L);
            } else if (id == 2131296374) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("FTP IP Info");
                builder.setMessage(DefaultFtpletContainer.sLastIPInfo);
                builder.setPositiveButton("OK", new PlainDialogListener(27));
                builder.show();
            } else if (id == 2131296369) {
                if (UploadService.busy) {
                    UploadService.busy = false;
                } else if (!AppStorage.getBooleanPref(2131755220)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("AutoSend");
                    builder.setMessage("AutoSend can only be used with Background Send being active.\n\nCannot activate AutoSend.");
                    builder.setPositiveButton("OK", new PlainDialogListener(28));
                    builder.show();
                } else if (this.uploadService == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("AutoSend");
                    builder.setMessage("AutoSend can only be used with Background Send being active.\n\nCannot activate AutoSend...");
                    builder.setPositiveButton("OK", new PlainDialogListener(29));
                    builder.show();
                } else if (getStoredTaskCount() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("AutoSend");
                    builder.setMessage("Queue coontains still " + getStoredTaskCount() + " stored task(s).\n\nCannot activate AutoSend.");
                    builder.setPositiveButton("OK", new PlainDialogListener(0));
                    builder.show();
                } else {
                    PhotoAdapter adapter = photoAdapter;
                    if (adapter != null && adapter.items.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("AutoSend");
                        builder.setMessage("There are still images in the gallery.\nThe gallery needs to be empty.\n\nCannot activate AutoSend.");
                        builder.setPositiveButton("OK", new PlainDialogListener(1));
                        builder.show();
                    } else {
                        File out = new File(AppStorage.getStorageDirectory("Temp", false), "timestamp.txt");
                        out.delete();
                        try {
                            Writer fw = new FileWriter(out);
                            fw.write("timestamp\n");
                            fw.close();
                            UploadService.timestamp = out.lastModified();
                        } catch (IOException e) {
                            // A failed timestamp write is rethrown unchecked.
                            throw new RuntimeException(e);
                        }
                        int autoTarget = AppStorage.getIntPref(2131755234);
                        // Setting 2131755234: 1 targets NEW, 2 MASTER, and any other value
                        // UNDEFINED, which brings up the label picker when labels are on.
                        String processingLabel;
                        if (autoTarget != 1) {
                            if (autoTarget != 2) {
                                processingLabel = "UNDEFINED";
                            } else {
                                Toast.makeText(this, "Target MASTER", Toast.LENGTH_LONG).show();
                                processingLabel = "MASTER";
                            }
                        } else {
                            Toast.makeText(this, "Target NEW", Toast.LENGTH_LONG).show();
                            processingLabel = "NEW";
                        }
                        uploadImages(statusText1, false, "AutoSend", processingLabel, false, null, false);
                    }
                }
            } else if (id == 2131296378) {
                UploadService.verbose = true;
                Toast.makeText(this, "Resetting error and retrying", Toast.LENGTH_LONG).show();
            } else if (id == 2131296371) {
                UploadService service;
                // Refused while the bound service has a current job; otherwise confirmed first.
                if (serviceBound && (service = this.uploadService) != null && service.currentJob != null) {
                    Toast.makeText(this, "Background Send is busy\nTry again later", Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Clear Stored Tasks");
                    builder.setMessage("Do you really want Clear Stored Tasks?\nThis cannot be undone.");
                    builder.setNegativeButton("Yes", new MainDialogListener(this, 5));
                    builder.setPositiveButton("No", new PlainDialogListener(2));
                    builder.show();
                }
            } else if (id == 2131296370) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Clear Labels");
                builder.setMessage("Do you really want Clear Labels?\nThis cannot be undone.");
                builder.setNegativeButton("Yes", new MainDialogListener(this, 6));
                builder.setPositiveButton("No", new PlainDialogListener(3));
                builder.show();
            } else if (id == 2131296379) {
                if (UploadService.busy) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("AutoSend active");
                    builder.setMessage("Cannot stop Background Send.");
                    builder.setPositiveButton("OK", new PlainDialogListener(4));
                    builder.show();
                } else {
                    UploadService service = this.uploadService;
                    // Start and bind only when nothing is bound or binding; API 26+ takes the
                    // ContextCompat.startForegroundService path, older versions startService. Stop only when bound and idle:
                    // unbind first, then clear the service wake lock and poll callback, stop the
                    // service and drop both references.
                    if (service == null && !serviceBound && !serviceBinding) {
                        Intent intent = new Intent(this, UploadService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(this, intent);
                        } else {
                            startService(intent);
                        }
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    } else if (serviceBound && service != null) {
                        if (service.currentJob == null) {
                            unbindService(serviceConnection);
                            WakeLockCounter serviceWakeLock = UploadService.wakeLock;
                            if (serviceWakeLock != null) {
                                serviceWakeLock.forceRelease();
                            }
                            UploadService.wakeLockActive = false;
                            service.handler.removeCallbacks(service.pollRunnable);
                            service.stopForeground(true);
                            service.stopSelf();
                            serviceBound = false;
                            this.uploadService = null;
                        } else {
                            Toast.makeText(this, "Background Send is busy\nTry again later", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                updateToolbar();
            } else if (id == 2131296372) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Exit");
                // The exit warning lists the stored task count and, online with the service, notes
                // that tasks are being processed.
                if (getStoredTaskCount() > 0) {
                    sourcePath = "\n\nQueue coontains still " + getStoredTaskCount() + " stored task(s).";
                    if (this.uploadService != null && AppStorage.getIntPref(2131755290) == 1) {
                        sourcePath = sourcePath + "\n\nBackground Send is running and processing tasks.";
                    }
                }
                builder.setMessage("Do you really want to close PixQR?\nAll services will be stopped." + sourcePath);
                builder.setNegativeButton("Yes", new MainDialogListener(this, 7));
                builder.setPositiveButton("No", new PlainDialogListener(5));
                builder.show();
            } else if (id == 2131296411) {
                // Earlier folder grants are released before the picker opens.
                for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
                    getContentResolver().releasePersistableUriPermission(permission.getUri(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, 10003);
            } else if (id == 2131296388) {
                checkInternet(phonePicker, new ConnectivityRunnable(0), false);
            } else if (id == 2131296413) {
                showLicenseDialog(false);
            } else if (id == 2131296397) {
                // Gallery types 1, 2 and 3, then online (1) and offline (2) mode; each change
                // refreshes the toolbar.
                AppStorage.putIntPref(2131755258, 1);
                updateToolbar();
            } else if (id == 2131296399) {
                AppStorage.putIntPref(2131755258, 2);
                updateToolbar();
            } else if (id == 2131296398) {
                AppStorage.putIntPref(2131755258, 3);
                updateToolbar();
            } else if (id == 2131296376) {
                AppStorage.putIntPref(2131755290, 1);
                updateToolbar();
            } else if (id == 2131296377) {
                AppStorage.putIntPref(2131755290, 2);
                updateToolbar();
            } else if (id == 2131296375) {
                askSendSaves();
            } else if (id == 2131296412) {
                try {
                    if (AppStorage.getIntPref(2131755385) == 0) {
                        ToastUtils.show(phonePicker, "Turn on Watermark in settings", false);
                        return super.onOptionsItemSelected(item);
                    }
                    int counter = 0;
                    for (int p = 0; p < photoAdapter.items.size(); p++) {
                        if (photoAdapter.isSelected(p)) {
                            if (counter == 0) {
                                sourcePath = photoAdapter.getItem(p).path;
                            }
                            counter++;
                        }
                    }
                    if (counter == 1) {
                        File imagePath = new File(sourcePath);
                        Bitmap bitmap = UploadTask.composeWatermark(imagePath);
                        File outputDir = new File(AppStorage.getStorageDirectory("Watermark", false).getPath());
                        File outputFile = new File(outputDir, imagePath.getName());
                        FileOutputStream out = new FileOutputStream(outputFile.getPath());
                        bitmap.compress(Bitmap.CompressFormat.JPEG, AppStorage.getIntPref(2131755387), out);
                        out.close();
                        Uri fileUri = FileProvider.getUriForFile(this, getPackageName(), outputFile);
                        Intent intent = new Intent().setAction(Intent.ACTION_SEND);
                        intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", getPackageName());
                        intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        Context context = this;
                        Activity callingActivity;
                        // Walks ContextWrapper base contexts until an Activity turns up; this
                        // activity matches on the first step.
                        while (true) {
                            if (!(context instanceof ContextWrapper)) {
                                callingActivity = null;
                                break;
                            }
                            if (context instanceof Activity) {
                                callingActivity = (Activity) context;
                                break;
                            }
                            context = ((ContextWrapper) context).getBaseContext();
                        }
                        if (callingActivity != null) {
                            ComponentName componentName = callingActivity.getComponentName();
                            intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName);
                            intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName);
                        }
                        ArrayList<Uri> uris;
                        if (fileUri != null) {
                            uris = new ArrayList<>();
                            uris.add(fileUri);
                        } else {
                            uris = null;
                        }
                        intent.setType("text/html");
                        if (uris != null && uris.size() > 1) {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            intent.setClipData(ClipData.newRawUri(null, uris.get(0)));
                        } else {
                            intent.setAction(Intent.ACTION_SEND);
                            if (uris != null && !uris.isEmpty()) {
                                intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) uris.get(0));
                                intent.setClipData(ClipData.newRawUri(null, uris.get(0)));
                            } else {
                                intent.removeExtra(Intent.EXTRA_STREAM);
                                intent.setClipData(null);
                                intent.setFlags(intent.getFlags() & ~Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        startActivity(intent.setAction(Intent.ACTION_VIEW).setDataAndType(fileUri, "image/*")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        outputFile.deleteOnExit();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Please select only one image.");
                        builder.setPositiveButton("OK", new PlainDialogListener(6));
                        builder.show();
                    }
                } catch (Exception ex) {
                    AppLog.logError(logTag, "Cannot preview watermark, check settings", ex);
                    ToastUtils.show(phonePicker, "Cannot preview watermark, check settings", false);
                }
            } else if (id == 2131296415) {
                // Folder toggle: going to QR codes snapshots the photo selection and relabels send
                // with ⏎; coming back restores the label, reloads and then restores the snapshot.
                if (AppStorage.currentFolder.equalsIgnoreCase("Photos")) {
                    photoAdapter.snapshotSelection("qrcodes-switch");
                    AppStorage.currentFolder = "QRCodes";
                    this.sendButton.setText("\u23ce");
                    photoAdapter.deselectAll();
                    updateSelectionCount();
                    recyclerView.swapAdapter(photoAdapter, false);
                    reloadImages(-1);
                } else {
                    AppStorage.currentFolder = "Photos";
                    if (AppStorage.getIntPref(2131755321) == 0) {
                        this.sendButton.setText("Send NEW");
                    } else {
                        this.sendButton.setText("Send MASTER");
                    }
                    photoAdapter.deselectAll();
                    updateSelectionCount();
                    recyclerView.swapAdapter(photoAdapter, false);
                    reloadImages(-1);
                    photoAdapter.restoreSelection("qrcodes-switch", false);
                    updateSelectionCount();
                }
            } else if (id == 2131296393) {
                GalleryFragment fragment = galleryFragment;
                BaseBundle state = fragment.savedState;
                if (state != null) {
                    GalleryFragment.publicPosition = state.getInt("publicPosition");
                }
                MainActivity activity = (MainActivity) fragment.getActivity();
                if (activity != null) {
                    ArrayList activityPhotos = activity.photoList;
                    if (activityPhotos != null) {
                        fragment.items = activityPhotos;
                        fragment.photoAdapter = activity.photoAdapter;
                        new Handler(Looper.getMainLooper()).postDelayed(() -> fragment.showImages(fragment.items, fragment.photoAdapter, GalleryFragment.publicPosition), 250L);
                    }
                }
            } else if (id == 2131296396) {
                // The keep-original question, rename and label actions in fullscreen act on the
                // pager's current item with the fragment's adapter.
                GalleryFragment fragment = galleryFragment;
                fragment.activity.askKeepOriginal(fragment.pager.getCurrentItem(), fragment.photoAdapter, false);
            } else if (id == 2131296394) {
                GalleryFragment fragment = galleryFragment;
                fragment.activity.askRename(fragment.pager.getCurrentItem(), fragment.photoAdapter, true);
            } else if (id == 2131296395) {
                GalleryFragment fragment = galleryFragment;
                fragment.activity.assignLabelFromImage(fragment.pager.getCurrentItem(), fragment.photoAdapter, "AssignLabel-QRFullscreen");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unbinds when setting 2131755220 is on and the service is bound, stops the poll loop, and
     * sets resumed to false.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (AppStorage.getBooleanPref(2131755220) && serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        resumed = false;
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        IntentLauncher launcher = intentLauncher;
        // Time since the launcher's request, used to tell a shown prompt from one answered without
        // a prompt.
        long duration = System.currentTimeMillis() - launcher.requestTime;
        if (requestCode == 102) {
            // a denial this fast means the system did not show the prompt
            if (duration < 250L) {
                // Pending type 5 relaunches the launcher's intent; type 3 opens the battery
                // optimisation settings.
                if (IntentLauncher.pendingType == 5) {
                    launcher.launch();
                }
                if (IntentLauncher.pendingType == 3) {
                    launcher.startForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 2);
                }
            }
            return;
        }
        if (requestCode == 100) {
            // Only the READ_EXTERNAL_STORAGE entry matters here; a granted result reloads
            // the images.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.show(phonePicker, "Permission granted, loading images", false);
                        reloadImages(-1);
                    } else {
                        ToastUtils.show(phonePicker, storageWarning, false);
                    }
                }
            }
        }
    }

    /**
     * menuRes 0 forces updateToolbar to re-inflate. A MainActivityTask runs after 1 s, the poll
     * loop starts after 1 s, and the license check runs on a background thread, followed by
     * showLicenseDialog(true) when a local license status exists.
     */
    @Override
    public final void onResume() {
        super.onResume();
        menuRes = 0;
        MainActivityTask postResumeRunnable = new MainActivityTask(this, 0);
        new Handler().postDelayed(postResumeRunnable, 1000L);
        resumed = true;
        handler.postDelayed(pollRunnable, 1000L);
        if (AppStorage.getLocalStringPref(2131755127).equalsIgnoreCase("")) {
            runBackgroundCheck("OnResume", "CallShowLicense");
        } else {
            runBackgroundCheck("OnResume", null);
            showLicenseDialog(true);
        }
    }

    /**
     * Only fullscreenOpen is saved; the selection relies on the snapshot openFullscreen takes.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("fullscreen_open", fullscreenOpen);
    }

    /**
     * Encodes galleryUrl into a 512 by 512 QR, saves it as Temp/QR.jpg at quality 95, scans it
     * into the media store and shows it in a dialog whose buttons depend on mode. mode doubles as
     * text: "QRViewer…" shows the code alone, "QRPriority…" describes the pending stored task, and
     * other values are printed as the sent count, as onPostExecute passes "3" for three images.
     */
    public final View showQrCode(String galleryUrl, String mode, UploadTask task) {
        File qrFile = null;
        try {
            Bitmap bitmap = new BarcodeEncoder().encodeBitmap(galleryUrl, BarcodeFormat.QR_CODE, 512, 512);
            qrFile = new File(AppStorage.getStorageDirectory("Temp", false), "QR.jpg");
            FileOutputStream stream = new FileOutputStream(qrFile.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            stream.close();
            FileUtils.scanMediaFile(qrFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("QR Code");
        View view = getLayoutInflater().inflate(2131492939, null);
        view.setDrawingCacheEnabled(true);
        // Exactly "QRPriority": the view stays off the builder and the dialog is not shown,
        // because onPreExecute embeds the returned view.
        if (!mode.equalsIgnoreCase("QRPriority")) {
            builder.setView(view);
        }
        ImageView previewImage = view.findViewById(2131296587);
        ImageView qrImage = view.findViewById(2131296733);
        TextView statusText = view.findViewById(2131296894);
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        Date date = new Date();
        if (mode.startsWith("QRViewer")) {
            statusText.setText("QR Viewer");
            statusText.setVisibility(View.GONE);
            View infoText = view.findViewById(2131296901);
            if (infoText != null) {
                infoText.setVisibility(View.GONE);
            }
            qrImage.setVisibility(View.GONE);
            // In viewer mode the QR goes into the preview slot and the separate QR image is
            // hidden.
            qrImage = previewImage;
        } else if (!mode.startsWith("QRPriority") && uploadService == null) {
            statusText.setText("Success\n" + mode + " Image(s) sent\n" + date.toString());
        } else {
            if (uploadService != null) {
                // A bound service means the task was queued; without it, the task is still to be
                // queued.
                statusText.setText("Background upload active\n" + pendingStoredTask.files.size() + " Image(s) queued\n" + date.toString());
            } else {
                statusText.setText("QRPriority active\n" + pendingStoredTask.files.size() + " Image(s) to queue\n" + date.toString());
            }
            try {
                // Only index 0 matters: task.firstFilePath becomes the first queued file.
                for (int i = 0; i < pendingStoredTask.files.size(); i++) {
                    if (i == 0) {
                        task.firstFilePath = pendingStoredTask.files.get(i);
                    }
                }
                // preview from a temp copy so the queued file can move meanwhile
                File coverFile = new File(task.firstFilePath);
                if (coverFile.exists()) {
                    File tempCopy = new File(AppStorage.getStorageDirectory("Temp", false), coverFile.getName());
                    FileUtils.copyFile(coverFile, tempCopy);
                    task.firstFilePath = tempCopy.getAbsolutePath();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        boolean isViewer = mode.startsWith("QRViewer");
        DiskCacheStrategy cacheStrategy = DiskCacheStrategy.NONE;
        if (!isViewer) {
            Glide.with(this).load(task.firstFilePath).diskCacheStrategy(cacheStrategy)
                    .skipMemoryCache(true).apply(new RequestOptions().fitCenter()).into(previewImage);
        }
        // Target for the QR: normally qrImage; while AutoSend is busy and no cover path exists,
        // the preview slot is used instead.
        if (UploadService.busy) {
            if (task != null) {
                String coverPath = task.firstFilePath;
                if (coverPath != null && !coverPath.equalsIgnoreCase("")) {
                    previewImage = qrImage;
                }
            }
        } else {
            previewImage = qrImage;
        }
        if (qrFile != null) {
            String absolutePath = qrFile.getAbsolutePath();
            Glide.with(this).load(absolutePath)
                    .diskCacheStrategy(cacheStrategy).skipMemoryCache(true).apply(new RequestOptions().fitCenter()).into(previewImage);
        }
        // queueNow holds for "QRPriorityPre" with a bound service in online mode, and relabels
        // Queue as OK.
        boolean queueNow = mode.startsWith("QRPriorityPre") && uploadService != null && AppStorage.getIntPref(2131755290) == 1;
        // Other modes get Send SMS when 2131755219 is on and SMS is off, plus DeferredSave
        // listeners on the positive button and on cancel. Offline priority mode gets Queue or OK
        // and, for "QRPriorityPre off", a Cancel. Online priority mode gets "Send never shown"
        // without the service, plus Queue or OK.
        if (!mode.startsWith("QRPriority")) {
            if (!mode.startsWith("QRViewer") && AppStorage.getBooleanPref(2131755219) && !AppStorage.getBooleanPref(2131755226)) {
                builder.setNegativeButton("Send SMS", new SendSmsClickListener(this, view, date, format, galleryUrl, mode, task));
            }
            builder.setPositiveButton(2131755013, new DeferredSaveClickListener(this, mode, view, date, format));
            builder.setOnCancelListener(new DeferredSaveCancelListener(this, mode, view, date, format));
        } else if (AppStorage.getIntPref(2131755290) == 2) {
            builder.setTitle("QR Code :-)");
            String positiveText = queueNow ? "OK" : "Queue";
            builder.setPositiveButton(positiveText, new QueueSaveClickListener(this, queueNow, mode, view, date, format, 0));
            if (mode.startsWith("QRPriorityPre off")) {
                builder.setNeutralButton("Cancel", new MainDialogListener(this, 1));
            }
            builder.setOnCancelListener(new CancelTaskListener(this, queueNow, 0));
        } else {
            builder.setTitle("QR Code ;-)");
            if (uploadService == null) {
                builder.setPositiveButton("Send never shown", new MainDialogListener(this, 2));
            }
            builder.setNegativeButton(queueNow ? "OK" : "Queue", new QueueSaveClickListener(this, queueNow, mode, view, date, format, 1));
            builder.setOnCancelListener(new CancelTaskListener(this, queueNow, 1));
        }
        if (!mode.equalsIgnoreCase("QRPriority")) {
            AlertDialog dialog = builder.create();
            // The show listener gets the same mode, date and format as the buttons.
            dialog.setOnShowListener(new DialogShowListener(this, queueNow, dialog, mode, view, date, format));
            dialog.show();
        }
        return view;
    }

    /**
     * Sets galleryParams to null first, so a missing or unreadable file leaves it null;
     * uploadImages treats null or unpopulated params as a request for new ones.
     */
    public final void loadGalleryLabel(String labelName) {
        File dir = AppStorage.getStorageDirectory("Settings", false);
        try {
            galleryParams = null;
            File newFile = new File(dir, "GalleryLabel_" + labelName + "_.json");
            BufferedReader br = new BufferedReader(new FileReader(newFile));
            String temp = br.readLine();
            galleryParams = new Gson().fromJson(temp, GalleryURLParams.class);
            br.close();
        } catch (Exception e) {
            Log.e(logTag, "Error on Load_last_URL_For_QR", e);
        }
    }

    public final void askSendSaves() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("PixQR Saves");
        builder.setMessage("Send PixQR Saves");
        builder.setNegativeButton("Yes", new MainDialogListener(this, 8));
        builder.setPositiveButton("No", new PlainDialogListener(7));
        builder.show();
    }

    /**
     * pos -1 means the fragment's public position, or 0 without a fragment. Setting 2131755230
     * resets an out-of-range pos to 0 and allows an empty list; otherwise an empty list is refused
     * and a too-large pos becomes the last index, so 7 in a list of 5 becomes 4. An open fragment
     * is reused; otherwise a new one replaces the one tagged "full" and joins the back stack.
     */
    public final void openFullscreen(ArrayList images, int pos) {
        if (pos == -1) {
            if (galleryFragment != null) {
                pos = GalleryFragment.publicPosition;
            } else {
                pos = 0;
            }
        }
        if (AppStorage.getBooleanPref(2131755230)) {
            if (images.size() <= pos) {
                pos = 0;
            }
            if (images.size() < pos) {
                Toast.makeText(this, "Image position invalid", Toast.LENGTH_LONG).show();
                pos = images.size() - 1;
            }
        } else {
            if (images.size() == 0) {
                Toast.makeText(this, "Cannot open without image", Toast.LENGTH_LONG).show();
                return;
            }
            if (images.size() <= pos) {
                Toast.makeText(this, "Image position invalid", Toast.LENGTH_LONG).show();
                pos = images.size() - 1;
            }
        }
        // Snapshot taken before showing; onCreate restores it after a restart.
        photoAdapter.snapshotSelection("fullscreen");
        if (AppStorage.getBooleanPref(2131755243) && images.size() != 0) {
            Toast.makeText(this, ((PhotoInfo) images.get(pos)).path, Toast.LENGTH_LONG).show();
        }
        GalleryFragment fragment = galleryFragment;
        if (fragment != null && fullscreenOpen) {
            fragment.showImages(images, photoAdapter, pos);
            fullscreenOpen = true;
            updateToolbar();
            return;
        }
        PhotoAdapter adapter = photoAdapter;
        GalleryFragment newFragment = new GalleryFragment(0);
        newFragment.lastPosition = -1;
        newFragment.selectedFlag = newFragment.defaultSelectedFlag = Boolean.FALSE;
        newFragment.items = images;
        GalleryFragment.publicPosition = pos;
        newFragment.selectedDrawable = getDrawable(2131231106);
        newFragment.unselectedDrawable = getDrawable(2131231105);
        newFragment.placeholderBitmap = BitmapFactory.decodeResource(getResources(), 2131230806);
        newFragment.photoAdapter = adapter;
        galleryFragment = newFragment;
        newFragment.setEnterTransition(new Fade());
        galleryFragment.setExitTransition(new Fade());
        // Every PhotoInfo in the list gets starred FALSE before the new fragment shows it.
        Iterator iterator = images.iterator();
        while (iterator.hasNext()) {
            ((PhotoInfo) iterator.next()).starred = Boolean.FALSE;
        }
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("full");
        if (oldFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(oldFragment);
            transaction.commit();
            oldFragment.onDestroy();
        }
        // Briefly false before the commit and true after it, with updateToolbar then switching to
        // the fullscreen menu.
        fullscreenOpen = false;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(2131296508, galleryFragment, "full");
        transaction.addToBackStack(null);
        transaction.commit();
        fullscreenOpen = true;
        updateToolbar();
    }

    /**
     * Type 1 scans directly, type 2 scans with review, and type 3 shows the stored scan fields for
     * review; other values do nothing. awaitingScan is reset first, so only type 2 leaves it set.
     */
    public final void startScan(int type) {
        awaitingScan = false;
        if (type != 1) {
            if (type != 2) {
                if (type == 3) {
                    ToastUtils.showScanInfo(this, AppStorage.getStringPref(2131755421), AppStorage.getStringPref(2131755419),
                            AppStorage.getStringPref(2131755420), type, new ReviewResultListener(this, 1));
                }
            } else {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.addExtra("PROMPT_MESSAGE", "Scan QR code");
                Boolean off = Boolean.FALSE;
                integrator.addExtra("BEEP_ENABLED", off);
                integrator.addExtra("SCAN_ORIENTATION_LOCKED", off);
                // CustomScannerActivity hosts the camera, with beep and orientation lock off.
                integrator.setCaptureActivity(CustomScannerActivity.class);
                integrator.initiateScan();
                awaitingScan = true;
            }
        } else {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.addExtra("PROMPT_MESSAGE", "Scan QR code");
            Boolean off = Boolean.FALSE;
            integrator.addExtra("BEEP_ENABLED", off);
            integrator.addExtra("SCAN_ORIENTATION_LOCKED", off);
            integrator.setCaptureActivity(CustomScannerActivity.class);
            integrator.initiateScan();
        }
    }

    /**
     * Parses a "Key: value;" card into Mobile, Extra Info and Sequence#, normalises the number,
     * sets the picker, optionally searches by sequence, and stores the three values for
     * setTitleText and the next UploadTask.
     */
    public final void applyScanResult(String contents) {
        String[] entries = contents.split(";");
        String mobile = "";
        String sequenceNumber = "";
        String extraInfo = "";
        for (String entry : entries) {
            String[] keyValue = entry.split(":");
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                switch (key) {
                    case "Mobile":
                        mobile = keyValue[1].trim();
                        break;
                    case "Extra Info":
                        extraInfo = keyValue[1].trim();
                        break;
                    case "Sequence#":
                        sequenceNumber = keyValue[1].trim();
                        break;
                    default:
                        break;
                }
            }
        }
        CountryCodePicker picker = phonePicker;
        picker.setCountryPreference(picker.getSelectedCountryNameCode());
        String fullNumber;
        // A leading "00" becomes "+": "0049123456" gives "+49123456".
        if (mobile.startsWith("00")) {
            fullNumber = "+" + mobile.substring(2);
        } else {
            fullNumber = mobile;
        }
        // local numbers get the configured country prefix
        if ((fullNumber.equalsIgnoreCase("") || fullNumber.startsWith("0")) && fullNumber.length() <= 10
                && !fullNumber.startsWith("00") && !fullNumber.startsWith("+")) {
            // Examples: "0123456" (at most 10 characters, leading 0) becomes the prefix plus
            // "123456", for instance "+49123456"; an empty number becomes the prefix alone;
            // "01234567890" (11 characters) and "+33123" are left as they are.
            String withoutZeros = fullNumber.replaceFirst("^0+", "");
            fullNumber = AppStorage.getStringPref(2131755280) + withoutZeros;
        }
        phonePicker.setFullNumber(fullNumber);
        picker.setCountryPreference(picker.getSelectedCountryNameCode());
        // Search mode with 2131755307 searches for the sequence number at once.
        if (AppStorage.getIntPref(2131755319) == 2 && AppStorage.getBooleanPref(2131755307) && sequenceNumber != null
                && !sequenceNumber.equalsIgnoreCase("")) {
            searchFieldSecondary.setText(sequenceNumber);
            AppStorage.putStringPref(2131755324, searchFieldSecondary.getText().toString());
            searchButton.callOnClick();
        }
        // The normalised number is stored when one was scanned, otherwise "".
        String storedMobile = !mobile.equalsIgnoreCase("") ? fullNumber : mobile;
        AppStorage.putStringPref(2131755421, sequenceNumber);
        AppStorage.putStringPref(2131755419, extraInfo);
        AppStorage.putStringPref(2131755420, storedMobile);
        setTitleText(title);
    }

    /**
     * The new name is typed into an EditText prefilled with the current one; RenameListener gets
     * the adapter and position as well.
     */
    public final void askRename(int pos, PhotoAdapter pA, boolean isQRInterface) {
        PhotoAdapter adapter = pA == null ? photoAdapter : pA;
        File sourceFile = new File(adapter.getItem(pos).path);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Rename '" + sourceFile.getName() + "' to:");
        EditText editTextNew = new EditText(this);
        editTextNew.setText(sourceFile.getName());
        builder.setView(editTextNew);
        builder.setPositiveButton("Rename", new RenameListener(this, editTextNew, sourceFile, adapter, pos, isQRInterface));
        builder.show();
    }

    /**
     * Renders the QR dialog view from its drawing cache, enabled in showQrCode, over background
     * colour 2131099801. It saves the result as QRCodes/<date>_QRCode.jpg at quality 95, adds it
     * to the media store, and then calls FileUtils.cleanupFolderAll on Temp.
     */
    public final void saveQrImage(View v, Date date, SimpleDateFormat dateFormat) {
        File file = new File(AppStorage.getStorageDirectory("QRCodes", false), dateFormat.format(date) + "_QRCode.jpg");
        Bitmap drawingCache = v.getDrawingCache();
        try {
            Bitmap bitmap = Bitmap.createBitmap(drawingCache.getWidth(), drawingCache.getHeight(),
                    drawingCache.getConfig());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(getResources().getColor(2131099801));
            canvas.drawBitmap(drawingCache, 0.0F, 0.0F, null);
            FileOutputStream out = new FileOutputStream(file.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        FileUtils.scanMediaFile(file);
        FileUtils.cleanupFolderAll("Temp");
    }

    /**
     * Turns the current uploadTask and a file list into a StoredTask folder under StoredTasks,
     * named by a "yyyy_MM_dd_HHmmss" timestamp: files are copied or moved in, StoredTask.json is
     * written, and pendingStoredTask is set on success. Whether or not that worked, it releases
     * the wake lock, optionally deletes unselected files and reloads the grid.
     */
    public final void storeTask(ArrayList<File> menuGalleryList, GalleryURLParams taskGallery) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        StoredTask storedTask = new StoredTask();
        storedTask.URLParams = taskGallery;
        storedTask.str_Date = dateFormat.format(new Date());
        // this.uploadTask has to be filled before the call, since its recipient, scan and label
        // fields are copied here.
        UploadTask task = this.uploadTask;
        storedTask.str_Recipient = task.mobileNumber;
        storedTask.str_FullNumberWithPlus_NOTUSED = task.fullNumberWithPlus;
        storedTask.str_Prefix = task.countryCode;
        storedTask.str_EMailRecipient = task.email;
        storedTask.bOngoing = task.started;
        storedTask.str_scanned_sequenceNumber = task.scannedSequence;
        storedTask.str_scanned_extraInfo = task.extraInfo;
        storedTask.str_scanned_mobile = task.mobile;
        storedTask.sameGalleryChoice = task.processingLabel;
        storedTask.files.clear();
        for (File file : menuGalleryList) {
            storedTask.files.add(file.getAbsolutePath());
        }
        // Non-"NEW" labels with 2131755312 on only lead to a log entry after the internet query.
        if (!this.uploadTask.processingLabel.equalsIgnoreCase("NEW") && AppStorage.getBooleanPref(2131755312)) {
            if (checkInternet(phonePicker, new ConnectivityRunnable(1), true)) {
                AppLog.logError(logTag, "Existence check is obsolete", null);
            }
        }
        Gson gson = new Gson();
        int i = 0;
        File storedTasksFolder = AppStorage.getStorageDirectory("StoredTasks", false);
        File taskFolder = new File(storedTasksFolder, storedTask.str_Date);
        storedTask.str_FolderLocation = taskFolder.getAbsolutePath();
        AppLog.logDebug(logTag, "StoreTask: " + storedTask.str_FolderLocation);
        if (!taskFolder.exists()) {
            taskFolder.mkdirs();
        }
        // Setting 2131755229 at 1 copies; other values move, so the originals leave the gallery.
        boolean copyFiles = AppStorage.getIntPref(2131755229) == 1;
        try {
            ArrayList<String> newTaskFileList = new ArrayList<>();
            for (String file : storedTask.files) {
                File org = new File(file);
                File dst = new File(taskFolder, org.getName());
                if (copyFiles) {
                    FileUtils.copyFile(org, dst);
                } else {
                    FileUtils.moveFile(org, dst);
                }
                newTaskFileList.add(dst.getAbsolutePath());
            }
            // org_files keeps the original paths, and files the new ones inside the task folder.
            storedTask.org_files = storedTask.files;
            storedTask.files = newTaskFileList;
            String json = gson.toJson(storedTask);
            File taskFile = new File(taskFolder, "StoredTask.json");
            Writer fileWriter = new FileWriter(taskFile);
            fileWriter.write(json);
            fileWriter.flush();
            fileWriter.close();
            // Updated only after the JSON is written; any exception above clears it, and the
            // callers then stop.
            pendingStoredTask = storedTask;
        } catch (Exception e) {
            pendingStoredTask = null;
            AppLog.logError(logTag, "StoreTask failed", e);
            Toast.makeText(this, "Task could not be stored: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        try {
            AppLog.logDebug(logTag, "SaveTask wakeLock.release()");
            wakeLock.release();
        } catch (Exception e) {
            AppLog.logError(logTag, "SaveTask Error releasing wakeLock", e);
        }
        // Values 4 and 5 delete the unselected files recorded in keptFiles.
        if (AppStorage.getIntPref(2131755229) == 4 || AppStorage.getIntPref(2131755229) == 5) {
            AppLog.logDebug(logTag, "clear not selected files");
            while (true) {
                ArrayList<File> unselected = this.keptFiles;
                if (i >= unselected.size()) {
                    break;
                }
                FileUtils.deleteFile(unselected.get(i), true);
                i++;
            }
        }
        reloadImages(-1);
        updateToolbar();
    }

    /**
     * Maps setting 2131755319 to loadImages flags: 0 clears the filter, 2 reads the secondary
     * search field, and other values the primary one; phonePicker serves as the anchor view for
     * error toasts.
     */
    public final void reloadImages(int pos) {
        boolean masterMode = false;
        AppStorage.getStorageDirectory("Photos", false).getPath();
        int labelMethod = AppStorage.getIntPref(2131755319);
        boolean labelMode = true;
        if (labelMethod != 0) {
            if (AppStorage.getIntPref(2131755319) == 1 || AppStorage.getIntPref(2131755319) != 2) {
                labelMode = false;
            } else {
                labelMode = false;
                masterMode = true;
            }
        }
        loadImages(phonePicker, masterMode, labelMode, pos);
    }
}
