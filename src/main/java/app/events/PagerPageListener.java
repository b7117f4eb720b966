/*
 * Keeps the thumbnail strip in step with the gallery pager while the strip is enabled. On each
 * page change, the previously selected PhotoInfo loses its starred mark and the new one gains it.
 * The strip's adapter is then refreshed and the strip scrolls next to the new position. The
 * fragment's lastPosition carries the selection between calls, with -1 meaning none yet.
 */
package app.events;


import app.gallery.picture.PhotoInfo;
import androidx.viewpager.widget.ViewPager;
import app.prefs.AppStorage;
import privero.app.utils.AppLog;

public final class PagerPageListener extends ViewPager.SimpleOnPageChangeListener
{
	public final GalleryFragment fragment;

	public PagerPageListener(GalleryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onPageSelected(int position) 
	{
		if (AppStorage.showThumbnailStrip) {
			try {
				GalleryFragment.publicPosition = position;
				// offset is +1 when moving forward, -1 when moving back and 0 when unchanged. For
				// example, going from page 3 to 4 passes 5 to scrollToPosition.
				int offset = position > this.fragment.lastPosition ? 1 : 0;
				if (position < this.fragment.lastPosition) {
					offset = -1;
				}

				// No scroll offset at the first and the last page
				if (position == 0) {
					offset = 0;
				}
				else if (position == this.fragment.pagerAdapter.getCount() - 1)
				{
					offset = 0;
				}

				// At -1 there is no previous item to unmark, so only the new one is starred.
				if (this.fragment.lastPosition != -1) {
					((PhotoInfo) this.fragment.items.get(this.fragment.lastPosition)).starred = Boolean.FALSE;
					this.fragment.lastPosition = position;
					((PhotoInfo) this.fragment.items.get(position)).starred = true;
					this.fragment.thumbnailGrid.getAdapter().notifyDataSetChanged();
					this.fragment.thumbnailGrid.scrollToPosition(position + offset);
				}
				else
				{
					this.fragment.lastPosition = position;
					((PhotoInfo) this.fragment.items.get(position)).starred = true;
					this.fragment.thumbnailGrid.getAdapter().notifyDataSetChanged();
					this.fragment.thumbnailGrid.scrollToPosition(position + offset);
				}
			} catch (Exception e) {
				// Any failure, such as a position outside items, is logged and swallowed so the
				// page change itself still goes through.
				AppLog.logError("", "onPageSelected", e);
			}
		}
	}
}
