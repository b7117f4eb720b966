/*
 * Routes Android menu, navigation, window-inset, stream and cache callbacks through one
 * general-purpose object whose integer kind and untyped target decide what each call does. Methods
 * that switch on kind pick a branch, and the rest cast target to whatever type they need. Several
 * instances are chained: the byte-flag constructor builds a cached pattern compiler or a model or
 * timeout cache as the target, and createDecoder and matchesRule then use that target. The gallery
 * branch of onMenuItemSelected drives the main activity and gallery fragment to filter, delete,
 * mark, flag and page through photos.
 */
package app.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import actionbar.ToolbarCallback;
import app.cache.LruCache;
import coordinator.ChildLayoutParams;
import core.InsetsListener;
import core.ViewChecks;
import core.ViewRegistry;
import core.WindowInsetsImpl;
import core.WindowInsetsWrapper;
import encoding.EncodeOptions;
import encoding.FileEncoder;
import factory.InstanceFactory;
import app.ui.ClickActionListener;
import loading.BufferLoader;
import loading.Loader;
import loading.LoaderFactory;
import loading.LoaderRegistry;
import loading.ModelCache;
import loading.TimeoutCache;
import matching.PatternRule;
import menu.MenuCallback;
import menu.MenuModel;
import messaging.UpdateNotifier;
import navigation.ResultCallback;
import pairs.DependencyPair;
import app.gallery.picture.PhotoAdapter;
import app.gallery.picture.PhotoInfo;
import privero.app.MainActivity;
import pool.ByteArrayPool;
import reading.ByteReader;
import reading.EndOfStreamException;
import runtime.ComponentLoader;
import runtime.ComponentMonitor;
import runtime.ComponentScheduler;
import runtime.ComponentStore;
import app.events.DeleteFileListener;
import app.events.DialogActionListener;
import app.events.GalleryFragment;
import app.events.ReviewResultListener;
import sequence.ItemSequence;
import app.prefs.AppStorage;
import store.CacheSettings;
import store.LockListener;
import supply.ValueSource;
import wrapping.DelegatingLoader;

/**
 * One object serves many callback interfaces. Only onMenuItemSelected, onMenuDismissed,
 * createDecoder and create switch on kind; every other method relies solely on target having the
 * type it casts to.
 */
public final class DispatchingListener implements MenuCallback,
        ItemClickHandler,
        InstanceFactory,
        ItemSequence,
        InsetsListener,
        LoaderFactory,
        FileEncoder,
        ByteReader {

    // selects which of the implemented behaviours this instance provides
    public final int kind;
    /**
     * Its type depends on kind and the constructor used. A method called on an instance whose
     * target has another type fails with ClassCastException.
     */
    public Object target;

    public DispatchingListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void onMenuDismissedPrivate(MenuModel menu) {
    }

    @Override
    public boolean onMenuItemSelected(MenuModel menu, MenuItem item) {
        boolean flag = false;
        // Kind 0 expects target to be an ActionMenuView; any other kind treats it as a
        // BottomNavigationView.
        switch (kind) {
            case 0:
                // item click forwarded from the action menu view to its toolbar
                ItemClickHandler currentMenuPresenter = ((ActionMenuView) target).E;
                // With no presenter set, the click is not handled and false is returned.
                if (currentMenuPresenter != null) {
                    DispatchingListener dispatchingListener = (DispatchingListener) currentMenuPresenter;
                    Toolbar toolbar = (Toolbar) dispatchingListener.target;
                    Iterator it = ((CopyOnWriteArrayList) toolbar.K.listeners).iterator();
                    if (it.hasNext())
                    {
                        // an entry of this list never has the expected type
                        it.next();
                        throw new ClassCastException();
                    }
                    // Only reached when the toolbar's listener list is empty; the click then goes
                    // to the host window callback as feature 0, and its result decides whether
                    // true is returned.
                    MenuClickListener oC = toolbar.M;

                    if (oC != null) {
                        if (((ToolbarCallback) oC).host.wrapper.windowCallback.onMenuItemSelected(0, item))
                            return true;
                    }
                }
                return flag;

            default:
                int ignored = BottomNavigationView.f;
                ResultCallback r = ((BottomNavigationView)target).e;
                // Without a result callback the click stays unhandled (false). Once one is set,
                // true is returned for every item id, even ids that match no case.
                if (r != null) {
                    ReviewResultListener _r = (ReviewResultListener) r;
                    int i2 = item.getItemId();
                    flag = true;
                    switch (i2) {
                        case 2131296703:
                            // Flips the shared static filter flag before reapplying the filter and
                            // refreshing from position -1.
                            PhotoAdapter.filterActive ^= true;
                            _r.activity.applyFilter(true);
                            _r.activity.refreshGallery(-1);
                            break;
                        case 2131296702:
                            _r.activity.showPhotos(-1, _r.activity.selection, false);
                            break;
                        case 2131296701:
                            _r.activity.openOptionsMenu();
                            break;
                        case 2131296700:
                            _r.activity.showPage(_r.activity.startPage, 0);
                            break;
                        case 2131296695:
                            GalleryFragment deleteFragment = _r.activity.galleryFragment;
                            deleteFragment.selection.update("fullscreen");
                            // Counts selected photos after the selection is refreshed in
                            // "fullscreen" mode. Any selection leads to a bulk-delete prompt; with
                            // none, the prompt covers only the photo at the pager's current index.
                            int index = 0;
                            int selectedCount = 0;
                            for (index = 0; index < deleteFragment.selection.items.size(); index++) {
                                if (deleteFragment.selection.isSelected(index)) {
                                    selectedCount++;
                                }
                            }
                            int id = deleteFragment.pager.getCurrentItem();
                            MainActivity context = (MainActivity)deleteFragment.getActivity();
                            if (selectedCount > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("You are about to delete " + selectedCount + " selected image(s).\n\nAre you sure?");
                                builder.setPositiveButton("Delete", new ClickActionListener(7, deleteFragment));
                                builder.setNegativeButton("Cancel", new DialogActionListener(19));
                                builder.show();
                            } else {
                                PhotoInfo photoInfo = (PhotoInfo) deleteFragment.photos.get(id);
                                File file = new File(photoInfo.path);
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("You are about to delete the current image '" + file.getName() + "'.\n\nAre you sure?");
                                builder.setPositiveButton("Delete", new DeleteFileListener(deleteFragment, file, photoInfo));
                                builder.setNegativeButton("Cancel", new DialogActionListener(20));
                                builder.show();
                            }
                            break;
                        case 2131296696:
                            GalleryFragment filterFragment = _r.activity.galleryFragment;
                            if (filterFragment.mainActivity != null) {
                                int currentItemIdx = filterFragment.pager.getCurrentItem();
                                // Records the photo shown before the filter flips, so the pager
                                // can return to it after the photo list is rebuilt.
                                PhotoInfo currentPhotoInfo = filterFragment.selection.getPhoto(currentItemIdx);
                                MainActivity hostActivity = filterFragment.mainActivity;
                                PhotoAdapter.filterActive ^= true;
                                hostActivity.refreshGallery(-1);

                                filterFragment.imageSource.reload();
                                // The pager adapter is told of the changed data only when the
                                // stored feature flag is on.
                                if (AppStorage.featureEnabled) {
                                    filterFragment.pagerAdapter.notifyDataSetChanged();
                                }
                                // return to the photo shown before, or to the closest position
                                Iterator photoIterator = filterFragment.photos.iterator();
                                int position = 0;
                                while (true) {
                                    if (!photoIterator.hasNext()) {
                                        ViewPager pager = filterFragment.pager;
                                        // Path not found after the filter change: clamp the old
                                        // index to the new list. Example: old index 5 with 3
                                        // photos left gives min(5, 2) = 2.
                                        int closest = Math.min(currentItemIdx, filterFragment.photos.size() - 1);
                                        pager.x_3 = false;
                                        pager.u(closest, 0, false, false);
                                        break;
                                    }
                                    if (((PhotoInfo) photoIterator.next()).path.equals(currentPhotoInfo.path)) {
                                        ViewPager pager = filterFragment.pager;
                                        pager.x_3 = false;
                                        pager.u(position, 0, false, false);
                                        break;
                                    }
                                    position++;
                                }
                                // The shared position is only updated when at least one photo
                                // remains.
                                if (filterFragment.photos.size() > 0) {
                                    GalleryFragment.publicPosition = filterFragment.pager.getCurrentItem();
                                }
                                filterFragment.updateActionBarTitle();
                            }
                            break;
                        case 2131296699:
                            GalleryFragment markFragment = _r.activity.galleryFragment;
                            int markedItem = markFragment.pager.getCurrentItem();
                            // Toggles the mark for the current pager index: a missing entry or
                            // false becomes true, true becomes false. The selection and toolbar
                            // are refreshed afterwards so they show the new state.
                            if (!markFragment.selection.markStates.containsKey(markedItem) || !(Boolean) markFragment.selection.markStates.get(markedItem)) {
                                markFragment.selection.markStates.put(markedItem, true);
                            } else {
                                markFragment.selection.markStates.put(markedItem, false);
                            }
                            markFragment.selection.update("fullscreen");
                            MainActivity markActivity = markFragment.mainActivity;
                            if (markActivity != null) {
                                markActivity.updateToolbar();
                            }
                            break;
                        case 2131296697:
                            GalleryFragment flagFragment = _r.activity.galleryFragment;
                            int flaggedItem = flagFragment.pager.getCurrentItem();
                            // Same toggle as the mark case, applied to the flag map for the
                            // current index.
                            if (!flagFragment.selection.flagStates.containsKey(flaggedItem) || !(Boolean) flagFragment.selection.flagStates.get(flaggedItem)) {
                                flagFragment.selection.flagStates.put(flaggedItem, true);
                            } else {
                                flagFragment.selection.flagStates.put(flaggedItem, false);
                            }
                            flagFragment.selection.update("fullscreen");
                            MainActivity flagActivity = flagFragment.mainActivity;
                            if (flagActivity != null) {
                                flagActivity.updateToolbar();
                            }
                            break;
                        case 2131296698:
                            GalleryFragment viewerFragment = _r.activity.galleryFragment;
                            // Opens the photo view at the pager's current index using the
                            // fragment's selection.
                            viewerFragment.mainActivity.showPhotos(viewerFragment.pager.getCurrentItem(), viewerFragment.selection, false);
                            break;
                        default:
                            break;
                    }
                }
                return flag;
        }
    }

    @Override
    public boolean encode(Object source, File file, EncodeOptions options) {
        InputStream is = (InputStream) source;
        ByteArrayPool pool = (ByteArrayPool) target;
        byte[] b = (byte[]) pool.get(65536, byte[].class);
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            int r;
            while ((r = is.read(b)) != -1) {
                outputStream.write(b, 0, r);
            }
            outputStream.close();
            return true;
        } catch (IOException e) {
            if (Log.isLoggable("StreamEncoder", 3)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
            pool.put(b);
        }
    }

    @Override
    public void onMenuDismissed(MenuModel menu) {
        // Only kind 0 reacts; it passes the dismissal to the callback held by the ActionMenuView,
        // if one is set.
        switch (kind) {
            case 0:
                ToolbarCallback callback = ((ActionMenuView)target).z;
                if (callback != null) {
                    callback.onMenuDismissed(menu);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return (readByte() << 8) | readByte();
    }

    @Override
    public short readByte() throws IOException {
        final int value = ((InputStream) target).read();
        if (value == -1) {
            throw new EndOfStreamException();
        }
        return (short) value;
    }

    @Override
    public long skip(long paramLong) throws IOException {
        if (paramLong < 0L) {
            return 0L;
        }
        long remaining = paramLong;
        while (remaining > 0) {
            long skipped = ((InputStream) target).skip(remaining);
            // InputStream.skip may return 0 without reaching the end. Reading one byte then either
            // advances by one or proves the end was reached. Example: skip(10) with 4 bytes left
            // returns 4.
            if (skipped <= 0L) {
                if (((InputStream) target).read() == -1) {
                    break;
                }
                remaining -= 1L;
            } else {
                remaining -= skipped;
            }
        }
        return paramLong - remaining;
    }

    /**
     * Looks up a compiled pattern in the LRU cache held by the CacheSettings target and compiles
     * on a miss. Compiling happens outside the lock, so two threads missing at once may each
     * compile. The later put then replaces the earlier entry, and both callers still get a working
     * Pattern.
     */
    public Pattern compilePattern(String paramString) {
        Pattern pattern;
        synchronized (((CacheSettings) target)) {
            pattern = (Pattern) ((LruCache) ((CacheSettings) target).entries).get(paramString);
        }
        if (pattern == null) {
            Pattern comPat = Pattern.compile(paramString);
            synchronized (((CacheSettings) target)) {
                ((LruCache) ((CacheSettings) target).entries).put(paramString, comPat);
                return comPat;
            }
        }
        return pattern;
    }

    /**
     * target must be an instance built by the single-int constructor, whose compilePattern
     * supplies cached patterns. An empty regex never matches. lookingAt checks that the start
     * matches, and matches then requires the whole sequence to match, so the result is a
     * full-match test.
     */
    public boolean matchesRule(CharSequence paramCharSequence, PatternRule rule) {
        String keyword = rule.regex;
        if (keyword.length() == 0) {
            return false;
        }
        Matcher matcher;
        if ((matcher = ((DispatchingListener) target).compilePattern( keyword)
                .matcher(paramCharSequence)).lookingAt()) {
            return matcher.matches();
        }
        return false;
    }

    public void postUpdate() {
        // Under the notifier's lock, a message is sent to its handler only while it is active, so
        // no message is queued once active is false.
        synchronized (((UpdateNotifier)target).lock) {
            if (((UpdateNotifier)target).active)
                ((UpdateNotifier)target).handler.obtainMessage(2131296936).sendToTarget();
        }
    }

    @Override
    public Loader createDecoder(LoaderRegistry registry) {
        // Kind 15 wraps the ModelCache made by the byte-flag constructor. Other kinds wrap target
        // as a DispatchingListener, as with kind 18, whose target is a kind-16 instance.
        switch (kind) {
            case 15:
                return new BufferLoader(1, (ModelCache) target);
            default:
                return new DelegatingLoader((DispatchingListener) target);
        }
    }


    @Override
    public Iterator iterator() {
        // target must be a List; the iterator comes straight from it.
        return ((List)target).iterator();
    }

    @Override
    public Object create() {
        // Kind 8 builds a loader from the two halves of a DependencyPair. Any other kind builds a
        // scheduler from the seven values of a ComponentBundle.
        switch (kind) {
            case 8:
                DependencyPair pair = (DependencyPair) target;
                return new ComponentLoader((ComponentStore) pair.first, (LockListener) pair.second);
            default:
                ComponentBundle holder = (ComponentBundle) target;
                return new ComponentScheduler(
                        (ValueSource) holder.firstSource,
                        (ValueSource) holder.secondSource,
                        (ValueSource) holder.thirdSource,
                        (ValueSource) holder.fourthSource,
                        (ComponentMonitor) holder.firstMonitor,
                        (ComponentMonitor) holder.secondMonitor,
                        (LockListener) holder.lockListener);
        }
    }

    @Override
    public WindowInsetsWrapper onApplyWindowInsets(View v, WindowInsetsWrapper insets) {
        CoordinatorLayout cl = ((CoordinatorLayout)target);
        // Work is done only when the insets differ from those last stored on the layout, so
        // repeating the same insets does nothing and needs no new layout pass.
        if (!Objects.equals(cl.n, insets)) {
            (cl.n) = insets;
            // A positive top inset sets the layout's flag. Drawing is skipped only when there is
            // no top inset and no background.
            boolean z = insets.getTopInset() > 0;
            cl.p = z;

            cl.setWillNotDraw(!z && cl.getBackground() == null);

            WindowInsetsImpl impl = insets.impl;
            if (!impl.isConsumed()) {
                int childCount = cl.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = cl.getChildAt(i);
                    WeakHashMap registry = ViewRegistry.views;
                    if (ViewChecks.fitsSystemWindows(child) && ((ChildLayoutParams) child.getLayoutParams()).behavior != null
                            && (impl.isConsumed())) {
                        break;
                    }
                }
            }
            cl.requestLayout();
        }
        // The insets are returned unchanged, whether or not they differed.
        return insets;
    }

    /**
     * Sets kind 11 with a target built from the context; no method here switches on kind 11.
     */
    public DispatchingListener(Context context) {
        super();
        this.kind = 11;
        this.target = new androidx.emoji2.text.l_2(context, 1);
    }

    /**
     * flag only tells this constructor apart from the single-int one. Kind 20 leaves target null.
     * Kinds 15, 16 and 18 make the targets that createDecoder expects. Any other kind gets a
     * pattern-caching instance with capacity 100, which matchesRule needs.
     */
    public DispatchingListener(int kind, byte flag) {
        super();
        this.kind = kind;
        switch (kind) {
            case 15:
                target = new ModelCache(7);
                break;
            case 16:
                target = new TimeoutCache(500L);
                break;
            case 18:
                target = new DispatchingListener(16, (byte) 0);
                break;
            case 20:
                break;
            default:
                target = new DispatchingListener(100);
                break;
        }
    }

    /**
     * Always sets kind 7, whatever i is, and makes a pattern cache that holds i entries. The LRU
     * cache's size argument is i*4/3+1; for i = 100 that is 134.
     */
    public DispatchingListener(int i) {
        super();
        this.kind = 7;
        CacheSettings settings = new CacheSettings();
        settings.capacity = i;
        settings.entries = new LruCache(settings, (i * 4 / 3) + 1);
        target = settings;
    }
}
