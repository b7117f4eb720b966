/*
 * Runs one of several dialog-button actions, chosen by the integer type given at construction, and
 * casts the single stored object to whatever that action needs. The actions are: finish an
 * activity, dismiss the dialog, save an edit field's text as a preference, empty the app folders
 * and blank related preferences, post a Runnable, move selected photos to trash or into the Photos
 * folder, or, for any other type, open an e-mail chooser. The cast depends on the type, so a
 * constructor call whose object does not match its type fails with ClassCastException only when
 * the button is pressed.
 */
package app.ui;

import app.events.GalleryFragment;
import app.events.ItemMenuClickListener;
import app.events.MainLongClickListener;
import app.gallery.picture.PhotoInfo;
import app.prefs.AppStorage;
import cleanup.ClearAllListener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.Preference;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import privero.app.MainActivity;
import privero.app.SmugMugAuthActivity;
import privero.app.utils.AppLog;
import privero.app.utils.FileUtils;
import privero.app.utils.LogConfig;

public final class ClickActionListener implements DialogInterface.OnClickListener {
    public final Object object;
    public final int type;

    public ClickActionListener(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each case returns, so only types with no matching case reach the e-mail code after the
        // switch.
        switch (this.type) {
            case 6: {
                ((SmugMugAuthActivity) object).finish();
            }
            return;
            case 0: {
                dialog.dismiss();
            }
            return;
            case 1: {
                EditText editText = (EditText) object;
                AppStorage.putStringPref(2131755278, editText.getText().toString());
            }
            return;
            case 5: {
                // Type 5 empties each named storage folder. Between the folder calls it also
                // blanks the three preference summaries on the ClearAllListener and the three
                // stored strings, so the settings screen no longer shows the values that were
                // removed.
                FileUtils.cleanupFolderAll("Logs");
                FileUtils.cleanupFolderAll("Photos");
                FileUtils.cleanupFolderAll("Sent");
                FileUtils.cleanupFolderAll("QRCodes");
                FileUtils.cleanupFolderAll("Settings");
                ClearAllListener clearAll = (ClearAllListener) object;
                clearAll.watermarkPref.setSummary("");
                clearAll.watermark2ndPref.setSummary("");
                clearAll.brandingPref.setSummary("");
                AppStorage.putStringPref(2131755293, "");
                AppStorage.putStringPref(2131755294, "");
                AppStorage.putStringPref(2131755292, "");
                FileUtils.cleanupFolderAll("StoredTasks");
                FileUtils.cleanupFolderAll("Watermark");
                FileUtils.cleanupFolderAll("FTP");
                FileUtils.cleanupFolderAll("Temp");
                FileUtils.cleanupFolderAll("Trash");
            }
            return;
            case 2: {
                // new Handler() binds to the calling thread's looper, which is the main thread for
                // a dialog click, so the Runnable runs on a later pass of that loop, after onClick
                // returns.
                new Handler().post((Runnable) object);
            }
            return;
            case 7: {
                GalleryFragment gallery = (GalleryFragment) object;
                // Each selected file is moved to trash during the index scan, while removal from
                // gallery.items waits until the scan has finished.
                ArrayList<PhotoInfo> arrayList = new ArrayList<>();
                for (int i = 0; i < gallery.photoAdapter.items.size(); i++) {
                    if (gallery.photoAdapter.isSelected(i)) {
                        String path = gallery.photoAdapter.getItem(i).path;
                        FileUtils.moveToTrash(new File(path));
                        arrayList.add(gallery.photoAdapter.getItem(i));
                    }
                }
                Iterator<PhotoInfo> it = arrayList.iterator();
                while (it.hasNext()) {
                    gallery.items.remove(it.next());
                }
                gallery.photoAdapter.restoreSelection("fullscreen", false);
                gallery.pagerAdapter.notifyDataSetChanged();
                if (AppStorage.showThumbnailStrip) {
                    gallery.thumbnailAdapter.notifyDataSetChanged();
                }
                // Once the last photo is gone, back navigation is sent to the host activity;
                // showImages still runs afterwards if the thumbnail strip is enabled.
                if (gallery.items.size() == 0) {
                    gallery.getActivity().onBackPressed();
                }
                if (AppStorage.showThumbnailStrip) {
                    gallery.showImages(gallery.items, gallery.photoAdapter, 0);
                }
            }
            return;
            case 3: {
                // Type 3 expects a MainLongClickListener whose target is a MainActivity. Each
                // selected photo keeps its file name and moves into the Photos storage directory,
                // then reloadImages(-1) rebuilds the list.
                MainActivity mainActivity = (MainActivity) ((MainLongClickListener) object).target;
                Toast.makeText(mainActivity, "Moving images", Toast.LENGTH_LONG).show();
                for (int i = 0; i < mainActivity.photoAdapter.items.size(); i++) {
                    if (mainActivity.photoAdapter.isSelected(i)) {
                        String path = mainActivity.photoAdapter.getItem(i).path;
                        File file = new File(path);
                        FileUtils.moveFile(file, new File(AppStorage.getStorageDirectory("Photos", true), file.getName()));
                    }
                }
                mainActivity.reloadImages(-1);
            }
            return;
            case 4: {
                // Type 4 trashes the selected files like type 7 does, but refreshes by reloading
                // the activity's images instead of removing entries one by one.
                for (int i = 0; i < ((ItemMenuClickListener) object).activity.photoAdapter.items.size(); i++) {
                    if (((ItemMenuClickListener) object).activity.photoAdapter.isSelected(i)) {
                        String path = ((ItemMenuClickListener) object).activity.photoAdapter.getItem(i).path;
                        FileUtils.moveToTrash(new File(path));
                    }
                }
                ((ItemMenuClickListener) object).activity.reloadImages(-1);
            }
            return;
        }
        // Any other type opens a license e-mail with the device's id
        String pixId = AppStorage.getLocalStringPref(2131755300);
        Uri uri = Uri.parse(
                "mailto:" + "?subject=PixQR license&body=" + ("\n\nPixId:\n\n" + pixId) + "&to=" + "contact@mail.example");
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/html");
        intent.setData(uri);
        ((Context) object).startActivity(Intent.createChooser(intent, "Send via EMail"));
        try {
            // The license check result is only logged, and an exception is logged as an error and
            // swallowed, so the click still completes.
            String result = FileUtils.runLicenseCheck(0, 0, "IAPHelper", "");
            int ignored = LogConfig.level;
            AppLog.logInfo("IAPHelper", "licCheck IAPHelper: " + result);
        } catch (Exception e) {
            int ignored = LogConfig.level;
            AppLog.logError("IAPHelper", "licCheck IAPHelper", e);
        }
    }
}
