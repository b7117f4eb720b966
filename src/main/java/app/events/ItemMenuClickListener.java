/*
 * Reacts to a tap in a photo's context menu by comparing the tapped index with the menu positions
 * of each entry, all passed to the constructor along with the photo's grid position, file path,
 * selection count and selected list. The branches are tested in a fixed order and only the first
 * match runs, so if two entries were given the same index the earlier one wins. Single-photo
 * entries act on activity.photoAdapter at position or on filePath; selection entries walk the
 * whole adapter. Whatever branch runs, and also when none matches, activity.updateSelectionCount
 * is called at the end.
 */
package app.events;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.gallery.picture.PhotoAdapter;
import app.gallery.picture.PhotoInfo;
import app.gallery.picture.PhotoViewHolder;
import app.prefs.AppStorage;
import app.ui.ClickActionListener;
import privero.app.MainActivity;
import privero.app.utils.FileUtils;
import privero.app.utils.GeoPoint;

/// Handles the entries of a photo's context menu in the grid.

public final class ItemMenuClickListener implements DialogInterface.OnClickListener {

    public final ArrayAdapter adapter;
    public final ArrayList selectedItems;
    public final String filePath;
    public final MainActivity activity;
    /**
     * Index into activity.photoAdapter used by the single-photo entries; it must be a valid
     * adapter position for getItem and the star and select toggles.
     */
    public final int position;
    /**
     * Count quoted in the delete confirmation; nothing is asked when it is zero or below.
     */
    public final int selectedCount;
    /**
     * Each of these ints is a menu position compared against which in onClick, not an Android
     * resource id.
     */
    public final int loveItem;
    public final int shareCurrentItem;
    public final int shareSelectedItem;
    public final int deleteSelectedItem;
    public final int favoritesItem;
    public final int deleteCurrentItem;
    public final int renameItem;
    public final int assignLabelItem;
    public final int viewVideoItem;
    public final int viewImageItem;
    public final int viewLocationItem;
    public final int selectedLocationsItem;
    public final int selectItem;

    public ItemMenuClickListener(MainActivity activity,
                                 ArrayAdapter itemAdapter,
                                 int loveId,
                                 int index,
                                 int shareCurrentId,
                                 int shareSelectedId,
                                 int deleteSelectedId,
                                 int selectCount,
                                 int favoritesId,
                                 int deleteCurrentId,
                                 String path,
                                 int renameId,
                                 int assignLabelId,
                                 int viewVideoId,
                                 int viewImageId,
                                 ArrayList selected,
                                 PhotoViewHolder photoHolder,
                                 int viewLocationId,
                                 int selectedLocationsId,
                                 int selectId) {
        this.activity = activity;
        this.adapter = itemAdapter;
        this.loveItem = loveId;
        this.position = index;
        this.shareCurrentItem = shareCurrentId;
        this.shareSelectedItem = shareSelectedId;
        this.deleteSelectedItem = deleteSelectedId;
        this.selectedCount = selectCount;
        this.favoritesItem = favoritesId;
        this.deleteCurrentItem = deleteCurrentId;
        this.filePath = path;
        this.renameItem = renameId;
        this.assignLabelItem = assignLabelId;
        this.viewVideoItem = viewVideoId;
        this.viewImageItem = viewImageId;
        this.selectedItems = selected;
        this.viewLocationItem = viewLocationId;
        this.selectedLocationsItem = selectedLocationsId;
        this.selectItem = selectId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String value = (String) adapter.getItem(which);
        // Toggles the star at position and saves it before either refresh path; the int preference
        // decides between a full reload (value 0) and a swap that only rebinds the existing
        // adapter.
        if (which == loveItem) {
            if (AppStorage.getIntPref(2131755289) == 0) {
                PhotoAdapter pa = activity.photoAdapter;
                boolean newState = !pa.isMarked(position);
                pa.starStates.put(position, newState);
                pa.saveStars();
                activity.reloadImages(-1);
            } else {
                PhotoAdapter pa = activity.photoAdapter;
                boolean newState = !pa.isMarked(position);
                pa.starStates.put(position, newState);
                pa.saveStars();
                // Swapping in the same adapter with removeAndRecycleExistingViews false forces a
                // rebind while RecyclerView may keep its current views.
                activity.recyclerView.swapAdapter(pa, false);
                activity.updateSelectionCount();
            }
        } else if (which == shareCurrentItem) {
            activity.askKeepOriginal(position, activity.photoAdapter, false);
        } else if (which == shareSelectedItem) {
            // Same call as the single-photo share but with -1 in place of a position.
            activity.askKeepOriginal(-1, activity.photoAdapter, false);
        } else if (which == deleteSelectedItem) {
            // With a count of 3 the message reads "You are about to delete 3 images." followed by
            // the question; the deletion itself is left to the listener on the Delete button.
            if (selectedCount > 0) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                builder.setMessage("You are about to delete " + selectedCount + " images.\n\nAre you sure?");
                builder.setPositiveButton("Delete", new ClickActionListener(4, this));
                builder.setNegativeButton("Cancel", new CancelButtonListener(24));
                builder.show();
            }
        } else if (which == favoritesItem) {
            PhotoAdapter pa = activity.photoAdapter;
            // Clears the selection first, then copies each stored star state into selectedStates,
            // so e.g. stars {1: true, 3: false} yield selection {1: true, 3: false}; indices with
            // no star entry stay as deselectAll left them.
            pa.deselectAll();
            for (int i = 0; i < pa.items.size(); i++) {
                HashMap starMap = pa.starStates;
                if (starMap.containsKey(i)) {
                    pa.selectedStates.put(i, (Boolean) starMap.get(i));
                }
            }
            activity.recyclerView.swapAdapter(pa, false);
        } else if (which == deleteCurrentItem) {
            File target = new File(filePath);
            // Moves the file to the trash rather than deleting it, then reloads so the grid drops
            // the entry.
            FileUtils.moveToTrash(target);
            activity.reloadImages(-1);
        } else if (which == renameItem) {
            activity.askRename(position, activity.photoAdapter, false);
        } else if (which == assignLabelItem) {
            activity.assignLabelFromImage(position, activity.photoAdapter, "AssignLabel-QRGrid");
        } else if (which == viewVideoItem) {
            // Case-insensitive check, so ".MP4" also opens as video; any other extension is
            // offered to viewers as an image.
            if (filePath.toLowerCase().endsWith(".mp4")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Builds a file URI from the absolute path and hands it to whatever app handles
                // ACTION_VIEW for that MIME type.
                String path = "file://" + new File(filePath).getAbsolutePath();
                intent.setDataAndType(Uri.parse(path), "video/*");
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String path = "file://" + new File(filePath).getAbsolutePath();
                intent.setDataAndType(Uri.parse(path), "image/*");
                activity.startActivity(intent);
            }
        } else if (which == viewImageItem) {
            activity.openFullscreen(selectedItems, position);
        } else if (which == viewLocationItem) {
            kml.KmlWriter kmlWriter = new kml.KmlWriter(5);
            PhotoInfo item = activity.photoAdapter.getItem(position);
            // A photo without location still produces a file, just with no points.
            if (item.hasLocation) {
                // Element 0 is stored as latitude and element 1 as longitude; each point is
                // labelled with the photo name.
                float[] latLong = item.latLong;
                GeoPoint point = new GeoPoint();
                point.latitude = latLong[0];
                point.longitude = latLong[1];
                point.label = item.name;
                kmlWriter.points.add(point);
            }
            // Both location entries write the same Temp/locations.kml, so each run overwrites the
            // previous export before opening it.
            File outputFile = new File(AppStorage.getStorageDirectory("Temp", false), "locations.kml");
            kmlWriter.save(outputFile.getAbsolutePath());
            kml.KmlWriter.open(activity, outputFile.getAbsolutePath());
        } else if (which == selectedLocationsItem) {
            kml.KmlWriter kmlWriter = new kml.KmlWriter(5);
            for (int i = 0; i < activity.photoAdapter.items.size(); i++) {
                PhotoInfo photoInfo = activity.photoAdapter.getItem(i);
                // Only photos that are both selected and located are exported; an empty selection
                // writes a file with no points.
                if (activity.photoAdapter.isSelected(i) && photoInfo.hasLocation) {
                    GeoPoint point = new GeoPoint();
                    point.latitude = photoInfo.latLong[0];
                    point.longitude = photoInfo.latLong[1];
                    point.label = photoInfo.name;
                    kmlWriter.points.add(point);
                }
            }
            File outputFile = new File(AppStorage.getStorageDirectory("Temp", false), "locations.kml");
            kmlWriter.save(outputFile.getAbsolutePath());
            kml.KmlWriter.open(activity, outputFile.getAbsolutePath());
        } else if (which == selectItem) {
            PhotoAdapter pa = activity.photoAdapter;
            // Flips only this position's selection; the count is refreshed here and again after
            // the branch chain.
            boolean newState = !pa.isSelected(position);
            pa.selectedStates.put(position, newState);
            activity.recyclerView.swapAdapter(pa, false);
            activity.updateSelectionCount();
        }

        // Runs after every branch, including a tap that matched no entry.
        activity.updateSelectionCount();
    }
}
