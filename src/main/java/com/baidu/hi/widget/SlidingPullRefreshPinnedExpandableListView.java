/*
 * A pull-refresh pinned expandable list whose SlidingLayout rows can be swiped left to show their
 * overflow. On DOWN, onInterceptTouchEvent records the pressed row or closes an open row touched
 * elsewhere. It flags a swipe once horizontal motion passes the touch slop. onTouchEvent scrolls
 * the row between 0 and its scrollOffset. On UP or CANCEL it snaps the row open or shut at the
 * halfway point. The two methods share touchedLayout, openedLayout and the last motion point
 * through one gesture.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.hi.utils.LogUtil;

/**
 * 支持侧滑的PinnedExpandableListView
 */
public class SlidingPullRefreshPinnedExpandableListView extends PullRefreshPinnedExpandableListView {

    /**
     * Taken from the pressed row on DOWN and used as the upper scroll limit for the gesture.
     */
    private int scrollOffset;
    private SlidingLayout touchedLayout;
    /**
     * Set on every DOWN on a SlidingLayout row, swiped or not. The row is treated as open only
     * while its getScrollX() is positive.
     */
    private SlidingLayout openedLayout;
    private final int mTouchSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Set by updateHorizontalSwipe and kept until UP or CANCEL clears it.
     */
    private Boolean horizontalSwipe = false;

    private int pressedPosition = -1;
    private int openedPosition = -1;

    /**
     * Once this is 1, later MOVE events are intercepted directly and super is not consulted.
     * ACTION_UP or ACTION_CANCEL in onTouchEvent sets it back to 0.
     */
    private int swipeState = 0;// 0:unknown 1:move


    public SlidingPullRefreshPinnedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private boolean updateHorizontalSwipe(float diffX, float diffY) {
        // Fixed, non-density-scaled pixel thresholds measured from the last recorded point.
        // Example: a move of 150 px across and 20 px down is a swipe; 90 px across is not.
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
                        // Touches on the revealed area of the open row, to the right of width −
                        // scrollX, pass on to super. Example: a width of 400 and a scrollX of 100
                        // require x above 300.
                        if (position == openedPosition
                                && x > (openedLayout.getWidth() - openedLayout.getScrollX())) {
                            break;
                        } else {
                            // 不在此item事件拦截
                            if (!openedLayout.getmScroller().isFinished()) {
                                // Aborting first makes scrollBack start from wherever a running
                                // animation has left the row.
                                openedLayout.getmScroller().abortAnimation();
                            }
                            // 关闭此slidingLayout
                            openedLayout.scrollBack();
                            openedLayout = null;
                            openedPosition = -1;
                            // The initial result of true is returned, so the list takes the
                            // gesture and super never sees this DOWN; the touch only closes the
                            // row.
                            return result;
                        }
                    } else {
                        if (position >= 0) {
                            // The visible child index is the adapter position minus the first
                            // visible position.
                            final View touchView = getChildAt(position - getFirstVisiblePosition());
                            if (touchView instanceof SlidingLayout) {
                                pressedPosition = position;
                                touchedLayout = (SlidingLayout) touchView;
                                openedLayout = touchedLayout;
                                openedPosition = pressedPosition;
                            }
                            if (touchedLayout != null) {
                                // The limit comes from the row's last layout: the width of its
                                // children minus its own width.
                                scrollOffset = touchedLayout.getScrollOffset();
                                LogUtil.d("SlidingPinnedExpandableListView", "scrollOffset:"+scrollOffset);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int deltaMotionX = (int) Math.abs(mLastMotionX - x);
                    // Measured from the DOWN x. Once set, swipeState keeps later MOVE events
                    // intercepted until UP or CANCEL resets it.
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
                // Moving the finger left gives a positive deltaX, which opens the row.
                final int deltaX = (int) (mLastMotionX - x);
                final int deltaY = (int) (mLastMotionY - y);

                // While no swipe has been recognised, MOVE events go to super, so the list can
                // scroll vertically.
                if (!horizontalSwipe && !updateHorizontalSwipe(deltaX, deltaY)) {
                    break;
                }

                if (horizontalSwipe && touchedLayout != null) {
                    // Updated only while swiping, so each step scrolls by the motion since the
                    // previous MOVE.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    if (deltaX < 0) {
                        // When closing, a step that would bring scrollX to 0 or below is skipped
                        // entirely, and the release snap closes the rest. Example: a scrollX of 10
                        // with a deltaX of −15 does nothing.
                        if (touchedLayout.getScrollX() > 0
                                && touchedLayout.getScrollX() + deltaX > 0) {
                            touchedLayout.scrollBy(deltaX, 0);
                        }
                    } else {
                        // Opening stops exactly at scrollOffset. Example: with an offset of 150, a
                        // scrollX of 140 and a deltaX of 30, the row scrolls by 10 only.
                        if (touchedLayout.getScrollX() + deltaX > scrollOffset) {

                            touchedLayout.scrollBy(scrollOffset - touchedLayout.getScrollX(), 0);
                        } else {
                            touchedLayout.scrollBy(deltaX, 0);
                        }
                    }
                    // Consumes the move so super does not scroll the list while a row slides.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                if (touchedLayout != null) {
                    int currentX = touchedLayout.getScrollX();
                    // Example: with an offset of 150, releasing at 80 opens the row by 70 more to
                    // 150, while releasing at 75 scrolls it back to 0. Both take 200 ms.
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
                // Clears the gesture state but keeps openedLayout, so the next DOWN elsewhere can
                // close it.
                horizontalSwipe = false;
                swipeState = 0;
                touchedLayout = null;
                pressedPosition = -1;
                break;
        }
        // Events not consumed by a swipe still reach super for pull-to-refresh and list handling.
        return super.onTouchEvent(event);
    }

}
