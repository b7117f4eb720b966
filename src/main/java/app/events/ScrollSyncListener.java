package app.events;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Mode 0 moves the gallery pager to follow thumbnail scrolling. Any other mode recomputes fields
 * on the m target.
 */
public final class ScrollSyncListener extends androidx.recyclerview.widget.Q_2
{
	public final int mode;
	public final Object target;

	public ScrollSyncListener(final int mode, final Object target) {
		super();
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void b(final RecyclerView recyclerView, int dx, int dy) {
		switch (this.mode) {

		case 0:
			// Callbacks with no movement are ignored.
			if (dx != 0 || dy != 0) {

				final LinearLayoutManager fragment = (LinearLayoutManager)recyclerView.getLayoutManager();

				int posFirst = fragment.J0();

				final int currentPagerPosition = ((GalleryFragment)target).pager.getCurrentItem();

				final int visibleCount = recyclerView.getChildCount();
				final int imagesCount = ((GalleryFragment)target).pagerAdapter.a();

				int idxFirst = posFirst;

				// Maps the first visible thumbnail to a page of the pager
				float fraction = Math.max(0.0f, Math.min((float)idxFirst / (imagesCount - visibleCount), 1.0f));

				int max = (int) (imagesCount * fraction);

				// With all items visible the divisor is zero or negative, but these clamps and the
				// int cast still give a page within 0..imagesCount-1, or 0 when empty.
				max = Math.min(max, imagesCount - 1);
				max = Math.max(0, max);

				((GalleryFragment)target).pager.x_3 = false;
				((GalleryFragment)target).pager.u(max, 0, true, false);

			}

			break;
			
		default:
			
			int offsetX = recyclerView.computeHorizontalScrollOffset();
			int offsetY = recyclerView.computeVerticalScrollOffset();
			androidx.recyclerview.widget.m mFmS = (androidx.recyclerview.widget.m)target;
			
			int extentY  = mFmS.r;
			int rangeY  = mFmS.s.computeVerticalScrollRange();
			// t and u are true only when the range exceeds the extent and the extent is at least
			// a.
			mFmS.t = rangeY - extentY > 0 && extentY >= mFmS.a;
			
			int extentX  = mFmS.q;
			int rangeX  = mFmS.s.computeHorizontalScrollRange();
			mFmS.u = rangeX - extentX > 0 && extentX >= mFmS.a;
			
			if (mFmS.t || mFmS.u)
			{
	            if (mFmS.t) {
	                // For example, extentY 1000, rangeY 4000 and offsetY 1000 give l = 375 and k =
	                // min(1000, 250) = 250. k uses integer division.
	                mFmS.l = (int) (extentY * (extentY / 2.0f + offsetY) / rangeY);
	                mFmS.k = Math.min(extentY, (extentY * extentY) / rangeY);
	            }

	            if (mFmS.u) {
	                mFmS.o = (int) (extentX * (extentX / 2.0f + offsetX) / rangeX);
	                mFmS.n = Math.min(extentX, (extentX * extentX) / rangeX);
	            }
				
	            // d(1) is called only from v 0 or 1. Without scrolling, d(0) runs only when v is
	            // not already 0.
	            if (mFmS.v == 0 || mFmS.v == 1) {
	            	mFmS.d(1);
	            }
			}
			else if (mFmS.v != 0)
			{
				mFmS.d(0);
			}

			break;
		}
	}
}
