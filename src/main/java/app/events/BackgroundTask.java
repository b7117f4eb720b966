/*
 * Runs one of several background jobs chosen by mode, casting the untyped owner, input and extra
 * fields to what that mode needs. The jobs are a license check, fetching the remote .pix file list
 * for import or for delete, and loading a bitmap through Glide. Results go back to the UI as
 * follow-up runnables posted to the activity handler, to runOnUiThread or to the main looper.
 * Image loads instead write their result into a caller-supplied array. Those loads block on
 * Glide's submit().get(), which Glide rejects on the main thread, so they need a worker thread.
 */
package app.events;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import privero.app.MainActivity;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;
import privero.app.utils.PixFile;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the job in run: 0 is the license check, 1 the import list, 2 the delete list, 3 and
     * any unlisted value an image load, and 4 does nothing.
     */
    public final int mode;
    /**
     * Per mode these hold: mode 0 the MainActivity, a status string and a message; modes 1 and 2 a
     * SettingsHandler, a user name and a password; mode 3 a GalleryPagerAdapter, an image URL and
     * a Bitmap array; the default mode a Bitmap array, a URL and a Context.
     */
    public final Object owner;
    public final Object extra;
    public final Object input;

    /**
     * The mode comes first, then the owner, then the value stored in extra, then the string stored
     * in input.
     */
    public BackgroundTask(int mode, Object mainActivity, Object message, String status) {
        this.mode = mode;
        this.owner = mainActivity;
        this.extra = message;
        this.input = status;
    }

    /**
     * The mode comes last here, and the second argument goes to input while the third goes to
     * extra, which is where modes 1 and 2 read user and password.
     */
    public BackgroundTask(Object settingsHandler, Object user, Object pass, int mode) {
        this.mode = mode;
        this.owner = settingsHandler;
        this.input = user;
        this.extra = pass;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    String status = (String) input;
                    String message = (String) extra;
                    MainActivity activity = (MainActivity) owner;

                    String tag = activity.logTag;

                    try {
                        // The response is only logged; mode 0 takes no other action on it.
                        String response = FileUtils.checkLicense(0, 0, status, message);

                        // Only the message CallShowLicense, ignoring case, also posts a
                        // MainActivityTask in mode 1 to the activity's handler.
                        if (message != null && message.equalsIgnoreCase("CallShowLicense")) {

                            String info = "licCheck onResume CallShowLicense";
                            AppLog.logInfo(tag, info + ": " + response);

                            MainActivityTask task = new MainActivityTask(activity, 1);
                            activity.handler.post(task);
                        } else {
                            AppLog.logInfo(tag, "licCheck onResume: " + response);
                        }

                    } catch (Exception ex) {
                        // Any exception from the check is logged and swallowed, so the task ends
                        // without further action.
                        AppLog.logError(tag, "licCheck onResume", ex);
                    }

                    break;
                }
            case 1:
                {
                    String user = (String) input;
                    String pass = (String) extra;
                    SettingsHandler handler = (SettingsHandler) owner;
                    SettingsFragment settingsFragment = handler.settingsFragment;
                    try {
                        // Starts empty so that when the fetch fails and is logged, the list below
                        // still ends up holding Trial.pix.
                        List<PixFile> fileList = new ArrayList<>();
                        try {
                            fileList = FileUtils.fetchPixFileList(user, pass);
                        } catch (Exception e) {
                            Log.e("ImpoprtServer", "fetchPixFileList", e);
                        }
                        // Make sure "Trial.pix" is always offered
                        PixFile pixFileToAdd = new PixFile();
                        boolean found = false;
                        // The match ignores case, so a server file named trial.pix prevents a
                        // second entry.
                        for (PixFile file : fileList) {
                            if (file.name.equalsIgnoreCase("Trial.pix")) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            pixFileToAdd.name = "Trial.pix";
                            fileList.add(pixFileToAdd);
                        }
                        androidx.fragment.app.FragmentActivity activity = settingsFragment.requireActivity();
                        // The completed list goes to PixFileListTask on the UI thread, together
                        // with the credentials.
                        activity.runOnUiThread(new app.events.PixFileListTask(handler, fileList, activity, user, pass));
                    } catch (Exception ex) {
                        Activity activity = settingsFragment.requireActivity();
                        // Other failures are reported on the UI thread through TaskRunnable mode
                        // 0.
                        activity.runOnUiThread(new app.events.TaskRunnable(handler, ex, 0));
                    }

                    break;
                }
            case 2:
                {
                    String user = (String) input;
                    String pass = (String) extra;
                    SettingsHandler handler = (SettingsHandler) owner;
                    SettingsFragment settingsFragment = handler.settingsFragment;
                    try {
                        List<PixFile> fileList;
                        try {
                            // Unlike the import mode, a failed fetch stops here: the error and its
                            // stack trace go to PixFileListTask on the main looper, and the return
                            // skips the rest of run.
                            fileList = FileUtils.fetchPixFileList(user, pass);
                        } catch (Exception e) {
                            Log.e("DeleteServer", "fetchPixFileList", e);
                            String stackTraceString = Log.getStackTraceString(e);
                            new Handler(Looper.getMainLooper()).post(new app.events.PixFileListTask(handler, user, pass, e, stackTraceString));
                            return;
                        }
                        if (fileList.isEmpty()) {

                            // Nothing on the server to delete
                            settingsFragment.requireActivity().runOnUiThread(new app.events.DeferredTask(1, handler));

                        } else {
                            // Let the user pick the files to delete
                            androidx.fragment.app.FragmentActivity activity = settingsFragment.requireActivity();
                            activity.runOnUiThread(new app.events.DeleteFilesTask(fileList, activity, user, pass));
                        }
                    } catch (Exception ex) {
                        Activity activity = settingsFragment.requireActivity();
                        // Failures after the fetch are reported through TaskRunnable mode 2.
                        activity.runOnUiThread(new app.events.TaskRunnable(handler, ex, 2));
                    }
                    break;
                }
            case 3:
                {
                    // The caller passes an array and reads element 0 after run returns; on
                    // ExecutionException or InterruptedException that element keeps its earlier
                    // value.
                    Bitmap[] bitmaps = (Bitmap[]) extra;
                    String imageUrl = (String) input;
                    GalleryPagerAdapter adapter = (GalleryPagerAdapter) owner;

                    try {

                        Fragment fragment = adapter.fragment;
                        // Glide is bound to the context of the adapter's fragment.
                        RequestManager requestManager = Glide.with(fragment.getContext());

                        // Load the image from the given URL
                        bitmaps[0] = requestManager.asBitmap()
                                .load(imageUrl)
                                .submit()
                                .get();
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            case 4:
                {
                    // EmojiCompat's background loader: androidx.emoji2 loads its own fonts.
                    break;
                }
            default:

                {
                    // This is the same load as mode 3, but the Context comes directly from extra
                    // and the Bitmap array sits in owner.
                    Bitmap[] bitmaps = (Bitmap[]) owner;
                    Context context = (Context) extra;
                    String imageUrl = (String) input;

                    try {

                        RequestManager requestManager = Glide.with(context);
                        // Load the image from the given URL
                        bitmaps[0] = requestManager.asBitmap()
                                .load(imageUrl)
                                .submit()
                                .get();
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }

        }
    }
}
