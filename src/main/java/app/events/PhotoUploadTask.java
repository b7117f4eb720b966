/*
 * Runs one SmugMug photo upload in the background and records its outcome in two lists that all
 * tasks share.
 */
package app.events;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privero.app.api.SmugMug;
import privero.app.utils.AppLog;

/** Uploads one photo to SmugMug on a pool thread for UploadTask's multi-threaded path. */
public final class PhotoUploadTask extends AsyncTask<File, Void, Boolean> {
    /**
     * These lists are static and synchronized because pool threads change them at the same time; a
     * task leaves activeUploads when it ends, whatever the result.
     */
    public static final List<PhotoUploadTask> activeUploads = Collections.synchronizedList(new ArrayList<>());
    public static final List<PhotoUploadTask> failedUploads = Collections.synchronizedList(new ArrayList<>());

    public SmugMug api;
    public UploadTask listener;
    public int albumId;
    public int photoIndex;

    @Override
    protected Boolean doInBackground(File... files) {
        boolean ok = false;
        try {
            // api, albumId, photoIndex and listener must be set before execute, and only the first
            // file is uploaded.
            ok = api.uploadPhoto(files[0], albumId, photoIndex, listener);
        } catch (Exception e) {
            AppLog.logError("PhotoUploadTask", "uploadPhoto " + files[0].getName(), e);
        } finally {
            // Both a false result and an exception count as a failure, because ok stays false when
            // uploadPhoto throws.
            if (!ok) failedUploads.add(this);
            activeUploads.remove(this);
        }
        return ok;
    }
}
