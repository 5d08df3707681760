/*
 * A ViewGroup that places its children side by side in one row and scrolls horizontally to show
 * those extending past its width. onMeasure sizes the view from the widest and tallest child.
 * onLayout places the children left to right and records how far the row can scroll. scrollBack
 * and setDefault start a Scroller animation back to x = 0, which computeScroll advances one frame
 * at a time. The sliding list views in this package read scrollOffset and drive scrollBy and the
 * Scroller during swipes.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.baidu.hi.utils.LogUtil;

public class SlidingLayout extends ViewGroup {

    /**
     * These are maxima over the children of the current measure pass. They are reset at the
     * start of each pass.
     */
    private int maxChildHeight = 0;
    private int maxChildWidth = 0;
    private Boolean horizontal = false;
    private Scroller mScroller;
    /**
     * scrollBack uses this 500 ms duration, while setDefault's parameter of the same name shadows
     * it.
     */
    private final int duration = 500;

    public Scroller getmScroller() {
        return mScroller;
    }

    public void setmScroller(Scroller mScroller) {
        this.mScroller = mScroller;
    }

    /**
     * Set on each layout to the total width of the children minus this view's width. The value is
     * negative when the children are narrower, and a value set through the setter is overwritten
     * by the next layout.
     */
    private int scrollOffset;

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public SlidingLayout(Context context) {
        super(context);
        init();
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Boolean getmIsHorizontal() {
        return horizontal;
    }

    public void setmIsHorizontal(Boolean mIsHorizontal) {
        this.horizontal = mIsHorizontal;
    }

    private void init() {
        mScroller = new Scroller(getContext());
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int currentLeft = 0;
        int count = getChildCount();

        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            int paddingTop = getPaddingTop();

            // Only the top padding is applied, and each child starts where the previous one ended.
            // Example: widths of 300 and 120 in a 300-wide view give children at 0–300 and
            // 300–420, and a scrollOffset of 120.
            child.layout(currentLeft, paddingTop, currentLeft + child.getMeasuredWidth(),
                    paddingTop + child.getMeasuredHeight());
            currentLeft += child.getMeasuredWidth();
        }

        scrollOffset = currentLeft - getWidth();// 可滑动的距离，=全部内容宽度-宽度

    }

       @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This provisional size, with 400 as the fallback for an UNSPECIFIED spec, lets
        // measureSlidingChild read getMeasuredWidth and getMeasuredHeight for MATCH_PARENT and
        // WRAP_CONTENT children before the final size is known.
        setMeasuredDimension(getDefaultSize(400, widthMeasureSpec),
                getDefaultSize(400, heightMeasureSpec));

        // 获取子view个数
        int count = getChildCount();
        maxChildWidth = 0;
        maxChildHeight = 0;

        // 度量子view size 并记录最大子view宽度、子view高度
        for (int index = 0; index < count; ++index) {
            measureSlidingChild(getChildAt(index), widthMeasureSpec, heightMeasureSpec);
        }

        // 根据子view自适应, 重新设置尺寸
        setMeasuredDimension(getDefaultSize(maxChildWidth, widthMeasureSpec),
                getDefaultSize(maxChildHeight, heightMeasureSpec));

    }


    // 取子view最大的宽高，设置给父view
    private void measureSlidingChild(View child, int parentWidthMeasureSpec,
            int parentHeightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();

        // Children without LayoutParams are neither measured nor counted toward the maxima.
        if (lp != null) {
            // Fixed sizes are used exactly. MATCH_PARENT children get exactly this view's size.
            // WRAP_CONTENT children get it as an upper limit.
            int childWidthMeasureSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                    lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY
                            : MeasureSpec.AT_MOST);
            int childHeightMeasureSpec = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                    lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY
                            : MeasureSpec.AT_MOST);

            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
        }
    }

    @Override
    public void computeScroll() {
        // The framework calls this during drawing. While the Scroller runs, each call moves to its
        // current position and invalidates to get another frame.
        if (!mScroller.isFinished()) {
            if ((mScroller.computeScrollOffset())) {
                int oldX = getScrollX();
                int oldY = getScrollY();
                int x = mScroller.getCurrX();
                int y = mScroller.getCurrY();

                if (oldX != x || oldY != y) {
                    scrollTo(x, y);
                }
                invalidate();
            }

        }

    }


    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // Every scroll, including scrollBy calls from the list views, schedules a redraw from any
        // thread.
        postInvalidate();
    }

    public void scrollBack() {
        int dx = getScrollX();
        // A dx of -scrollX ends the animation at x = 0. Example: a scrollX of 120 animates from
        // 120 back to 0 over 500 ms.
        mScroller.startScroll(dx, getScrollY(), -dx, getScrollY(), duration);
        invalidate();

    }

    public void setDefault(int duration) {
        int dx = getScrollX();
        int dy = getScrollY();
        // A zero offset is only logged; the scroll is still started and moves nothing
        // horizontally.
        if (dx == 0) {
            LogUtil.E("SlidingLayout", "scrollx == 0");
        }
        mScroller.startScroll(dx, dy, -dx, dy, duration);
        invalidate();
    }

}
