/*
 * A ConstraintLayout whose onInterceptTouchEvent always returns false, so the layout never takes
 * touch events away from its children and each event reaches the child under it.
 */
package privero.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class BlockTouchConstraintLayout extends ConstraintLayout {

    public BlockTouchConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
