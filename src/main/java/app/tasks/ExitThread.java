/*
 * Kills the app's own process when run, ending this thread along with every other one.
 */
package app.tasks;

import android.os.Process;

/**
 * ErrorActivity's "Cancel": ends the process, which frees what it held.
 */
public class ExitThread extends Thread {
    @Override
    public void run() {
        Process.killProcess(Process.myPid());
    }
}
