/*
 * Turns pinch gestures on a gallery grid into one-step changes of its column count, and only while
 * AutoFitRecyclerView.isTablet is true. Each accepted step starts from the count stored for the
 * current orientation, moves it by one and stores it back. It then updates the grid's column width
 * and PhotoAdapter's shared thumbnail size before relayout.
 */
package app.gallery.picture;

import androidx.transition.TransitionManager;

import android.content.res.Configuration;
import android.view.ScaleGestureDetector;

import app.prefs.AppStorage;

import privero.app.gallery.AutoFitRecyclerView;

public final class GalleryScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final AutoFitRecyclerView gridView;

    public GalleryScaleListener(AutoFitRecyclerView gridView) {
        this.gridView = gridView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (!AutoFitRecyclerView.isTablet) {
            return false;
        }

        float scaleFactor = detector.getScaleFactor();

        if (scaleFactor == 1.0f) {
            return false;
        }

        int imagesPerRow = AppStorage.getIntPref(2131755241);
        boolean isLandscape = gridView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {
            imagesPerRow = AppStorage.getIntPref(2131755240);
        }
        // Zero means no stored count, so it comes from the width, e.g. 1080 px over 270 px columns
        // gives 4; Math.max keeps it at least 1.
        if (imagesPerRow != 0) {
            gridView.spanCount = imagesPerRow;
        } else {
            gridView.spanCount = Math.max(1, gridView.getMeasuredWidth() / gridView.columnWidth);
        }

        // Between 0.93 and 1.07, returning false lets the detector keep accumulating scale, so a
        // slow pinch still crosses a threshold; spreading removes a column, pinching in adds one.
        if (scaleFactor > 1.07) {
            gridView.spanCount--;
        } else if (scaleFactor < 0.93) {
            gridView.spanCount++;
        } else {
            return false;
        }

        // Keeps the column count between 1 and 9.
        gridView.spanCount = Math.max(1, Math.min(gridView.spanCount, 9));

        int newImageSize = gridView.getMeasuredWidth() / gridView.spanCount;
        gridView.columnWidth = newImageSize;
        PhotoAdapter.thumbSize = newImageSize;

        // Called before the changes below so that they animate.
        TransitionManager.beginDelayedTransition(gridView, null);

        if (isLandscape) {
            AppStorage.putIntPref(2131755240, gridView.spanCount);
        } else {
            AppStorage.putIntPref(2131755241, gridView.spanCount);
        }
        gridView.gridLayoutManager.setSpanCount(gridView.spanCount);
        gridView.getAdapter().notifyDataSetChanged();
        gridView.requestLayout();
        gridView.invalidate();

        return true;
    }
}
