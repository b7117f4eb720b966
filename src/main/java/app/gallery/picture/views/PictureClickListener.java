package app.gallery.picture.views;

import android.view.View;

import app.gallery.picture.ContextHost;
import privero.app.MainActivity;

/** A tap on a full picture toggles the immersive (fullscreen) view of the activity in ContextHost mode 1. */
public final class PictureClickListener implements View.OnClickListener {
    public final ContextHost host;

    public PictureClickListener(ContextHost host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) host.items).toggleImmersive();
    }
}
