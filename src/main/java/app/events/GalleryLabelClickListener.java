/*
 * Handles a tap on an entry of a gallery label list. CANCEL closes the dialog. Any other label is
 * loaded into the activity; if the resulting gallery parameters are populated, the URL is copied
 * to the clipboard, announced in a toast and shown as a QR code. Otherwise the activity's
 * not-assigned message appears. The dialog closes after either outcome.
 */
package app.events;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;


import privero.app.MainActivity;
import privero.app.MyApplication;
import privero.app.utils.GalleryURLParams;

public final class GalleryLabelClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final String[] labels;
    public final Dialog dialog;

    public GalleryLabelClickListener(MainActivity activity, String[] labels, Dialog dialog) {
        this.activity = activity;
        this.labels = labels;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);

        // The position indexes labels directly, so the array order must match the list entries.
        String label = this.labels[position];

        switch (label) {
            case "CANCEL":
                this.dialog.dismiss();
                break;
            default:
                // loadGalleryLabel runs before galleryParams is read, and the check below uses whatever
                // it leaves there.
                activity.loadGalleryLabel(label);

                // Copy the gallery URL to the clipboard
                GalleryURLParams gParams = activity.galleryParams;

                if (gParams != null && gParams.populated) {
                    // The toast uses the tapped view's context, while the clipboard service comes
                    // from the application context.
                    Context ctx = view.getContext();
                    String txtMsg = "Gallery URL";
                    ClipboardManager clipboard = (ClipboardManager)
                            MyApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(txtMsg, activity.galleryParams.str_URL);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ctx, label + " URL set to clipboard\n" + activity.galleryParams.str_FolderName + " / " + activity.galleryParams.str_GalleryName, Toast.LENGTH_LONG).show();
                    // Open the URL in the QR viewer
                    String tag = "QRViewer";
                    activity.showQrCode(activity.galleryParams.str_URL, tag, null);
                } else {
                    activity.showLabelNotAssigned(label);
                }
                this.dialog.dismiss();
                break;

        }
    }
}
