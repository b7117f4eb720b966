package app.events;

import java.util.Map;

import privero.app.utils.StoredTask;

/**
 * Receives notifications about upload task updates, storage and failures.
 */
public interface TaskCallback {
	void onTaskUpdated(boolean showDialog, UploadTask task);
	
	void onTaskStored(boolean showDialog, UploadTask task, StoredTask storedTask, String filePath, Map serializedSms);
	
	void onTaskFailed(UploadTask task, String... errorMessages);
}
