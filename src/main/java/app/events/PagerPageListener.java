package app.events;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.gallery.picture.PhotoInfo;
import androidx.viewpager.widget.ViewPager;
import app.prefs.AppStorage;
import privero.app.utils.AppLog;

public final class PagerPageListener extends ViewPager.SimpleOnPageChangeListener
{
	public final GalleryFragment pager;

	public PagerPageListener(GalleryFragment photoDiashowActivity) {
		this.pager = photoDiashowActivity;
	}

	@Override
	public final void onPageSelected(int position) 
	{
		// Does nothing unless the feature flag is set, and any error is only logged.
		if (AppStorage.featureEnabled) {
			try {
				GalleryFragment.publicPosition = position;
				((LinearLayoutManager) this.pager.thumbnailGrid.getLayoutManager()).findFirstVisibleItemPosition();
				// i is +1 when moving forward, -1 when moving back and 0 when unchanged. For
				// example, going from page 3 to 4 passes 5 to scrollToPosition.
				int i = position > this.pager.lastPosition ? 1 : 0;
				if (position < this.pager.lastPosition) {
					i = -1;
				}

				// No scroll offset at the first and the last page
				if (position == 0) {
					i = 0;
				}
				else if (position == this.pager.pagerAdapter.getCount() - 1)
				{
					i = 0;
				}

				// lastPosition -1 means no page was selected yet, so there is no earlier item to
				// unstar.
				if (this.pager.lastPosition != -1) {
					((PhotoInfo) this.pager.items.get(this.pager.lastPosition)).starred = Boolean.FALSE;
					this.pager.lastPosition = position;
					((PhotoInfo) this.pager.items.get(position)).starred = true;
					this.pager.thumbnailGrid.getAdapter().notifyDataSetChanged();
					this.pager.thumbnailGrid.scrollToPosition(position + i);
				}
				else
				{
					this.pager.lastPosition = position;
					((PhotoInfo) this.pager.items.get(position)).starred = true;
					this.pager.thumbnailGrid.getAdapter().notifyDataSetChanged();
					this.pager.thumbnailGrid.scrollToPosition(position + i);
				}
			} catch (Exception e) {
				AppLog.logError("", "onPageSelected", e);
			}
		}
	}
}
