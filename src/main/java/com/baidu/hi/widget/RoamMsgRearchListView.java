/*
 * A pull-refresh list whose SlidingLayout rows can be dragged sideways to reveal an area up to the
 * row's scroll offset. On ACTION_DOWN, onInterceptTouchEvent picks the touched row and reads its
 * offset, or closes a row left open. Once a move passes the touch slop, later moves are
 * intercepted so that onTouchEvent gets them. onTouchEvent scrolls the row during the swipe and,
 * on release, snaps it fully open or fully closed through the row's scroller. The gesture fields
 * are shared by both methods and are reset on ACTION_UP or ACTION_CANCEL.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.hi.utils.LogUtil;

public class RoamMsgRearchListView extends PullRefreshListViewFooter {

    /**
     * These are set on ACTION_DOWN and updated only by swipe moves, so the deltas are measured
     * from the down point until swiping starts and per event afterwards.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    private Boolean isSwiping = false;
    private int scrollOffset;
    private int pressedPosition = -1;
    private int scrolledPosition = -1;
    /**
     * This is the row most recently pressed and its list position. It survives ACTION_UP so that
     * the next ACTION_DOWN can close the row if it was left open.
     */
    private SlidingLayout lastScrolledLayout;
    /**
     * 0 until a horizontal move passes mTouchSlop, then 1 for the rest of the gesture.
     */
    private int hasMoved = 0;
    /**
     * The row dragged in the current gesture; it is null when ACTION_DOWN did not land on a
     * SlidingLayout.
     */
    private SlidingLayout activeLayout;
    private final int mTouchSlop;

    public RoamMsgRearchListView(Context context, AttributeSet attrs) {
        super(context, attrs, 5);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private static final String TAG = "RoamMsgRearchListView";

    /**
     * 是否允许水平滑动
     **/
    private boolean isHorizontalSwipe(float resultMotionX, float resultMotionY) {
        // A swipe needs more than 100 px horizontal and less than 15 px vertical travel. Once set,
        // isSwiping stays true until ACTION_UP or ACTION_CANCEL, so later vertical drift does not cancel it.
        isSwiping = Math.abs(resultMotionX) > 100
                && Math.abs(resultMotionY) < 15;
        return isSwiping;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, which opens the row; negative when it moves
                // right, which closes it.
                int resultMotionX = (int) (mLastMotionX - x);
                int resultMotionY = (int) (mLastMotionY - y);
                if (isSwiping || (isHorizontalSwipe(resultMotionX, resultMotionY))) {
                    if (isSwiping && activeLayout != null) {
                        mLastMotionX = x;
                        mLastMotionY = y;
                        if (resultMotionX < 0) {
                            // A rightward step that would bring scrollX to 0 or below is skipped
                            // entirely rather than clamped.
                            if (activeLayout.getScrollX() > 0
                                    && activeLayout.getScrollX() + resultMotionX > 0) {
                                activeLayout.scrollBy(resultMotionX, 0);
                            }
                        } else {
                            // Opening is clamped at scrollOffset; for example, with offset 200,
                            // scrollX 180 and a step of 50, the code scrolls by 20 and lands on
                            // 200.
                            if (activeLayout.getScrollX() + resultMotionX > scrollOffset) {
                                activeLayout
                                        .scrollBy(scrollOffset - activeLayout.getScrollX(),
                                                0);
                            } else {
                                activeLayout.scrollBy(resultMotionX, 0);
                            }
                        }
                        // Consuming the move keeps the list from scrolling while a row is being
                        // swiped.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeLayout != null) {
                    int currentScrollX = activeLayout.getScrollX();
                    // The snap goes toward the nearer end; with offset 200, scrollX 120 animates
                    // 80 px open over 200 ms, and scrollX 90 animates back to 0.
                    if (currentScrollX > (scrollOffset / 2)) {
                        int dy = scrollOffset - currentScrollX;
                        activeLayout.getmScroller()
                                .startScroll(currentScrollX, activeLayout.getScrollY(), dy,
                                        activeLayout.getScrollY(), 200);
                        invalidate();
                    } else {
                        activeLayout.getmScroller()
                                .startScroll(currentScrollX, activeLayout.getScrollY(),
                                        -currentScrollX, activeLayout.getScrollY(),
                                        200);
                        invalidate();
                    }
                }
                // lastScrolledLayout is left as it is, so an opened row stays tracked for the next
                // touch.
                isSwiping = false;
                hasMoved = 0;
                activeLayout = null;
                pressedPosition = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // 已经水平移动过一定距离时，直接拦截后续的移动事件
        if (event.getAction() == MotionEvent.ACTION_MOVE && hasMoved != 0) {
            return true;
        }
        // 其他状态的处理
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                int motionPosition = pointToPosition((int) x, (int) y);
                // Tapping another row, or a point left of the revealed area (with width 720 and
                // scrollX 200, any x up to 520), closes the open row and consumes the touch.
                if (lastScrolledLayout != null && lastScrolledLayout.getScrollX() > 0) {
                    if (motionPosition != scrolledPosition
                            || x <= (float) ((lastScrolledLayout.getWidth() - lastScrolledLayout
                            .getScrollX()))) {
                        // Any snap still running is stopped before scrollBack moves the row.
                        if (!lastScrolledLayout.getmScroller().isFinished()) {
                            lastScrolledLayout.getmScroller().abortAnimation();
                        }
                        lastScrolledLayout.scrollBack();
                        lastScrolledLayout = null;
                        scrolledPosition = -1;
                        return true;
                    }
                    // A touch inside the revealed area leaves activeLayout null, so no swipe
                    // starts during this gesture.
                    break;
                }
                if (motionPosition >= 0) {
                    // The index is made relative to the first visible position, because children
                    // exist only for the visible rows.
                    View view = getChildAt(motionPosition - getFirstVisiblePosition());
                    if (view instanceof SlidingLayout) {
                        pressedPosition = motionPosition;
                        activeLayout = (SlidingLayout) view;
                        // Every pressed row is recorded; the getScrollX() > 0 check on the next
                        // ACTION_DOWN filters out rows that never opened.
                        lastScrolledLayout = activeLayout;
                        scrolledPosition = pressedPosition;
                    }
                    if (activeLayout != null) {
                        //在这里获取滑动距离
                        scrollOffset = activeLayout.getScrollOffset();
                        LogUtil.d(TAG, "scrollOffset:" + scrollOffset);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int absMoveX = (int) Math.abs(mLastMotionX - x);
                // 如果已经移动一定距离，就设置标志位。
                if (absMoveX > mTouchSlop) {
                    // 水平移动
                    hasMoved = 1;
                    return super.onInterceptTouchEvent(event);
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }


}
