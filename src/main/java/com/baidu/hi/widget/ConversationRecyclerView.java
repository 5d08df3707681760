/*
 * Lets rows that are SlidingLayout views be dragged sideways up to a per-row limit, then snap
 * fully open or closed on release. onInterceptTouchEvent handles each DOWN: it records the start
 * point, finds the row under the finger, calls scrollBack on a row left open earlier, and stores
 * the touched row as both the swiping and the opened row. Once a MOVE passes the touch slop, every
 * later MOVE is intercepted, so onTouchEvent scrolls the row. The position helpers assume a
 * LinearLayoutManager and a ConversationListAdapter, and they subtract its header count.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.hi.adapter.ConversationListAdapter;

public class ConversationRecyclerView extends PullRefreshRecyclerView {
    /**
     * Set by checkHorizontalSwipe. It is cleared both on DOWN in onInterceptTouchEvent and on
     * UP/CANCEL in onTouchEvent.
     */
    private Boolean horizontalSwipe = false;

    /**
     * Taken at DOWN, and updated on MOVE only while a recognized swipe is scrolling a row. Until
     * then deltas are measured from the down point, so the 100 px test counts total travel rather
     * than per-event travel.
     */
    private float mLastMotionX;
    private float mLastMotionY;

    //正在滑动的列数
    private int swipingPosition = -1;
    //已打开的列数
    private int openedPosition = -1;
    //正在滑动的layout
    private SlidingLayout swipingLayout;
    //已打开的layout
    private SlidingLayout openedLayout;

    // 横向移动超过 touch slop 后置为 1
    private int swipeStarted = 0;

    /**
     * Read from the touched row's getScrollOffset at DOWN. It is the largest scrollX a drag may
     * reach, and half of it is the snap threshold on release.
     */
    private int maxSwipeOffset;



    /**
     * A field initializer runs after the super constructor returns, so getContext() already has a
     * value here.
     */
    private final int mTouchSlop = ViewConfiguration.get(getContext()).
            getScaledTouchSlop();

    public ConversationRecyclerView(Context context,
                                    @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Both thresholds are checked against distance from the down point. For example, deltaX 120
     * with deltaY 10 counts as a swipe, while deltaX 120 with deltaY 20 does not.
     */
    private boolean checkHorizontalSwipe(float deltaX, float deltaY) {
        // Raw pixels, not scaled by density. Once true, this stays true until the gesture ends, so
        // later vertical drift does not cancel a recognized swipe.
        horizontalSwipe = Math.abs(deltaX) > 100 && Math.abs(deltaY) < 15;
        return horizontalSwipe;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE: {
                // Computed as last minus current, so it is positive when the finger moves left,
                // which raises scrollX and reveals the row's right-hand content.
                final int deltaX = (int) (mLastMotionX - x);
                final int deltaY = (int) (mLastMotionY - y);

                if (horizontalSwipe || checkHorizontalSwipe(deltaX, deltaY)) {
                    if (horizontalSwipe && swipingLayout != null) {
                        mLastMotionX = x;
                        mLastMotionY = y;

                        // A rightward drag is applied only if scrollX stays above zero afterward.
                        // With scrollX 30 and deltaX -50 the step is skipped, the row stays at 30,
                        // and the release snap finishes closing it.
                        if (deltaX < 0) {
                            if (swipingLayout.getScrollX() > 0 && swipingLayout.getScrollX() + deltaX > 0) {
                                swipingLayout.scrollBy(deltaX, 0);
                            }
                        } else if (swipingLayout.getScrollX() + deltaX > maxSwipeOffset) {
                            swipingLayout.scrollBy(maxSwipeOffset - swipingLayout.getScrollX(), 0);

                        } else {

                            swipingLayout.scrollBy(deltaX, 0);
                        }

                        // Consumes the move without calling super, so the list itself does not
                        // scroll while a row is being dragged.
                        return true;
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swipingLayout != null) {
                    // Snaps by comparing with half the limit. With limit 200, scroll 120 animates
                    // +80 to fully open over 200 ms, while scroll 90 animates -90 back to closed.
                    int scroll = swipingLayout.getScrollX();
                    if (scroll > maxSwipeOffset / 2) {
                        swipingLayout.getmScroller().startScroll(
                                scroll, swipingLayout.getScrollY(),
                                (maxSwipeOffset - scroll), swipingLayout.getScrollY(), 200);
                        ConversationRecyclerView.this.invalidate();
                    } else {
                        swipingLayout.getmScroller().startScroll(
                                scroll, swipingLayout.getScrollY(), -scroll,
                                swipingLayout.getScrollY(), 200);
                        ConversationRecyclerView.this.invalidate();
                    }
                }

                // if horizontal swipe, then reset horizontal swipe position and swipingLayout
                // release
                horizontalSwipe = false;
                // openedLayout is kept here so that the next DOWN can call scrollBack on it.
                swipeStarted = 0;

                swipingLayout = null;
                swipingPosition = -1;
                break;
        }

        // Every event not consumed above reaches the base class, including UP and CANCEL, so its
        // own release handling still runs.
        return super.onTouchEvent(event);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // After the slop is crossed, MOVEs are intercepted with no further checks, so the touched
        // child is cancelled and the moves go to onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && swipeStarted != 0) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mLastMotionX = x;
                mLastMotionY = y;
                horizontalSwipe = false;
                swipeStarted = 0;
                swipingLayout = null;
                swipingPosition = -1;

                int pos = getChildAdapterPosition(findChildViewUnder((int) x, (int) y));

                // When a row is still open, a touch on that same row's revealed strip passes
                // through so the strip can be tapped. For example, with width 1080 and scrollX
                // 200, that means x above 880. Any other touch stops the row's scroller, calls
                // scrollBack, forgets the row and swallows the whole gesture.
                if (openedLayout != null && openedLayout.getScrollX() > 0 ) {
                    if (pos == openedPosition && x > openedLayout.getWidth() - openedLayout.getScrollX()) {
                        break;
                    }

                    if (!openedLayout.getmScroller().isFinished()) {
                        openedLayout.getmScroller().abortAnimation();
                    }
                    openedLayout.scrollBack();

                    openedLayout = null;
                    openedPosition = -1;

                    return true;
                }

                if (pos >= 0) {
                    // Maps the adapter position to a child index by subtracting the first visible
                    // position. For example, position 12 with first visible 10 gives child 2.
                    final View actionChild = this.getChildAt(pos - ((LinearLayoutManager) this.getLayoutManager()).findFirstVisibleItemPosition());
                    if (actionChild instanceof SlidingLayout) {
                        swipingPosition = pos;
                        swipingLayout = (SlidingLayout) actionChild;

                        // The touched row is recorded as opened right away, so if this gesture
                        // leaves it with scrollX above zero, the next DOWN handles it.
                        openedLayout = swipingLayout;
                        openedPosition = swipingPosition;

                    }
                    // For rows that are not SlidingLayout, swipingLayout stays null and
                    // maxSwipeOffset keeps its previous value.
                    if (null != swipingLayout) {

                        maxSwipeOffset = swipingLayout.getScrollOffset();

                    }
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only horizontal distance from the down point is compared with the slop; vertical
                // travel does not affect interception.
                final int deltaX = (int) Math.abs(mLastMotionX - x);
                if (deltaX > mTouchSlop) {
                    swipeStarted = 1;

                }
            }

            break;

            case MotionEvent.ACTION_UP:
            default:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onItemClick(int clickedPos, View view) {
        // Passes the click position and view to addHeaderView only when the adapter is a
        // ConversationListAdapter; with any other adapter the click does nothing here.
        Adapter adapter = getAdapter();
        if (adapter instanceof ConversationListAdapter) {
            ConversationListAdapter conversationListAdapter = (ConversationListAdapter) adapter;
            conversationListAdapter.addHeaderView(clickedPos, view);
        }
    }

    @Override
    public void onItemLongClick(int clickedPos, View view) {

    }

    @Override
    public int getFirstVisiblePosition() {
        // Returns -1 when there is no adapter or layout manager, or when nothing is visible.
        // Otherwise it subtracts headers and clamps at zero. For example, with 2 headers, first
        // visible 5 gives 3 and first visible 1 gives 0.
        LayoutManager layoutManager = getLayoutManager();
        Adapter adapter = getAdapter();
        if (adapter != null && layoutManager != null) {
            int pos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            if (pos < 0) {
                return -1;
            }

            pos = pos - ((ConversationListAdapter)adapter).getHeadersCount();
            if (pos < 0) {
                pos = 0;
            }
            return pos;
        }

        return -1;
    }

    @Override
    public int getLastVisiblePosition() {
        LayoutManager layoutManager = getLayoutManager();
        Adapter adapter = getAdapter();
        if (adapter != null && layoutManager != null) {
            int pos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            if (pos < 0) {
                return -1;
            }
            // Not clamped. With 2 headers and only headers on screen (last visible 1), the result
            // is -1.
            pos = pos - ((ConversationListAdapter)adapter).getHeadersCount();
            return pos;
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        // Returns -1 with no adapter. Otherwise it returns the adapter's count without headers,
        // which matches the header-free positions above.
        Adapter adapter = getAdapter();
        if (adapter == null) {
            return -1;
        }

        return ((ConversationListAdapter)adapter).getItemCountWithoutHeaders();
    }
}
