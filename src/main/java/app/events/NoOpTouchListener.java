package app.events;

import android.view.MotionEvent;
import android.view.View;

/** Touch listener that ignores touches and lets them pass on. */
public final class NoOpTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // False leaves the event unconsumed, so the view's own touch handling still runs.
        return false;
    }
}
