/*
 * Handles a long press on a gallery label list. Both modes vibrate, close the dialog on CANCEL,
 * and otherwise load the label into the activity and read its galleryParams. Mode 0 opens the
 * gallery URL with an ACTION_VIEW intent, and any other mode copies the URL to the clipboard. Each
 * mode then toasts the label with its folder and gallery names, or shows the not-assigned message
 * when the params are null or unpopulated. Finally it dismisses the dialog.
 */
package app.events;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;


import privero.app.MainActivity;
import privero.app.MyApplication;
import privero.app.utils.GalleryURLParams;

public final class GalleryLabelLongClickListener implements AdapterView.OnItemLongClickListener {
    /**
     * A value of 0 opens the URL in another app; any other value copies it to the clipboard.
     */
    public final int mode;
    public final MainActivity activity;
    public final String[] labels;
    public final Dialog dialog;

    public GalleryLabelLongClickListener(MainActivity activity, String[] labels, Dialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.labels = labels;
        this.dialog = dialog;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (this.mode) {
            case 0:
                {

                    ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);

                    // The position indexes labels directly, so the array order must match the list
                    // entries.
                    String label = this.labels[position];

                    switch (label) {
                        case "CANCEL": {
                            this.dialog.dismiss();

                            break;
                        }
                        default: {
                            // loadGalleryLabel runs first, and galleryParams is read only afterwards.
                            activity.loadGalleryLabel(label);

                            // Open the gallery URL
                            GalleryURLParams gParams = activity.galleryParams;

                            if (gParams != null && gParams.populated) {
                                // startActivity throws ActivityNotFoundException when no installed
                                // app handles a view intent for this URI.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.galleryParams.str_URL));
                                activity.startActivity(intent);
                                Context ctx = view.getContext();
                                // The toast is shown after the launch and reads the folder and
                                // gallery names from the same params.
                                Toast.makeText(ctx, label + " URL\n" + activity.galleryParams.str_FolderName + " / " + activity.galleryParams.str_GalleryName, Toast.LENGTH_LONG).show();
                            } else {
                                activity.showLabelNotAssigned(label);
                            }


                            this.dialog.dismiss();

                            break;
                        }
                    }

                    return true;
                }
            default:
                {

                    ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);

                    String label = this.labels[position];

                    switch (label) {
                        case "CANCEL": {
                            this.dialog.dismiss();

                            break;
                        }
                        default: {
                            // This mode uses the same order as mode 0: the label is loaded first,
                            // and galleryParams is read only afterwards.
                            activity.loadGalleryLabel(label);

                            // Copy the gallery URL to the clipboard
                            GalleryURLParams gParams = activity.galleryParams;
                            if (gParams != null && gParams.populated) {
                                Context ctx = view.getContext();

                                String txtMsg = "Gallery URL";
                                // The clipboard service comes from the application context, while
                                // the toast uses the pressed view's context.
                                ClipboardManager clipboard = (ClipboardManager)
                                        MyApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(txtMsg, activity.galleryParams.str_URL);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(ctx, label + " URL set to clipboard" + '\n' + activity.galleryParams.str_FolderName + " / " + activity.galleryParams.str_GalleryName, Toast.LENGTH_LONG).show();
                            } else {
                                activity.showLabelNotAssigned(label);
                            }

                            this.dialog.dismiss();

                            break;
                        }
                    }

                    return true;
                }
        }
    }
}
