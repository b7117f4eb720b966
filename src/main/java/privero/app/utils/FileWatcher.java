/*
 * Passes each FileObserver event in a watched directory on to a DirectoryWatcher. The event's file
 * name becomes a path by joining it to the watched path with "/".
 */
package privero.app.utils;

import app.events.DirectoryWatcher;

import android.os.FileObserver;

public final class FileWatcher extends FileObserver {
    public final DirectoryWatcher listener;
    public final String watchedPath;

    public FileWatcher(DirectoryWatcher listener, String path, int mask) {
        super(path, mask);
        this.listener = listener;
        this.watchedPath = path;
    }

    @Override
    public final void onEvent(int event, String filepath) {
        String file = this.watchedPath + "/" + filepath;
        this.listener.onEvent(event, file);
    }
}
