package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshListViewFooterTest {

    private PullRefreshListViewFooter list;
    private int loads;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        list = new PullRefreshListViewFooter(context, Robolectric.buildAttributeSet().build(), 5);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c"}));
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 2000);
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

    @Test
    public void restingAtTheEndLoadsMoreOnceUntilTheLoadIsStopped() {
        list.setPullDownRefreshEnable(true);

        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, loads);
        assertTrue(list.isLoadingMore());

        list.stopLoadMore();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(2, loads);
    }

    @Test
    public void loadingMoreFromALayoutStaysOffUntilTurnedOn() {
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, loads);
    }
}
