package progress;

/** The upload listener under the name MainActivity also implements; it is app.events.TaskCallback. */
public interface ProgressCallback extends app.events.TaskCallback {
}
