/*
 * Keeps an extra header view that is not one of the list's children: it is measured and laid out
 * by hand and drawn over the rows in dispatchDraw. Its state comes from the adapter, when that
 * adapter implements PinnedHeaderAdapter, for the first visible group and child, and is worked out
 * again on every layout and every scroll. The list is its own scroll listener and passes the
 * events on to the listener set from outside. A touch that goes down on the shown header is taken
 * by the list and becomes a header click when released over it.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose current group's row stays pinned at the top while its children scroll
 * under it; the next group's row pushes it up.
 */
public class PinnedExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /** The pinned row is not shown. */
    public static final int PINNED_HEADER_GONE = 0;
    /** The pinned row is shown at the top. */
    public static final int PINNED_HEADER_VISIBLE = 1;
    /** The pinned row is being pushed up by the next group. */
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * Implemented by the list's adapter; with any other adapter the header stays hidden.
     */
    public interface PinnedHeaderAdapter {

        /**
         * @param childPosition -1 for the group's own row
         * @return one of the PINNED_HEADER_ states
         */
        int getHeaderState(boolean isExpanded, int groupPosition, int childPosition);

        /**
         * Binds the pinned row to the group.
         */
        void configureHeader(boolean isExpanded, View header, int groupPosition, int childPosition, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private OnClickListener pinnedHeaderClickListener;
    /**
     * The outside listener; the list's own listener slot stays held by this view.
     */
    private OnScrollListener scrollListener;
    private PinnedHeaderAdapter pinnedAdapter;
    /**
     * Set when a gesture went down on the header, so its remaining events are handled as a
     * possible header click.
     */
    private boolean downOnHeader;

    public PinnedExpandableListView(Context context) {
        super(context);
        // super is needed because this class's setOnScrollListener only stores the outside
        // listener.
        super.setOnScrollListener(this);
    }

    public PinnedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    public void setPinnerHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    public View getPinnedHeaderView() {
        return headerView;
    }

    public void setOnPinnedHeaderClickLisenter(OnClickListener listener) {
        this.pinnedHeaderClickListener = listener;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        pinnedAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // No parent measures the header, so it is measured here with the list's own specs.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The packed position of the first visible row gives the group and the child (-1 for a
        // group's own row) that the header shows.
        long flatPos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPos = ExpandableListView.getPackedPositionGroup(flatPos);
        int childPos = ExpandableListView.getPackedPositionChild(flatPos);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
        }
        updatePinnedHeader(groupPos, childPos);
    }

    /**
     * Shows, hides or pushes the pinned row for the first visible position.
     */
    public void updatePinnedHeader(int groupPosition, int childPosition) {
        // A negative or out-of-range group, a missing header or an adapter without the interface
        // hides the header.
        if (headerView == null || pinnedAdapter == null || groupPosition < 0
                || getExpandableListAdapter() == null || groupPosition >= getExpandableListAdapter().getGroupCount()) {
            headerVisible = false;
            return;
        }
        boolean expanded = isGroupExpanded(groupPosition);
        int state = pinnedAdapter.getHeaderState(expanded, groupPosition, childPosition);
        switch (state) {
            case PINNED_HEADER_VISIBLE:
                pinnedAdapter.configureHeader(expanded, headerView, groupPosition, childPosition, MAX_ALPHA);
                // It is laid out again only when moved, since an earlier push may have left it
                // shifted up.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case PINNED_HEADER_PUSHED_UP: {
                View firstView = getChildAt(0);
                // The first row's bottom marks where the next group's row presses on the header;
                // with no rows the header stays in full.
                int bottom = firstView == null ? headerHeight : firstView.getBottom();
                int y;
                int alpha;
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    // Header 60 high, bottom 20: y = -40 and alpha = 255 × 20 / 60 = 85, so the
                    // header slides up and fades as it is pushed; max(1, …) keeps a zero height
                    // from dividing by zero.
                    alpha = MAX_ALPHA * (headerHeight + y) / Math.max(1, headerHeight);
                } else {
                    y = 0;
                    alpha = MAX_ALPHA;
                }
                pinnedAdapter.configureHeader(expanded, headerView, groupPosition, childPosition, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
            }
            // GONE and any unknown state hide the header.
            default:
                headerVisible = false;
                break;
        }
    }

    boolean isPinnedHeaderVisible() {
        return headerVisible;
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            // Drawn after the rows so it covers those it overlaps, at the position its last layout
            // gave it.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down inside the header's area is intercepted, so the rows below still get their
        // touches.
        if (headerVisible && headerView != null && ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getY() <= headerView.getBottom() && ev.getX() <= headerWidth) {
            downOnHeader = true;
            // Intercepting sends the rest of the gesture to onTouchEvent with downOnHeader set.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (downOnHeader) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_UP) {
                downOnHeader = false;
                // The release must still be over the header; a release lower down ends the gesture
                // without a click.
                if (headerView != null && ev.getY() <= headerView.getBottom()) {
                    onPinnedHeaderClick();
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                downOnHeader = false;
            }
            // Every event of a header gesture is consumed, so the list does not scroll under it.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A click on the pinned row: tells the listener, or else collapses the group and shows its row.
     */
    void onPinnedHeaderClick() {
        if (pinnedHeaderClickListener != null) {
            pinnedHeaderClickListener.onClick(headerView);
            return;
        }
        // Without a listener, the first visible group, which is the one the header shows, is taken
        // as the one clicked.
        long flatPos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPos = ExpandableListView.getPackedPositionGroup(flatPos);
        if (groupPos >= 0 && isGroupExpanded(groupPos)) {
            collapseGroup(groupPos);
            // After the collapse, selecting the group brings its row to the top of the list.
            setSelectedGroup(groupPos);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The header is brought up to date from the first visible item before the outside listener
        // hears of the scroll.
        long flatPos = getExpandableListPosition(firstVisibleItem);
        updatePinnedHeader(ExpandableListView.getPackedPositionGroup(flatPos),
                ExpandableListView.getPackedPositionChild(flatPos));
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
