/*
 * Lets a SwipeProgressView drawable stand in for the layout's spinner image and keeps it turning
 * while a refresh runs. Refreshes set from code start or stop it through setRefreshing. Refreshes
 * begun by a pull are caught by comparing isRefreshing before and after the touch and
 * nested-scroll handling. Once a pulled refresh ends, the drawable halts itself on its next frame.
 */
package com.baidu.hi.ui.swaprefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A pull-to-refresh layout whose spinner can be replaced by a {@link SwipeProgressView}, which
 * turns while the layout refreshes.
 */
public class CustomedSwipeRefreshLayout extends SwipeRefreshLayout {

    private SwipeProgressView progressView;

    public CustomedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the view in place of the spinner.
     */
    public void setProgressView(SwipeProgressView progressView) {
        this.progressView = progressView;
        // With no ImageView child, the drawable is kept but not shown.
        ImageView circle = findCircleView();
        if (circle != null) {
            circle.setImageDrawable(progressView);
        }
        // Without this, a refresh already under way would leave the new drawable still until a
        // later refresh starts.
        if (isRefreshing()) {
            progressView.start();
        }
    }

    public SwipeProgressView getProgressView() {
        return progressView;
    }

    /**
     * The layout's own spinner is the ImageView among its children.
     */
    private ImageView findCircleView() {
        // Returns the first ImageView child in child order, or null when there is none.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                return (ImageView) child;
            }
        }
        return null;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (progressView != null) {
            if (refreshing) {
                progressView.start();
            } else {
                progressView.stop();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Read before super, which may begin a refresh when the pull is released.
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.onTouchEvent(ev);
        startProgressIfRefreshStarted(wasRefreshing);
        return handled;
    }

    @Override
    public void onStopNestedScroll(View target) {
        boolean wasRefreshing = isRefreshing();
        super.onStopNestedScroll(target);
        startProgressIfRefreshStarted(wasRefreshing);
    }

    private void startProgressIfRefreshStarted(boolean wasRefreshing) {
        if (!wasRefreshing && isRefreshing() && progressView != null) {
            progressView.start();
        }
    }
}
