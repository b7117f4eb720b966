package app.events;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Mode 0 moves the gallery pager to follow thumbnail scrolling. Other modes were RecyclerView's FastScroller
 * listener; the library does that work.
 */
public final class ScrollSyncListener extends RecyclerView.OnScrollListener
{
	public final int mode;
	public final Object target;

	public ScrollSyncListener(final int mode, final Object target) {
		super();
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
		switch (this.mode) {

		case 0:
			// Callbacks with no movement are ignored.
			if (dx != 0 || dy != 0) {

				final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

				int posFirst = layoutManager.findFirstVisibleItemPosition();

				final int currentPagerPosition = ((GalleryFragment)target).pager.getCurrentItem();

				final int visibleCount = recyclerView.getChildCount();
				final int imagesCount = ((GalleryFragment)target).pagerAdapter.getCount();

				int idxFirst = posFirst;

				// Maps the first visible thumbnail to a page of the pager
				float fraction = Math.max(0.0f, Math.min((float)idxFirst / (imagesCount - visibleCount), 1.0f));

				int max = (int) (imagesCount * fraction);

				// With all items visible the divisor is zero or negative, but these clamps and the
				// int cast still give a page within 0..imagesCount-1, or 0 when empty.
				max = Math.min(max, imagesCount - 1);
				max = Math.max(0, max);

				((GalleryFragment)target).pager.setCurrentItem(max, true);

			}

			break;
			
		default:
			break;
		}
	}
}
