/*
 * Hands out one WakeLockCounter per tag from a static map. The PowerManager is fetched the first
 * time it is needed, and a partial wake lock is created the first time a tag is requested. Later
 * calls with the same tag share that counter and its count.
 */
package app.events;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;

import privero.app.MyApplication;
import privero.app.utils.AppLog;

abstract public class WakeLockManager {
    /**
     * Synchronized on the class, so two threads asking for the same new tag at once cannot create
     * two counters.
     */
    static public synchronized WakeLockCounter getWakeLock(final String tag) {
        WakeLockCounter wakeLockCounter = null;
        if (powerManager == null) {
            powerManager =  (PowerManager) MyApplication.appContext.getSystemService(Context.POWER_SERVICE);
        }
        wakeLockCounter  = wakeLocks.get(tag);
        if (wakeLockCounter == null) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            wakeLockCounter = new WakeLockCounter();
            wakeLockCounter.mWakeLock = wakeLock;
            wakeLockCounter.tag = tag;
            wakeLockCounter.refCount = 0;
            wakeLocks.put(tag, wakeLockCounter);
            AppLog.logInfo("WakeLockManager", "New wakelock created for tag: " + tag);
        } else {
            AppLog.logInfo("WakeLockManager", "Wakelock for tag: " + tag + " already exists");
        }
        return wakeLockCounter;
    }


    static public PowerManager powerManager;

    static public final HashMap<String, WakeLockCounter> wakeLocks = new HashMap<>();

}
