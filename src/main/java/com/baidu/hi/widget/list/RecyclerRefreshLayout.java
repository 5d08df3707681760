/*
 * Lays out a scrolling target and a refresh view and moves them by a shared pull offset, which
 * touch drags and Scroller animations change. onInterceptTouchEvent takes the gesture once the
 * target can't scroll up and the finger moves down past the touch slop. onTouchEvent then feeds
 * half of each move into setOffset, which clamps the offset, shows or hides the refresh view,
 * reports progress and requests a layout that places both views for the chosen style. On release
 * or setRefreshing, animateOffsetTo starts the Scroller, and computeScroll steps the offset each
 * frame, resetting the callback once it settles at zero without a refresh.
 */
package com.baidu.hi.widget.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Pull-to-refresh around one scrolling view (the target): a pull down while the target is at its
 * top brings out the refresh view; released beyond the refresh view's height it refreshes until
 * {@link #setRefreshing(boolean)} ends it. A refresh view that is a {@link RefreshCallback} hears
 * each stage.
 */
public class RecyclerRefreshLayout extends ViewGroup {

    /** A finger move of 2 px pulls by 1 px. */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Length in ms of every offset animation, passed to Scroller.startScroll.
     */
    private static final int ANIMATE_DURATION = 300;

    /**
     * NORMAL: the refresh view and the target move down together. PINNED: the refresh view stays
     * at the top and the target moves down over it. FLOAT: the refresh view moves down over the
     * target, which stays.
     */
    public enum RefreshStyle {
        NORMAL,
        PINNED,
        FLOAT
    }

    public interface OnRefreshListener {

        void onRefresh();
    }

    /**
     * Smallest downward move, in px, that starts a pull, so taps and small jitters still reach the
     * target.
     */
    private final int touchSlop;
    private final Scroller scroller;
    private View target;
    private View refreshView;
    private RefreshStyle refreshStyle = RefreshStyle.NORMAL;
    private OnRefreshListener onRefreshListener;
    private float refreshInitialOffset = 0;
    /**
     * Current pull distance in px; setOffset keeps it at 0 or above, and onLayout shifts the views
     * by its truncated int value.
     */
    private float offset = 0;
    private boolean refreshing = false;
    private boolean dragging = false;
    /**
     * initialDownY measures the slop from the down point, while lastY is where the last move
     * ended, so each move adds only its own delta.
     */
    private float initialDownY;
    private float lastY;
    /**
     * True from the start of an animation until computeScroll sees it finish and runs its one-time
     * reset check.
     */
    private boolean released = false;

    public RecyclerRefreshLayout(Context context) {
        this(context, null);
    }

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context, new DecelerateInterpolator());
    }

    public void setRefreshStyle(RefreshStyle refreshStyle) {
        this.refreshStyle = refreshStyle;
        requestLayout();
    }

    /**
     * @param offset how far (px) the refresh view sits from the top while refreshing
     */
    public void setRefreshInitialOffset(float offset) {
        this.refreshInitialOffset = offset;
        requestLayout();
    }

    public void setRefreshView(View view, ViewGroup.LayoutParams layoutParams) {
        if (refreshView != null) {
            removeView(refreshView);
        }
        refreshView = view;
        // Matches the visibility setOffset would give, so a view swapped in mid-pull is shown and
        // one swapped in at rest stays hidden.
        refreshView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        addView(refreshView, layoutParams);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows or ends a refresh; starting one here does not call the listener.
     */
    public void setRefreshing(boolean refreshing) {
        // Asking for the same state again returns early, so the callback hears no second
        // refreshing or onRefreshComplete.
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            notifyRefreshing();
            // Starting a refresh here notifies only the refresh view; onRefreshListener is called
            // only when a user drag is released past the threshold.
            animateOffsetTo(refreshDistance());
        } else {
            RefreshCallback callback = callback();
            if (callback != null) {
                callback.onRefreshComplete();
            }
            animateOffsetTo(0);
        }
    }

    private RefreshCallback callback() {
        return refreshView instanceof RefreshCallback ? (RefreshCallback) refreshView : null;
    }

    private void notifyRefreshing() {
        RefreshCallback callback = callback();
        if (callback != null) {
            callback.refreshing();
        }
    }

    /**
     * @return how far the content moves for a refresh
     */
    float refreshDistance() {
        // Until it is measured, the refresh view's height is 0, so the distance is just the
        // initial offset; a height of 100 with an initial offset of 20 gives 120.
        int height = refreshView == null ? 0 : refreshView.getMeasuredHeight();
        return height + refreshInitialOffset;
    }

    private View getTarget() {
        // The first child other than the refresh view becomes the target, and it is kept once
        // found.
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != refreshView) {
                    target = child;
                    break;
                }
            }
        }
        return target;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View content = getTarget();
        if (content != null) {
            // The target fills the padded area exactly, while the refresh view is measured by its
            // own layout params.
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (refreshView != null) {
            measureChild(refreshView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int top = getPaddingTop();
        int left = getPaddingLeft();
        View content = getTarget();
        // NORMAL and PINNED shift the target down by the offset; FLOAT leaves it at the padded
        // top.
        int targetOffset = refreshStyle == RefreshStyle.FLOAT ? 0 : (int) offset;
        if (content != null) {
            content.layout(left, top + targetOffset, left + content.getMeasuredWidth(),
                    top + targetOffset + content.getMeasuredHeight());
        }
        if (refreshView != null) {
            int refreshWidth = refreshView.getMeasuredWidth();
            int refreshHeight = refreshView.getMeasuredHeight();
            int refreshTop;
            if (refreshStyle == RefreshStyle.PINNED) {
                refreshTop = top + (int) refreshInitialOffset;
            } else {
                // The refresh view's bottom follows the pulled offset: with offset 60 and height
                // 100 its top is 40 px above the padded top, so 60 px of it show.
                refreshTop = top + (int) offset - refreshHeight;
            }
            int refreshLeft = (width - refreshWidth) / 2;
            refreshView.layout(refreshLeft, refreshTop, refreshLeft + refreshWidth, refreshTop + refreshHeight);
            if (refreshStyle == RefreshStyle.FLOAT) {
                // In FLOAT the target stays in place, so the refresh view is raised to draw over
                // it.
                refreshView.bringToFront();
            }
        }
    }

    private void setOffset(float newOffset) {
        // Clamping to 0 keeps a push back up past the start from moving the content above its
        // resting place.
        offset = Math.max(0, newOffset);
        // the refresh view shows only while the target is pulled down from it, not under the target
        if (refreshView != null) {
            refreshView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
        RefreshCallback callback = callback();
        if (callback != null) {
            callback.onPullMove(offset, refreshDistance());
        }
        requestLayout();
    }

    private void animateOffsetTo(float to) {
        scroller.abortAnimation();
        // Scroller works in ints, so the offset and distance are truncated; the move starts from
        // the current offset, so a new call made mid-animation continues from where the views are.
        scroller.startScroll(0, (int) offset, 0, (int) (to - offset), ANIMATE_DURATION);
        released = true;
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScroll runs during drawing, and invalidate asks for another frame until the
        // Scroller is done.
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrY());
            invalidate();
        } else if (released) {
            released = false;
            // Only a settle at 0 outside a refresh resets the callback; settling at the refresh
            // distance leaves the refresh view showing.
            if (!refreshing && offset == 0) {
                RefreshCallback callback = callback();
                if (callback != null) {
                    callback.reset();
                }
            }
        }
    }

    private boolean canChildScrollUp() {
        View content = getTarget();
        // canScrollVertically(-1) is true while the target can still scroll toward its top, and in
        // that case the pull is left to the target.
        return content != null && content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No pull starts while refreshing, without a refresh view, or while the target is not at
        // its top.
        if (!isEnabled() || canChildScrollUp() || refreshing || refreshView == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialDownY = ev.getY();
                lastY = initialDownY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move past the slop starts a pull, and lastY is reset at that
                // point so the first pulled delta is measured from here, not from the down point.
                if (ev.getY() - initialDownY > touchSlop && !dragging) {
                    dragging = true;
                    lastY = ev.getY();
                    RefreshCallback callback = callback();
                    if (callback != null) {
                        callback.pullToRefresh();
                    }
                }
                break;
            default:
                // UP, CANCEL and any other action end a pending drag.
                dragging = false;
                break;
        }
        return dragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || refreshView == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A 30 px finger move gives a dy of 15. With a refresh distance of 120, crossing
                // from 110 to 125 calls releaseToRefresh once, and moving back below 120 calls
                // pullToRefresh.
                float dy = (ev.getY() - lastY) * DRAG_RATE;
                lastY = ev.getY();
                boolean wasBeyond = offset > refreshDistance();
                setOffset(offset + dy);
                boolean beyond = offset > refreshDistance();
                RefreshCallback callback = callback();
                if (callback != null && beyond != wasBeyond) {
                    if (beyond) {
                        callback.releaseToRefresh();
                    } else {
                        callback.pullToRefresh();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Past the threshold the layout enters refreshing, settles at the refresh distance
                // and calls the listener; otherwise it springs back to 0.
                if (offset > refreshDistance()) {
                    refreshing = true;
                    notifyRefreshing();
                    animateOffsetTo(refreshDistance());
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                } else {
                    animateOffsetTo(0);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
