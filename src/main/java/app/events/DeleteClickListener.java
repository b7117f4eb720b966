/*
 * Handles the delete button in the fullscreen pager by asking for confirmation before anything is
 * removed. It counts the photo adapter's selected items. If there are any, it offers to delete all
 * of them; otherwise it offers to delete only the file this listener was built with. The actual
 * removal is done by DeleteConfirmListener, chosen by its mode.
 */
package app.events;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

import app.gallery.picture.PhotoInfo;
import privero.app.MainActivity;

public final class DeleteClickListener implements View.OnClickListener {
    public final File file;
    public final PhotoInfo item;
    public final GalleryPagerAdapter adapter;

    public DeleteClickListener(GalleryPagerAdapter galleryPagerAdapter, File file, PhotoInfo item) {
        this.adapter = galleryPagerAdapter;
        this.file = file;
        this.item = item;
    }

    @Override
    public void onClick(View v) {

        int selectedCount = 0;
        this.adapter.fragment.photoAdapter.snapshotSelection("fullscreen");
        // Counts by index over every item. For example, three items with the first and third
        // selected give 2, which leads to the multi-image dialog.
        for (int i = 0; i < this.adapter.fragment.photoAdapter.items.size(); i++) {
            if (this.adapter.fragment.photoAdapter.isSelected(i)) {
                selectedCount++;
            }
        }
        MainActivity activity = (MainActivity) this.adapter.fragment.getActivity();
        if (selectedCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("You are about to delete " + selectedCount + " selected image(s).\n\nAre you sure?");
            // Mode 0 tells DeleteConfirmListener to delete every selected item, not just
            // this.file.
            builder.setPositiveButton("Delete", new DeleteConfirmListener(this, 0));
            builder.setNegativeButton("Cancel", new DialogActionListener(21));
            builder.show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("You are about to delete the current image '" + this.file.getName() + "'.\n\nAre you sure?");
        // Mode 1 (any mode other than 0) deletes only this.file and this.item.
        builder.setPositiveButton("Delete", new DeleteConfirmListener(this, 1));
        builder.setNegativeButton("Cancel", new DialogActionListener(22));
        builder.show();
    }
}
