/*
 * Holds a row's views in a FrameLayout, places its first child just past the right edge, and moves
 * every child by the same translationX, so a left drag pulls the main view aside and slides the
 * first child in. onInterceptTouchEvent claims mostly horizontal moves past the touch slop, and
 * onTouchEvent clamps the drag between closed and fully revealed. On release the result goes to
 * the listener, or straight to setOpen, which animates every child to its end place. The open flag
 * is reapplied after each layout.
 */
package com.baidu.hi.widget.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row whose main view (its last child) is dragged left to reveal the view beside it (its first
 * child, e.g. a delete button), which waits past the right edge and moves in with it. When the drag
 * ends the listener decides whether the row opens.
 */
public class SwipeRevealLayout extends FrameLayout {

    /**
     * Length in ms of the open and close animations.
     */
    private static final int ANIMATION_DURATION = 200;

    public interface OnActionListener {

        /**
         * @param open whether the drag ended far enough to open the row
         */
        void onAction(boolean open);
    }

    private final int touchSlop;
    private OnActionListener onActionListener;
    /**
     * Whether the row rests revealed; onLayout and setOpen use it to choose a translation of
     * -revealWidth() or 0.
     */
    private boolean open = false;
    private boolean dragging = false;
    private float downX;
    private float downY;
    /**
     * Translation of the main view when the gesture began, so a drag on an open row continues from
     * its revealed place.
     */
    private float startTranslation;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnAction(OnActionListener listener) {
        this.onActionListener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    private View mainView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * Width after layout of the first child; it is 0 with fewer than two children or before
     * layout, so the row can't be dragged open then.
     */
    private int revealWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() >= 2) {
            View secondary = getChildAt(0);
            int width = secondary.getMeasuredWidth();
            int parentRight = right - left - getPaddingRight();
            // The first child's left edge goes to the padded right edge, out of view until the
            // children are translated left by its width.
            secondary.layout(parentRight, secondary.getTop(), parentRight + width, secondary.getBottom());
        }
        // Reapplies the resting translation so a relayout keeps an open row open.
        translate(open ? -revealWidth() : 0);
    }

    /** Moves the main view, and the revealed view along with it. */
    private void translate(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(x);
        }
    }

    public void setOpen(boolean open, boolean animate) {
        this.open = open;
        View main = mainView();
        if (main == null) {
            return;
        }
        float target = open ? -revealWidth() : 0;
        // the revealed view moves along with the main view
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Cancels any running animation so it can't overwrite the new target.
            child.animate().cancel();
            if (animate) {
                child.animate().translationX(target).setDuration(ANIMATION_DURATION).start();
            } else {
                child.setTranslationX(target);
            }
        }
    }

    public void setRevealed(boolean revealed, boolean animate) {
        setOpen(revealed, animate);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                View main = mainView();
                startTranslation = main == null ? 0 : main.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Intercepts only a move past the slop that is more horizontal than vertical, so
                // vertical scrolls stay with the parent list; once the move is taken, the parent
                // is asked not to intercept.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = mainView();
        if (main == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = main.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float translation = startTranslation + ev.getX() - downX;
                // With revealWidth 160 and a start of 0, a finger moved 100 left gives -100 and
                // one moved 300 left is held at -160, while any right move from closed stays at 0.
                translate(Math.max(-revealWidth(), Math.min(0, translation)));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                // The row opens when more than half the revealed view shows: with a width of 160,
                // -100 against 80 opens and -60 does not.
                boolean shouldOpen = -main.getTranslationX() > revealWidth() / 2f;
                if (onActionListener != null) {
                    // With a listener set, the row's state and place change only if the listener
                    // calls setOpen or setRevealed.
                    onActionListener.onAction(shouldOpen);
                } else {
                    setOpen(shouldOpen, true);
                }
                return true;
            }
            default:
                return super.onTouchEvent(ev);
        }
    }
}
