/*
 * Gives every grid item the same pixel spacing on all four sides, read once from a dimension
 * resource.
 */
package app.gallery.picture;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public GridSpacingDecoration(AppCompatActivity parent) {
        this.spacing = parent.getResources().getDimensionPixelSize(2131165343);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adjacent items therefore sit two spacings apart.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
