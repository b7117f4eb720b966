/*
 * A view holder whose overlay and thumbnail fields are left null by its constructor.
 */
package app.gallery.picture;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public final class ThumbViewHolder extends RecyclerView.ViewHolder {
    public View overlay;
    public ImageView thumb;
    public ThumbViewHolder(View itemView) {
        super(itemView);
    }
}
