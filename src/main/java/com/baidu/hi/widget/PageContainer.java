/*
 * Pages its children by scrolling the group itself: child i sits at x = i × width, and curScreen ×
 * width is the scroll offset that shows it. While dragging, the offset follows the finger; on
 * release the fling speed or the nearest half screen picks a target, snapToScreen starts a
 * Scroller toward it, and computeScroll moves one step per draw. Each change is reported twice
 * through onScreenChanged: with completed false as curScreen changes, and with completed true once
 * the scroll has ended, while pendingScreen holds the target in between.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each one screen wide, and shows one of them at a time; a
 * horizontal fling or drag moves to the next or previous screen.
 */
public class PageContainer extends ViewGroup {

    /**
     * Pixels per second, the unit set by computeCurrentVelocity(1000); a faster release turns one
     * screen whatever the offset.
     */
    private static final int SNAP_VELOCITY = 600;
    private static final int DEFAULT_DURATION = 300;

    /**
     * Told when the shown screen changes: first when the move starts (completed false), then
     * when it ends (completed true).
     */
    public interface PageListener {

        void page(int page, boolean completed);
    }

    private final Scroller scroller;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private GestureDetector gestureDetector;
    private PageListener pageListener;
    private float lastMotionX;
    private float downX;
    private float downY;
    private boolean dragging = false;
    /**
     * Set as soon as a move starts, so during an animation it already names the target screen.
     */
    int curScreen = 0;
    /**
     * Holds the target of an animation still owed its completed callback; -1 when none is.
     */
    private int pendingScreen = -1;

    public PageContainer(Context context) {
        this(context, null);
    }

    public PageContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * The detector sees every touch first; when it consumes one, the page does not move.
     */
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public int getCurrentScreen() {
        return curScreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Each child gets the group's full size exactly, which makes it one screen wide for
        // onLayout.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
        // While an animation runs the offset is left alone; otherwise it is reset to the current
        // screen, so a change of width keeps the page aligned.
        if (!scroller.isFinished()) {
            return;
        }
        scrollTo(curScreen * width, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Gone children take no horizontal slot.
            if (child.getVisibility() != View.GONE) {
                int width = child.getMeasuredWidth();
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width;
            }
        }
    }

    private int clampScreen(int whichScreen) {
        // With no children the upper bound is -1 and the result is 0.
        return Math.max(0, Math.min(whichScreen, getChildCount() - 1));
    }

    /**
     * Shows the screen at once.
     */
    public void setToScreen(int whichScreen) {
        whichScreen = clampScreen(whichScreen);
        // A running animation is dropped along with its pending callback, so only this jump
        // reports completion.
        scroller.forceFinished(true);
        pendingScreen = -1;
        int old = curScreen;
        curScreen = whichScreen;
        scrollTo(whichScreen * getWidth(), 0);
        if (old != whichScreen) {
            onScreenChanged(whichScreen, false);
        }
        onScreenChanged(whichScreen, true);
    }

    public void smoothScrollToScreen(int whichScreen) {
        snapToScreen(whichScreen, DEFAULT_DURATION);
    }

    /**
     * Moves to the screen in the given time (ms).
     */
    public void snapToScreen(int whichScreen, int duration) {
        whichScreen = clampScreen(whichScreen);
        // The distance is taken from the current offset, so a move begun mid-drag or mid-animation
        // ends exactly on the screen.
        final int delta = whichScreen * getWidth() - getScrollX();
        int old = curScreen;
        curScreen = whichScreen;
        if (delta != 0) {
            scroller.startScroll(getScrollX(), 0, delta, 0, duration);
            pendingScreen = whichScreen;
            invalidate();
        }
        if (old != whichScreen) {
            onScreenChanged(whichScreen, false);
        }
        // When the page is already in place nothing animates, so completion is reported here
        // instead of from computeScroll.
        if (delta == 0) {
            onScreenChanged(whichScreen, true);
        }
    }

    /**
     * Called when the shown screen changes; tells the listener.
     */
    protected void onScreenChanged(int screen, boolean completed) {
        if (pageListener != null) {
            pageListener.page(screen, completed);
        }
    }

    @Override
    public void computeScroll() {
        // Once the scroll has finished, computeScrollOffset returns false and the next pass fires
        // the deferred completed callback one time.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (pendingScreen >= 0) {
            int screen = pendingScreen;
            pendingScreen = -1;
            onScreenChanged(screen, true);
        }
    }

    private void snapToDestination() {
        final int width = getWidth();
        // A zero width would divide by zero below.
        if (width == 0) {
            return;
        }
        // Adding half a width rounds to the nearest screen: width 480 and scroll 700 give 940 /
        // 480 = 1.
        snapToScreen((getScrollX() + width / 2) / width, DEFAULT_DURATION);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastMotionX = downX;
                // A touch landing during an animation is taken at once, so the finger can catch
                // the moving page.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // The finger must pass the touch slop and move more across than up or down; until
                // then the children keep the events.
                if (dx > touchSlop && dx > dy) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A gesture the detector consumes is also kept out of the velocity tracker.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        final float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving right gives a negative delta, which scrolls toward the previous
                // screen.
                int deltaX = (int) (lastMotionX - x);
                lastMotionX = x;
                int target = getScrollX() + deltaX;
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                // A step that would pass either end is dropped whole rather than clamped, so the
                // page can stop short of the edge.
                if (target >= 0 && target <= max) {
                    scrollBy(deltaX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                // Positive velocity is a fling to the right, which goes back one screen; a fling
                // moves at most one screen from curScreen.
                if (velocityX > SNAP_VELOCITY && curScreen > 0) {
                    snapToScreen(curScreen - 1, DEFAULT_DURATION);
                } else if (velocityX < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
                    snapToScreen(curScreen + 1, DEFAULT_DURATION);
                } else {
                    snapToDestination();
                }
                // The tracker is released after each gesture and obtained again on the next event.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }
}
