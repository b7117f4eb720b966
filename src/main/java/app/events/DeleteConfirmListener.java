/*
 * Carries out a confirmed delete from the fullscreen pager, moving files to trash through
 * FileUtils and dropping their entries from the fragment's item list. Mode 0 deletes every item
 * the photo adapter marks as selected. Any other mode deletes the single file and item held by the
 * DeleteClickListener that opened the dialog. Both paths then restore the "fullscreen" selection,
 * refresh the pager and, when the thumbnail strip is on, its adapter, and go back once no items
 * remain.
 */
package app.events;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;

import app.gallery.picture.PhotoInfo;
import app.prefs.AppStorage;
import privero.app.utils.FileUtils;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final DeleteClickListener clickListener;
    public final int mode;

    public DeleteConfirmListener(DeleteClickListener deleteClickListener, int mode) {
        this.mode = mode;
        this.clickListener = deleteClickListener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // Matches are gathered during the scan and removed only afterwards, so
                // photoAdapter.items is not changed while it is being walked.
                ArrayList itemsToRemove = new ArrayList();
                for (int i = 0; i < clickListener.adapter.fragment.photoAdapter.items.size(); i++) {
                    if (clickListener.adapter.fragment.photoAdapter.isSelected(i)) {
                        // Each selected item's file is moved to trash during the scan; only the
                        // list removal is deferred.
                        String path = clickListener.adapter.fragment.photoAdapter.getItem(i).path;
                        File file = new File(path);
                        FileUtils.moveToTrash(file);
                        itemsToRemove.add(clickListener.adapter.fragment.photoAdapter.getItem(i));
                    }
                }
                for (PhotoInfo removalItem : (ArrayList<PhotoInfo>) itemsToRemove) {
                    // Removal is by object from fragment.items, while the scan read
                    // photoAdapter.items by index.
                    clickListener.adapter.fragment.items.remove(removalItem);
                }
                clickListener.adapter.fragment.photoAdapter.restoreSelection("fullscreen", false);
                clickListener.adapter.fragment.pagerAdapter.notifyDataSetChanged();
                if (AppStorage.showThumbnailStrip)
                    clickListener.adapter.fragment.thumbnailAdapter.notifyDataSetChanged();

                if (clickListener.adapter.fragment.items.size() == 0)
                    clickListener.adapter.fragment.getActivity().onBackPressed();

                // After a multi-delete the pager and the thumbnail strip return to the first
                // position, because removed pages can shift every later position.
                clickListener.adapter.fragment.pager.setCurrentItem(0);
                if (AppStorage.showThumbnailStrip)
                    clickListener.adapter.fragment.thumbnailGrid.scrollToPosition(0);
                return;
            default:
                // Single delete: unlike mode 0, the pager position is left where it is.
                FileUtils.moveToTrash(clickListener.file);
                clickListener.adapter.fragment.items.remove(clickListener.item);
                clickListener.adapter.fragment.photoAdapter.restoreSelection("fullscreen", false);
                clickListener.adapter.fragment.pagerAdapter.notifyDataSetChanged();
                if (AppStorage.showThumbnailStrip)
                    clickListener.adapter.fragment.thumbnailAdapter.notifyDataSetChanged();

                if (clickListener.adapter.fragment.items.size() == 0)
                    clickListener.adapter.fragment.getActivity().onBackPressed();
                return;
        }
    }
}
