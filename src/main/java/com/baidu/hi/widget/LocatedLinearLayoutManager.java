/*
 * LinearLayoutManager whose smooth scrolls to a position stop with the target item aligned to the
 * top of the list, using one reused LinearSmoothScroller.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;

public class LocatedLinearLayoutManager extends LinearLayoutManager {

    private final LinearSmoothScroller smoothScroller;

    public LocatedLinearLayoutManager(Context context) {
        super(context);
        smoothScroller = new LinearSmoothScroller(context) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
    }

    /**
     * Reuses the same scroller on every call; the target position is set before the scroll starts.
     */
    public void scrollToPositionSmoothly(int position) {
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
