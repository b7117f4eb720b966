/*
 * Click handler for the fullscreen pager. Mode 0 goes back. Any other mode toggles immersive mode,
 * then shows the thumbnail strip only when the strip is enabled and immersive mode is now off,
 * hiding it otherwise.
 */
package app.events;

import android.view.View;

import app.prefs.AppStorage;

public final class ViewClickListener implements View.OnClickListener {
    public final GalleryPagerAdapter adapter;
    public final int mode;
    public ViewClickListener(GalleryPagerAdapter galleryPagerAdapter, int mode) {
        this.mode = mode;
        this.adapter = galleryPagerAdapter;
    }

    @Override
    public void onClick(View v) {
        switch(mode){
            case 0:
                this.adapter.fragment.getActivity().onBackPressed();
                break;
            default:
                // The toggle runs first, so the visibility check below reads the new immersive
                // state.
                this.adapter.fragment.activity.toggleImmersive();
                if (AppStorage.showThumbnailStrip && !adapter.fragment.activity.immersiveMode) {
                    // The strip view may be null, so it is only touched when it exists.
                    if (this.adapter.fragment.thumbnailGrid != null) {
                        this.adapter.fragment.thumbnailGrid.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (this.adapter.fragment.thumbnailGrid != null) {
                        this.adapter.fragment.thumbnailGrid.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

}
