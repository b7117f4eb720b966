/*
 * Receives an UploadTask's lifecycle: the start, progress strings, and the end with status, result
 * map and stored task.
 */
package app.events;

import java.util.Map;

import privero.app.utils.StoredTask;

public interface TaskCallback {
	void onPreExecute(boolean cancelled, UploadTask task);
	
	void onPostExecute(boolean cancelled, UploadTask task, StoredTask storedTask, String status, Map result);
	
	void onProgressUpdate(UploadTask task, String... values);
}
