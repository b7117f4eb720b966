/*
 * Reference-counts one partial wake lock. The first acquire takes the lock, each release lowers
 * the count and the one that reaches zero lets the lock go, and forceRelease drains the count. All
 * three methods synchronize on the instance, so count and lock change together. WakeLockManager
 * fills in the fields.
 */
package app.events;

import android.os.PowerManager;

import privero.app.utils.AppLog;

public final class WakeLockCounter {
	public PowerManager.WakeLock mWakeLock;
	public int refCount;
	public String tag;

	public final synchronized void acquire() {
		if (refCount == 0) {
			mWakeLock.acquire();
			AppLog.logInfo("WakeLockManager", "Wakelock acquired for tag: " + tag);
		}
		refCount++;
		AppLog.logInfo("WakeLockManager",
				"Wakelock reference count for tag " + tag + ": " + refCount);
	}

	public final synchronized void forceRelease() {
		AppLog.logInfo("WakeLockManager",
				"Wakelock forceRelease for tag " + tag + ": " + refCount);
		while (refCount > 0) {
			release();
		}
	}

	public final synchronized void release() {
		// A release at zero is only logged, so the count never drops below zero.
		if (refCount > 0) {
			refCount = refCount - 1;
			AppLog.logInfo("WakeLockManager",
					"Wakelock reference count for tag " + tag + ": " + refCount);
			if (refCount == 0) {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
					AppLog.logInfo("WakeLockManager", "Wakelock released for tag: " + tag);
					return;
				}
				return;
			}
			return;
		}
		AppLog.logInfo("WakeLockManager",
				"Wakelock NOTHING to release for tag " + tag + ": " + refCount);
	}
}
