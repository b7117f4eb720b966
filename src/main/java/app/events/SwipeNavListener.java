/*
 * Gesture listener that keeps a reference to the main activity.
 */
package app.events;

import android.view.GestureDetector;

import privero.app.MainActivity;

/** Gesture listener MainActivity.dispatchTouchEvent feeds first; it claims no gesture, so touches reach the views. */
public final class SwipeNavListener extends GestureDetector.SimpleOnGestureListener {
    public final MainActivity activity;

    /**
     * The activity is stored for the gesture callbacks.
     */
    public SwipeNavListener(MainActivity activity) {
        this.activity = activity;
    }
}
