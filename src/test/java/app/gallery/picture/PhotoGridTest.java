package app.gallery.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.prefs.AppStorage;
import privero.app.R;
import privero.app.gallery.AutoFitRecyclerView;

/** Jobs 1 and 2 of the photo grid: cells and their badges, tap, long press, pinch, stars and the favourites filter. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGridTest {
    /** Hosts the grid the way MainActivity does: an AppCompatActivity that is also the item listener. */
    public static class Host extends AppCompatActivity implements ItemActionListener {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle state) {
            setTheme(R.style.AppTheme);
            super.onCreate(state);
        }

        public void onItemClick(PhotoViewHolder holder, int pos, ArrayList items) { calls.add("click " + pos); }

        public void onItemLongClick(PhotoViewHolder holder, int pos, ArrayList items) { calls.add("menu " + pos); }
    }

    private Host host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        AppStorage.init(host);
        PhotoAdapter.filterActive = false;
        new File(AppStorage.getStorageDirectory("Settings", false), "Stars.dat").delete();
    }

    private PhotoInfo photo(String name) throws IOException {
        File file = new File(AppStorage.getStorageDirectory("Photos", false), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        PhotoInfo info = new PhotoInfo();
        info.loadExifLocation(file.getPath());
        info.name = name;
        info.size = file.length();
        info.dateTaken = new Date(file.lastModified());
        return info;
    }

    private ArrayList photos() throws IOException {
        return new ArrayList<>(Arrays.asList(photo("a.jpg"), photo("b.cr2"), photo("c.mp4")));
    }

    private AutoFitRecyclerView grid(PhotoAdapter adapter) {
        AutoFitRecyclerView grid = new AutoFitRecyclerView(host, null);
        grid.setAdapter(adapter);
        host.setContentView(grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    private static PhotoViewHolder cell(AutoFitRecyclerView grid, int pos) {
        return (PhotoViewHolder) grid.findViewHolderForAdapterPosition(pos);
    }

    @Test
    public void gridShowsACardPerPhotoWithBadges_tapSelects_longPressOpensTheMenu() throws IOException {
        ArrayList items = photos();
        ((PhotoInfo) items.get(2)).hasLocation = true;
        PhotoAdapter adapter = new PhotoAdapter(items, host, host);
        adapter.starStates.put(0, true);
        AutoFitRecyclerView grid = grid(adapter);

        assertEquals(3, grid.getChildCount());
        PhotoViewHolder jpg = cell(grid, 0), raw = cell(grid, 1), video = cell(grid, 2);
        assertEquals(View.VISIBLE, jpg.starIcon.getVisibility());
        assertEquals(View.GONE, jpg.checkIcon.getVisibility());
        assertEquals(View.GONE, jpg.root.findViewById(R.id.extensionView).getVisibility());
        assertEquals(View.VISIBLE, raw.root.findViewById(R.id.extensionView).getVisibility());
        assertEquals(View.VISIBLE, video.root.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.VISIBLE, video.favIcon.getVisibility());
        assertEquals(View.GONE, jpg.favIcon.getVisibility());

        jpg.thumb.performClick();
        assertTrue(adapter.isSelected(0));
        assertEquals(View.VISIBLE, jpg.checkIcon.getVisibility());
        assertEquals(1, adapter.countSelected());
        raw.thumb.performLongClick();
        assertEquals(Arrays.asList("click 0", "menu 1"), host.calls);
    }

    @Test
    public void tapOnlyReportsWhenTheTapOpensFullscreen() throws IOException {
        AppStorage.putBooleanPref(2131755374, true);
        PhotoAdapter adapter = new PhotoAdapter(photos(), host, host);
        cell(grid(adapter), 1).thumb.performClick();
        assertFalse(adapter.isSelected(1));
        assertEquals(Arrays.asList("click 1"), host.calls);
    }

    @Test
    public void pinchChangesAndStoresTheColumnCountOnTabletsOnly() throws IOException {
        AppStorage.putIntPref(R.string.pref_gallery_imageSpanPortrait, 3);
        AppStorage.putBooleanPref(R.string.pref_flexibleUI_detected_isTablet, false);
        AutoFitRecyclerView grid = grid(new PhotoAdapter(photos(), host, host));
        GalleryScaleListener pinch = new GalleryScaleListener(grid);
        ScaleGestureDetector spread = new ScaleGestureDetector(host, pinch);
        Shadows.shadowOf(spread).setScaleFactor(1.2f);
        assertFalse(pinch.onScale(spread));

        AppStorage.putBooleanPref(R.string.pref_flexibleUI_detected_isTablet, true);
        PhotoAdapter.thumbSize = -1; // no pinch yet: the cells keep a height of their own
        grid = grid(new PhotoAdapter(photos(), host, host));
        assertTrue(cell(grid, 0).root.getLayoutParams().height > 0);
        pinch = new GalleryScaleListener(grid);
        assertTrue(pinch.onScale(spread));
        assertEquals(2, AppStorage.getIntPref(R.string.pref_gallery_imageSpanPortrait));
        assertEquals(2, grid.gridLayoutManager.getSpanCount());
        assertEquals(540, PhotoAdapter.thumbSize);

        Shadows.shadowOf(spread).setScaleFactor(0.5f);
        for (int i = 0; i < 10; i++) {
            pinch.onScale(spread);
        }
        assertEquals(9, AppStorage.getIntPref(R.string.pref_gallery_imageSpanPortrait));
    }

    @Test
    public void starsPersistAcrossRestarts_andTheFavouritesFilterKeepsOnlyStarred() throws IOException {
        ArrayList items = photos();
        PhotoAdapter adapter = new PhotoAdapter(items, host, host);
        adapter.starStates.put(1, true);
        adapter.starStates.put(2, true);
        adapter.saveStars();
        new File(((PhotoInfo) items.get(2)).path).delete();

        PhotoAdapter restarted = new PhotoAdapter(new ArrayList<>(items.subList(0, 2)), host, host);
        assertTrue(restarted.isMarked(1));
        assertFalse(restarted.isMarked(0));
        assertFalse(restarted.starredPaths.containsKey(((PhotoInfo) items.get(2)).path));

        File starred = new File(((PhotoInfo) items.get(1)).path), plain = new File(((PhotoInfo) items.get(0)).path);
        assertTrue(restarted.isStarred(plain));
        PhotoAdapter.filterActive = true;
        assertTrue(restarted.isStarred(starred));
        assertFalse(restarted.isStarred(plain));
    }
}
