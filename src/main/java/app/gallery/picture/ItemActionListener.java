/*
 * Receives taps and long presses on a grid cell, with holder, position and items.
 */
package app.gallery.picture;

import java.util.ArrayList;

public interface ItemActionListener {
    void onItemClick(PhotoViewHolder photoViewHolder, int pos, ArrayList items);
    void onItemLongClick(PhotoViewHolder photoViewHolder, int pos, ArrayList items);
}
