/*
 * Watches a directory tree for changes and reacts on the UI thread. It shows a toast and,
 * depending on two boolean preferences, tints the phone picker red or reloads the gallery.
 * startWatching walks the tree once and builds one FileWatcher per directory with the shared event
 * mask. stopWatching stops and discards them, so a later start rebuilds the list and picks up new
 * directories. onEvent turns an event bitmask into a readable name before handing off to
 * onMainThread.
 */
package app.events;

import android.graphics.Color;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import app.prefs.AppStorage;
import privero.app.MainActivity;
import privero.app.utils.FileWatcher;
import app.messages.ToastUtils;

/** Watches a directory tree by attaching one observer to every sub-directory. */
public final class DirectoryWatcher extends FileObserver {
    /**
     * Root of the watched tree; every sub-directory found under it at start time gets its own
     * watcher.
     */
    public String path;
    public int mask;
    public final MainActivity activity;
    /**
     * Null while stopped; startWatching and stopWatching test it to decide whether to act.
     */
    public ArrayList observers;

    public DirectoryWatcher(MainActivity activity, String path) {
        // ACCESS, ATTRIB, CLOSE_NOWRITE and OPEN are not watched, so reading a file (a thumbnail
        // load) raises no event. The same mask is passed to each per-directory watcher.
        super(path, ALL_EVENTS & ~(ACCESS | ATTRIB | CLOSE_NOWRITE | OPEN));
        this.activity = activity;
        this.mask = ALL_EVENTS & ~(ACCESS | ATTRIB | CLOSE_NOWRITE | OPEN);
        this.path = path;
    }

    @Override
    public final void onEvent(int event, String path) {
        // The decimal event value stays as the name when none of the bits checked below are set.
        String event_description = String.valueOf(event);
        // Only the first matching bit in this order names the event. For example, an event with
        // both MODIFY and CLOSE_WRITE set is reported as MODIFY, and CREATE on a directory becomes
        // DIR-CREATE.
        if ((event & ACCESS) == ACCESS) {
            event_description = "ACCESS";
        } else if ((event & MODIFY) == MODIFY) {
            event_description = "MODIFY";
        } else if ((event & ATTRIB) == ATTRIB) {
            event_description = "ATTRIB";
        } else if ((event & CLOSE_WRITE) == CLOSE_WRITE) {
            event_description = "CLOSE_WRITE";
        } else if ((event & CLOSE_NOWRITE) == CLOSE_NOWRITE) {
            event_description = "CLOSE_NOWRITE";
        } else if ((event & OPEN) == OPEN) {
            event_description = "OPEN";
        } else if ((event & MOVED_FROM) == MOVED_FROM) {
            event_description = "MOVED_FROM";
        } else if ((event & MOVED_TO) == MOVED_TO) {
            event_description = "MOVED_TO";
        } else if ((event & CREATE) == CREATE) {
            event_description = "CREATE";
        } else if ((event & DELETE) == DELETE) {
            event_description = "DELETE";
        } else if ((event & DELETE_SELF) == DELETE_SELF) {
            event_description = "DELETE_SELF";
        } else if ((event & MOVE_SELF) == MOVE_SELF) {
            event_description = "MOVE_SELF";
        }
        // 0x40000000 marks an event that concerns a directory
        if ((event & 0x40000000) == 0x40000000) {
            event_description = "DIR-" + event_description;
        }

        // FileObserver calls from its own thread: the toast and the views are handled on the main thread.
        final String description = event_description;
        activity.runOnUiThread(() -> onMainThread(event, description, path));
    }

    public final void onMainThread(int event, String event_description, String path) {
        // Events on directories get no toast; only file events are shown.
        if ((event & 0x40000000) != 0x40000000)
            ToastUtils.show(activity, event_description + "    " + path, true);

        // While preference 2131755243 is set, every event turns the phone picker background red.
        if (AppStorage.getBooleanPref(2131755243)) {
            activity.phonePicker.setBackgroundColor(Color.RED);
        }
        if (AppStorage.getBooleanPref(2131755391)) {
            // The selection is stored under "auto_refresh" before the reload so it can be put back
            // after it.
            activity.photoAdapter.snapshotSelection("auto_refresh");
            // Without storage permission the reload is skipped, but the restore and the adapter
            // swap still run.
            if (activity.hasStoragePermission(false)) activity.reloadImages(-1);
            activity.photoAdapter.restoreSelection("auto_refresh", false);
            activity.recyclerView.swapAdapter(activity.photoAdapter, false);
        }

    }

    @Override
    public final void startWatching() {
        // A non-null list means the watchers already exist, so a second call does nothing.
        if (this.observers != null) {
            return;
        }
        int i;
        this.observers = new ArrayList();
        // Depth-first walk with an explicit stack. For example, a root with sub-directories A and
        // B, where A holds A1, yields watchers in the order root, B, A, A1 if listFiles returns A
        // before B.
        Stack stack = new Stack();
        stack.push(this.path);
        while (!stack.empty()) {
            String parent = (String) stack.pop();
            this.observers.add(new FileWatcher(this, parent, this.mask));
            File path = new File(parent);
            File[] files = path.listFiles();
            // listFiles returns null for a path that is not a readable directory, so such a path
            // gets a watcher but no children.
            if (files != null) {
                for (i = 0; i < files.length; i++) {
                    if (files[i].isDirectory() && !files[i].getName().equals(".") && !files[i].getName().equals("..")) {
                        stack.push(files[i].getPath());
                    }
                }
            }
        }
        // All watchers are created before any of them is started.
        i = 0;
        while (i < this.observers.size()) {
            ((FileWatcher) this.observers.get(i)).startWatching();
            i++;
        }
    }

    @Override
    public final void stopWatching() {
        if (this.observers == null) {
            return;
        }
        for (int i = 0; i < this.observers.size(); i++) {
            ((FileWatcher) this.observers.get(i)).stopWatching();
        }
        // Clearing and nulling the list lets the next startWatching walk the tree again.
        this.observers.clear();
        this.observers = null;
    }
}
