/*
 * A horizontal scroller that ignores touch and is filled by layoutChildren. That call clears the
 * single child container, adds the given views invisibly and registers a one-shot global layout
 * listener. When layout completes, the listener removes them again, asks the callback for each
 * item's size given the screen size minus status bar, navigation bar and a margin, re-adds them
 * visible at those sizes, and posts a scroll past the first visibleCount items.
 * getCurrentChildIndex turns the scroll position into a page index by dividing by the screen
 * width.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import com.baidu.hi.R;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StatusBarHelper;

/**
 * 不响应触摸的横向滚动容器，全局布局完成后重新添加子View并滚动到指定位置
 */
public class TabHorizontalScrollView extends HorizontalScrollView {
    /******************** 回调 **************************/
    public interface OnItemLayoutListener {

        // 获取item大小
        void onItemLayout(int index, int wholeWidth, int wholeHeight, int[] params);

        // 全局布局完成
        void onGlobalLayout();
    }

    /**
     * One-shot listener holding the views and settings from a single layoutChildren call.
     */
    class ChildLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        ViewGroup parent;
        View[] views;
        int visibleCount;
        int scrollOffset = 0;
        int marginHeight = 0;
        OnItemLayoutListener callback;

        ChildLayoutListener(ViewGroup parent, View[] views, int visibleCount, int marginHeight, OnItemLayoutListener callback) {
            this.parent = parent;
            this.views = views;
            this.visibleCount = visibleCount;
            this.callback = callback;
            this.marginHeight = marginHeight;
        }

        @Override
        public void onGlobalLayout() {
            final HorizontalScrollView scrollView = TabHorizontalScrollView.this;
            ViewTreeObserver obs = scrollView.getViewTreeObserver();
            // Unregisters itself first, so the layout pass caused by re-adding views below does
            // not run this again.
            obs.removeGlobalOnLayoutListener(this);

            if (callback != null) {
                callback.onGlobalLayout();
            }

            //重新布局，然后滚动
            if (parent != null) {
                // removeViewsInLayout drops the invisible views without requesting a layout; the
                // addView calls below request one.
                parent.removeViewsInLayout(0, parent.getChildCount());
            }
            // A marginHeight of 0 means the default of dimens h_10 plus h_6.
            if (0 == marginHeight) {
                marginHeight = context.getResources().getDimensionPixelSize(R.dimen.h_10)
                        + context.getResources().getDimensionPixelSize(R.dimen.h_6);
            }
            int wholeWidth = ImageLoader2.getInstance().getScreenWidth();

            int wholeHeight = ImageLoader2.getInstance().getScreenHeight()
                    - StatusBarHelper.getInstance(context).getStatusBarHeight()
                    - StatusBarHelper.getInstance(context).getNavBarHeight()
                    - marginHeight;

            int visibleWidth = scrollView.getMeasuredWidth();
            // The callback fills params as width then height; the array is shared by every item,
            // so an item the callback leaves untouched keeps the previous item's size, and with no
            // callback every item is added at 0x0.
            int[] params = new int[2];
            scrollOffset = 0;
            for (int i = 0; i < views.length; i++) {
                if (callback != null) {
                    callback.onItemLayout(i, wholeWidth, wholeHeight, params);
                }
                views[i].setVisibility(View.VISIBLE);
                if (parent != null) {
                    parent.addView(views[i], params[0], params[1]);
                }
                // scrollOffset sums the widths of the first visibleCount items; e.g. widths 300,
                // 300, 300 with visibleCount 2 give a scroll of 600.
                if (i < visibleCount) {
                    scrollOffset += params[0];
                }
            }
            // 通过Handler在之后滚动
            final Handler handler = new Handler();
            // The scroll is posted so it runs after the layout triggered by the new children, when
            // the content is wide enough to scroll that far.
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollBy(scrollOffset, 0);
                        }
                    }
            );
        }
    }

    /******************** 初始化与设置回调 **************************/
    Context context;

    public TabHorizontalScrollView(Context context) {
        super(context);
        init(context);
    }

    public TabHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event ) {
        // Returning false here and in onInterceptTouchEvent means the user cannot drag it; only
        // scrollBy from code moves it.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    private void init(Context context) {
        //关闭边缘渐隐效果
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        this.context = context;
    }

    public void layoutChildren(View[] views, int visibleCount, int marginHeight, OnItemLayoutListener callback) {
        // The first child must be a ViewGroup container, since a HorizontalScrollView holds a
        // single child.
        ViewGroup parent = (ViewGroup) getChildAt(0);
        //先清空，再以不可见状态添加所有View，等待全局布局
        parent.removeAllViews();
        for (View view : views) {
            // Views go in invisible so they take part in the layout pass without being shown at
            // their unsized dimensions.
            view.setVisibility(View.INVISIBLE);
            parent.addView(view);
        }

        ChildLayoutListener layoutListener = new ChildLayoutListener(parent, views, visibleCount, marginHeight, callback);
        ViewTreeObserver obs = getViewTreeObserver();
        obs.addOnGlobalLayoutListener(layoutListener);
    }

    public int getCurrentChildIndex() {
        // Integer division gives the page whose left edge has been passed; e.g. scrollX 1500 on a
        // 1080px-wide screen gives 1.
        return getScrollX() / ImageLoader2.getInstance().getScreenWidth();
    }
}
