package app.events;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;

import app.gallery.picture.PictureAdapter;
import app.gallery.picture.PhotoInfo;
import app.gallery.picture.views.PictureViewHolder;
import privero.app.R;

public final class GalleryPagerAdapter extends PagerAdapter {
    public final GalleryFragment fragment;
    private Object shownPage;

    public GalleryPagerAdapter(GalleryFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The page count is the size of the fragment's items list at the moment of the call.
     */
    @Override
    public final int getCount() {
        return fragment.items.size();
    }

    /**
     * One page: the picture as PictureAdapter mode 1 shows it, with the select, star, delete and back
     * controls of layout 2131493005.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PictureAdapter pictures = new PictureAdapter(fragment.items, fragment.activity);
        PictureViewHolder holder = (PictureViewHolder) pictures.onCreateViewHolder(container, 0);
        if (fragment.placeholderBitmap != null) {
            pictures.placeholder = fragment.placeholderBitmap;
        }
        pictures.onBindViewHolder(holder, position);
        // On the pager a tap on the picture also shows or hides the thumbnail strip.
        holder.image.setOnClickListener(new ViewClickListener(this, 1));
        fragment.imageView = holder.image;
        View page = holder.itemView;
        ImageView select = page.findViewById(R.id.pageSelect);
        select.setOnClickListener(new ClickListener(this, select, position));
        ImageView star = page.findViewById(R.id.pageStar);
        GalleryFragment.updateThumbnail(fragment, star, position);
        star.setOnClickListener(new ItemClickListener(this, position, star, 0));
        PhotoInfo info = (PhotoInfo) fragment.items.get(position);
        page.findViewById(R.id.pageDelete).setOnClickListener(new DeleteClickListener(this, new File(info.path), info));
        page.findViewById(R.id.pageBack).setOnClickListener(new ViewClickListener(this, 0));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** The shown page changed: the title "<name> [i/n]" and the bottom bar's checks follow it. */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != shownPage) {
            shownPage = object;
            fragment.updateActionBarTitle();
        }
    }

    /** Pages are rebuilt after a delete or a filter change, since positions then move. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
