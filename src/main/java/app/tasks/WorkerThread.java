package app.tasks;

import android.os.Process;

/**
 * ErrorActivity's "Cancel": ends the process, which frees what it held.
 */
public class WorkerThread extends Thread {
    @Override
    public void run() {
        Process.killProcess(Process.myPid());
    }
}
