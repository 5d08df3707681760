/*
 * Turns the scroll callbacks of PullRefreshListView into a single onLoadMore call when scrolling
 * stops at the end of the list.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

public class PullRefreshAndLastItemVisibleListView extends PullRefreshListView {
    private boolean atLastItem = false;

    public PullRefreshAndLastItemVisibleListView(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }

    @Override
    public void onScrollIdle(AbsListView view, int scrollState, boolean idle) {
        // Load more fires only on a callback with idle false and state SCROLL_STATE_IDLE, and only
        // while the last computed position was near the end.
        if (!idle && scrollState == SCROLL_STATE_IDLE && lastItemListener != null && atLastItem) {
            lastItemListener.onLoadMore();
        }
    }

    private OnLastItemVisibleListener lastItemListener;

    @Override
    public void onScrollPosition(AbsListView view, int first, int total, int count, boolean pulling) {
        if (!pulling && lastItemListener != null) {
            // Near the end means the last visible row is at or past count - 1. Example: first 15,
            // total 4, count 20 gives 19 >= 19, true. The flag is not updated while pulling or
            // when no listener is set.
            atLastItem = (count > 0 && first + total >= count - 1);
        }
    }
    public void setOnLastItemVisibleListener(OnLastItemVisibleListener l) {
        lastItemListener = l;
    }
    public interface OnLastItemVisibleListener {
        void onLoadMore();
    }
}
