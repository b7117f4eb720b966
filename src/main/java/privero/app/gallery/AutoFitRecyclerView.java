/*
 * A grid RecyclerView that sets its column count on each measure. The count comes either from the
 * measured width divided by the XML columnWidth attribute or from a span count stored in
 * preferences for the current orientation. Each measure also passes the resulting per-column width
 * to the photo adapter as its thumbnail size. Touch events also go to a pinch-scale detector.
 */
package privero.app.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppStorage;

import app.gallery.picture.GalleryScaleListener;
import app.gallery.picture.PhotoAdapter;

import privero.app.R;

/** RecyclerView that automatically recalculates the span count based on a target column width.
*/
public class AutoFitRecyclerView extends RecyclerView {

    /**
     * Static, and re-read from preferences by each new instance, so every instance sees the value
     * read last.
     */
    public static boolean isTablet;
    public final GridLayoutManager gridLayoutManager;
    /**
     * -1 means no columnWidth attribute was given. onMeasure then keeps the initial span count of
     * 2.
     */
    public int columnWidth = -1;
    public int spanCount = 2;
    public ScaleGestureDetector scaleDetector;

    public AutoFitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout editor preview skips creating the detector.
        if (! isInEditMode()) {
            GalleryScaleListener scaleListener = new GalleryScaleListener(this);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }


        isTablet = AppStorage.getBooleanPref(R.string.pref_flexibleUI_detected_isTablet);

        if (attrs != null) {
            int[] attrsArray = new int[] {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        setLayoutManager(gridLayoutManager);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Width-based count, never below 1, e.g. 1080 / 300 = 3.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            int pref_spanCount;

            pref_spanCount = AppStorage.getIntPref(R.string.pref_gallery_imageSpanPortrait);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                pref_spanCount = AppStorage.getIntPref(R.string.pref_gallery_imageSpanLandscape);
            }
            // A stored value of 0 means no override, so the width-based count stays.
            if (pref_spanCount != 0) {
              //force span value from settings
                spanCount = pref_spanCount;
            }
            gridLayoutManager.setSpanCount(spanCount);
            // columnWidth becomes the real per-span width, e.g. 1080 / 3 = 360. Later measures
            // start from this value, not the XML one; a pass narrower than the spans keeps it.
            if (getMeasuredWidth() >= spanCount) columnWidth = getMeasuredWidth() / spanCount;
            PhotoAdapter.thumbSize=columnWidth;
        }

    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // Each event goes to the list first for scrolling and then to the scale detector.
        // Returning true keeps the following events of the gesture coming.
        super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        return true;
    }
}
