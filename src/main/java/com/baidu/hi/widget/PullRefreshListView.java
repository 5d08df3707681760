/*
 * Wraps a list so that a drag at its top stretches a header and can start a refresh, with the
 * pulling handled by a PullRefreshHelper that owns the header. The constructor adds the header as
 * a non-selectable first row, hands it to the helper and reads the optional pullTip, pullHeaderBg
 * and refreshEnable attributes from the app namespace. Touches go to the helper first and reach
 * the list only when the helper declines them, and computeScroll lets the helper step its
 * animation. The view is its own scroll listener, so an outside listener is kept aside and called
 * before the subclass hooks, which also learn whether the header is out.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;

/**
 * A list with a pull-to-refresh header above its first item. Subclasses hear the scrolling
 * through {@link #onScrollIdle} and {@link #onScrollPosition}.
 */
public class PullRefreshListView extends BaseListView implements AbsListView.OnScrollListener {

    /**
     * Namespace under which the custom layout attributes are looked up; res-auto resolves to the
     * app's own package.
     */
    private static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";

    /** Which list this is; set by each subclass. */
    private final int mode;
    /**
     * Null in the layout editor, which is why every method that uses it checks for null first.
     */
    private PullRefreshHelper pullRefreshHelper;
    /**
     * The outside listener; the list's real listener is this view, so the override of
     * setOnScrollListener only stores the argument here.
     */
    private OnScrollListener scrollListener;

    public PullRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshListView(Context context, AttributeSet attrs, int mode) {
        super(context, attrs);
        this.mode = mode;
        // Calls the super version because this class's override only stores the listener; this
        // view must stay the list's listener or the hooks never fire.
        super.setOnScrollListener(this);
        // The editor preview gets no header and no helper, leaving pullRefreshHelper null.
        if (!isInEditMode()) {
            PullRefreshListViewHeader header = new PullRefreshListViewHeader(context);
            // Null data and selectable false keep the header row from being chosen or selected
            // like an item.
            addHeaderView(header, null, false);
            pullRefreshHelper = new PullRefreshHelper(context, header);
            if (attrs != null) {
                int tipsResId = attrs.getAttributeResourceValue(APP_NAMESPACE, "pullTip", -1);
                int bgResId = attrs.getAttributeResourceValue(APP_NAMESPACE, "pullHeaderBg", -1);
                // Both lookups return -1 when the attribute is absent, so a missing attribute
                // leaves the default tip and background.
                if (tipsResId > -1) {
                    header.setPullTip(tipsResId);
                }
                if (bgResId > -1) {
                    header.setBg(context.getResources().getColor(bgResId));
                }
                // Pulling stays on unless the layout sets refreshEnable to false; without any
                // attributes this call is skipped.
                pullRefreshHelper.setEnabled(attrs.getAttributeBooleanValue(APP_NAMESPACE, "refreshEnable", true));
            }
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    protected void initView(Context context) {
    }

    @Override
    protected void initParam(Context context) {
    }

    @Override
    protected void initHandler() {
    }

    @Override
    protected void initListener(Context context) {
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

    public boolean isRefreshing() {
        return pullRefreshHelper != null && pullRefreshHelper.isRefreshing();
    }

    /**
     * Ends the refresh that a pull started.
     */
    public void stopRefresh() {
        if (pullRefreshHelper != null) {
            pullRefreshHelper.stopRefreshing();
        }
    }

    /**
     * @return whether the header is out
     */
    boolean isPulling() {
        // Any height at all counts, e.g. 1 px early in a pull.
        return pullRefreshHelper != null && pullRefreshHelper.getHeader().getVisiableHeight() > 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The helper is told whether the first row (the header) is the first one visible; when it
        // consumes the event the list does not scroll.
        if (pullRefreshHelper != null && pullRefreshHelper.onTouchEvent(ev, getFirstVisiblePosition() == 0)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the helper reports its animation still running, another frame is requested.
        if (pullRefreshHelper != null && pullRefreshHelper.computeScroll()) {
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
        // Called on every state change despite its name, after the outside listener.
        onScrollIdle(view, scrollState, isPulling());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        onScrollPosition(view, firstVisibleItem, visibleItemCount, totalItemCount, isPulling());
    }

    /**
     * Told when the scroll state changes.
     *
     * @param pulling whether the header is out
     */
    public void onScrollIdle(AbsListView view, int scrollState, boolean pulling) {
    }

    /**
     * Told on each scroll.
     *
     * @param pulling whether the header is out
     */
    public void onScrollPosition(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                                 boolean pulling) {
    }
}
