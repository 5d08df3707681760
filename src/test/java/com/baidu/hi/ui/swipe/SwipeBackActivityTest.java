/*
 * Robolectric tests that feed synthetic touch streams to SwipeBackActivity.dispatchTouchProcess
 * and check which direction checkFling receives and whether the activity finishes. A subclass
 * records each direction before passing it on, and an intent extra turns swiping back off.
 */
package com.baidu.hi.ui.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeBackActivityTest {

    /**
     * Records each direction before calling super, so the base class still acts on it, including
     * finishing on a right fling.
     */
    public static class Screen extends SwipeBackActivity {
        final List<Integer> flings = new ArrayList<>();

        @Override
        protected void checkFling(int direction) {
            flings.add(direction);
            super.checkFling(direction);
        }
    }

    /**
     * Builds one quick horizontal gesture: down, a move to the midpoint, a move to the end and up,
     * all within 30 ms, with y drifting only 4 px. From 20 to 700 this covers 680 px.
     */
    private static void fling(SwipeBackActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchProcess(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300f, 0));
        activity.dispatchTouchProcess(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 302f, 0));
        activity.dispatchTouchProcess(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 304f, 0));
        activity.dispatchTouchProcess(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 304f, 0));
    }

    /** A fast swipe to the right is the swipe back: it is reported as 4 and closes the screen. */
    @Test
    public void swipeToTheRightClosesTheScreen() {
        // Only create() is run, and the touch events go straight to dispatchTouchProcess instead
        // of through the view tree.
        Screen screen = Robolectric.buildActivity(Screen.class).create().get();
        fling(screen, 20f, 700f);
        assertEquals(1, screen.flings.size());
        assertEquals(SwipeBackActivity.FLING_RIGHT, (int) screen.flings.get(0));
        assertTrue(screen.isFinishing());
    }

    /** A swipe to the left is reported but keeps the screen; with swiping back off nothing is reported. */
    @Test
    public void otherFlingsAndDisabledSwipeKeepTheScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).create().get();
        fling(screen, 700f, 20f);
        assertEquals(SwipeBackActivity.FLING_LEFT, (int) screen.flings.get(0));
        assertFalse(screen.isFinishing());

        // The extra goes in the launch intent, and isSwipeBackEnable must already report false
        // right after create.
        Intent intent = new Intent().putExtra(SwipeBackActivity.EXTRA_SWIPE_BACK_DISABLED, true);
        Screen fixed = Robolectric.buildActivity(Screen.class, intent).create().get();
        assertFalse(fixed.isSwipeBackEnable());
        fling(fixed, 20f, 700f);
        assertTrue(fixed.flings.isEmpty());
        assertFalse(fixed.isFinishing());
    }
}
