package app.events;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;

import app.gallery.picture.PhotoInfo;
import app.prefs.AppStorage;
import privero.app.utils.FileUtils;

/**
 * Mode 0 deletes every selected picture. Any other mode deletes only the owner's current file.
 */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final DeleteClickListener owner;
    public final int mode;

    public DeleteConfirmListener(DeleteClickListener deleteClickListener, int i) {
        this.mode = i;
        this.owner = deleteClickListener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // Matches are gathered during the scan and removed only afterwards, so
                // selectionState.items is not changed while it is being walked.
                ArrayList itemsToRemove = new ArrayList();
                for (int i = 0; i < owner.owner.fragment.selectionState.items.size(); i++) {
                    if (owner.owner.fragment.selectionState.isSelected(i)) {
                        String path = owner.owner.fragment.selectionState.getItem(i).path;
                        File file = new File(path);
                        FileUtils.moveToTrash(file);
                        itemsToRemove.add(owner.owner.fragment.selectionState.getItem(i));
                    }
                }
                for (PhotoInfo removalItem : (ArrayList<PhotoInfo>) itemsToRemove) {
                    owner.owner.fragment.items.remove(removalItem);
                }
                owner.owner.fragment.selectionState.restoreSelection("fullscreen", false);
                owner.owner.fragment.pagerAdapter.notifyDataSetChanged();
                if (AppStorage.featureEnabled)
                    owner.owner.fragment.thumbnailAdapter.notifyDataSetChanged();

                // An emptied list triggers back navigation, but the pager reset below still runs.
                if (owner.owner.fragment.items.size() == 0)
                    owner.owner.fragment.getActivity().onBackPressed();

                // After a bulk delete the view returns to the first page.
                owner.owner.fragment.pager.setCurrentItem(0);
                if (AppStorage.featureEnabled)
                    owner.owner.fragment.thumbnailGrid.scrollToPosition(0);
                return;
            default:
                // This branch matches the single-file delete, except that showImages is not
                // called.
                FileUtils.moveToTrash(owner.file);
                owner.owner.fragment.items.remove(owner.item);
                owner.owner.fragment.selectionState.restoreSelection("fullscreen", false);
                owner.owner.fragment.pagerAdapter.notifyDataSetChanged();
                if (AppStorage.featureEnabled)
                    owner.owner.fragment.thumbnailAdapter.notifyDataSetChanged();

                if (owner.owner.fragment.items.size() == 0)
                    owner.owner.fragment.getActivity().onBackPressed();
                return;
        }
    }
}
