/*
 * Stores the code it is given; run returns at once without reading it.
 */
package main;

/** Retry action handed to MainActivity.checkInternet: the next check runs when the user asks again. */
public final class ConnectivityRunnable implements Runnable {
    public final int code;

    public ConnectivityRunnable(int code) {
        this.code = code;
    }

    @Override
    public void run() {
    }
}
