package upload;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import app.events.PhotoUploadTask;

/** Starts a PhotoUploadTask on the given pool; posted to the main thread, where AsyncTask must start. */
public final class UploadRunnable implements Runnable {
    public final PhotoUploadTask task;
    public final File file;
    public final ThreadPoolExecutor executor;

    public UploadRunnable(PhotoUploadTask task, File file, ThreadPoolExecutor executor) {
        this.task = task;
        this.file = file;
        this.executor = executor;
    }

    @Override
    public void run() {
        task.executeOnExecutor(executor, file);
    }
}
