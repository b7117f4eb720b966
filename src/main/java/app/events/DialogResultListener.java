/*
 * Dialog button handler that hands a share request to MainActivity.shareImages, using the values
 * fixed when the dialog was built.
 */
package app.events;

import android.content.DialogInterface;

import privero.app.MainActivity;
import app.gallery.picture.PhotoAdapter;

/**
 * Forwards toLightroom, position and adapter unchanged to shareImages. Mode 0 passes true as the last
 * argument and any other mode passes false.
 */
public final class DialogResultListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * The caller sets this flag; it is passed through without being read here.
     */
    public final boolean toLightroom;
    public final int position;
    public final PhotoAdapter adapter;
    /**
     * Only 0 is special; every other value selects the variant that passes false.
     */
    public final int mode;
    public DialogResultListener(MainActivity activity, boolean toLightroom, int position, PhotoAdapter adapter, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.toLightroom = toLightroom;
        this.position = position;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                this.activity.shareImages(toLightroom, position, adapter, true);
                return;
            default:
                this.activity.shareImages(toLightroom, position, adapter, false);
                return;
        }
    }
}
