package app.events;

import android.content.DialogInterface;

import privero.app.MainActivity;
import app.gallery.picture.PhotoAdapter;

/**
 * Forwards flag, position and target unchanged to shareImages. Mode 0 passes true as the last
 * argument and any other mode passes false.
 */
public final class DialogResultListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean flag;
    public final int position;
    public final PhotoAdapter target;
    public final int mode;
    public DialogResultListener(MainActivity activity, boolean flag, int position, PhotoAdapter target, int i) {
        this.mode = i;
        this.activity = activity;
        this.flag = flag;
        this.position = position;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                this.activity.shareImages(flag, position, target, true);
                return;
            default:
                this.activity.shareImages(flag, position, target, false);
                return;
        }
    }
}
