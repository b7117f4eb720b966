package privero.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.events.TaskCallback;
import app.events.UploadBinder;
import app.events.UploadTask;
import app.events.WakeLockCounter;
import app.events.WakeLockManager;
import app.prefs.AppStorage;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;
import privero.app.utils.StoredTask;

/** Foreground service that sends the stored tasks, one at a time, through UploadTask while the send mode is online. */
public class UploadService extends Service implements TaskCallback {
    public static final String logTag = "UploadService";
    public static final long pollMs = 1000L;
    public static final long retryDelayMs = 60000L;

    public static boolean busy;
    public static int retryCount;
    public static long timestamp;
    public static boolean verbose;
    public static boolean running;
    public static UploadTask uploadTask;
    public static WakeLockCounter wakeLock;
    public static boolean wakeLockActive;
    public static final ConcurrentLinkedQueue<StoredTask> queue = new ConcurrentLinkedQueue<>();

    public Activity mainActivity;
    public StoredTask currentJob;
    public long nextAttempt;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable pollRunnable = this::poll;

    public static void enqueue(StoredTask task) {
        if (task != null && !queue.contains(task)) queue.add(task);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(logTag, "Background Send", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, logTag);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle("Background Send")
                .setContentText("Sending stored tasks").setSmallIcon(android.R.drawable.stat_sys_upload).build();
        startForeground(1, notification);
        wakeLock = WakeLockManager.getWakeLock(logTag);
        running = true;
        handler.post(pollRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new UploadBinder(this);
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    /** Rebuilds the queue from StoredTasks/<date>/StoredTask.json, oldest first. */
    public void restoreTasks() {
        queue.clear();
        File[] folders = AppStorage.getStorageDirectory("StoredTasks", false).listFiles();
        if (folders == null) return;
        Arrays.sort(folders);
        for (File folder : folders) {
            File taskFile = new File(folder, "StoredTask.json");
            if (!taskFile.exists()) continue;
            try (BufferedReader reader = new BufferedReader(new FileReader(taskFile))) {
                enqueue(new Gson().fromJson(reader.readLine(), StoredTask.class));
            } catch (Exception e) {
                AppLog.logError(logTag, "restoreTasks " + taskFile, e);
            }
        }
    }

    /** One tick of the loop: starts the next task when idle and online, then re-posts itself while running. */
    public void poll() {
        if (!running) return;
        if (verbose) {
            verbose = false;
            nextAttempt = 0;
        }
        if (currentJob == null && AppStorage.getIntPref(2131755290) == 1 && System.currentTimeMillis() >= nextAttempt) {
            StoredTask task = queue.poll();
            // A task whose folder was cleared meanwhile is dropped.
            if (task != null && new File(task.str_FolderLocation).exists()) send(task);
        }
        handler.postDelayed(pollRunnable, pollMs);
    }

    /** Builds the UploadTask as MainActivity.sendStoredTask does and runs it with this service as listener. */
    public void send(StoredTask uTask) {
        uTask.bStartedByService = true;
        currentJob = uTask;
        UploadTask.currentTask = uTask;
        ArrayList<File> files = new ArrayList<>();
        for (String file : uTask.files) files.add(new File(file));
        UploadTask task = new UploadTask();
        uploadTask = task;
        task.listener = this;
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
        task.cachedFiles = null;
        wakeLock.acquire();
        wakeLockActive = true;
        task.execute(files.toArray(new File[0]));
    }

    @Override
    public void onPreExecute(boolean cancelled, UploadTask task) {
        AppLog.logInfo(logTag, "Sending " + task.storedTask.str_FolderLocation);
    }

    @Override
    public void onProgressUpdate(UploadTask task, String... values) {
    }

    /** A sent task's folder is deleted; a failed one goes back into the queue and is retried after retryDelayMs, a cancelled one at once. */
    @Override
    public void onPostExecute(boolean cancelled, UploadTask task, StoredTask storedTask, String status, Map result) {
        if (cancelled) {
            enqueue(storedTask);
        } else if ("ok".equalsIgnoreCase(status)) {
            FileUtils.deleteStoredTask(storedTask);
            retryCount = 0;
        } else {
            UploadTask.sendUploadLog(null, status, task);
            retryCount++;
            nextAttempt = System.currentTimeMillis() + retryDelayMs;
            enqueue(storedTask);
        }
        currentJob = null;
        UploadTask.currentTask = null;
        uploadTask = null;
        wakeLock.release();
        wakeLockActive = false;
    }
}
