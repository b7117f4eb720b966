package app.events;

import java.util.Map;

import privero.app.utils.StoredTask;

/**
 * Receives notifications about upload task updates, storage and failures.
 */
public interface TaskCallback {
	void onPreExecute(boolean showDialog, UploadTask task);
	
	void onPostExecute(boolean showDialog, UploadTask task, StoredTask storedTask, String filePath, Map serializedSms);
	
	void onProgressUpdate(UploadTask task, String... errorMessages);
}
