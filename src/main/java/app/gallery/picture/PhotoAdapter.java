/*
 * Binds a list of PhotoInfo items to grid cells, loading thumbnails with Glide and sizing cells
 * from stored preferences. Selection and star flags live in two maps keyed by list position. Stars
 * are also kept by path in a case-insensitive map that is saved to and read from Stars.dat in the
 * "Settings" storage directory. Selections can be captured as file sets under a string key in the
 * static fileSets map and later restored by matching paths back to positions. Binding a cell
 * refreshes its icons, which also snapshots the selection and rewrites the star file.
 */
package app.gallery.picture;

import androidx.core.view.ViewCompat;
import com.bumptech.glide.Glide;

import app.events.ItemClickListener;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppStorage;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;


import privero.app.R;
import privero.app.gallery.AutoFitRecyclerView;

import privero.app.utils.AppLog;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

public final class PhotoAdapter extends RecyclerView.Adapter {
    /**
     * Thumbnail edge in pixels, shared by all adapters; GalleryScaleListener sets it to grid width
     * over column count. Until it is above zero, the tablet sizing branches below are skipped.
     */
    public static int thumbSize = -1;
    public final Boolean unchecked = false;
    /**
     * Flags keyed by position in items, not by path; a missing key reads as unselected.
     */
    public HashMap<Integer, Boolean> selectedStates;
    public HashMap<Integer, Boolean> starStates;
    /**
     * Raw list whose elements are cast to PhotoInfo on every read, so any other element type
     * throws ClassCastException.
     */
    public final ArrayList items;
    /**
     * Keys compare ignoring case, so paths that differ only in case share one entry; after
     * pruneStars, only true flags for existing files remain.
     */
    public TreeMap<String, Boolean> starredPaths = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final Boolean defaultMarked = unchecked;
    /**
     * Static, so snapshots outlive a single adapter; each key maps 0, 1, 2 and so on to the
     * selected files in list order.
     */
    public static final HashMap<String, HashMap<Integer, File>> fileSets = new HashMap<>();
    /**
     * When false, isStarred reports every file as starred.
     */
    public static boolean filterActive = false;
    public final Bitmap placeholder;
    public final AppCompatActivity context;
    public final AppCompatActivity listener;

    public PhotoAdapter(ArrayList items, AppCompatActivity context, ItemActionListener listener) {
        this.items = items;
        this.context = context;
        // The passed listener must also be an AppCompatActivity or this cast throws. ItemLongClickListener casts
        // it back to ItemActionListener.
        this.listener = (AppCompatActivity) listener;
        // Neither map has an initializer, so both are created here, before loadStars fills
        // starStates.
        if (selectedStates == null) {
            selectedStates = new HashMap<>();
        }
        if (starStates == null) {
            starStates = new HashMap<>();
        }
        placeholder = BitmapFactory.decodeResource(context.getResources(), 2131230806);
        // A missing or unreadable Stars.dat is only logged and leaves starStates empty.
        loadStars("LoadStars");
    }

    /**
     * False is stored for a never-seen position first, since unboxing a missing Boolean would
     * throw. Each snapshotSelection call rebuilds the "fullscreen" set and rewrites Stars.dat.
     */
    public void updateIconVisibility(PhotoViewHolder holder, int position) {
        if (!selectedStates.containsKey(position)) {
            selectedStates.put(position, unchecked);
        }
        snapshotSelection("fullscreen");
        if (selectedStates.get(position)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }
        if (!starStates.containsKey(position)) {
            starStates.put(position, defaultMarked);
        }
        snapshotSelection("fullscreen");
        if (starStates.get(position)) {
            holder.starIcon.setVisibility(View.VISIBLE);
        } else {
            holder.starIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any set under key; e.g. selections at indices 1 and 4 give {0: file of item 1, 1:
     * file of item 4}, and no selection gives an empty set. Because it ends with saveStars, each
     * snapshot also rewrites Stars.dat.
     */
    public void snapshotSelection(String key) {
        final HashMap<Integer, File> fileSet = new HashMap<>();
        fileSets.put(key, fileSet);
        int counter = 0;
        for (int i = 0; i < items.size(); i++) {
            if (selectedStates.containsKey(i) && selectedStates.get(i)) {
                final File file = new File(((PhotoInfo) items.get(i)).path);
                fileSet.put(counter, file);
                counter++;
            }
        }
        saveStars();
    }

    /**
     * Prunes first, then copies each listed item's flag by path, so false flags are written too
     * and are only dropped by the next prune. The whole map replaces the previous file, and a
     * write failure is only logged.
     */
    public void saveStars() {
        File starsFile;
        pruneStars();
        try {
            for(int i = 0; i < items.size(); i++) {
                final File file = new File(((PhotoInfo) items.get(i)).path);
                if (starStates.containsKey(i)) {
                    starredPaths.put(file.getPath(), starStates.get(i));
                }
            }
            File directory = AppStorage.getStorageDirectory("Settings", false);
            starsFile = new File(directory, "Stars.dat");
            FileOutputStream fos = new FileOutputStream(starsFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(starredPaths);
            oos.close();
            fos.close();
        } catch (IOException e) {
            AppLog.logError("picture_Adapter", "SaveStars: Failed saving stars / hearts to file", e);
        }
    }

    /**
     * Builds a new case-insensitive map holding only true entries whose file still exists, then
     * swaps it in for the field.
     */
    public void pruneStars() {
        TreeMap<String, Boolean> updatedMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Boolean> entry : starredPaths.entrySet()) {
            if (entry.getValue()) {
                final File file = new File(entry.getKey());
                if (file.exists()) {
                    updatedMap.put(entry.getKey(),true);
                }
            }
        }
        starredPaths = updatedMap;
    }

    public PhotoInfo getItem(int i){
        return (PhotoInfo)items.get(i);
    }

    /**
     * With the filter on, returns the flag of the entry matching the path ignoring case, or false
     * if there is none; with the filter off, returns true for any file.
     */
    public boolean isStarred(File file) {
        if (filterActive) {
            for (Map.Entry<String, Boolean> entry : starredPaths.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(file.getPath())) {
                    return entry.getValue();
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public boolean isSelected(int pos) {
        if (selectedStates.containsKey(pos)) {
            return selectedStates.get(pos);
        } else {
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isMarked(int pos) {
        if (starStates.containsKey(pos)) {
            return starStates.get(pos);
        } else {
            return false;
        }
    }

    /**
     * Clears every selection, then selects each position whose path matches a saved file ignoring
     * case, so one file can select several items. An unknown key keeps the current selection.
     * loadStars then runs with the same key and re-reads Stars.dat only for "LoadStars".
     */
    public void restoreSelection(String key, boolean clearWhenDone) {
        if (fileSets.containsKey(key)) {
            deselectAll();
            for (File file : fileSets.get(key).values()) {
                for (int i = 0; i < items.size(); i++) {
                    if (file.getPath().equalsIgnoreCase(((PhotoInfo) items.get(i)).path)) {
                        selectedStates.put(i, true);
                    }
                }
            }
            if (clearWhenDone) {
                fileSets.remove(key);
            }
        }
        loadStars(key);
    }

    /**
     * Only "LoadStars" reloads starredPaths from disk, and a failed read logs and returns before
     * starStates changes. Then each item matching an entry ignoring case takes that entry's flag,
     * and unmatched items keep theirs. Every item is compared with every entry, e.g. 500 items and
     * 40 stars make 20000 comparisons.
     */
    public void loadStars(String key) {
        if (key.equals("LoadStars")) {
            try {
                File directory = AppStorage.getStorageDirectory("Settings", false);
                File starsFile = new File(directory, "Stars.dat");
                FileInputStream fis = new FileInputStream(starsFile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                //noinspection unchecked
                this.starredPaths = (TreeMap<String, Boolean>) ois.readObject();
                // Drops entries for files deleted since the last save.
                pruneStars();
                ois.close();
                fis.close();
            } catch (IOException e) {
                AppLog.logError("picture_Adapter", "LoadStars: Failed loading stars / hearts from file",e);
                return;
            } catch (ClassNotFoundException e) {
                AppLog.logError("picture_Adapter", "LoadStars: Failed loading stars / hearts from file - class not found",e);
                return;
            } catch (Exception ex) {
                AppLog.logError("picture_Adapter", "LoadStars: Failed loading stars / hearts from file - Exception",ex);
                return;
            }
        }
        try {
            for (int i = 0; i < items.size(); i++) {
                for (Map.Entry<String, Boolean> entry : starredPaths.entrySet()) {
                    File file = new File(((PhotoInfo) items.get(i)).path);
                    if (entry.getKey().equalsIgnoreCase(file.getPath())) {
                        starStates.put(i, entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError("picture_Adapter", "LoadStars: Failed applying",e);
        }
    }

    /**
     * Selects only indices 0 to items.size() - 1; keys past the end, left from a longer list, stay
     * as they were.
     */
    public void selectAll() {
        for (int i = 0; i < items.size(); ++i) {
            if (!selectedStates.containsKey(i)) {
                selectedStates.put(i, unchecked);
            }
            selectedStates.put(i, true);
        }
    }

    public void deselectAll() {
        for (int i = 0; i < items.size(); ++i) {
            if (!selectedStates.containsKey(i)) {
                selectedStates.put(i, unchecked);
            }
            selectedStates.put(i, false);
        }
    }

    /**
     * Only indices below items.size() are counted, so leftover keys past the end add nothing.
     */
    public int countSelected() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (selectedStates.containsKey(i)) {
                if (selectedStates.get(i)) {
                    ++count;
                }
            }
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PhotoViewHolder holder = (PhotoViewHolder)viewHolder;

        final PhotoInfo photo = (PhotoInfo)items.get(position);
        // Runs first; it also stores defaults for this position in both maps, snapshots the
        // selection and saves stars.
        updateIconVisibility(holder, position);

        // Zero picks fitCenter in both branches below, and any other value picks centerCrop.
        final int thumbnailCacheKey = AppStorage.getIntPref(2131755263);
        final int sdk = Build.VERSION.SDK_INT;

        // Applies only on S_V2 and earlier, for paths ending in .cr3, .mp4 or the longer suffix
        // that starts with .cr2, ignoring case; a plain .cr2 path does not match and loads the
        // file itself.
        if(sdk <= Build.VERSION_CODES.S_V2 && (photo.path.toLowerCase().endsWith(".cr2_off_CR2_GOOD_TO_SHOW") || photo.path.toLowerCase().endsWith(".cr3") || photo.path.toLowerCase().endsWith(".mp4"))) {
            // These files get the placeholder bitmap as their thumbnail, without disk caching
            if (thumbnailCacheKey == 0) {
                com.bumptech.glide.RequestManager requestManager = Glide.with(context);
                com.bumptech.glide.RequestBuilder<Drawable> request = requestManager.load(placeholder);
                ((com.bumptech.glide.RequestBuilder) request.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .signature(new MediaStoreSignature(photo.path + "_" + photo.size, photo.dateTaken.getTime(), 0)))
                        .apply(new RequestOptions().fitCenter())
                        .into(holder.thumb);
            } else {
                com.bumptech.glide.RequestManager requestManager = Glide.with(context);
                com.bumptech.glide.RequestBuilder<Drawable> request = requestManager.load(placeholder);
                ((com.bumptech.glide.RequestBuilder) request.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .signature(new MediaStoreSignature(photo.path + "_" + photo.size, photo.dateTaken.getTime(), 0)))
                        .apply(new RequestOptions().centerCrop())
                        .into(holder.thumb);
            }
        } else {
            // Glide keys its cache on this signature of path, size and date taken, so a change in
            // any of them loads a new thumbnail; a null dateTaken throws here.
            if (thumbnailCacheKey == 0) {
                ((com.bumptech.glide.RequestBuilder) Glide.with(context).load(photo.path)
                        .signature(new MediaStoreSignature(photo.path + "_" + photo.size, photo.dateTaken.getTime(), 0)))
                        .apply(new RequestOptions().fitCenter())
                        .into(holder.thumb);
            } else {
                ((com.bumptech.glide.RequestBuilder) Glide.with(context).load(photo.path)
                        .signature(new MediaStoreSignature(photo.path + "_" + photo.size, photo.dateTaken.getTime(), 0)))
                        .apply(new RequestOptions().centerCrop())
                        .into(holder.thumb);
            }
        }
        // A distinct name per position, e.g. "5_image", for shared-element transitions.
        ViewCompat.setTransitionName(holder.thumb, position + "_image");
        // Both listeners keep the bind-time position, so they report the index this cell was last
        // bound to.
        holder.thumb.setOnClickListener(new ItemClickListener(PhotoAdapter.this, position, holder, 1));
        holder.thumb.setOnLongClickListener(new ItemLongClickListener(PhotoAdapter.this, holder, position));

        int imagesPerRow = AppStorage.getIntPref(2131755241);

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imagesPerRow = AppStorage.getIntPref(2131755240);
        }

        // Refreshed on every bind; GalleryScaleListener reads this flag to decide whether a pinch
        // resizes the grid.
        AutoFitRecyclerView.isTablet = AppStorage.getBooleanPref(2131755232);

        float height = 1f;

        // Once a pinch has set thumbSize, tablet height follows it: aspect 0 keeps it square, 3
        // takes two thirds, 4 takes three quarters, and other values keep the current height.
        // Integer division comes first, e.g. 200 with aspect 3 gives 200 / 3 = 66, times 2 = 132.
        if (AutoFitRecyclerView.isTablet && thumbSize > 0) {

            int imageAspectRatio = AppStorage.getIntPref(2131755264);
            int orientation = context.getResources().getConfiguration().orientation;

            ViewGroup.LayoutParams params = holder.root.getLayoutParams();

            switch(imageAspectRatio) {
                case 0:
                    height = 1.0f;
                    params.height = (int) (thumbSize * height);
                    break;
                case 3:
                    height = 2.0f / 3.0f;
                    params.height = (int) ((thumbSize / 3 * 2) * 1.0f);
                    break;
                case 4:
                    height = 3.0f / 4.0f;
                    params.height = (int) ((thumbSize / 4 * 3) * 1.0f);
                    break;
            }

            holder.root.setLayoutParams(params);

        }

        // Suffix tests ignore case: .cr2 and .cr3 show the extension badge, .mp4 shows the video
        // badge, and anything else shows neither.
        final ImageView extensionView = holder.root.findViewById(R.id.extensionView);
        final ImageView videoView = holder.root.findViewById(R.id.videoView);
        if (photo.path.toLowerCase().endsWith(".cr2")) {
            extensionView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        } else if (photo.path.toLowerCase().endsWith(".cr3")) {
            extensionView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        } else if (photo.path.toLowerCase().endsWith(".mp4")) {
            extensionView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        } else {
            extensionView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
        }



        // Reflects only whether PhotoInfo found both GPS tags in the file's EXIF data.
        if (photo.hasLocation) {
            holder.favIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favIcon.setVisibility(View.GONE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(2131492974, parent, false);

        ViewGroup.LayoutParams params = view.getLayoutParams();

        int imageAspectRatio = AppStorage.getIntPref(2131755264);
        float imagesPerRow = AppStorage.getIntPref(2131755241);

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imagesPerRow = AppStorage.getIntPref(2131755240);
        }

        AutoFitRecyclerView.isTablet = AppStorage.getBooleanPref(2131755232);

        float height = 1.0f;
        float sizeValue;

        // A stored 0 or 99 falls back to 2 per row, which keeps the divisor below non-zero.
        if (imagesPerRow == 0) {
            imagesPerRow = 2;
        }
        if (imagesPerRow == 99) {
            imagesPerRow = 2;
        }

        // Landscape doubles the factor: portrait with 3 per row gives 2/3 of the base height, and
        // landscape with 4 per row gives the full base. Bases are 195, 130.25 and 146.25 dp for
        // aspect values 0, 3 and 4.
        sizeValue = 2.0f / imagesPerRow;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sizeValue = 4.0f / imagesPerRow;
        }


        // applyDimension converts dp to pixels by screen density and the cast truncates, e.g. 130
        // dp at density 3 gives 390 px; other aspect values keep the inflated height.
        switch (imageAspectRatio) {
            case 0:
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeValue * 195.0f,
                        context.getResources().getDisplayMetrics()
                );
                break;
            case 3:
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeValue * 130.25f,
                        context.getResources().getDisplayMetrics()
                );
                break;
            case 4:
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeValue * 146.25f,
                        context.getResources().getDisplayMetrics()
                );
                break;
        }

        // On tablets after a pinch, this replaces the dp height using the same thumbSize rule as
        // onBindViewHolder.
        if (AutoFitRecyclerView.isTablet && thumbSize > 0) {

            switch (imageAspectRatio) {
                case 0:
                    height = 1.0f;
                    params.height = (int) (thumbSize * height);
                    break;
                case 3:
                    height = 2.0f / 3.0f;
                    params.height = (int) ((thumbSize / 3 * 2) * 1.0f);
                    break;
                case 4:
                    height = 3.0f / 4.0f;
                    params.height = (int) ((thumbSize / 4 * 3) * 1.0f);
                    break;
            }

        }

        view.setLayoutParams(params);

        // The holder's view fields are filled here, not in its constructor; the badge views are
        // found again on each bind.
        final PhotoViewHolder holder = new PhotoViewHolder(view);

        holder.thumb = view.findViewById(R.id.imageView);
        holder.checkIcon = view.findViewById(R.id.checkView);
        holder.starIcon = view.findViewById(R.id.starView);
        holder.favIcon = view.findViewById(R.id.favouriteView);
        holder.root = view;

        return holder;
    }
}
