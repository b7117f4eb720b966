/*
 * Forwards a long press to the adapter's listener activity with the holder, the bind-time position
 * and the item list.
 */
package app.gallery.picture;

import android.view.View;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final PhotoAdapter adapter;
    public final PhotoViewHolder holder;
    public final int position;

    public ItemLongClickListener(PhotoAdapter adapter, PhotoViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public boolean onLongClick(final View v) {
        ((ItemActionListener) adapter.listener).onItemLongClick(holder, position, adapter.items);
        // True marks the press as handled, so no click fires on release.
        return true;
    }
}
