/*
 * When ErrorActivity's dialog is closed, finishes the activity and then runs the exit thread's own
 * shutdown.
 */
package app.events;

import android.app.Activity;

import app.tasks.ExitThread;

/**
 * Closing ErrorActivity's dialog without a choice: the activity finishes and the process ends.
 */
public final class CancelTask extends ExitThread {
    public final DialogCancelListener listener;

    public CancelTask(DialogCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ((Activity) listener.callback).finish();
        // The activity is finished before the inherited run ends the process; the listener's
        // callback must be an Activity or the cast fails.
        super.run();
    }
}
