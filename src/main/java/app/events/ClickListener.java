/*
 * Click handler for a fullscreen pager picture. It flips that picture's entry in the fragment
 * photo adapter's shared selection map, then records the selection under the "fullscreen" key.
 */
package app.events;

import android.view.View;
import android.widget.ImageView;


/**
 * Mode 0 toggles selection of a pager picture. Mode 1 was the country code picker's row
 * click; the library does that work.
 */
public final class ClickListener implements View.OnClickListener {
    public final Object holder;
    public final int position;
    public final int mode;

    /**
     * The ImageView argument is not stored. Only the adapter and the position are kept, and mode
     * is fixed at 0.
     */
    public ClickListener(GalleryPagerAdapter holder, ImageView imageView, int position) {
        mode=0;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                GalleryFragment fragment = ((GalleryPagerAdapter) this.holder).fragment;
                int position = this.position;
                // A missing key counts as unselected, so the first click on a position stores
                // TRUE, and a stored TRUE becomes FALSE.
                if (fragment.photoAdapter.selectedStates.containsKey(position) && (Boolean) fragment.photoAdapter.selectedStates.get(position)) {
                    fragment.photoAdapter.selectedStates.put(position, Boolean.FALSE);
                } else {
                    fragment.photoAdapter.selectedStates.put(position, Boolean.TRUE);
                }
                // The snapshot is taken after the flip, so it holds the new state.
                fragment.photoAdapter.snapshotSelection("fullscreen");
                if (!fragment.photoAdapter.selectedStates.containsKey(position)) {
                    fragment.photoAdapter.selectedStates.put(position, fragment.selectedFlag);
                    return;
                }
                return;
            default:
        }
    }
}
