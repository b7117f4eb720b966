/*
 * Dialog confirm handler that deletes one photo shown in the gallery fragment. It trashes the
 * file, removes the item, restores the "fullscreen" selection and refreshes the pager and
 * thumbnail strip. Once the list is empty, it goes back.
 */
package app.events;

import android.content.DialogInterface;

import java.io.File;

import app.gallery.picture.PhotoInfo;
import app.prefs.AppStorage;
import privero.app.utils.FileUtils;

public final class DeleteFileListener implements DialogInterface.OnClickListener {
    public final PhotoInfo item;
    public final File file;
    public final GalleryFragment owner;
    public DeleteFileListener(GalleryFragment galleryFragment, File file, PhotoInfo item) {
        this.owner = galleryFragment;
        this.file = file;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FileUtils.moveToTrash(file);
        owner.items.remove(item);
        owner.photoAdapter.restoreSelection("fullscreen", false);
        owner.pagerAdapter.notifyDataSetChanged();
        if (AppStorage.showThumbnailStrip)
            owner.thumbnailAdapter.notifyDataSetChanged();
        // With the thumbnail strip on, the images are shown again starting from the pager's
        // current position.
        if (AppStorage.showThumbnailStrip)
            owner.showImages(owner.items, owner.photoAdapter, owner.pager.getCurrentItem());
        if (owner.items.size() == 0)
            owner.getActivity().onBackPressed();
    }
}
