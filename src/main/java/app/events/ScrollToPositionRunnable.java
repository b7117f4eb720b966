/*
 * Posts a list scroll to a fixed adapter position.
 */
package app.events;

import androidx.recyclerview.widget.RecyclerView;

/** Scrolls a list to one position. */
public final class ScrollToPositionRunnable implements Runnable {
    public final RecyclerView recyclerView;
    public final int position;

    public ScrollToPositionRunnable(RecyclerView recyclerView, int position) {
        this.recyclerView = recyclerView;
        this.position = position;
    }

    @Override
    public final void run() {
        // Jumps to the position without animation.
        recyclerView.scrollToPosition(position);
    }
}
