/*
 * Adds a pull-down header to a ListView. A downward drag at the top grows the header, releasing
 * past headerHeight starts a refresh, and a Scroller then animates the header back. The header and
 * the OnPullRefreshListener share one numeric state. Touches set 0 (below threshold) and 1 (past
 * it), 2 when a refresh starts, and setPullRefreshEnableImmediate(true) sets 3 at the end. The
 * view registers itself as its own scroll listener, forwards callbacks to any external listener,
 * and asks for onLoadMore when scrolling stops at the list's end. readyToRefresh stays true from a
 * release past the threshold until setPullRefreshEnableImmediate(true) clears it.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.baidu.hi.R;

public class PullRefreshBaseListView extends ListView
        implements AbsListView.OnScrollListener {
    /**
     * -1 marks that no touch position is recorded yet.
     */
    private float lastTouchY = -1;
    private Scroller mScroller;
    /**
     * Starting at -1 means the first setHeaderState call always differs and reaches the listener.
     */
    private int state = -1;

    private OnScrollListener mScrollListener;
    private OnPullRefreshListener listener;
    private PullRefreshListViewHeader header;
    View headerContent;
    private boolean pullRefreshEnabled = true;
    private boolean readyToRefresh = false;
    /**
     * This pixel height is both the pull threshold and the height the header holds during a
     * refresh.
     */
    private int headerHeight;
    private boolean atLastItem = false;
    private boolean refreshEnabledImmediate = true;

    public PullRefreshBaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            initView(context);
            // Attributes are read after initView because they configure the header it creates.
            // refreshEnable defaults to true when absent.
            readAttributes(attrs, context);
        }
    }

    private void readAttributes(AttributeSet attrs, Context context) {
        if (attrs != null) {
            int tipsResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "pullTip", -1);
            boolean isHeaderEnable = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "refreshEnable", true);
            int bgResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "pullHeaderBg", -1);
            if (tipsResId > -1) {
                header.setPullTip(tipsResId);
            }
            if(bgResId > -1){
                header.setBg(context.getResources().getColor(bgResId));
            }
            setPullRefreshEnable(isHeaderEnable);
        }
    }

    private void initView(Context context) {
        mScroller = new Scroller(context, new DecelerateInterpolator());
        // setOnScrollListener is overridden to store the external listener. Calling super here
        // makes this view the list's actual scroll listener, and it forwards each callback.
        super.setOnScrollListener(this);
        header = new PullRefreshListViewHeader(context);
        headerContent = header.findViewById(R.id.xlistview_header_content);
        addHeaderView(header);
        headerHeight = context.getResources().getDimensionPixelSize(R.dimen.list_item_height_myself);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * pull refresh flag setter
     *
     * @param enabled true for enabling it; false for disabling it
     */
    private void setPullRefreshEnable(boolean enabled) {
        pullRefreshEnabled = enabled;
        if (!pullRefreshEnabled) {
            // Hiding the header content waits 600 ms, while showing it happens at once.
            // pullRefreshEnabled itself changes at once in both cases.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    headerContent.setVisibility(View.INVISIBLE);
                }
            }, 600);
        } else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the visibility of the header content. pullRefreshEnabled is untouched, so
     * dragging still resizes the header and updates its state.
     */
    public void setRefreshEnableButPull(boolean enabled) {
        if (!enabled) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    headerContent.setVisibility(View.INVISIBLE);
                }
            }, 600);
        } else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

    public void setPullRefreshEnableImmediate(boolean enabled) {
        this.refreshEnabledImmediate = enabled;
        // Passing true ends a refresh: it sets state 3, clears readyToRefresh and animates the
        // header shut. Passing false only stops later releases from starting a refresh.
        if (refreshEnabledImmediate) {
            setHeaderState(3);
            readyToRefresh = false;
            resetHeader();
        }
    }

    public void setRefreshTime(String time) {
    }

    private void notifyScrollListener() {
        // Only external listeners that implement OnListScrollListener get the extra onListScroll
        // calls made during header drags and animation.
        if (mScrollListener instanceof OnListScrollListener) {
            ((OnListScrollListener) mScrollListener).onListScroll(
                    PullRefreshBaseListView.this);
        }
    }

    private void updateHeaderHeight(float delta) {
        // The header height changes even when pull refresh is disabled. Only the state updates
        // below are skipped.
        header.setVisiableHeight((int) delta
                + header.getVisiableHeight());
        if (!pullRefreshEnabled) {
            return;
        }
        // During a refresh the state stays as it is, so dragging does not replace the refreshing
        // state.
        if (!readyToRefresh) {
            if (header.getVisiableHeight() > headerHeight) {
                setHeaderState(1);
            } else {
                setHeaderState(0);
            }
        }
    }

    private void setHeaderState(int curState) {
        if (header != null) {
            // The header gets every state even when it repeats. The listener is told only on a
            // change.
            header.setState(curState);
        }
        if (state == curState) {
            return;
        }
        state = curState;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    void resetHeader() {
        int height = header.getVisiableHeight();
        // A closed header needs no animation.
        if (height == 0) {
            return;
        }
        // During a refresh, a header at or below headerHeight stays where it is. Only an over-pull
        // is pulled back.
        if (readyToRefresh && height <= headerHeight) {
            return;
        }
        // The header animates to headerHeight while refreshing, otherwise to 0. Example: height
        // 300, headerHeight 120 and refreshing gives a scroll from 300 by -180 over 400 ms.
        int finalHeight = readyToRefresh ? headerHeight : 0;
        // Target 0 tells computeScroll to apply the scroller's position to the header height.
        mScrollTarget = 0;
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private static final int SCROLL_DURATION = 400;
    private int mScrollTarget;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // This covers a gesture whose ACTION_DOWN never reached this view, so the first move does
        // not compute a delta from -1.
        if (lastTouchY == -1) {
            lastTouchY = ev.getRawY();
        }
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastTouchY;
                lastTouchY = ev.getRawY();
                // The header resizes only when the list is at its top row (the header) and the
                // header is already open or the finger moves down. Dividing by 1.8 gives
                // resistance, so a 90 px drag grows the header by 50 px.
                if (pullRefreshEnabled && getFirstVisiblePosition() == 0 &&
                        (header.getVisiableHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / 1.8f);
                    notifyScrollListener();
                }
                break;
            // Up, cancel and any other action end the drag.
            default:
                lastTouchY = -1; // reset
                if (getFirstVisiblePosition() == 0) {
                    if (pullRefreshEnabled && header.getVisiableHeight() >
                            headerHeight) {
                        readyToRefresh = true;
                        // With immediate refresh disabled, readyToRefresh is still set but the
                        // state and listener are left alone. The header then stays open at
                        // headerHeight.
                        if (listener != null && refreshEnabledImmediate) {
                            setHeaderState(2);
                            listener.onRefresh();
                        }
                    }
                    resetHeader();
                }
                break;
        }
        // The event always goes on to ListView, so normal scrolling continues alongside the header
        // drag.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (!isInEditMode()) {
            // While the animation runs, each frame sets the header height and requests another
            // pass through postInvalidate.
            if (mScroller.computeScrollOffset()) {
                if (mScrollTarget == 0) {
                    header.setVisiableHeight(
                            mScroller.getCurrY());
                }
                postInvalidate();
                notifyScrollListener();
            }
            super.computeScroll();
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }

        // The last-item flag comes from the most recent onScroll. Load more is requested each time
        // scrolling settles there.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && listener != null && atLastItem) {
            listener.onLoadMore();
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem,
                    visibleItemCount, totalItemCount);
        }
        // The header counts in totalItemCount. Example: first 10, visible 9, total 20 gives 19 >=
        // 19, so the flag is true.
        atLastItem = (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1);

    }

    public void setOnPullRefreshListViewListener(OnPullRefreshListener l) {
        listener = l;
    }

    /**
     * onStateChanged receives the numeric header state described above. onLoadMore is requested
     * when scrolling stops near the list's end.
     */
    interface OnPullRefreshListener {
        void onRefresh();

        void onLoadMore();
        void onStateChanged(int state);
    }

    /**
     * An external scroll listener of this type also hears about header drags and animation frames.
     */
    interface OnListScrollListener extends OnScrollListener {
        void onListScroll(View v);
    }

}
