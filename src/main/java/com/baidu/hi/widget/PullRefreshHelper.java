package com.baidu.hi.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.baidu.hi.R;

/**
 * The pull-to-refresh logic that the pulling lists share: a pull at the top of the list stretches
 * the header; released beyond the header's height it starts a refresh, which lasts until
 * {@link #stopRefreshing()}.
 */
public class PullRefreshHelper {

    /** Pulled less than the header's height: releasing does nothing. */
    public static final int STATE_NORMAL = 0;
    /** Pulled beyond the header's height: releasing refreshes. */
    public static final int STATE_READY = 1;
    /** Refreshing, until {@link #stopRefreshing()}. */
    public static final int STATE_REFRESHING = 2;

    /** A finger move of 1.8 px stretches the header by 1 px. */
    private static final float RATIO = 1.8f;
    private static final int SCROLL_DURATION = 400;

    public interface RefreshCallback {

        /** The header began to come out. */
        default void onPullStart() {
        }

        /** Released beyond the header's height: refresh now. */
        void onRefresh();

        /** The header is back in after a refresh. */
        default void onRefreshIdle() {
        }

        void onStateChanged(int state);
    }

    private final PullRefreshListViewHeader header;
    private final Scroller scroller;
    private final int headerHeight;
    private RefreshCallback callback;
    private boolean enabled = true;
    private boolean refreshing = false;
    private boolean waitingIdle = false;
    private float lastY = -1;
    private int state = STATE_NORMAL;

    public PullRefreshHelper(Context context, PullRefreshListViewHeader header) {
        this.header = header;
        this.scroller = new Scroller(context, new DecelerateInterpolator());
        this.headerHeight = context.getResources().getDimensionPixelSize(R.dimen.list_item_height_myself);
    }

    public PullRefreshListViewHeader getHeader() {
        return header;
    }

    public void setCallback(RefreshCallback callback) {
        this.callback = callback;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled && !refreshing) {
            header.setVisiableHeight(0);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public int getState() {
        return state;
    }

    private void setState(int newState) {
        header.setState(newState);
        if (state != newState) {
            state = newState;
            if (callback != null) {
                callback.onStateChanged(newState);
            }
        }
    }

    /**
     * @param atTop whether the list shows its first item at its top
     * @return true when the event moved the header and must not scroll the list
     */
    public boolean onTouchEvent(MotionEvent ev, boolean atTop) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                lastY = ev.getRawY();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                lastY = -1;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int height = header.getVisiableHeight();
                if (enabled && atTop && (height > 0 || deltaY > 0)) {
                    if (height == 0 && deltaY > 0 && callback != null) {
                        callback.onPullStart();
                    }
                    header.setVisiableHeight((int) (height + deltaY / RATIO));
                    if (!refreshing) {
                        setState(header.getVisiableHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
                    }
                    return true;
                }
                return false;
            }
            default:
                lastY = -1;
                if (enabled && atTop && !refreshing && header.getVisiableHeight() > headerHeight) {
                    refreshing = true;
                    setState(STATE_REFRESHING);
                    if (callback != null) {
                        callback.onRefresh();
                    }
                }
                resetHeader();
                return false;
        }
    }

    /**
     * Ends a refresh: the header goes back in.
     */
    public void stopRefreshing() {
        if (refreshing) {
            refreshing = false;
            waitingIdle = true;
            setState(STATE_NORMAL);
        }
        resetHeader();
    }

    /**
     * Animates the header to its own height while refreshing, else to nothing.
     */
    void resetHeader() {
        int height = header.getVisiableHeight();
        if (height == 0) {
            notifyIdle();
            return;
        }
        if (refreshing && height <= headerHeight) {
            return;
        }
        int finalHeight = refreshing ? headerHeight : 0;
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        header.postInvalidate();
    }

    private void notifyIdle() {
        if (waitingIdle) {
            waitingIdle = false;
            if (callback != null) {
                callback.onRefreshIdle();
            }
        }
    }

    /**
     * Moves the header one animation step; the host calls it from its computeScroll.
     *
     * @return true while the animation runs
     */
    public boolean computeScroll() {
        if (scroller.computeScrollOffset()) {
            header.setVisiableHeight(scroller.getCurrY());
            if (scroller.isFinished() && scroller.getCurrY() == 0) {
                notifyIdle();
            }
            return true;
        }
        return false;
    }
}
