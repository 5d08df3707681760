/*
 * A pull-to-refresh list whose SlidingLayout rows can be swiped left to reveal an area
 * getScrollOffset wide, then snap open or shut on release. onInterceptTouchEvent records the down
 * point, closes a row that is already open, and picks the touched row. It intercepts MOVE events
 * once horizontal travel passes the system touch slop. onTouchEvent then scrolls the row while the
 * gesture counts as a horizontal swipe and settles it on UP or CANCEL. Only one row at a time is
 * tracked as open.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.hi.utils.LogUtil;

public class ConversationListView extends PullRefreshListView {
    private float mLastMotionX;
    private float mLastMotionY;
    // 是否处于侧滑状态标志
    private Boolean isSwiping = false;
    private int maxScrollX;
    private SlidingLayout swipingLayout;
    private int touchedPosition = -1;
    private SlidingLayout openLayout;
    private int openPosition = -1;
    private int touchSlopExceeded = 0;
    private final int mTouchSlop;

    public ConversationListView(Context context, AttributeSet attrs) {
        super(context, attrs, 3);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private boolean isHorizontalSwipe(float curMotionX, float curMotionY) {
        // The deltas are measured from the down point, because mLastMotionX only starts following
        // the finger after a swipe begins. Down at x 300 and a move to 190 gives 110, which is a
        // swipe if vertical drift stays under 15. The result is cached so later moves skip the
        // test.
        isSwiping = (Math.abs(curMotionX) > 100 && Math.abs(curMotionY) < 15);
        return isSwiping;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float curMotionX = ev.getX();
        final float curMotionY = ev.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            break;

        case MotionEvent.ACTION_MOVE:
            final int deltaX = (int) (mLastMotionX - curMotionX);
            final int deltaY = (int) (mLastMotionY - curMotionY);
            if (isSwiping || isHorizontalSwipe(deltaX, deltaY)) {
                if (isSwiping && swipingLayout != null) {
                    mLastMotionX = curMotionX;
                    mLastMotionY = curMotionY;
                    // A negative deltaX means the finger moved right, which closes the row. A step
                    // that would reach 0 or below is skipped entirely: from scrollX 20, a delta of
                    // -30 leaves the row at 20.
                    if (deltaX < 0) { // 右滑
                        // 不能滑太远
                        if (swipingLayout.getScrollX() > 0) {
                            if (swipingLayout.getScrollX() + deltaX > 0) {
                                swipingLayout.scrollBy(deltaX, 0);
                            }
                        }
                    } else { // 左滑
                        // 不能超过最大偏移
                        if (swipingLayout.getScrollX() + deltaX > maxScrollX) {
                            swipingLayout.scrollBy(maxScrollX - swipingLayout.getScrollX(), 0);
                        } else {
                            swipingLayout.scrollBy(deltaX, 0);
                        }
                    }
                    // Consuming the event keeps the list itself from scrolling during a swipe.
                    return true;
                }
            }
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            isSwiping = false;
            touchSlopExceeded = 0;
            if (swipingLayout != null) {
                int curScroll = swipingLayout.getScrollX();
                // A row more than half open snaps fully open, otherwise shut; with maxScrollX 200,
                // scrollX 120 snaps open.
                if (curScroll > maxScrollX / 2) {
                    swipingLayout.getmScroller().startScroll(curScroll, swipingLayout.getScrollY(),
                            maxScrollX - curScroll, swipingLayout.getScrollY(), 200);
                    invalidate();
                } else {
                    swipingLayout.getmScroller().startScroll(curScroll, swipingLayout.getScrollY(), -curScroll,
                            swipingLayout.getScrollY(), 200);
                    invalidate();
                }
            }
            // Per-gesture state is cleared, while openLayout keeps the row for the next down
            // event.
            swipingLayout = null;
            touchedPosition = -1;
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once the slop flag is set, every MOVE is intercepted without further checks until
        // onTouchEvent clears it on UP or CANCEL.
        if (ev.getAction() != MotionEvent.ACTION_MOVE || touchSlopExceeded == 0) {
            final float curMotionX = ev.getX();
            final float curMotionY = ev.getY();
            switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int xDiff = (int) Math.abs(mLastMotionX - curMotionX);
                if (xDiff > mTouchSlop) {
                    touchSlopExceeded = 1;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = curMotionX;
                mLastMotionY = curMotionY;
                int position = pointToPosition((int) curMotionX, (int) curMotionY);
                if (openLayout != null && openLayout.getScrollX() > 0) { // 有关闭的item,先关闭,
                    // A tap on the open row's revealed area passes through. With width 1080 and
                    // scrollX 200, taps at x above 880 go to the row; any other down closes the
                    // row and is consumed.
                    if (position == openPosition && curMotionX > (openLayout.getWidth() - openLayout.getScrollX())) {
                        return super.onInterceptTouchEvent(ev);
                    }
                    if (!openLayout.getmScroller().isFinished()) {
                        openLayout.getmScroller().abortAnimation();
                    }
                    openLayout.scrollBack();
                    openLayout = null;
                    openPosition = -1;
                    return true;
                }
                if (position >= 0) {
                    // getChildAt takes an index among the visible children, hence the offset by
                    // the first visible position.
                    View view = getChildAt(position - getFirstVisiblePosition());
                    if (view instanceof SlidingLayout) {
                        touchedPosition = position;
                        swipingLayout = (SlidingLayout) view;
                        // The row is recorded as open as soon as it is touched; the scrollX > 0
                        // check on the next down tells whether it really was opened.
                        openLayout = swipingLayout;
                        openPosition = touchedPosition;
                    }
                    if (swipingLayout != null) {
                        // maxScrollX is fixed per gesture from the touched row's own offset.
                        maxScrollX = swipingLayout.getScrollOffset();
                        LogUtil.d("ConversationListView", "scrollOffset:" + maxScrollX);
                    }
                }
                break;
            }
            return super.onInterceptTouchEvent(ev);
        }
        // 已超过滑动阈值，拦截后续的MOVE事件
        return true;
    }

}
