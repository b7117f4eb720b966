/*
 * Static logging helper that sends each message to Android's log and to record. record keeps the
 * latest lines in memory, with errors also kept in a second list, and appends them to a log file
 * when one is open. openLogFile closes any writer still open. When public file logging and debug
 * mode are both on, it opens a per-day file, either in a local directory or through a storage-tree
 * URI. logUpload writes a timestamped block to a separate upload file on each call. The shared
 * writer is set to null whenever opening or writing fails, so later lines go only to memory and
 * the system log.
 */
package privero.app.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.prefs.AppStorage;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import privero.app.R;

public abstract class AppLog {
    /**
     * A synchronized list, but the trim loop below still locks it so that each size check and
     * removal happen together.
     */
    public static final List<String> allLines = Collections.synchronizedList(new ArrayList<String>());
    public static BufferedWriter fileWriter;
    public static final List<String> errorLines = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Day and month with no year, e.g. "05.03. 14:07:09.123".
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("dd.MM. HH:mm:ss.SSS");

    /** The current time in timestampFormat, one thread at a time: SimpleDateFormat is not thread-safe. */
    public static String timestamp() {
        synchronized (timestampFormat) { return timestampFormat.format(new Date()); }
    }

    public static void record(String type, String tag, String message) {
        // Caps each in-memory list at 50 lines in debug mode and 25 otherwise; the oldest lines
        // are removed from the front.
        final int maxi = AppStorage.getBooleanPref(R.string.pref_debugmode) ? 50 : 25;
        try {
            String time = timestamp();
            // Tags are padded on the right to 20 characters so that messages line up; longer tags
            // are kept whole.
            StringBuffer padding = new StringBuffer(tag);
            while (padding.length() < 20) {
                padding.append(' ');
            }
            String line = type + " " + time + " " + padding.toString() + " " + message + "\n";
            // Error lines go into both errorLines and allLines.
            if (type.equalsIgnoreCase("e")) {
                errorLines.add(line);
                synchronized (errorLines) {
                    // trim list to save memory
                    while (errorLines.size() > maxi) {
                        errorLines.remove(0);
                    }
                }
            }
            allLines.add(line);
            synchronized (allLines) {
                // trim list to save memory
                while (allLines.size() > maxi) {
                    allLines.remove(0);
                }
            }
            if (fileWriter != null) {
                try {
                    fileWriter.write(line);
                    // Flushing after every line keeps the file current if the process dies.
                    fileWriter.flush();
                } catch (Exception e) {
                    // A failed write closes and drops the writer, so later records skip the file
                    // until openLogFile runs again.
                    try { fileWriter.close(); } catch (Exception ignored) { }
                    fileWriter = null;
                }
            }
        } catch (Exception e) {
            fileWriter = null;
        }
    }

    public static void openLogFile(String reason, Uri storageUri,Context context) {
        if (fileWriter != null) {
            try {
                // The closing notice goes through record, so it is written to the old file before
                // that file is closed.
                logInfo("Log", "Closing log file, since still open. reason: " + reason);
                fileWriter.flush();
                fileWriter.close();
                fileWriter = null;
            } catch (Exception e) {
                fileWriter = null;
            }
        }
        // A file opens only when both preferences are on; otherwise fileWriter stays null after
        // the close above.
        if (AppStorage.getBooleanPref(R.string.pref_log_enablePublicFileLog) && AppStorage.getBooleanPref(R.string.pref_debugmode)) {
            try {
                SimpleDateFormat logFileNameFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();

                OutputStream logStream;
                File directory = AppStorage.getStorageDirectory("Logs", false);
                if (directory.exists()) {
                    // One file per day, named "yyyy-MM-dd_PixQR_log.txt". This local file is
                    // opened for append, as the storage-tree route below uses mode "wa".
                    File file = new File(directory.getPath() + "/" + logFileNameFormat.format(date) + "_PixQR_log.txt");
                    logStream = new FileOutputStream(file, true);
                } else {
                    // When the local directory does not exist, the file is found or created under
                    // the granted tree and opened in "wa" mode to append.
                    DocumentFile root = DocumentFile.fromTreeUri(context, storageUri);
                    String targetFileName = logFileNameFormat.format(date) + "_PixQR_log.txt";
                    DocumentFile logFile = root.findFile(targetFileName);
                    if (logFile == null) {
                        logFile = root.createFile("text/plain", targetFileName);
                    }
                    logStream = context.getContentResolver().openOutputStream(logFile.getUri(), "wa");
                }
                fileWriter = new BufferedWriter(new OutputStreamWriter(logStream));
                logInfo("Log", "Init done, reason: " + reason);
            } catch (Exception e) {
                fileWriter = null;
            }
        }
    }

    /**
     * logInfo and logDebug both write at Android's info level; only the type letter in the
     * recorded line differs.
     */
    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
        record("i", tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.i(tag, message);
        record("d", tag, message);
    }

    public static void logError(String tag, String message, Exception m) {
        if (m != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            m.printStackTrace(pw);
            // The stack trace text is appended to the recorded message, and the exception is also
            // passed to Log.e.
            message += " :: " + sw.toString();
        }
        Log.e(tag, message, m);
        record("e", tag, message);
    }

    /**
     * Unlike record, this opens, writes and closes its own writer on each call and leaves
     * fileWriter unchanged; failures are reported through logError.
     */
    public static void logUpload(final String tag, final String message, Uri storageUri,Context context) {
        AppLog.logDebug(tag + "+UL", message);
        OutputStream logStream = null;
        try {
            DocumentFile logFile = null;
            File directory = AppStorage.getStorageDirectory("Logs", false);
            if (directory.exists()) {
                File file = new File(directory.getPath() + "/PixQR_upload.txt");
                logStream = new FileOutputStream(file, true);
            } else {
                DocumentFile root = DocumentFile.fromTreeUri(context, storageUri);
                String filename = "PixQR_upload.txt";
                logFile = root.findFile(filename);
                if (logFile == null) {
                    logFile = root.createFile("text/plain", filename);
                }
                if (logFile != null) {
                    logStream = context.getContentResolver().openOutputStream(logFile.getUri(), "wa");
                }
            }
            BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(logStream));
            fileWriter.write("----- ----- ----- " + AppLog.timestamp() + " ----- ----- -----\n" + message + "\n");
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception m) {
            AppLog.logError(tag + "+UL", "UploadLog error", m);
        }
    }
}
