/*
 * A pull-refresh list whose SlidingLayout rows can be swiped left to show their overflow.
 * onInterceptTouchEvent picks the pressed row on DOWN, closes an open row when a new touch lands
 * elsewhere, and flags a swipe once horizontal motion passes the touch slop. onTouchEvent then
 * scrolls the row within [0, scrollOffset]. On UP or CANCEL it animates the row fully open or
 * closed, depending on which half it stopped in. touchedLayout, openedLayout and the last motion
 * point are shared between the two methods across a gesture.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.hi.utils.LogUtil;

public class SlidingPullRefreshBaseListView extends PullRefreshBaseListView {

    /**
     * Copied from the pressed row on DOWN; it is the furthest that row may scroll during this
     * gesture.
     */
    private int scrollOffset;
    private SlidingLayout touchedLayout;
    /**
     * openedLayout and openedPosition are set on each DOWN on a SlidingLayout row, whether or not
     * it is later swiped. A row counts as open only while its getScrollX() is above 0.
     */
    private SlidingLayout openedLayout;
    private final int mTouchSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Turns true once a MOVE passes the thresholds in updateHorizontalSwipe, and stays true until
     * UP or CANCEL.
     */
    private Boolean horizontalSwipe = false;

    private int pressedPosition = -1;
    private int openedPosition = -1;

    /**
     * Once this is 1, later MOVE events are intercepted at once without asking super. ACTION_UP or
     * ACTION_CANCEL in onTouchEvent resets it to 0.
     */
    private int swipeState = 0;// 0:unknown 1:move


    public SlidingPullRefreshBaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private boolean updateHorizontalSwipe(float diffX, float diffY) {
        // The thresholds are fixed pixels, not density-scaled, and are measured from the last
        // recorded point. Example: dx 120 and dy 30 give true; dx 120 and dy 60 give false.
        horizontalSwipe = Math.abs(diffX) > 100f && Math.abs(diffY) < 50f;
        return horizontalSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (ev.getAction() != MotionEvent.ACTION_MOVE || swipeState == 0) {

            float x = ev.getX();
            float y = ev.getY();

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX = x;
                    mLastMotionY = y;
                    final int position = pointToPosition((int) x, (int) y);
                    if (openedLayout != null && openedLayout.getScrollX() > 0) {
                        // A touch on the open row to the right of width − scrollX, which is the
                        // revealed part, goes to super so those children can take it. Example: a
                        // width of 300 and a scrollX of 120 mean x must be above 180.
                        if (position == openedPosition
                                && x > (openedLayout.getWidth() - openedLayout.getScrollX())) {
                            break;
                        } else {
                            // 不在此item事件拦截
                            if (!openedLayout.getmScroller().isFinished()) {
                                // Stops any running open or close animation so that scrollBack
                                // starts from the row's current position.
                                openedLayout.getmScroller().abortAnimation();
                            }
                            // 关闭此slidingLayout
                            openedLayout.scrollBack();
                            openedLayout = null;
                            openedPosition = -1;
                            // Returns true without calling super, so this touch only closes the
                            // open row and the list takes the rest of the gesture.
                            return result;
                        }
                    } else {
                        if (position >= 0) {
                            // Converts the adapter position into an index among the currently
                            // visible children.
                            final View touchView = getChildAt(position - getFirstVisiblePosition());
                            if (touchView instanceof SlidingLayout) {
                                pressedPosition = position;
                                touchedLayout = (SlidingLayout) touchView;
                                openedLayout = touchedLayout;
                                openedPosition = pressedPosition;
                            }
                            if (touchedLayout != null) {
                                // Uses the scroll limit that the row computed in its last layout.
                                scrollOffset = touchedLayout.getScrollOffset();
                                LogUtil.d("SlidingPinnedExpandableListView", "scrollOffset:"+scrollOffset);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int deltaMotionX = (int) Math.abs(mLastMotionX - x);
                    // Compared against the DOWN x. Once swipeState is 1 it stays 1, and later MOVE
                    // events are intercepted without consulting super.
                    if (deltaMotionX > mTouchSlop) {
                        swipeState = 1;
                    }
                    break;
                default:
                    break;
            }
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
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

            case MotionEvent.ACTION_MOVE:
                // Positive deltaX means the finger moved left, which scrolls the row open.
                final int deltaX = (int) (mLastMotionX - x);
                final int deltaY = (int) (mLastMotionY - y);

                // Until a swipe is recognised, MOVE events fall through to super, so vertical
                // gestures scroll the list normally.
                if (!horizontalSwipe && !updateHorizontalSwipe(deltaX, deltaY)) {
                    break;
                }

                if (horizontalSwipe && touchedLayout != null) {
                    // The last point is updated only during a swipe, so each MOVE scrolls by the
                    // distance since the previous one.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    if (deltaX < 0) {
                        // When closing, a step is applied only if scrollX stays above 0. A step
                        // that would reach or pass 0 is dropped, and the UP snap then finishes
                        // closing. Example: a scrollX of 20 with a deltaX of −30 is ignored.
                        if (touchedLayout.getScrollX() > 0
                                && touchedLayout.getScrollX() + deltaX > 0) {
                            touchedLayout.scrollBy(deltaX, 0);
                        }
                    } else {
                        // Opening is clamped at scrollOffset. Example: with an offset of 120, a
                        // scrollX of 100 and a deltaX of 40, the row scrolls by 20 to land on 120.
                        if (touchedLayout.getScrollX() + deltaX > scrollOffset) {

                            touchedLayout.scrollBy(scrollOffset - touchedLayout.getScrollX(), 0);
                        } else {
                            touchedLayout.scrollBy(deltaX, 0);
                        }
                    }
                    // Consuming the move keeps super from scrolling the list while a row slides.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                if (touchedLayout != null) {
                    int currentX = touchedLayout.getScrollX();
                    // The snap threshold is half the offset. Example: with an offset of 120,
                    // stopping at 70 opens the row to 120 (a delta of 50), while stopping at 60
                    // closes it. Both snaps take 200 ms.
                    if (currentX > scrollOffset / 2) {
                        int delta = scrollOffset - currentX;
                        touchedLayout.getmScroller().startScroll(currentX,
                                touchedLayout.getScrollY(), delta, touchedLayout.getScrollY(), 200);
                        invalidate();
                    } else {
                        touchedLayout.getmScroller().startScroll(currentX,
                                touchedLayout.getScrollY(), -currentX, touchedLayout.getScrollY(),
                                200);
                        invalidate();
                    }
                }
                // Resets the per-gesture state. openedLayout is kept so the next DOWN can close
                // that row.
                horizontalSwipe = false;
                swipeState = 0;
                touchedLayout = null;
                pressedPosition = -1;
                break;
        }
        // Events not consumed by a swipe reach super, so pull-to-refresh and list scrolling keep
        // working.
        return super.onTouchEvent(event);
    }



}
