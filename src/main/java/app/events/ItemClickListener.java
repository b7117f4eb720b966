/*
 * Click handler whose behaviour and expected argument types depend on mode. Mode 0 flips a pager
 * picture's star flag and updates its thumbnail. Mode 1 flips a grid item's selection and passes
 * the click to the adapter's listener. Any other mode marks a thumbnail-strip picture as the
 * current one and moves the pager to it. holder and target are cast in onClick, so they must match
 * the mode.
 */
package app.events;

import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;

import app.gallery.picture.PictureAdapter;
import app.gallery.picture.ItemActionListener;
import app.gallery.picture.PhotoAdapter;
import app.gallery.picture.PhotoInfo;
import app.gallery.picture.PhotoViewHolder;
import app.prefs.AppStorage;
import privero.app.utils.AppLog;

public final class ItemClickListener implements View.OnClickListener {
    public final Object holder;
    public final Object target;
    public final int position;
    public final int mode;
    /**
     * Mode 0 needs a GalleryPagerAdapter and an ImageView, mode 1 a PhotoAdapter and a
     * PhotoViewHolder, and other modes a PictureAdapter and a PhotoInfo. A mismatch fails with
     * ClassCastException when clicked.
     */
    public ItemClickListener(Object holder, int position, Object target, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.position = position;
        this.target = target;
    }

    /**
     * This constructor always uses mode 2, with a PictureAdapter and a PhotoInfo.
     */
    public ItemClickListener(PictureAdapter host, PhotoInfo photo, int position) {
        this.mode = 2;
        this.holder = host;
        this.target = photo;
        this.position = position;
    }


    @Override
    public void onClick(View view) {
        PhotoAdapter photoAdapter;
        switch (mode) {
            case 0:
                GalleryPagerAdapter galleryPagerAdapter = (GalleryPagerAdapter) this.holder;
                int position = this.position;
                // A missing key counts as unstarred, so the first click stores TRUE.
                if (galleryPagerAdapter.fragment.photoAdapter.starStates.containsKey(position) && (Boolean) galleryPagerAdapter.fragment.photoAdapter.starStates.get(position)) {
                    galleryPagerAdapter.fragment.photoAdapter.starStates.put(position, Boolean.FALSE);
                } else {
                    galleryPagerAdapter.fragment.photoAdapter.starStates.put(position, Boolean.TRUE);
                }
                // The snapshot follows the flip, so it holds the new star state; the thumbnail is
                // then redrawn for this position.
                galleryPagerAdapter.fragment.photoAdapter.snapshotSelection("fullscreen");
                GalleryFragment.updateThumbnail(galleryPagerAdapter.fragment, (ImageView) this.target, position);
                break;
            case 1:
                // When preference 2131755374 is set, the selection is left unchanged, but the
                // click is still forwarded to the listener below.
                boolean interactionLock = AppStorage.getBooleanPref(2131755374);
                PhotoViewHolder holder = (PhotoViewHolder) this.target;
                int position2 = this.position;
                photoAdapter = (PhotoAdapter) this.holder;
                if (!interactionLock) {
                    // Same toggle rule as the star flag: an absent or FALSE entry becomes TRUE,
                    // and TRUE becomes FALSE.
                    if (photoAdapter.selectedStates.containsKey(position2) && (Boolean) photoAdapter.selectedStates.get(position2)) {
                        photoAdapter.selectedStates.put(position2, Boolean.FALSE);
                    } else {
                        photoAdapter.selectedStates.put(position2, Boolean.TRUE);
                    }
                    // The holder's icons are updated for the new state before the listener is
                    // called.
                    photoAdapter.updateIconVisibility(holder, position2);
                }
                ((ItemActionListener) photoAdapter.listener).onItemClick(holder, position2, photoAdapter.items);
                break;
            default:
                PhotoInfo photoInfo = (PhotoInfo) target;
                // This item is marked before the adapter refresh; with the thumbnail strip off,
                // nothing else changes.
                photoInfo.starred = true;
                PictureAdapter host = (PictureAdapter) this.holder;
                host.notifyDataSetChanged();
                int index = this.position;
                // host.pictures must be the GalleryFragment that owns the strip, or the cast
                // fails.
                GalleryFragment fragment = (GalleryFragment) host.pictures;
                // Any failure here, such as an index past the end of items, is logged and the
                // click is otherwise ignored.
                try {
                    if (AppStorage.showThumbnailStrip) {
                        // Every item is unmarked first so that only the clicked index stays
                        // starred. For example, clicking index 2 of 5 leaves only item 2 TRUE and
                        // moves the pager to page 2.
                        Iterator iterator = fragment.items.iterator();
                        while (iterator.hasNext()) {
                            ((PhotoInfo) iterator.next()).starred = Boolean.FALSE;
                        }
                        // publicPosition is static and shared by all GalleryFragment instances.
                        GalleryFragment.publicPosition = index;
                        ((PhotoInfo) fragment.items.get(index)).starred = Boolean.TRUE;
                        fragment.pager.setCurrentItem(GalleryFragment.publicPosition);
                    }
                } catch (Exception e) {
                    AppLog.logError("onImageIndicatorClicked", "onImageIndicatorClicked", e);
                }
                break;
        }
    }
}
