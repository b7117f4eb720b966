package app.events;

public final class GalleryPagerAdapter extends c0.a_2 {
    public final GalleryFragment fragment;

    public GalleryPagerAdapter(GalleryFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The page count is the size of the fragment's items list at the moment of the call.
     */
    @Override
    public final int a() {
        return fragment.items.size();
    }
}
