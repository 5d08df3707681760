/*
 * Pulls a PullRefreshListView down with touch events and checks its refresh callbacks and states.
 * A long pull starts one refresh and reports STATE_REFRESHING; stopRefresh reports STATE_NORMAL
 * and, once the scroll back has run, onRefreshIdle. Short pulls, disabled pulls and a second pull
 * during a refresh start nothing.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshListViewTest {

    private PullRefreshListView list;
    /**
     * Counts onRefresh calls, which the tests expect only from a long enough pull.
     */
    private int refreshes;
    private int idles;
    /**
     * Every reported state in order; the tests check only the last one.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() {
        list = new PullRefreshListView(RuntimeEnvironment.getApplication(), null, 1);
        list.setPullRefreshListViewListener(new PullRefreshHelper.RefreshCallback() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onRefreshIdle() {
                idles++;
            }

            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        });
    }

    /**
     * Each pull is a down at y 0, a move to y distance and an up at the same place, 10 ms apart.
     */
    private void pull(float distance) {
        long now = android.os.SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, distance, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, distance, 0));
    }

    /**
     * Idles the main looper for a second and then runs computeScroll once, so the header's scroll
     * can reach its end.
     */
    private void finishAnimation() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.computeScroll();
    }

    @Test
    public void pullBeyondTheHeaderRefreshesUntilStopped() {
        // 400 px is a pull long enough to start a refresh; 50 px, used below, is not.
        pull(400);

        assertEquals(1, refreshes);
        assertTrue(list.isRefreshing());
        assertEquals(Integer.valueOf(PullRefreshHelper.STATE_REFRESHING), states.get(states.size() - 1));

        // The state is expected to go back to normal at once, before any animation runs.
        list.stopRefresh();
        assertFalse(list.isRefreshing());
        assertEquals(Integer.valueOf(PullRefreshHelper.STATE_NORMAL), states.get(states.size() - 1));
        finishAnimation();
        // onRefreshIdle is checked only after the animation has finished, where it is expected
        // exactly once.
        assertEquals(1, idles);
    }

    @Test
    public void shortPullOrDisabledPullDoesNotRefresh() {
        pull(50);
        assertEquals(0, refreshes);
        assertFalse(list.isRefreshing());

        // With pull refresh turned off, even the 400 px pull must not refresh.
        list.setPullRefreshEnable(false);
        pull(400);
        assertEquals(0, refreshes);
    }

    @Test
    public void secondPullWhileRefreshingDoesNotRefreshAgain() {
        pull(400);
        // The list is still refreshing from the first pull, so this one must not start another
        // refresh.
        pull(400);
        assertEquals(1, refreshes);
    }
}
