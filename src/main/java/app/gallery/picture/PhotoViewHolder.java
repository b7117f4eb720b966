/*
 * Holds one grid cell's views; PhotoAdapter.onCreateViewHolder sets the image fields and root
 * after construction.
 */
package app.gallery.picture;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public final class PhotoViewHolder extends RecyclerView.ViewHolder {
    public ImageView favIcon;
    public ImageView thumb;
    public ImageView starIcon;
    public ImageView checkIcon;
    public View root;
    public PhotoViewHolder(View itemView) {super(itemView);}
}
