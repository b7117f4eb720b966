/*
 * Assigns a label chosen from a list dialog to a gallery. CANCEL only closes the dialog. Any other
 * entry closes it, stores the label through the activity and confirms with a toast.
 */
package app.events;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;


import privero.app.MainActivity;
import privero.app.utils.GalleryURLParams;

public final class LabelItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final String[] labels;
    public final Dialog dialog;
    public final GalleryURLParams params;
    public final String folder;
    public final String gallery;

    public LabelItemClickListener(MainActivity activity, String[] labels, Dialog dialog, GalleryURLParams params, String folder, String gallery) {
        this.activity = activity;
        this.labels = labels;
        this.dialog = dialog;
        this.params = params;
        this.folder = folder;
        this.gallery = gallery;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);

        String text = this.labels[position];

        switch (text) {
            case "CANCEL":
                this.dialog.dismiss();
                break;
            default:
                // The dialog is dismissed before the label is stored, so it closes even if storing
                // throws.
                this.dialog.dismiss();

                // Without params the label is saved for folder and gallery. With params they are
                // stored on the activity first, so storeGalleryLabel writes them.
                if (this.params == null) {
                    // The arguments are passed in the order folder, label, gallery.
                    activity.setSmugMugGallery(this.folder, text, this.gallery);

                } else {
                    // This replaces the activity's current galleryParams with the ones passed in,
                    // and they stay set after this call.
                    activity.galleryParams = this.params;
                    activity.storeGalleryLabel(text);
                }
                Toast.makeText(activity, "Assigned to label " + text, Toast.LENGTH_LONG).show();

                break;
        }
    }
}
