/*
 * Puts a ListView inside PullToRefreshBase and decides when the list sits at its top or its end,
 * so the base may start a pull.
 */
package com.baidu.hi.file.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A {@link ListView} that can be pulled to refresh.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The layout attributes go to the inner list as well.
        ListView listView = new ListView(context, attrs);
        // The attributes may carry the wrapper's android:id; clearing it on the inner list keeps
        // two views from sharing one id.
        listView.setId(View.NO_ID);
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = getRefreshableView();
        // An empty list counts as being at the top, so an empty list can still be pulled down.
        if (list.getCount() == 0) {
            return true;
        }
        View first = list.getChildAt(0);
        // The first item must be in view and its top not above the top padding; a list scrolled
        // even one pixel into its first row is not ready.
        return list.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView list = getRefreshableView();
        int count = list.getCount();
        if (count == 0) {
            // An empty list counts as being at the end as well.
            return true;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        // The last item must be in view with its bottom inside the bottom padding, for example
        // height 800 with padding 10 needs a bottom of 790 or less.
        return list.getLastVisiblePosition() == count - 1 && last != null
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
