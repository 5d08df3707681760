/*
 * Checks how PullRefreshListViewFooter loads more at the end of a short list. Loading stays off
 * until setPullDownRefreshEnable(true), a load is asked for only once until stopLoadMore, and the
 * footer's visible height falls back to 0 after a stopped load.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshListViewFooterTest {

    private PullRefreshListViewFooter list;
    /**
     * Counts loadMore calls; JUnit makes a new test object for each test, so the count starts at 0
     * each time.
     */
    private int loads;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        list = new PullRefreshListViewFooter(context, Robolectric.buildAttributeSet().build(), 5);
        // Three rows fill far less than the 2000 px height, so the list rests at its end.
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c"}));
        layOut();
        list.setPullRefreshListViewListener(new PullRefreshListViewFooter.PullRefreshListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void loadMore() {
                loads++;
            }
        });
    }

    /**
     * Measures and lays out the list at exactly 300 by 2000 px; it is called again in tests after
     * the footer changes.
     */
    private void layOut() {
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 2000);
    }

    @Test
    public void restingAtTheEndLoadsMoreOnceUntilTheLoadIsStopped() {
        list.setPullDownRefreshEnable(true);

        // The second idle event is not expected to load again, because the first leaves the list
        // loading more.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, loads);
        assertTrue(list.isLoadingMore());

        list.stopLoadMore();
        // After stopLoadMore, the next idle event is expected to load again, bringing the count to
        // 2.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(2, loads);
    }

    @Test
    public void loadingMoreFromALayoutStaysOffUntilTurnedOn() {
        // Without setPullDownRefreshEnable(true), resting at the end is expected to load nothing.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, loads);
    }

    @Test
    public void theFooterGoesBackInWhenTheLoadIsStopped() {
        list.setPullDownRefreshEnable(true);
        long now = SystemClock.uptimeMillis();
        // The drag goes from y 1000 up to y 600, pulling up by 400 px at the end of the list.
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 1000, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
        // The list is laid out again between the move and the release, as a new frame would be.
        layOut();
        list.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 600, 0));
        assertEquals(1, loads);

        list.stopLoadMore();
        // Idling the main looper for a second and then calling computeScroll lets the footer's
        // return scroll run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.computeScroll();
        layOut();

        // footer is read directly as a field, so it must stay visible to this package.
        assertEquals(0, list.footer.getVisiableHeight());
    }
}
