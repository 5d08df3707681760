/*
 * ScrollView that reports each vertical scroll offset to one optional listener; only the listener
 * set last is called, and setting null stops the reports.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 带滚动监听的 ScrollView.
 */
public class ChangeScrollView extends ScrollView {

    /**
     * 滚动位置变化的回调
     */
    public interface OnScrollListener {
        /**
         * @param scrollY 当前的纵向滚动位置
         */
        void onScrolled(int scrollY);
    }

    /**
     * Null until set; onScrollChanged checks it before each call.
     */
    private OnScrollListener scrollListener;


    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public ChangeScrollView(Context context) {
        super(context);
    }

    public ChangeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs the base handling first, then passes on only the new vertical offset t, so a move from
     * 120 to 180 reports 180 and the horizontal and old positions are dropped.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(t);
        }
    }
}
