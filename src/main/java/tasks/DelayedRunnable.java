package tasks;

import app.events.MainActivityTask;

/** A follow-up MainActivityTask posts: 7 reloads the grid once storage access is granted, others refresh the menu. */
public final class DelayedRunnable implements Runnable {
    public final int code;
    public final MainActivityTask owner;

    public DelayedRunnable(int code, MainActivityTask owner) {
        this.code = code;
        this.owner = owner;
    }

    @Override
    public void run() {
        if (code == 7) {
            if (owner.activity.hasStoragePermission(false)) owner.activity.reloadImages(-1);
        } else {
            owner.activity.updateToolbar();
        }
    }
}
