/*
 * Routes a tap on a full picture page to the activity held in the adapter's items field, which
 * switches immersive mode on or off; the cast throws ClassCastException when items is not a
 * MainActivity.
 */
package app.gallery.picture.views;

import android.view.View;

import app.gallery.picture.PictureAdapter;
import privero.app.MainActivity;

/** A tap on a full picture toggles the immersive (fullscreen) view of the activity in PictureAdapter mode 1. */
public final class PictureClickListener implements View.OnClickListener {
    public final PictureAdapter host;

    public PictureClickListener(PictureAdapter host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) host.items).toggleImmersive();
    }
}
