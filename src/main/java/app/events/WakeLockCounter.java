package app.events;

import android.os.PowerManager;

import privero.app.utils.AppLog;

/**
 * Reference-counts one wake lock. The lock is acquired only on the first acquire and released only
 * when the count drops back to zero.
 */
public final class WakeLockCounter {
	public PowerManager.WakeLock mWakeLock;
	public int refCount;
	public String tag;

	public final synchronized void acquire() {
		int count = refCount;
		String tag2 = tag;
		if (count == 0) {
			mWakeLock.acquire();
			AppLog.logInfo("WakeLockManager", "Wakelock acquired for tag: " + tag2);
		}
		refCount++;
		AppLog.logInfo("WakeLockManager",
				"Wakelock reference count for tag " + tag2 + ": " + refCount);
	}

	public final synchronized void forceRelease() {
		String tag2 = tag;
		AppLog.logInfo("WakeLockManager",
				"Wakelock forceRelease for tag " + tag2 + ": " + refCount);
		while (refCount > 0) {
			release();
		}
	}

	public final synchronized void release() {
		int count = refCount;
		String tag2 = tag;
		// Extra releases are only logged, so the count never goes below zero.
		if (count > 0) {
			refCount = count - 1;
			AppLog.logInfo("WakeLockManager",
					"Wakelock reference count for tag " + tag2 + ": " + refCount);
			if (refCount == 0) {
				PowerManager.WakeLock mWakeLock2 = mWakeLock;
				// Releases only while the lock is still held.
				if (mWakeLock2.isHeld()) {
					mWakeLock2.release();
					AppLog.logInfo("WakeLockManager", "Wakelock released for tag: " + tag2);
					return;
				}
				return;
			}
			return;
		}
		AppLog.logInfo("WakeLockManager",
				"Wakelock NOTHING to release for tag " + tag2 + ": " + refCount);
	}
}
