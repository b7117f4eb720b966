package app.events;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.prefs.AppStorage;
import mail.EmailSender;
import upload.UploadRunnable;
import qr.QrImageLoader;
import privero.app.MyApplication;
import privero.app.R;
import privero.app.api.MessageBird;
import privero.app.api.ShootProof;
import privero.app.api.SmugMug;
import privero.app.api.TransferNow;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;
import privero.app.utils.GalleryURLParams;
import privero.app.utils.StoredTask;

public final class UploadTask extends AsyncTask{

    public static final String logTag = "AsyncTaskRunner";
    public final String tagSuffix = "+mAsyncTask";
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the task, and Android throws if that thread has none. The task therefore has to be
     * constructed on a thread with a Looper. The parallel SmugMug path posts each UploadRunnable
     * to this handler rather than running it on the worker thread.
     */
    public final Handler mainHandler = new Handler();

    /**
     * Work queue with room for 128 pending runnables. This one static instance is handed to the
     * static executor below and also to the per-run executor created for parallel photo uploads,
     * so every task object in the process shares it.
     */
    public static final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue(128);
    public static final NamedThreadFactory rejectPolicy;
    public static final ThreadPoolExecutor executor;

    static
    {
        // Pool sizes follow the CPU count. With 4 cores the static pool keeps 5 core threads, can
        // grow to 9, and drops threads above the core count after 1 second idle.
        int coreCount = Runtime.getRuntime().availableProcessors();
        rejectPolicy = new NamedThreadFactory(0);
        executor = new ThreadPoolExecutor(coreCount + 1, coreCount * 2 + 1, 1, TimeUnit.SECONDS, taskQueue, rejectPolicy);
    }

    /**
     * Pause in milliseconds used by Thread.sleep after status messages in uploadFiles and
     * sendUploadLog. uploadFiles sets it to 1500 in debug mode and 400 otherwise at the start of
     * each run. Because it is static, the value chosen by the most recent run applies to every
     * task.
     */
    public static int delayMs = 1500;

    /**
     * Raw list that is cast back to File when its entries are deleted. It is read only in the
     * prefs_photos 4 and 5 branches, and only when currentTask is null.
     */
    public ArrayList cachedFiles = new ArrayList<File>();
    /**
     * Passed to the listener in onPostExecute and onCancelled. In sendUploadLog its folder
     * location decides where Upload.txt is written, and a null value means no Upload.txt is
     * written at all.
     */
    public StoredTask storedTask = null;

    //region ### Uploadlog Variables ###
    public String processingLabel = "UNDEFINED";
    /**
     * In the SmugMug path this is replaced by currentTask's URLParams whenever currentTask is set,
     * and created fresh if still null. It is then handed to CreateGallery. Its str_ fields appear
     * in the log text and its toString output is appended to both log bodies.
     */
    public GalleryURLParams URLParams = null;
    public String mobileNumber = "";
    public String countryCode = "";
    public String email = "";
    /**
     * scannedSequence, extraInfo and mobile are written to the log under the scanned data heading.
     * extraInfo and mobile are also joined onto the SmugMug gallery title through
     * FileUtils.buildFolderName.
     */
    public String scannedSequence = "";
    public String extraInfo = "";
    public String mobile = "";
    /**
     * progressDialog and statusText are optional UI targets. onProgressUpdate writes the latest
     * status line into whichever of them is non-null.
     */
    public AlertDialog progressDialog;
    public TextView statusText;
    public String fullNumberWithPlus = "";
    public String resultMessage = "";
    /**
     * Stays null unless the run reaches the success branch of uploadFiles, so on any failure the
     * listener receives null here.
     */
    public Map resultMap = null;
    //endregion

    public static StoredTask currentTask;
    /**
     * Passed straight to SmugMug.CreateGallery as its first argument.
     */
    public final Boolean quiet;
    public TaskCallback listener;
    public String firstFilePath = "";
    public String fileLog = "";

    public Boolean started = false;
    public Boolean finished = false;

    /**
     * Builds a task with quiet set to false.
     */
    public UploadTask() {
        this(false);
    }

    public UploadTask(Boolean quiet)
    {
        this.quiet = quiet;
    }

    @Override
    public final void onCancelled(Object result) {
        String logUrl = (String) result;
        AppLog.logInfo(logTag + tagSuffix, "onCancelled: " + logUrl);
        if (this.listener != null) {
            this.listener.onPostExecute(true, this, storedTask, logUrl, this.resultMap);
        }
    }

    @Override
    public final Object doInBackground(Object[] raw) {
        File[] files = (File[]) raw;
        return this.uploadFiles(files);
    }

    /**
     * Runs the whole job on the calling thread and returns a status string: "ok" when every step
     * succeeds, otherwise the first failure message or an exception message. Several early returns
     * skip the Temp cleanup, the elapsed-time report and sendUploadLog. Only a failed gallery
     * creation or a caught exception falls through to the common ending.
     */
    public final String uploadFiles(File... files)
    {
        String methodName = logTag + "+doInBackground";

        // Pause length is chosen per run. Debug mode gives 1500 ms between visible messages,
        // normal mode 400 ms.
        if (AppStorage.getBooleanPref(R.string.prefs_debug))
        {
            delayMs = 1500;
        }
        else
        {
            delayMs = 400;
        }

        // Start of the timing that is reported as elapsed seconds near the end of the run.
        long startTime = System.currentTimeMillis();

        fileLog = "Files to process:\n";

        ArrayList<File> fileList = new ArrayList<>(Arrays.asList(files));
        // Comparison is case-insensitive on the final name only. "IMG_1.JPG" is kept, while
        // "a.jpeg" and "b.cr2" are dropped. An input with no JPEGs leaves an empty array, and the
        // run still goes on to create a gallery.
        fileList.removeIf(file -> !file.getName().toLowerCase().endsWith(".jpg"));
        files = fileList.toArray(new File[0]);

        // Lists each remaining name in fileLog. sendUploadLog later appends that text under its
        // Files heading.
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            String ucName = file.getName().toLowerCase();

            if (ucName.endsWith(".cr2") || ucName.endsWith(".cr3"))
            {
                throw new RuntimeException("RAW files are not supported");
            }

            fileLog = fileLog + file.getName() + "\n";
        }

        fileLog = fileLog + "Processing:\n";

        try
        {
            // The check receives the number of files left after filtering. Any reply other than
            // "ok" (ignoring case), or any exception thrown by the check, ends the run before a
            // gallery exists. The returned string carries the reply or the exception text, and no
            // upload log is written.
            String licResult = FileUtils.runPixQrCheck(files.length,1, "AsyncRunner", null);
            AppLog.logInfo(logTag, "licCheck doInBackground: " + licResult);
            if(!licResult.equalsIgnoreCase("ok"))
            {
                return "chk failed => Reply: " + licResult;
            }
        }
        catch (Exception e)
        {
            return "chk failed => Exception: " + e;
        }

        // Backend 2 shows the prefs_shootproof_gallery name and backend 3 shows
        // prefs_smugmug_name. Any other value shows a plain message.
        if (AppStorage.getIntPref(R.string.prefs_backend) == 2)
        {
            publishProgress(new String[]{"Creating gallery: " + AppStorage.getStringPref(R.string.prefs_shootproof_gallery)});
        }
        else if (AppStorage.getIntPref(R.string.prefs_backend) == 3)
        {
            publishProgress(new String[]{"Creating gallery: " + AppStorage.getStringPref(R.string.prefs_smugmug_name)});
        }
        else
        {
            publishProgress(new String[]{"Creating gallery"});
        }

        // Shallow copy of the array, so the original File references can be put back after the
        // overlay copies are deleted further down.
        File[] originalList = files.clone();
        ArrayList<File> watermarkList = new ArrayList<>();

        // A watermark mode of 0 turns this step off. Mode 501 only rotates and recompresses each
        // photo, so it is allowed to run without an overlay file. Any other mode whose overlay
        // file is missing returns "Watermark file not set" before anything is uploaded.
        if (AppStorage.getIntPref(R.string.prefs_watermark) != 0)
        {
            publishProgress(new String[]{"Processing images: " + files.length});

            File file = new File(AppStorage.getStringPref(R.string.prefs_watermark_file));

            if (file.exists() || AppStorage.getIntPref(R.string.prefs_watermark) == 501) {
                AppLog.logInfo(logTag, "apply Watermark, override file list: " + files.length);

                int fFiles = files.length;

                for (File item : files) {
                    // Counts down while posting. With 3 files the messages read 3, 2, 1, because
                    // the value is posted before the decrement.
                    publishProgress(new String[]{"Processing images: " + fFiles--});
                    // Each copy goes into the Watermark storage folder under the photo's own name.
                    // If a file of that name already exists there, it is reused as is and not
                    // rendered again.
                    file = new File(AppStorage.getStorageDirectory("Watermark", false).getPath());
                    File watermarkFile = new File(file, item.getName());

                    if (watermarkFile.exists()) {
                        watermarkList.add(watermarkFile);
                        // deleteOnExit only registers the file for removal when the VM exits. The
                        // copies are deleted explicitly after a successful upload.
                        watermarkFile.deleteOnExit();
                    } else {
                        MyApplication.appContext.getResources();
                        // composeWatermark returns null when BitmapFactory cannot decode the
                        // photo. A second attempt follows, and if that also fails the untouched
                        // photo is copied in its place, so each input still yields one entry in
                        // watermarkList.
                        Bitmap bmp = composeWatermark(item);

                        if (bmp != null) {
                            try (FileOutputStream out = new FileOutputStream(watermarkFile.getPath())) {
                                // JPEG quality comes from prefs_watermark_quality, on the 0 to 100
                                // scale that Bitmap.compress expects.
                                bmp.compress(Bitmap.CompressFormat.JPEG, AppStorage.getIntPref(R.string.prefs_watermark_quality), out);
                                watermarkList.add(watermarkFile);
                                watermarkFile.deleteOnExit();
                                AppLog.logInfo(logTag, "Watermark available (A): " + watermarkFile.exists() + " - " + watermarkFile.getPath());
                            } catch (IOException e) {
                                // Rethrown as RuntimeException. This block runs before the try
                                // that turns exceptions into result messages, so the exception
                                // leaves uploadFiles.
                                AppLog.logError(methodName, "Watermark Compress A exception", e);
                                throw new RuntimeException(e);
                            }
                        } else {
                            AppLog.logInfo(logTag, "bmp == NULL - retry: " + item.getPath());
                            MyApplication.appContext.getResources();
                            bmp = composeWatermark(item);

                            if (bmp != null) {
                                AppLog.logInfo(logTag, "bmp != NULL - SUCCESS AFTER retry (B): " + item.getPath());

                                try (FileOutputStream out = new FileOutputStream(watermarkFile.getPath())) {
                                    bmp.compress(Bitmap.CompressFormat.JPEG, AppStorage.getIntPref(R.string.prefs_watermark_quality), out);
                                    watermarkList.add(watermarkFile);
                                    watermarkFile.deleteOnExit();
                                    AppLog.logInfo(logTag, "Watermark available (B): " + watermarkFile.exists() + " - " + watermarkFile.getPath());
                                } catch (IOException e) {
                                    AppLog.logError(methodName, "Watermark Compress B exception", e);
                                    throw new RuntimeException(e);
                                }
                            } else {
                                AppLog.logError(logTag, "bmp == NULL - AFTER retry: " + item.getPath(), null);

                                try {
                                    FileUtils.copyFile(item, watermarkFile);
                                    watermarkList.add(watermarkFile);
                                    watermarkFile.deleteOnExit();
                                } catch (IOException e) {
                                    AppLog.logError(methodName, "Watermark copy after NULL exception", e);
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                }

                // From here on the copies stand in for the photos. Every branch of the loop adds
                // exactly one entry or throws, so the count and order match the originals.
                files = watermarkList.toArray(new File[watermarkList.size()]);
                AppLog.logInfo(logTag, "apply Watermark, override file list after loop: " + files.length);
                publishProgress(new String[]{"Creating gallery"});
            } else {
                return "Watermark file not set";
            }
        }

        // Used only by the ShootProof path, which covers backend values other than 2 and 3.
        ShootProof shootProof = new ShootProof();

        try
        {
            // Each backend branch replaces this map. The common code after the branches treats an
            // empty "id" as a failed gallery and reads "url" for messages, the clipboard and the
            // log.
            Map<String, String> resultMap = new HashMap<String, String>();

            if (AppStorage.getIntPref(R.string.prefs_backend) == 2)
            {
                TransferNow _TransferNow = new TransferNow();
                _TransferNow.apiKey = AppStorage.getStringPref(R.string.prefs_transfernow_api_key);
                String password = "";

                // Password rule for this backend: with geoprotect on and text messaging off, only
                // geo mode 2 gives a password, the predefined one. Otherwise
                // prefs_shootproof_password picks it. Mode 2 is predefined, mode 3 takes the last
                // four digits and mode 4 the last three, after every occurrence of countryCode is
                // removed from mobileNumber. For example, "+4917612345678" with "+49" becomes
                // "17612345678", which gives "5678" in mode 3 or "678" in mode 4. A shorter
                // remainder is used whole.
                if (AppStorage.getBooleanPref(R.string.prefs_geoprotect) && !AppStorage.getBooleanPref(R.string.prefs_txtmessage))
                {
                    int geoMode = AppStorage.getIntPref(R.string.prefs_geoprotect_mode);

                    if (geoMode > 1)
                    {
                        switch (geoMode)
                        {
                            case 2: //Predefined
                                password = AppStorage.getStringPref(R.string.prefs_geoprotect_password);
                                break;
                        }
                    }
                }
                else
                {
                    int password_protection = AppStorage.getIntPref(R.string.prefs_shootproof_password);

                    if (password_protection > 1)
                    {
                        switch (password_protection)
                        {
                            case 2: //Predefined
                                password = AppStorage.getStringPref(R.string.prefs_shootproof_password_predef);
                                break;
                            case 3: //Last 4 digits - phone
                                password = mobileNumber.replace(countryCode, "");
                                if (password.length() >= 4)
                                {
                                    password = password.substring(password.length() - 4, password.length());
                                }
                                break;
                            case 4: //Last 3 digits of phone
                                password = mobileNumber.replace(countryCode, "");
                                if (password.length() >= 3)
                                {
                                    password = password.substring(password.length() - 3, password.length());
                                }
                                break;
                            default:
                                password = "";
                                break;
                        }
                    }
                }

                // uploadFileList uses the prefs_shootproof_gallery name as the transfer name and
                // fills lastResult with the files and their multipart parts. The calls below must
                // run in order: every part of a file, then completeFile for that file, and
                // completeTransfer after all files. Progress reads, for example, "Uploading photo
                // 2 / 5 [3 / 4]".
                resultMap = _TransferNow.uploadFileList(AppStorage.getStringPref(R.string.prefs_shootproof_gallery), password, files);

                if (!resultMap.get("id").equalsIgnoreCase(""))
                {
                    for (int fileIndex = 0; fileIndex < _TransferNow.lastResult.files.size(); fileIndex++)
                    {
                        TransferNow.fileRes file = _TransferNow.lastResult.files.get(fileIndex);
                        fileLog = fileLog + file.name + "\n";

                        for (int partIndex = 0; partIndex < file.multipartUpload.parts.size(); partIndex++)
                        {
                            publishProgress(new String[]{"Uploading photo " + (fileIndex + 1) + " / " + _TransferNow.lastResult.files.size() + " [" + (partIndex +1)+" / " + file.multipartUpload.parts.size() + "]\n" + file.name});
                            Thread.sleep(10);
                            _TransferNow.uploadFilePart(file, file.multipartUpload.parts.get(partIndex));
                        }

                        _TransferNow.completeFile(file);
                    }

                    _TransferNow.completeTransfer();
                }
            }
            else if (AppStorage.getIntPref(R.string.prefs_backend) == 3)
            {
                // Credentials and options come from preferences. The debug and log flags are
                // passed as 1 or 0, and prefs_multi as the raw thread setting.
                SmugMug smugMug = new SmugMug();
                smugMug.setApiKey(AppStorage.getStringPref(R.string.prefs_smugmug_api_key));
                smugMug.setApiKeySecret(AppStorage.getStringPref(R.string.prefs_smugmug_api_key_secret));
                smugMug.setAccToken(AppStorage.getStringPref(R.string.prefs_smugmug_acc_token));
                smugMug.setAccTokenSecret(AppStorage.getStringPref(R.string.prefs_smugmug_acc_token_secret));

                smugMug.nick = AppStorage.getStringPref(R.string.prefs_smugmug_nick);
                smugMug.username = AppStorage.getStringPref(R.string.prefs_smugmug_username);
                smugMug.prefs_debug = AppStorage.getBooleanPref(R.string.prefs_debug) ? 1 : 0;
                smugMug.prefs_log = AppStorage.getBooleanPref(R.string.prefs_log) ? 1 : 0;
                smugMug.prefs_multi = AppStorage.getIntPref(R.string.prefs_smugmug_multi);

                String password = "";

                if (AppStorage.getBooleanPref(R.string.prefs_geoprotect) && !AppStorage.getBooleanPref(R.string.prefs_txtmessage))
                {
                    int geoMode = AppStorage.getIntPref(R.string.prefs_geoprotect_mode);

                    if (geoMode > 1)
                    {
                        switch (geoMode)
                        {
                            case 2: //Predefined
                                password = AppStorage.getStringPref(R.string.prefs_geoprotect_password);
                                break;
                        }
                    }
                }
                else
                {
                    int password_protection = AppStorage.getIntPref(R.string.prefs_shootproof_password);

                    if (password_protection > 1)
                    {
                        switch (password_protection) {
                            case 2: //Predefined
                                password = AppStorage.getStringPref(R.string.prefs_shootproof_password_predef);
                                break;
                            case 3: //Last 4 digits - phone
                                password = mobileNumber.replace(countryCode, "");
                                if (password.length() >= 4) {
                                    password = password.substring(password.length() - 4, password.length());
                                }
                                break;
                            case 4: //Last 3 digits of phone
                                password = mobileNumber.replace(countryCode, "");
                                if (password.length() >= 3) {
                                    password = password.substring(password.length() - 3, password.length());
                                }
                                break;
                            default:
                                password = "";
                                break;
                        }
                    }
                }

                // without a scan sequence the timestamp labels get no sequence id
                boolean noSequence = AppStorage.getIntPref(R.string.prefs_scan_type) == 0;
                String setSUID = AppStorage.getStringPref(R.string.prefs_scan_sequence);

                if (noSequence)
                {
                    setSUID = "";
                }

                String actGalleryName = AppStorage.getStringPref(R.string.prefs_smugmug_folder);
                // The gallery name is the timestamp label built from prefs_smugmug_folderformat
                // and setSUID, followed by prefs_smugmug_folder and trimmed. Any "{uid}" text is
                // then removed. An empty result falls back to a fixed default.
                actGalleryName = (FileUtils.formatTimestampLabel(R.string.prefs_smugmug_folderformat, setSUID) + AppStorage.getStringPref(R.string.prefs_smugmug_folder)).trim();

                String actUserTitle = AppStorage.getStringPref(R.string.prefs_smugmug_name);
                String titleTimestampPrefix = FileUtils.formatTimestampLabel(R.string.prefs_smugmug_nameformat, setSUID);
                String titleExtra = FileUtils.buildFolderName(this.extraInfo, this.mobile, " ");

                // The title is the timestamp label from prefs_smugmug_nameformat, then
                // prefs_smugmug_name, then the extraInfo/mobile text, trimmed. An empty result
                // becomes "Gallery".
                actUserTitle = (titleTimestampPrefix + AppStorage.getStringPref(R.string.prefs_smugmug_name) + titleExtra).trim();

                actGalleryName = actGalleryName.replace("{uid}", "").trim();

                if (actGalleryName.equalsIgnoreCase(""))
                {
                    actGalleryName = "PixQR";
                }

                if (actUserTitle.equalsIgnoreCase(""))
                {
                    actUserTitle = "Gallery";
                }

                // A non-null static currentTask overrides any URLParams already set on this task.
                if(currentTask != null)
                    this.URLParams = currentTask.URLParams;

                if (this.URLParams == null)
                    this.URLParams = new GalleryURLParams();

                // CreateGallery receives this task and the URLParams object. The returned map is
                // kept as the run's resultMap even if gallery creation failed, so the empty-id
                // check further down sees it.
                Map<String, String> smResult = smugMug.CreateGallery(quiet, actUserTitle, actGalleryName, password,
                        AppStorage.getStringPref(R.string.prefs_smugmug_icon),
                        AppStorage.getStringPref(R.string.prefs_upload_eid_origin),
                        AppStorage.getStringPref(R.string.prefs_upload_wuid),
                        AppStorage.getStringPref(R.string.prefs_origin), this.processingLabel, URLParams, false, this);

                resultMap = smResult;

                if (!smResult.get("id").equalsIgnoreCase(""))
                {
                    publishProgress(new String[]{"Preparing Upload"});

                    // When enabled, a QR image of the gallery URL is saved as Temp/QR.jpg,
                    // registered with the media scanner and appended as the last file, so it is
                    // uploaded with the photos. Any failure is only printed, and the upload goes
                    // on without it.
                    if (AppStorage.getBooleanPref(R.string.prefs_openqrimage) && (AppStorage.getBooleanPref(R.string.prefs_geoprotect) || AppStorage.getBooleanPref(R.string.prefs_showqr)))
                    {
                        try
                        {
                            Bitmap bmp = QrImageLoader.generate(smResult.get("url"));
                            File qrFile = new File(AppStorage.getStorageDirectory("Temp", false), "QR.jpg");
                            FileOutputStream out = new FileOutputStream(qrFile.getPath());
                            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
                            out.close();
                            FileUtils.scanMediaFile(qrFile);

                            File[] newFiles = new File[files.length + 1];

                            System.arraycopy(files, 0, newFiles, 0, files.length);
                            newFiles[newFiles.length - 1] = qrFile;
                            files = newFiles;
                        }
                        catch (Exception e){ e.printStackTrace(); }
                    }

                    // Static lists shared by all tasks. They are cleared here so the wait loop and
                    // the failure count below reflect this run only.
                    PhotoUploadTask.activeUploads.clear();
                    PhotoUploadTask.failedUploads.clear();

                    // Both pool sizes come from prefs_smugmug_multi, with 0 raised to 1. A setting
                    // of 0 still selects the sequential branch inside the loop, where the pool is
                    // not used.
                    int photoThread = AppStorage.getIntPref(R.string.prefs_smugmug_multi);
                    int photoMax = AppStorage.getIntPref(R.string.prefs_smugmug_multi);

                    if (photoThread == 0) photoThread = 1;
                    if (photoMax == 0) photoMax = 1;

                    // This local executor hides the static one. Core and maximum threads are
                    // equal, idle threads above the core count time out after 3 seconds, and it
                    // shares the static taskQueue.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(photoThread, photoMax, 3, TimeUnit.SECONDS, taskQueue, rejectPolicy);

                    for (int i = 0, len = files.length; i < len; i++)
                    {
                        File photo = files[i];

                        if (AppStorage.getIntPref(R.string.prefs_smugmug_multi) == 0)
                        {
                            fileLog = fileLog + files[i].getName() + "\n";

                            publishProgress(new String[]{"Uploading photo " + (i + 1) + " / " + files.length + "\n" + files[i].getName()});
                            Thread.sleep(10);

                            // Sequential upload passes the 1-based position and the total. The
                            // first failure returns at once with SmugMug's reason, which leaves
                            // the remaining photos, the file handling and the upload log undone.
                            if (!smugMug.uploadPhoto(files[i], (i + 1), files.length, this))
                            {
                                publishProgress(new String[]{"Failure uploading photo"});
                                this.resultMessage = "Failure uploading photo - ";
                                this.resultMessage = resultMessage + smugMug.getFailReason();
                                AppLog.logError(methodName + "+#", resultMessage, null);
                                return this.resultMessage;
                            }
                        }
                        else
                        {
                            fileLog = fileLog + files[i].getName() + "\n";

                            // Fields receive the 1-based position and the total count under the
                            // names as they stand. Each task joins activeUploads before its
                            // runnable is posted to the main handler together with the executor.
                            PhotoUploadTask photoTask = new PhotoUploadTask();
                            photoTask.api = smugMug;
                            photoTask.listener = this;
                            photoTask.albumId = i + 1;
                            photoTask.photoIndex = files.length;

                            PhotoUploadTask.activeUploads.add(photoTask);

                            UploadRunnable run = new UploadRunnable(photoTask, photo, executor);
                            mainHandler.post(run);
                        }
                    }

                    // Starts far above any realistic count, so the first pass always posts a
                    // message. After that a message appears only when the count drops, for example
                    // 5, 4, 3 photos remaining. There is no timeout: the loop polls every 10 ms
                    // for as long as activeUploads holds an entry.
                    int noOfPhotos = 1000000;

                    while (PhotoUploadTask.activeUploads.size() > 0)
                    {
                        Thread.sleep(10);

                        if (PhotoUploadTask.activeUploads.size() < noOfPhotos)
                        {
                            noOfPhotos = PhotoUploadTask.activeUploads.size();
                            publishProgress(new String[]{noOfPhotos + " photos remaining"});
                        }
                    }

                    // shutdown lets already queued work finish but accepts nothing new. It is
                    // reached only after activeUploads has emptied.
                    executor.shutdown();

                    // Any failed parallel upload ends the run with, for example, "Failure
                    // uploading photos - 2 failed". This happens before file handling and the
                    // upload log.
                    if (PhotoUploadTask.failedUploads.size() > 0)
                    {
                        this.resultMessage = "Failure uploading photos - ";
                        return this.resultMessage = resultMessage + PhotoUploadTask.failedUploads.size() + " failed";
                    }
                }
            }
            else
            {
                // The token refresh and studio lookup come before gallery creation, which uses the
                // prefs_shootproof_gallery name. Unlike the other backends, geoprotect here takes
                // priority whether or not text messaging is on.
                shootProof.refreshToken();
                shootProof.getStudioInfo();
                resultMap = shootProof.createGallery(AppStorage.getStringPref(R.string.prefs_shootproof_gallery));

                if(AppStorage.getBooleanPref(R.string.prefs_geoprotect))
                {
                    int geoMode = AppStorage.getIntPref(R.string.prefs_geoprotect_mode);

                    if (geoMode > 1)
                    {
                        String password = "";

                        switch (geoMode)
                        {
                            case 2: //Predefined
                                password = AppStorage.getStringPref(R.string.prefs_geoprotect_password);
                                break;
                        }

                        // An empty password is logged and the gallery stays unprotected. A failed
                        // setPassword returns with the service's reason before any photo is
                        // uploaded.
                        if (!password.equalsIgnoreCase(""))
                        {
                            if (!shootProof.setPassword(password))
                            {
                                publishProgress(new String[]{"Failure setting password"});
                                return this.resultMessage = "Failure setting password - " + shootProof.getFailReason();
                            }
                        }
                        else
                        {
                            AppLog.logInfo(methodName, "Password empty, so do not set password");
                        }
                    }
                }
                else
                {
                    int password_protection = AppStorage.getIntPref(R.string.prefs_shootproof_password);

                    if(password_protection > 1) {
                        String password = "";

                        switch (password_protection) {
                            case 2: //Predefined
                                password = AppStorage.getStringPref(R.string.prefs_shootproof_password_predef);
                                break;
                            case 3: //Last 4 digits - phone
                                password = mobileNumber.replace(countryCode, "");
                                if (password.length() >= 4) {
                                    password = password.substring(password.length() - 4, password.length());
                                }
                                break;
                            case 4: //Last 3 digits of phone
                                password = mobileNumber.replace(countryCode, "");
                                if (password.length() >= 3) {
                                    password = password.substring(password.length() - 3, password.length());
                                }
                                break;
                        }

                        if (!password.equalsIgnoreCase("")) {
                            if (!shootProof.setPassword(password)) {
                                publishProgress(new String[]{"Failure setting password"});
                                return this.resultMessage = "Failure setting password - " + shootProof.getFailReason();
                            }
                        } else {
                            AppLog.logInfo(methodName, "Password empty, so do not set password");
                        }
                    }
                }
            }

            // An empty id skips messaging, file handling, the upload log and the clipboard. The
            // run still reaches the pause, the Temp cleanup and the final return with "Failure
            // creating gallery".
            if (resultMap.get("id").equalsIgnoreCase(""))
            {
                publishProgress(new String[]{"Failure creating gallery"});
                this.resultMessage = "Failure creating gallery";
            }
            else
            {
                // Backends 2 and 3 uploaded their photos above, so here they only record the first
                // file path. Backend 1 uploads its cover and photos in the else branch. Any other
                // value does neither.
                if (AppStorage.getIntPref(R.string.prefs_backend) != 1)
                {
                    if (AppStorage.getIntPref(R.string.prefs_backend) == 2 || AppStorage.getIntPref(R.string.prefs_backend) == 3)
                    {
                        if (AppStorage.getIntPref(R.string.prefs_ssl_coverphoto_uid_mode) == 2)
                        {
                            new File(AppStorage.getStringPref(R.string.prefs_ssl_coverphoto_uid_pick)).getAbsolutePath();
                        }

                        for (int i = 0; i < files.length; i++)
                        {
                            if (i == 0)
                            {
                                if (AppStorage.getIntPref(R.string.prefs_ssl_coverphoto_uid_mode) == 1)
                                {
                                    files[i].getAbsolutePath();
                                }

                                firstFilePath = files[i].getAbsolutePath();
                            }
                        }

                        publishProgress(new String[]{"Upload finished"});
                    }
                }
                else
                {
                    // Cover mode 2 uploads a separately picked file before the photos. If that
                    // file does not exist, the run only shows a message, waits delayMs and goes on
                    // without a cover.
                    if (AppStorage.getIntPref(R.string.prefs_ssl_coverphoto_uid_mode) == 2)
                    {
                        File userPhoto = new File(AppStorage.getStringPref(R.string.prefs_ssl_coverphoto_uid_pick));
                        fileLog = fileLog + "Cover: " + userPhoto.getName() + "\n\n";

                        userPhoto.getName();

                        if (userPhoto.exists())
                        {
                            publishProgress(new String[]{"Uploading cover\n" + userPhoto.getName()});
                            userPhoto.getAbsolutePath();
                            Thread.sleep(10);
                            if (!shootProof.uploadGalleryCover(userPhoto))
                            {
                                publishProgress(new String[]{"Failure uploading cover"});
                                return this.resultMessage = "Failure uploading cover - " + shootProof.getFailReason();
                            }
                        }
                        else
                        {
                            publishProgress(new String[]{"Cover image does not exist!!!\n" + userPhoto.getName()});
                            userPhoto.getAbsolutePath();
                            Thread.sleep(delayMs);
                        }
                    }

                    for (int i = 0; i < files.length; i++)
                    {
                        if (i == 0)
                        {
                            // Cover mode 1 uploads the first photo as the cover. It is then also
                            // uploaded as a normal photo in the same loop pass.
                            if (AppStorage.getIntPref(R.string.prefs_ssl_coverphoto_uid_mode) == 1)
                            {
                                publishProgress(new String[]{"Uploading first image as cover " + "\n" + files[i].getName()});
                                fileLog = fileLog + "Cover (first image): " + files[i].getName() + "\n\n";

                                files[i].getName();
                                files[i].getAbsolutePath();
                                Thread.sleep(10);
                                if (!shootProof.uploadGalleryCover(files[i]))
                                {
                                    publishProgress(new String[]{"Failure uploading cover"});
                                    return this.resultMessage = "Failure uploading cover - " + shootProof.getFailReason();
                                }
                            }

                            firstFilePath = files[i].getAbsolutePath();
                        }

                        fileLog = fileLog + files[i].getName() + "\n";

                        publishProgress(new String[]{"Uploading photo " + (i + 1) + " / " + files.length + "\n" + files[i].getName()});
                        Thread.sleep(10);
                        // Photos go up one at a time in array order. The first failure returns
                        // with ShootProof's reason and skips the remaining photos and every later
                        // step.
                        if (!shootProof.uploadPhoto(files[i]))
                        {
                            publishProgress(new String[]{"Failure uploading photo"});
                            return this.resultMessage = "Failure uploading photo - " + shootProof.getFailReason();
                        }
                    }

                    publishProgress(new String[]{"Upload finished"});
                }

                // The first uploaded file is copied into Temp under its own name, and
                // firstFilePath is pointed at the copy. That copy therefore outlives the move or
                // deletion of the photos below and is excluded from the Temp cleanup at the end.
                // With watermarking on, it is the overlay copy that gets cached, since the copies
                // are deleted only after this.
                File firstFile = new File(firstFilePath);
                File firstCache = new File(AppStorage.getStorageDirectory("Temp", false), firstFile.getName());
                FileUtils.copyFile(firstFile, firstCache);
                firstFilePath = firstCache.getAbsolutePath();

                // The overlay copies are deleted and files goes back to the original photos, so
                // the move or delete step below acts on the originals.
                if (AppStorage.getIntPref(R.string.prefs_watermark) != 0)
                {
                    AppLog.logInfo(logTag, "delete files with Watermark, restore original references");

                    for (File item : watermarkList)
                    {
                        FileUtils.deleteFile(item, true);
                    }

                    files = originalList.clone();
                }

                if (AppStorage.getBooleanPref(R.string.prefs_txtmessage))
                {
                    // SMS is skipped, with only a status message, when geoprotect is on, the
                    // password mode is above 2 and the number has at most 8 characters.
                    if (AppStorage.getBooleanPref(R.string.prefs_geoprotect) && (AppStorage.getIntPref(R.string.prefs_shootproof_password) > 2 && mobileNumber.length() <= 8))
                    {
                        publishProgress(new String[]{"Skipping SMS, showing QR Code"});
                    }
                    else
                    {
                        // A failed send returns at once with a note that depends on prefs_photos.
                        // For example, mode 3 adds "Photos have not been deleted." Email, file
                        // handling and the upload log are then skipped, and because the photos
                        // stay in place the run can be repeated.
                        if (!MessageBird.SendViaMessageBird(AppStorage.getStringPref(R.string.prefs_messagebird_shorturl), mobileNumber, countryCode, AppStorage.getStringPref(R.string.prefs_txtmessage_body), resultMap.get("url")))
                        {
                            String result = "Failed sending SMS to: " + mobileNumber + MessageBird.MessageBird_RemainingBalance;

                            if (AppStorage.getIntPref(R.string.prefs_photos) == 3)
                                result = result + "\n\nPhotos have not been deleted.";

                            if (AppStorage.getIntPref(R.string.prefs_photos) == 2)
                                result = result + "\n\nPhotos have not been moved.";

                            if (AppStorage.getIntPref(R.string.prefs_photos) == 4)
                                result = result + "\n\nPhotos have not been moved and cleared.";

                            if (AppStorage.getIntPref(R.string.prefs_photos) == 5)
                                result = result + "\n\nPhotos have not been deleted and cleared.";

                            publishProgress(new String[]{result});

                            return result;
                        }

                        publishProgress(new String[]{"SMS sent to: " + mobileNumber + MessageBird.MessageBird_RemainingBalance});
                    }

                    Thread.sleep(delayMs);
                }

                // Email needs the preference on and an address containing "@". The subject is the
                // gallery name preference or a default, or URLParams.str_GalleryName on backend 3.
                // The body is the message template with "{url}" replaced by the gallery URL.
                if (AppStorage.getBooleanPref(R.string.prefs_email) && this.email.contains("@"))
                {
                    String actGalleryName = AppStorage.getStringPref(R.string.prefs_shootproof_gallery);

                    if (actGalleryName.equalsIgnoreCase(""))
                        actGalleryName = "PixQR Gallery";

                    if (AppStorage.getIntPref(R.string.prefs_backend) == 3)
                    {
                        if (resultMap.containsKey("GalleryName"))
                        {
                            actGalleryName = (String) resultMap.get("GalleryName");
                        }

                        actGalleryName = this.URLParams.str_GalleryName;
                    }

                    if (!EmailSender.send(this.email, actGalleryName, AppStorage.getStringPref(R.string.prefs_txtmessage_body).replace("{url}", resultMap.get("url")), MyApplication.appContext.getPackageName()))
                    {
                        String result = "Failed sending EMail to: " + this.email;

                        if (AppStorage.getIntPref(R.string.prefs_photos) == 3)
                            result = result + "\n\nPhotos have not been deleted.";

                        if (AppStorage.getIntPref(R.string.prefs_photos) == 2)
                            result = result + "\n\nPhotos have not been moved.";

                        if (AppStorage.getIntPref(R.string.prefs_photos) == 4)
                            result = result + "\n\nPhotos have not been moved and cleared.";

                        if (AppStorage.getIntPref(R.string.prefs_photos) == 5)
                            result = result + "\n\nPhotos have not been deleted and cleared.";

                        publishProgress(new String[]{result});

                        return result;
                    }
                    else
                    {
                        publishProgress(new String[]{"EMail sent to: " + this.email});
                        Thread.sleep(delayMs);
                    }
                }

                // prefs_photos 3 deletes the photos and 2 moves them into the Sent folder under
                // their own names. 4 moves them and 5 deletes them, and those two also clear
                // cachedFiles. Any other value leaves the photos where they are.
                if (AppStorage.getIntPref(R.string.prefs_photos) == 3)
                {
                    AppLog.logInfo(logTag, "delete files");
                    for (int i = 0; i < files.length; i++)
                    {
                        FileUtils.deleteFile(files[i], true);
                    }
                }
                else if (AppStorage.getIntPref(R.string.prefs_photos) == 2)
                {
                    AppLog.logInfo(logTag, "move files to Sent folder");
                    for (int i = 0; i < files.length; i++)
                    {
                        File path = AppStorage.getStorageDirectory("Sent", false);
                        File file = new File(path, files[i].getName());
                        FileUtils.moveFile(files[i], file);
                    }
                }
                else if (AppStorage.getIntPref(R.string.prefs_photos) == 4)
                {
                    AppLog.logInfo(logTag, "move files to Sent folder & clear");
                    for (int i = 0; i < files.length; i++)
                    {
                        File path = AppStorage.getStorageDirectory("Sent", false);
                        File file = new File(path, files[i].getName());
                        FileUtils.moveFile(files[i], file);
                    }

                    // Cached files are deleted only by a standalone task, one with no currentTask.
                    // Modes 4 and 5 are the only ones that clear them.
                    if (currentTask == null)
                    {
                        for (int i = 0; i < cachedFiles.size(); i++)
                            FileUtils.deleteFile((File) cachedFiles.get(i), true);
                    }
                }
                else if (AppStorage.getIntPref(R.string.prefs_photos) == 5)
                {
                    AppLog.logInfo(logTag, "delete files & clear");
                    for (int i = 0; i < files.length; i++)
                    {
                        FileUtils.deleteFile(files[i], true);
                    }

                    if (currentTask == null)
                    {
                        for (int i = 0; i < cachedFiles.size(); i++)
                            FileUtils.deleteFile((File) cachedFiles.get(i), true);
                    }
                }

                // The one call to sendUploadLog within uploadFiles. It passes status "ok" after
                // messaging and file handling have succeeded, and every early return above skips
                // it.
                this.sendUploadLog(resultMap, "ok", this);

                // The clipboard label is "Gallery URL" and the text is the URL returned by the
                // backend.
                if (AppStorage.getBooleanPref(R.string.prefs_copyurl))
                {
                    ClipboardManager clipboard = (ClipboardManager) MyApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Gallery URL", resultMap.get("url"));
                    clipboard.setPrimaryClip(clip);
                    publishProgress(new String[]{"Gallery URL copied to clipboard"});
                    Thread.sleep(delayMs);
                }

                // The map and "ok" are stored on the task only here, at the end of the success
                // branch.
                this.resultMap = resultMap;
                this.resultMessage = "ok";
            }

            Thread.sleep(delayMs);

            // FileUtils.excludedNames is static. It has to hold firstFilePath while Temp is
            // cleaned so the cached first image survives, and it is reset to "none" straight after
            // so later cleanups remove everything.
            FileUtils.excludedNames = firstFilePath;
            FileUtils.cleanupFolderAll("Temp");
            FileUtils.excludedNames = "none";

            // Elapsed time in seconds as a double, so 12345 ms becomes 12.345.
            double time = ((double) (System.currentTimeMillis() - startTime)) / 1000;

            if (AppStorage.getBooleanPref(R.string.prefs_debug))
            {
                publishProgress(new String[]{"Elapsed (s): " + time});

                // In debug mode on backend 3, a new SmugMug client is configured just as for the
                // upload and sends one line holding the elapsed seconds.
                if (AppStorage.getIntPref(R.string.prefs_backend) == 3)
                {
                    SmugMug smugMug = new SmugMug();
                    smugMug.setApiKey(AppStorage.getStringPref(R.string.prefs_smugmug_api_key));
                    smugMug.setApiKeySecret(AppStorage.getStringPref(R.string.prefs_smugmug_api_key_secret));
                    smugMug.setAccToken(AppStorage.getStringPref(R.string.prefs_smugmug_acc_token));
                    smugMug.setAccTokenSecret(AppStorage.getStringPref(R.string.prefs_smugmug_acc_token_secret));

                    smugMug.nick = AppStorage.getStringPref(R.string.prefs_smugmug_nick);
                    smugMug.username = AppStorage.getStringPref(R.string.prefs_smugmug_username);
                    smugMug.prefs_debug = AppStorage.getBooleanPref(R.string.prefs_debug) ? 1 : 0;
                    smugMug.prefs_log = AppStorage.getBooleanPref(R.string.prefs_log) ? 1 : 0;
                    smugMug.prefs_multi = AppStorage.getIntPref(R.string.prefs_smugmug_multi);

                    ArrayList partialContent = new ArrayList<String>();
                    partialContent.add("# Elapsed (s): " + time);

                    smugMug.SendLog(partialContent);
                }

                Thread.sleep(delayMs);
                AppLog.logInfo(logTag + "+doInBackground", "Elapsed (s): " + time);
            }
            else
            {
                AppLog.logInfo(logTag + "+doInBackground", "Elapsed (s): " + time);
            }
        }
        catch (InterruptedException e)
        {
            AppLog.logError(methodName, "InterruptedException", e);
            this.resultMessage = e.getMessage();
        }
        catch (Exception e)
        {
            AppLog.logError(methodName, "Exception", e);

            if(e.getMessage() != null && e.getMessage().contains("401"))
                this.resultMessage = "\n\nPlease authenticate\n\n" + e;
            else
                this.resultMessage = e.getMessage();
        }

        AppLog.logInfo(logTag + "+doInBackground", "Result of asnc task: " + this.resultMessage);
        return this.resultMessage;
    }

    /**
     * Builds the upload log text, overwrites Upload.txt in the stored task folder, clears the
     * AppLog buffers once they have been included, and can email the log. Every exception is
     * caught and only logged. Without URLParams of its own the task uses its stored task's.
     */
    public static void sendUploadLog(Map resultMap, String resultString, UploadTask task)
    {
        try
        {
            if (task.URLParams == null)
                task.URLParams = task.storedTask != null ? task.storedTask.URLParams : new GalleryURLParams();
            String actUserTitle = "";
            String actGalleryName = AppStorage.getStringPref(R.string.prefs_shootproof_gallery);

            if(actGalleryName.equalsIgnoreCase(""))
                actGalleryName = "PixQR Gallery";

            if(AppStorage.getIntPref(R.string.prefs_backend) == 3)
            {
                if(resultMap != null && resultMap.containsKey("GalleryName"))
                {
                    actUserTitle = (String) resultMap.get("GalleryName");
                }

                actGalleryName = task.URLParams.str_GalleryName;
            }

            Date date = new Date();
            // Time pattern with dot-separated date, 24-hour clock and a trailing space. It is used
            // in the log body and in the email subject.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
            String timeStamp = dateFormat.format(date);

            String result = "PixQR Upload Log: " + actGalleryName;

            // A nonzero scan type adds the stored sequence in brackets to the title line, or
            // "[empty]" when the sequence is blank.
            if (AppStorage.getIntPref(R.string.prefs_scan_type) != 0)
            {
                if (AppStorage.getStringPref(R.string.prefs_scan_sequence).equalsIgnoreCase(""))
                    result = result + " [empty]\n";
                else
                    result = result + " [" + AppStorage.getStringPref(R.string.prefs_scan_sequence) + "]\n";
            }
            else
            {
                result = result + "\n";
            };

            // The body holds, in order: version, message template, gallery and folder names,
            // labels, origin, timestamp, status, contact data, scanned data, and the per-file list
            // from fileLog.
            result = result + "PixQR " + AppStorage.getStringPref(R.string.prefs_version) + " (" + AppStorage.getStringPref(R.string.prefs_version_description) + ")\n";
            result = result + "\n";
            result = result + AppStorage.getStringPref(R.string.prefs_txtmessage_body);
            result = result + "\n";
            result = result + "\nGallery: " + task.URLParams.str_GalleryName + "\n";
            result = result + "Folder: " + task.URLParams.str_FolderName + "\n";
            result = result + "\nLabelWhileProcessing: " + task.processingLabel + "\n";
            result = result + "LabelOnCreation [of JSON file]: " + task.URLParams.str_LabelOnCreation + "\n";
            result = result + "Origin: " + task.URLParams.str_Origin + "\n";
            result = result + "\nTimeStamp: " + timeStamp + "\n";
            result = result + "Status: " + resultString + "\n";
            result = result + "\n";

            if(AppStorage.getBooleanPref(R.string.prefs_geoprotect_multi))
            {
                result = result + "Mobile (multi): " + task.mobileNumber + "\n";
            }
            else
            {
                result = result + "Mobile (single): " + task.mobileNumber + "\n";
            }

            result = result + "EMail: " + task.email + "\n";
            result = result + "\n";
            result = result + "Data scanned or entered\n";
            result = result + "Sequence#: " + AppStorage.getStringPref(R.string.prefs_scan_sequence) + "\n";
            result = result + "Scanned Sequence#: " + task.scannedSequence + "\n";
            result = result + "Extra Info: " + task.extraInfo + "\n";
            result = result + "Mobile: " + task.mobile + "\n";
            result = result + "\n";
            result = result + "Files:\n\n" + task.fileLog;

            String logContent;
            String logContentX;

            boolean clearLogs = false;

            // Debug mode or a non-ok status adds every buffered error line and then every log
            // line. Each buffer is locked while it is read so writers cannot change it
            // mid-iteration, and an error during iteration is written into the text instead of
            // being thrown. logContentX stays the short version without these lines.
            if (AppStorage.getBooleanPref(R.string.prefs_debug) || !resultString.equalsIgnoreCase("ok"))
            {
                String debugString = "Errors:\n";

                synchronized(AppLog.errorLines)
                {
                    try
                    {
                        for (Iterator<String> iter = AppLog.errorLines.iterator(); iter.hasNext(); )
                        {
                            String item = iter.next();
                            debugString = debugString + item;
                        }
                    }
                    catch (Exception e)
                    {
                        debugString = debugString + e.toString();
                    }
                }

                debugString = debugString + "\nLogs:\n";

                synchronized(AppLog.allLines)
                {
                    try
                    {
                        for (Iterator<String> iter = AppLog.allLines.iterator(); iter.hasNext(); )
                        {
                            String item = iter.next();
                            debugString = debugString + item;
                        }
                    }
                    catch (Exception e)
                    {
                        debugString = debugString + e.toString();
                    }
                }

                logContent = result + "\n\nDebug log:\n\n" + debugString;
                logContentX = result;
                clearLogs = true;
            }
            else
            {
                logContent = result;
                logContentX = result;
            }

            String temp = null;

            // "{url}" placeholders, coming from the message template, are replaced by the gallery
            // URL when the map has one. Otherwise they stay in the text.
            if(resultMap != null)
            {
                if (resultMap.containsKey("url"))
                {
                    temp = (String) resultMap.get("url");
                    logContent = logContent.replace("{url}", temp);
                    logContentX = logContentX.replace("{url}", temp);
                }

            }

            String emailBody2 = "";
            String emailBody1 = "";

            // emailBody1 holds the possibly extended content and emailBody2 the short content.
            // Both have the URLParams toString output appended.
            emailBody1 += logContent;
            emailBody1 += "\n";
            emailBody1 += task.URLParams.toString();

            emailBody2 += logContentX;
            emailBody2 += "\n";
            emailBody2 += task.URLParams.toString();

            // Upload.txt is written only for a task with a stored task, and it is overwritten each
            // time. Debug lines go into it only when the status is not "ok", whatever the debug
            // setting, and a write error is only printed.
            if(task.storedTask != null)
            {
                if(!resultString.equalsIgnoreCase("ok"))
                {
                    String debugString = "Errors:\n";

                    synchronized(AppLog.errorLines)
                    {
                        try
                        {
                            for (Iterator<String> iter = AppLog.errorLines.iterator(); iter.hasNext(); )
                            {
                                String item = iter.next();
                                debugString = debugString + item;
                            }
                        }
                        catch (Exception e)
                        {
                            debugString = debugString + e.toString();
                        }
                    }

                    debugString = debugString + "\nLogs:\n";

                    synchronized(AppLog.allLines)
                    {
                        try
                        {
                            for (Iterator<String> iter = AppLog.allLines.iterator(); iter.hasNext(); )
                            {
                                String item = iter.next();
                                debugString = debugString + item;
                            }
                        }
                        catch (Exception e)
                        {
                            debugString = debugString + e.toString();
                        }
                    }

                    logContentX = emailBody2 + "\n\nDebug log:\n\n" + debugString;
                    clearLogs = true;
                }
                else
                {
                    logContentX = emailBody2;
                }

                File sqFile = new File(task.storedTask.str_FolderLocation, "Upload.txt");

                try (BufferedWriter writer = new BufferedWriter(new FileWriter(sqFile.getPath(), false)))
                {
                    writer.write(logContentX);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The buffers are cleared once their lines have been copied into a log. This happens
            // in debug mode, for any non-ok status, and for a stored task with a non-ok status, so
            // the next log starts empty.
            if(clearLogs)
            {
                synchronized(AppLog.errorLines)
                {
                    try
                    {
                        AppLog.errorLines.clear();
                    }
                    catch (Exception e) {}
                }

                synchronized(AppLog.allLines)
                {
                    try
                    {
                        AppLog.allLines.clear();
                    }
                    catch (Exception e){}
                }
            }

            if (AppStorage.getBooleanPref(R.string.prefs_uploadlog))
            {
                // The short body is passed to AppLog.logUpload with the client_discovery
                // preference parsed as a Uri.
                AppLog.logUpload(logTag + "+UploadLog", emailBody2, Uri.parse(AppStorage.getStringPref(R.string.client_discovery)), MyApplication.appContext);

                boolean doSend = false;

                // Default decision: send when debug is on or a result map exists. The mode below
                // can replace it.
                if(AppStorage.getBooleanPref(R.string.prefs_debug) || resultMap != null)
                    doSend = true;

                // Mode 1 sends only failures, meaning no map or a status other than "ok". Mode 2
                // sends when a map exists or the status is "ok". Mode 3 sends every time. Any
                // other mode keeps the default. For example, mode 1 with status "ok" and a map
                // present sends nothing.
                switch (AppStorage.getIntPref(R.string.prefs_uploadmode_uploadlogmode))
                {
                    case 1:
                        if(resultMap == null || !resultString.equalsIgnoreCase("ok"))
                        {
                            doSend = true;
                        }
                        else
                        {
                            doSend = false;
                        }
                        break;
                    case 2:
                        if(resultMap != null || resultString.equalsIgnoreCase("ok"))
                        {
                            doSend = true;
                        }
                        else
                        {
                            doSend = false;
                        }
                        break;
                    case 3:
                        doSend = true;
                        break;
                }

                if (AppStorage.getBooleanPref(R.string.prefs_uploadlog_email) && doSend)
                {
                    if(AppStorage.getStringPref(R.string.prefs_uploadlog_email_rcpt).contains("@"))
                    {
                        // The recipient must contain "@". The subject joins the gallery name,
                        // processing label, timestamp and status with " - ", and the body is the
                        // extended version.
                        if (EmailSender.send(AppStorage.getStringPref(R.string.prefs_uploadlog_email_rcpt),
                                "PixQR UploadLog: " + actGalleryName + " - " + task.processingLabel + " - " + timeStamp + " - " + resultString,
                                emailBody1, MyApplication.appContext.getPackageName()))
                        {
                            task.publishProgress(new String[]{"UploadLog sent to: " + AppStorage.getStringPref(R.string.prefs_uploadlog_email_rcpt)});
                        }
                        else
                        {
                            task.publishProgress(new String[]{"Failed sending UploadLog to: " + AppStorage.getStringPref(R.string.prefs_uploadlog_email_rcpt)});
                        }

                        // Waits delayMs whether or not the email went out, so the status message
                        // stays readable before the run goes on.
                        Thread.sleep(delayMs);
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            AppLog.logError(logTag + "+UploadLog", "InterruptedException", e);
        }
        catch (Exception e)
        {
            AppLog.logError(logTag + "+UploadLog", "Exception", e);
        }
    }

    /**
     * Decodes the photo, applies its EXIF rotation and, unless the mode is 501, draws the
     * configured overlay on top. If BitmapFactory cannot decode the file, it returns null.
     */
    public static Bitmap composeWatermark(File file)
    {
        // Decodes at full size with no sampling. A 6000 by 4000 photo in ARGB_8888 takes
        // 96,000,000 bytes, and the overlay result below takes as much again.
        Bitmap source = BitmapFactory.decodeFile(file.getPath());
        if (source == null) return null;

        try
        {
            ExifInterface ei = new ExifInterface(file.getPath());
            // Only the three plain rotations are applied. Normal, undefined and mirrored
            // orientations leave the matrix null and the bitmap unchanged. An exception while
            // reading EXIF is logged, and the decoded bitmap is used as it is.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            AppLog.logDebug("EXIF", "Path: " + file.getPath());
            AppLog.logDebug("EXIF", "Orientation: " + orientation);
            AppLog.logDebug("EXIF", "Bitmap (w): " + source.getWidth());
            AppLog.logDebug("EXIF", "Bitmap (h): " + source.getHeight());

            Matrix matrix = new Matrix();

            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    matrix = null;
            }

            if (matrix != null)
            {
                // Rotating by 90 or 270 degrees swaps the sides, so 4000 by 3000 becomes 3000 by
                // 4000. Later size checks and placement use the rotated size.
                source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                AppLog.logDebug("EXIF", "Bitmap rotated (w): " + source.getWidth());
                AppLog.logDebug("EXIF", "Bitmap rotated (h): " + source.getHeight());
            }
        }
        catch (Exception e)
        {
            AppLog.logError("EXIF", "Error while rotating target imager", e);
        }

        // Mode 501 skips the overlay and returns the rotated bitmap, which the caller recompresses
        // at the configured quality.
        if( AppStorage.getIntPref(R.string.prefs_watermark) == 501)
        {
            AppLog.logDebug("EXIF", "Returning just recompressed image");
            return source;
        }

        //get original image properties
        int width = source.getWidth();
        int height = source.getHeight();

        //create result image
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        //prepare paint
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG |
                Paint.ANTI_ALIAS_FLAG |
                Paint.DITHER_FLAG);

        //draw original image
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, paint);

        //watermark
        Bitmap overlay = BitmapFactory.decodeFile(AppStorage.getStringPref(R.string.prefs_watermark_file));
        float fit = 1f;

        if (AppStorage.getIntPref(R.string.prefs_watermark) < 100)
        {   //scale overlay by the configured percentage
            // Below 100 the overlay is scaled by prefs_watermark_width percent of its own size, so
            // 50 halves it.
            fit = (AppStorage.getIntPref(R.string.prefs_watermark_width) / 100f);
        }
        else if (AppStorage.getIntPref(R.string.prefs_watermark) >= 100 && AppStorage.getIntPref(R.string.prefs_watermark) < 200)
        {   //scale overlay to fit the image
            float cw, ch;

            // Modes 100 to 199 take the width percentage of the largest scale that still fits the
            // overlay inside the image. For a 4000 by 3000 image, a 1000 by 500 overlay and 50
            // percent: cw is 4, ch is 6, the smaller is 4, and fit becomes 2, drawing the overlay
            // at 2000 by 1000.
            fit = (AppStorage.getIntPref(R.string.prefs_watermark_width) / 100f);

            cw = (float) width / (float) overlay.getWidth();
            ch = (float) height / (float) overlay.getHeight();

            if (cw < ch)
                fit = fit * cw;
            else
                fit = fit * ch;
        }
        else if (AppStorage.getIntPref(R.string.prefs_watermark) >= 200 && AppStorage.getIntPref(R.string.prefs_watermark) < 300)
        {   //rotate overlay for portrait images
            // Modes 200 to 299 keep scale 1. On a portrait image, mode 202 with an existing
            // alternate file swaps in that file. Otherwise the overlay is rotated by 270 degrees,
            // and a failed rotation is logged and the unrotated overlay is kept.
            if (result.getWidth() < result.getHeight())
            {
                if (new File(AppStorage.getStringPref(R.string.prefs_watermark_file_rotate)).exists() == true && AppStorage.getIntPref(R.string.prefs_watermark) == 202)
                {
                    overlay = BitmapFactory.decodeFile(AppStorage.getStringPref(R.string.prefs_watermark_file_rotate));
                }
                else
                {
                    try
                    {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(270);
                        overlay = Bitmap.createBitmap(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), matrix, true);
                    }
                    catch (Exception e)
                    {
                        AppLog.logError("EXIF", "Error while rotating Watermark", e);
                    }
                }
            }
        }

        // Scale is applied first and translation after it. mapRect gives the scaled overlay size
        // that the position offsets below are computed from.
        Matrix transform = new Matrix();

        transform.postScale(fit, fit);

        RectF transformRect = new RectF(0, 0, overlay.getWidth(), overlay.getHeight());
        transform.mapRect(transformRect);

        int pos;
        pos = AppStorage.getIntPref(R.string.prefs_watermark);

        // Maps the mode to a position from 1 to 9. Values above 200 go to 5 (center), and values
        // from 101 to 200 have 100 subtracted, so 108 becomes 8 (bottom center) and 200 becomes
        // 100. Any result outside 1 to 9, such as 100 or 50, falls to the default case and is
        // centered.
        if (pos > 200) pos = 5;
        if (pos > 100) pos = pos - 100;

        switch (pos)
        {
            default:
            case 5: //center
                // width / 2 and height / 2 use integer division before the float subtraction, so a
                // 3001-pixel width gives a center of 1500.
                transform.postTranslate((width / 2) - (transformRect.width() / 2), (height / 2) - (transformRect.height() / 2));
                break;
            case 1: //top left
                transform.postTranslate(0, 0);
                break;
            case 2: //top middle
                transform.postTranslate((width / 2) - (transformRect.width() / 2), 0);
                break;
            case 3: //top right
                transform.postTranslate((width) - (transformRect.width()), 0);
                break;
            case 4: //left middle
                transform.postTranslate(0, (height / 2) - (transformRect.height() / 2));
                break;
            case 6: //right middle
                transform.postTranslate((width) - (transformRect.width()), (height / 2) - (transformRect.height() / 2));
                break;
            case 7: //bottom left
                transform.postTranslate(0, (height) - (transformRect.height()));
                break;
            case 8: //bottom center
                transform.postTranslate((width / 2) - (transformRect.width() / 2), (height) - (transformRect.height()));;
                break;
            case 9: //bottom right
                transform.postTranslate((width) - (transformRect.width()), (height) - (transformRect.height()));
                break;
        }

        // The percentage becomes an alpha with integer arithmetic: 40 gives 102, 100 gives 255
        // (fully opaque), 0 draws nothing visible. Only the overlay draw uses this alpha, since
        // the photo was drawn before it was set.
        paint.setAlpha((255 * AppStorage.getIntPref(R.string.prefs_watermark_transparency)) / 100);

        canvas.drawBitmap(overlay, transform, paint);
        // The overlay bitmap is freed once drawn. The composed result is returned to the caller,
        // which compresses it to a file.
        overlay.recycle();

        return result;
    }

    @Override
    public final void onPreExecute()
    {
        // Runs on the UI thread before doInBackground. false is passed as the first argument, like
        // onPostExecute and unlike onCancelled.
        if (this.listener != null) {
            this.listener.onPreExecute(false, this);
        }
    }

    @Override
    public final void onProgressUpdate(Object[] raw) {
        // Only the first string is shown and logged. The whole array goes to the listener.
        String[] progress = (String[])raw;

        AppLog.logInfo(logTag + "+onProgressUpdate", progress[0]);

        if (this.statusText != null) {
            this.statusText.setText(progress[0]);
        }

        if (this.progressDialog != null) {
            this.progressDialog.setMessage(progress[0]);
        }

        if (this.listener != null) {
            this.listener.onProgressUpdate(this, progress);
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        // Runs on the UI thread with the string from uploadFiles. resultMap is null unless the run
        // reached the success branch.
        String finalResult = (String) result;

        if (this.listener != null) {
            this.listener.onPostExecute(false, this, storedTask, finalResult, this.resultMap);
        }
    }

}
