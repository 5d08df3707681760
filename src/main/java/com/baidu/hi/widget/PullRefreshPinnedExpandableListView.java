/*
 * Gives a PinnedExpandableListView the same pull-to-refresh header as PullRefreshListView: a
 * PullRefreshListViewHeader added as a non-selectable first row and driven by a PullRefreshHelper.
 * Touches go to the helper first, which is told whether the first row is in view, and the list
 * gets only those the helper does not consume; computeScroll keeps requesting frames while the
 * helper's animation runs.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A {@link PinnedExpandableListView} with a pull-to-refresh header above its first row.
 */
public class PullRefreshPinnedExpandableListView extends PinnedExpandableListView {

    private PullRefreshHelper pullRefreshHelper;

    public PullRefreshPinnedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No header or helper in the layout editor, hence the null checks in every method below.
        if (!isInEditMode()) {
            PullRefreshListViewHeader header = new PullRefreshListViewHeader(context);
            addHeaderView(header, null, false);
            pullRefreshHelper = new PullRefreshHelper(context, header);
        }
    }

    public void setPullRefreshEnable(boolean enabled) {
        if (pullRefreshHelper != null) {
            pullRefreshHelper.setEnabled(enabled);
        }
    }

    public void setPullRefreshListViewListener(PullRefreshHelper.RefreshCallback callback) {
        if (pullRefreshHelper != null) {
            pullRefreshHelper.setCallback(callback);
        }
    }

    public void stopRefresh() {
        if (pullRefreshHelper != null) {
            pullRefreshHelper.stopRefreshing();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pullRefreshHelper != null && pullRefreshHelper.onTouchEvent(ev, getFirstVisiblePosition() == 0)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (pullRefreshHelper != null && pullRefreshHelper.computeScroll()) {
            postInvalidate();
        }
        super.computeScroll();
    }
}
