/*
 * Shows a list of PhotoInfo one per page in a ViewPager whose GalleryPagerAdapter reads this
 * fragment's items, and optionally a one-row horizontal thumbnail strip built by PictureAdapter.
 * The static publicPosition is the shared current index: it is restored in onViewCreated, captured
 * in onSaveInstanceState and set by showImages, then pushed into the pager. Star icons come from
 * photoAdapter.starStates, while PhotoInfo.starred marks only the thumbnail of the current page.
 * onCreateView and onViewCreated must have run before showImages, because showImages uses the
 * pager, pagerAdapter and, with the strip on, thumbnailGrid that only onViewCreated creates.
 */
package app.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.gallery.picture.PictureAdapter;
import app.gallery.picture.PhotoAdapter;
import app.gallery.picture.PhotoInfo;
import app.prefs.AppStorage;
import privero.app.MainActivity;

/**
 * A fullscreen pager over a list of PhotoInfo, with a thumbnail strip only when
 * AppStorage.showThumbnailStrip is set.
 */
public class GalleryFragment extends Fragment {

    /**
     * Static, so it is shared by every instance and survives after the fragment is gone; a newly
     * created fragment opens at the index the previous one left here.
     */
    public static int publicPosition;

    public MainActivity activity;
    public View rootView;
    /**
     * Raw list whose elements are cast to PhotoInfo everywhere they are read;
     * GalleryPagerAdapter.getCount returns its size.
     */
    public ArrayList items;
    public ViewPager pager;
    public RecyclerView thumbnailGrid;
    public Bundle savedState;
    /**
     * Stays -1 unless the thumbnail strip is on when the view is created.
     */
    public int lastPosition;
    public PhotoAdapter photoAdapter;
    public Boolean selectedFlag;
    /**
     * Starts as FALSE; updateThumbnail stores it as the initial star state of any position seen
     * for the first time.
     */
    public Boolean defaultSelectedFlag;
    public Drawable selectedDrawable;
    public Drawable unselectedDrawable;
    /**
     * Overwritten by GalleryPagerAdapter with every page it builds, so with several offscreen
     * pages alive it points at the most recently built page, not necessarily the visible one.
     */
    public SubsamplingScaleImageView imageView;
    /**
     * When non-null, GalleryPagerAdapter hands it to each page's PictureAdapter as the placeholder
     * picture.
     */
    public Bitmap placeholderBitmap;
    public PictureAdapter thumbnailAdapter;
    public GalleryPagerAdapter pagerAdapter;

    public GalleryFragment() {
        this.items = new ArrayList();
        this.lastPosition = -1;
        this.selectedFlag = Boolean.FALSE;
        this.defaultSelectedFlag = selectedFlag;
    }

    /**
     * Seeds starStates lazily before reading it so the Boolean cast below never unboxes null; for
     * example position 3 with no entry gets put(3, FALSE) and shows unselectedDrawable.
     */
    public static void updateThumbnail(GalleryFragment fragment, ImageView imageView, int position) {
        HashMap starStates = fragment.photoAdapter.starStates;
        if (!starStates.containsKey(position)) {
            fragment.photoAdapter.starStates.put(position, fragment.defaultSelectedFlag);
        }
        if ((Boolean)fragment.photoAdapter.starStates.get(position)) {
            imageView.setImageDrawable(fragment.selectedDrawable);
        } else {
            imageView.setImageDrawable(fragment.unselectedDrawable);
        }
    }

    /**
     * Does nothing until onCreateView has set activity; with items the subtitle is the name plus a
     * 1-based page count, e.g. page index 2 of 10 gives "name [3/10]".
     */
    public final void updateActionBarTitle() {
        String title;
        if (activity != null) {
            activity.updateToolbar();
            int currentPage = this.pager.getCurrentItem();
            if (this.items.size() > 0) {
                PhotoInfo info = this.photoAdapter.getItem(currentPage);
                title = info.name + " [" + (this.pager.getCurrentItem() + 1) + "/" + this.items.size() + "]";
                this.activity.getSupportActionBar().setSubtitle(title);
            } else {
                // In the empty case the index is not shifted by one, so an empty list reads "No
                // image [0/0]".
                title = "No image [" + this.pager.getCurrentItem() + "/" + this.items.size() + "]";
                this.activity.getSupportActionBar().setSubtitle(title);
            }
        }
    }

    /**
     * Replaces the list and the adapter and treats startIndex as the new shared position before
     * any view is refreshed.
     */
    public final void showImages(ArrayList selectedItems, PhotoAdapter photoAdapter, int startIndex) {
        this.items = selectedItems;
        this.photoAdapter = photoAdapter;
        publicPosition = startIndex;
        photoAdapter.notifyDataSetChanged();
        // Must follow the items assignment above, because getCount reads fragment.items; notifying
        // first would keep the old page count.
        this.pagerAdapter.notifyDataSetChanged();
        if (AppStorage.showThumbnailStrip) {
            this.thumbnailAdapter = new PictureAdapter(this.items, this.getContext(), this);
            // True makes RecyclerView remove and recycle the views of the old adapter instead of
            // reusing them for the new one.
            this.thumbnailGrid.swapAdapter(this.thumbnailAdapter, true);
            this.thumbnailAdapter.notifyDataSetChanged();
            Iterator iter = selectedItems.iterator();
            while (iter.hasNext()) {
                PhotoInfo photo = (PhotoInfo)iter.next();
                // Clears every starred flag first so that, after the block below, at most the
                // thumbnail at the start index is highlighted.
                photo.starred = Boolean.FALSE;
            }
            // Guards against a start index past the end; with 4 items and startIndex 4 nothing is
            // starred and the strip is not scrolled.
            if (this.items.size() > publicPosition) {
                this.thumbnailGrid.scrollToPosition(publicPosition);
                PhotoInfo photo = (PhotoInfo)this.items.get(publicPosition);
                photo.starred = Boolean.TRUE;
            }
        }
        this.pager.setCurrentItem(publicPosition);
        this.updateActionBarTitle();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The cast requires the hosting activity to be a MainActivity; any other host raises
        // ClassCastException here.
        this.activity = (MainActivity)this.getActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(2131492975, container, false);
        return rootView;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the pager's actual page rather than the last value set, so swipes made since
        // showImages are kept.
        publicPosition = this.pager.getCurrentItem();
        outState.putInt("publicPosition", publicPosition);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.savedState = savedInstanceState;
        if (this.savedState != null) {
            // Restoring before the pager is created lets setCurrentItem below open the page that
            // was showing before recreation.
            publicPosition = savedState.getInt("publicPosition");
        }
        this.pager = view.findViewById(2131296589);
        this.pagerAdapter = new GalleryPagerAdapter(this);
        this.pager.setAdapter(this.pagerAdapter);
        // ViewPager keeps this many pages built on each side of the current one, so up to eleven
        // pages can exist at once.
        this.pager.setOffscreenPageLimit(5);
        this.pager.setCurrentItem(publicPosition);
        if (AppStorage.showThumbnailStrip) {
            this.thumbnailGrid = view.findViewById(2131296603);
            // A span count of 1 with horizontal orientation lays the thumbnails out as a single
            // scrolling row.
            this.thumbnailGrid.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false));
            ArrayList photoList = this.items;
            Context ctx = this.getContext();
            this.thumbnailAdapter = new PictureAdapter(photoList, ctx, this);
            this.thumbnailGrid.setAdapter(this.thumbnailAdapter);
            this.thumbnailGrid.setVisibility(View.VISIBLE);
            // Same bounds guard as in showImages; an index at or past the list size stars nothing.
            if (this.items.size() > publicPosition) {
                ((PhotoInfo)this.items.get(publicPosition)).starred = Boolean.TRUE;
            }
            this.lastPosition = publicPosition;
            this.thumbnailAdapter.notifyDataSetChanged();
            this.thumbnailGrid.scrollToPosition(publicPosition);
        }
        // Registers the page change listener on the pager directly
        ViewPager.OnPageChangeListener listener = new PagerPageListener(this);
        this.pager.addOnPageChangeListener(listener);
        if (AppStorage.showThumbnailStrip) {
            this.thumbnailGrid.setOnTouchListener(new NoOpTouchListener());
            this.thumbnailGrid.addOnScrollListener(new ScrollSyncListener(0, this));
        }
        // Called last so the subtitle reflects the position set above.
        this.updateActionBarTitle();
    }

    /**
     * Unlike the no-argument constructor this one sets nothing: items and both flags stay null and
     * lastPosition stays 0, so callers must fill them before the view is created.
     */
    public GalleryFragment(int ignored) {
    }
}
