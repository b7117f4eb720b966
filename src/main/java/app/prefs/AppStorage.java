/*
 * Wraps two SharedPreferences stores behind int resource ids and finds the app's storage folders.
 * init must run first: it sets the context and both stores that every getter and putter
 * dereference, and records whether the device is a tablet. Reads go through the raw map, so a
 * value stored as one type can be read as another; writes commit synchronously. Folders picked by
 * the user collect in a shared static list.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import privero.app.R;

/**
 * The app's settings, keyed by string resources whose text is the preference key, and its storage folders.
 */
public final class AppStorage {
    /** Folder the grid shows: "Photos" or "QRCodes". */
    public static String currentFolder = "Photos";
    /** Request code of the last activity result MainActivity handled. */
    public static int lastRequestCode;
    /** Shows the thumbnail strip in the fullscreen view; set on tablets (see init). */
    public static boolean showThumbnailStrip;
    /** Folders picked through the system's folder picker, as file paths. */
    public static final List<String> paths = new ArrayList<>();

    private static Context context;
    private static SharedPreferences prefs;
    private static SharedPreferences local;

    /** Opens the default store (exported with the settings) and the local one (licence data, not exported). */
    public static void init(Context ctx) {
        // The application context outlives any activity passed in; the fallback keeps ctx when it
        // has none.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        local = context.getSharedPreferences(context.getPackageName() + "_local", Context.MODE_PRIVATE);
        // Screen size buckets rise from small to xlarge, so the >= test matches both large and
        // xlarge screens.
        boolean tablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        putBooleanPref(R.string.pref_flexibleUI_detected_isTablet, tablet);
        showThumbnailStrip = tablet;
    }

    private static Object read(SharedPreferences store, int id) {
        // getAll avoids the ClassCastException that getString or getBoolean throw on a value of
        // another type; a missing key gives null.
        return store.getAll().get(context.getString(id));
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Numbers convert directly; text is trimmed and parsed, so " 12 " gives 12, while a missing
     * key (read as "") or "abc" gives 0.
     */
    private static int num(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(str(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(Object value) {
        // Text counts as true only when it reads "true" in any case; null, "" and "yes" all give
        // false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(str(value));
    }

    public static String getStringPref(int id) {
        return str(read(prefs, id));
    }

    public static int getIntPref(int id) {
        return num(read(prefs, id));
    }

    public static boolean getBooleanPref(int id) {
        return bool(read(prefs, id));
    }

    public static void putStringPref(int id, String value) {
        prefs.edit().putString(context.getString(id), value).commit();
    }

    /** Stored as text, as list and text preferences store their values. */
    public static void putIntPref(int id, int value) {
        putStringPref(id, String.valueOf(value));
    }

    public static void putBooleanPref(int id, Boolean value) {
        prefs.edit().putBoolean(context.getString(id), value).commit();
    }

    public static String getLocalStringPref(int id) {
        return str(read(local, id));
    }

    public static boolean getLocalBooleanPref(int id) {
        return bool(read(local, id));
    }

    public static void putLocalStringPref(int id, String value) {
        local.edit().putString(context.getString(id), value).commit();
    }

    public static void putLocalBooleanPref(int id, Boolean value) {
        local.edit().putBoolean(context.getString(id), value).commit();
    }

    /**
     * A folder under the app's storage root, created when missing. Where the shared root cannot be
     * created and internalPreferred is set, the folder goes under the app's own files folder.
     */
    public static File getStorageDirectory(String name, boolean internalPreferred) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "PriveRo"), name);
        // An existing folder is returned as is. When mkdirs fails and internalPreferred is false,
        // the returned folder does not exist, so callers must handle that.
        if (!dir.exists() && !dir.mkdirs() && internalPreferred) {
            dir = new File(context.getFilesDir(), name);
            dir.mkdirs();
        }
        return dir;
    }

    /** Remembers a folder the user picked. */
    public static void addPath(String path) {
        // Keeps each path once; null is ignored.
        if (path != null && !paths.contains(path)) {
            paths.add(path);
        }
    }

    /**
     * A picked document path ("primary:Dir", "/tree/1234-ABCD:Dir") as a file path: "primary" is the
     * shared storage, another volume sits under /storage; a plain path stays as it is.
     */
    public static String resolveDocumentFilePath(String path) {
        // A null path has no colon and is returned as null.
        int colon = path == null ? -1 : path.indexOf(':');
        if (colon < 0) {
            return path;
        }
        // Example: in "/tree/1234-ABCD:Dir" the colon is at 15 and the last '/' before it at 5, so
        // the volume is "1234-ABCD" and the result is "/storage/1234-ABCD/Dir". "primary:Dir" has
        // no '/', lastIndexOf gives -1, and the volume starts at 0.
        String volume = path.substring(path.lastIndexOf('/', colon) + 1, colon);
        File root = volume.equalsIgnoreCase("primary") ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
        return new File(root, path.substring(colon + 1)).getPath();
    }
}
