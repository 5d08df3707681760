/*
 * A horizontal scroll strip that shows or hides a left and a right arrow depending on whether its
 * content overflows and where the scroll position sits, and that can animate to an absolute
 * offset. configure must run before the first scroll change, because both arrow checks call
 * activity.isFinishing() without a null check. Each scroll change runs two checks in order: first
 * one based on this view's own measured width and scrollX, then one based on the configured
 * content, gap and trailing views, whose result wins whenever it runs. init pulls the parent's
 * internal OverScroller by reflection so scrollToOffset can drive it directly.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.OverScroller;

import java.lang.reflect.Field;

/**
 * 重写函数，更新箭头的状态
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {
    private int visibleWidth = 0;
    private View contentView = null;
    private ImageView leftArrow = null;
    private ImageView rightArrow = null;
    //scrollview 下面顶头的距离
    private View gapView = null;
    private View trailingView = null;

    private Activity activity = null;
    private OverScroller scroller;

    public ColumnHorizontalScrollView(Context paramContext) {
        super(paramContext);
        init();
    }

    public ColumnHorizontalScrollView(Context paramContext,
                                      AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        init();
    }

    public ColumnHorizontalScrollView(Context paramContext,
                                      AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        init();
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        updateArrowVisibility();
        if (activity.isFinishing()) {
            return;
        }

        // The second check needs all five configured views; if any is missing, the visibility set
        // by updateArrowVisibility is left in place.
        if (contentView == null || leftArrow == null || rightArrow == null ||
                gapView == null || trailingView == null) {
            return;
        }

        // When the content fits inside visibleWidth, both arrows are hidden and the position
        // checks below are skipped.
        if (contentView.getWidth() <= visibleWidth) {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            return;
        }

        // The right-end test: with content width 800, l 300, gap width 20 and trailing left 0, the
        // sum is 520, so only a visibleWidth of exactly 520 counts as the right end.
        if (l == 0) {
            //在最左侧
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.VISIBLE);
        } else if (contentView.getWidth() - l + gapView.getWidth()
                + trailingView.getLeft() == visibleWidth) {
            //在最右侧
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.GONE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stores references; nothing is recomputed until the next scroll change. visameWidth is
     * the width the arrow checks compare against.
     */
    public void configure(Activity activity, int visameWidth,
                          View contentView, ImageView leftArrow, ImageView rightArrow
            , View gapView, View trailingView) {
        this.activity = activity;
        this.visibleWidth = visameWidth;
        this.contentView = contentView;
        this.leftArrow = leftArrow;
        this.rightArrow = rightArrow;
        this.gapView = gapView;
        this.trailingView = trailingView;
    }

    private void updateArrowVisibility() {
        if (activity.isFinishing()) {
            return;
        }

        if (null == contentView) {
            return;
        }

        // measure(0, 0) passes an UNSPECIFIED spec, so the measured width is what the view would
        // take unconstrained rather than its on-screen width.
        this.measure(0, 0);
        if (visibleWidth >= this.getMeasuredWidth()) {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            return;
        }

        if (this.getScrollX() == 0) {
            //在最左侧
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.VISIBLE);
        } else if (this.getScrollX() == (this.getMeasuredWidth() - visibleWidth)) {
            //在最右侧
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.GONE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 通过反射初始化Scroller
     */
    private void init() {
        try {
            //反射拿到mScroller并设置属性,强行反射overScroll
            Class clazz = getClass();
            // getDeclaredField only sees fields of the exact class, so this walks up the
            // superclass chain to HorizontalScrollView; if the field is absent, scroller stays
            // null and smoothScrollOffset falls back to smoothScrollBy.
            do {
                clazz = clazz.getSuperclass();
            } while (!clazz.getName().equals(
                    "android.widget.HorizontalScrollView"));

            Field fld = clazz.getDeclaredField("mScroller");
            fld.setAccessible(true);
            scroller = (OverScroller) fld.get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void smoothScrollOffset(int dx, int dy) {
        if (scroller == null) {
            smoothScrollBy(dx, dy);
            return;
        }

        if (getChildCount() == 0) {
            return;
        }

        // The target is clamped to the scrollable range. With a child 1000 wide and an inner width
        // of 400, maxX is 600; from startX 500 with dx 300, endX is 600 and disX is 100.
        int width = getWidth() - getPaddingRight() - getPaddingLeft();
        int right = getChildAt(0).getWidth();
        int maxX = Math.max(0, right - width);

        final int startX = getScrollX();
        final int startY = getScrollY();
        final int endX = Math.max(0, Math.min((startX + dx), maxX));

        int disX = endX - startX;

        // The vertical distance is always 0, so dy has no effect here; the last argument is the
        // startScroll duration in milliseconds.
        scroller.startScroll(startX, startY, disX, 0, 0x01f4);
        // invalidate schedules a redraw, during which the parent's computeScroll advances the
        // scroller it owns.
        invalidate();
    }

    /**
     * Turns an absolute target into a delta from the current scroll position.
     */
    public void scrollToOffset(int dx, int dy) {
        smoothScrollOffset(dx - getScrollX(), dy - getScrollY());
    }

}
