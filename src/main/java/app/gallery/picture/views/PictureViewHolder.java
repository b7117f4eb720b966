/*
 * Plain holder for one full picture page; the constructor looks up no views, so image and badge
 * stay null until the adapter assigns them.
 */
package app.gallery.picture.views;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/** Holds one full picture page: the zoomable image and its badge; PictureAdapter assigns both. */
public final class PictureViewHolder extends RecyclerView.ViewHolder {
    public SubsamplingScaleImageView image;
    public ImageView badge;

    public PictureViewHolder(View itemView) {
        super(itemView);
    }
}
