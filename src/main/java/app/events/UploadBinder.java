/*
 * Carries the UploadService instance to components that bind to it in the same process.
 */
package app.events;

import android.os.Binder;

import privero.app.UploadService;

public final class UploadBinder extends Binder {
	public final UploadService service;

	public UploadBinder(UploadService service) {
		this.service = service;
	}
}
