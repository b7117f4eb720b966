/*
 * Plays two roles chosen by mode: a result callback for a review or edit form, and the bottom
 * navigation's item handler for the grid and fullscreen views. A confirmed result is joined into
 * one semicolon-separated string and given to MainActivity.applyScanResult; a cancelled one only
 * shows a toast. Navigation items toggle the global filter, open dialogs or menus, start deletion,
 * or flip the star and selection flags of the current pager page, then record the selection under
 * "fullscreen".
 */
package app.events;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.Iterator;

import app.gallery.picture.PhotoAdapter;
import app.gallery.picture.PhotoInfo;
import app.prefs.AppStorage;
import app.ui.ClickActionListener;

import callbacks.ResultCallback;
import privero.app.MainActivity;

/**
 * Mode 1 is the edit flow and any other mode is the review flow. The two differ only in the cancel
 * message. Mode 0 is also the bottom navigation's item handler.
 */
public final class ReviewResultListener implements ResultCallback, BottomNavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;
    public final int mode;
    public ReviewResultListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public void showResult(String[] fields, boolean ok) {
        switch(mode){
            default:
                if (ok) {
                    this.activity.applyScanResult("Sequence#: " + fields[0] + ";Extra Info: " + fields[1] + ";Mobile: " + fields[2]);
                } else {
                    Toast.makeText(this.activity, "Review cancelled. No changes made.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                if (ok) {
                    this.activity.applyScanResult("Sequence#: " + fields[0] + ";Extra Info: " + fields[1] + ";Mobile: " + fields[2]);
                } else {
                    Toast.makeText(this.activity, "Edit cancelled. No changes made.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Grid items 2131296700-703 and fullscreen items 2131296695-699 (menus 2131558400/2131558401).
     * Returns false: updateBottomNav sets the checked states itself.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Only the fullscreen items read this fragment; the grid items use the activity's own
        // adapter and list.
        GalleryFragment fragment = activity.galleryFragment;
        switch (item.getItemId()) {
            case 2131296703:
                // The filter flag is global; the navigation and the gallery are both refreshed.
                PhotoAdapter.filterActive ^= true;
                activity.updateBottomNav(true);
                activity.reloadImages(-1);
                break;
            case 2131296702:
                // Passes position -1 with the grid's adapter; the fullscreen counterpart below
                // passes the pager's current page instead.
                activity.askKeepOriginal(-1, activity.photoAdapter, false);
                break;
            case 2131296701:
                activity.openOptionsMenu();
                break;
            case 2131296700:
                // Opens fullscreen on the activity's photo list, starting at index 0.
                activity.openFullscreen(activity.photoList, 0);
                break;
            case 2131296695: {
                fragment.photoAdapter.snapshotSelection("fullscreen");
                int selectedCount = fragment.photoAdapter.countSelected();
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                // With nothing selected, the dialog deletes the photo shown in the pager.
                if (selectedCount > 0) {
                    builder.setMessage("You are about to delete " + selectedCount + " selected image(s).\n\nAre you sure?");
                    // Confirming goes to ClickActionListener with 7 and this fragment; the
                    // single-photo case below uses DeleteFileListener instead.
                    builder.setPositiveButton("Delete", new ClickActionListener(7, fragment));
                    builder.setNegativeButton("Cancel", new DialogActionListener(19));
                } else {
                    PhotoInfo photoInfo = (PhotoInfo) fragment.items.get(fragment.pager.getCurrentItem());
                    File file = new File(photoInfo.path);
                    builder.setMessage("You are about to delete the current image '" + file.getName() + "'.\n\nAre you sure?");
                    builder.setPositiveButton("Delete", new DeleteFileListener(fragment, file, photoInfo));
                    builder.setNegativeButton("Cancel", new DialogActionListener(20));
                }
                builder.show();
                break;
            }
            case 2131296696:
                // Skipped while the fragment holds no activity.
                if (fragment.activity != null) {
                    // The current photo is taken before the filter changes, since the reload can
                    // drop or move it; the pager then returns to it, or to the closest position.
                    int current = fragment.pager.getCurrentItem();
                    PhotoInfo currentInfo = fragment.photoAdapter.getItem(current);
                    // Flipped after the current photo was read and before the reload, so the
                    // reload uses the new filter state.
                    PhotoAdapter.filterActive ^= true;
                    fragment.activity.reloadImages(-1);
                    fragment.pagerAdapter.notifyDataSetChanged();
                    if (AppStorage.showThumbnailStrip) {
                        fragment.thumbnailAdapter.notifyDataSetChanged();
                    }
                    // Fallback when the photo is gone: the old index clamped to the new last
                    // index. For example, current 5 with 3 items left gives 2, while a match found
                    // at index 1 gives 1.
                    int target = Math.min(current, fragment.items.size() - 1);
                    Iterator photos = fragment.items.iterator();
                    for (int position = 0; photos.hasNext(); position++) {
                        if (((PhotoInfo) photos.next()).path.equals(currentInfo.path)) {
                            target = position;
                            break;
                        }
                    }
                    fragment.pager.setCurrentItem(target, false);
                    // With an empty list, the pager index is not stored as the shared position.
                    if (fragment.items.size() > 0) {
                        GalleryFragment.publicPosition = fragment.pager.getCurrentItem();
                    }
                    fragment.updateActionBarTitle();
                }
                break;
            case 2131296699:
                toggle(fragment, fragment.photoAdapter.starStates);
                break;
            case 2131296697:
                toggle(fragment, fragment.photoAdapter.selectedStates);
                break;
            case 2131296698:
                fragment.activity.askKeepOriginal(fragment.pager.getCurrentItem(), fragment.photoAdapter, false);
                break;
            default:
                break;
        }
        return false;
    }

    /** Flips the current page's flag (a missing key counts as false) and refreshes the toolbar. */
    private static void toggle(GalleryFragment fragment, java.util.HashMap<Integer, Boolean> states) {
        int current = fragment.pager.getCurrentItem();
        // A missing key stores true, true stores false, and false stores true.
        states.put(current, !(states.containsKey(current) && states.get(current)));
        fragment.photoAdapter.snapshotSelection("fullscreen");
        // The toolbar is refreshed only when the fragment holds an activity; the flag change and
        // snapshot happen either way.
        if (fragment.activity != null) {
            fragment.activity.updateToolbar();
        }
    }
}
