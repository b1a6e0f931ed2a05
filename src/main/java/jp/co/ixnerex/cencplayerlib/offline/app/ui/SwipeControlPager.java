/*
 * A ViewPager whose page swiping can be switched off at runtime through setSwipeEnabled or the
 * public swipeEnabled flag, while taps still reach performClick.
 */
package jp.co.ixnerex.cencplayerlib.offline.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeControlPager extends ViewPager {
    public boolean swipeEnabled = true;

    public SwipeControlPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With swiping off this returns false without consulting ViewPager, so touches pass
        // through to the child pages.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A click is performed once per tap, when the finger lifts, even when swiping is disabled.
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            performClick();
        // With swiping disabled, the event is reported as unhandled.
        return swipeEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }
}
