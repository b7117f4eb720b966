package app.gallery.picture;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.J_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.a0_2;

import e.i_2;

/**
 * Insets every item by the same spacing on all four sides, so neighbouring items end up two
 * spacings apart.
 */
public final class GridSpacingDecoration extends J_2 {
    public final int spacing;

    public GridSpacingDecoration(i_2 parent) {
        this.spacing = parent.getResources().getDimensionPixelSize(2131165343);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, a0_2 viewHolder) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
