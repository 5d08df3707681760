/*
 * Turns AbsListView scroll callbacks into three events: active while touching or flinging, idle
 * when stopped, and reach-bottom when stopped with the last item visible. onScroll caches the
 * latest positions and onScrollStateChanged reads them. setCallback must be called before the list
 * reports an idle state, or an exception is thrown.
 */
package com.baidu.hi.luckymoney;

import android.widget.AbsListView;

/**
 * 自定义listview 列表滑动监听
 */

class ScrollBottomListener implements AbsListView.OnScrollListener {


    public interface ScrollCallback {
        void onScrollActive();
        void onScrollIdle();
        void onReachBottom();
    }

    private ScrollCallback callback;

    //item总个数
    private int totalItemCount;
    //listview中第一个可见item的index
    private int firstVisibleItem;
    //可见item的个数
    private int visibleItemCount;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 当不滚动时
        if (scrollState == SCROLL_STATE_IDLE) {
            if (callback == null) {
                throw new RuntimeException("invoke setScrollBottom method first");
            }
            // Requires more than one item, so an empty or freshly created list does not report the
            // bottom. For example, first item 10 plus 5 visible out of 15 gives 15 >= 15, so the
            // bottom is reached.
            if (totalItemCount > 1) {
                //防止初始化view且还没有列表项的时候的回调
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {

                    // 判断是否滚动到底部
                    callback.onReachBottom();

                }
            }
        }
        switch (scrollState) {
            // 当不滚动时
            case SCROLL_STATE_IDLE:
                // On idle, onReachBottom has already been called before this.
                callback.onScrollIdle();
                break;
            // 当用户触发滚动
            case SCROLL_STATE_TOUCH_SCROLL:
                callback.onScrollActive();
                break;
            // 由于惯性触发的滚动
            case SCROLL_STATE_FLING:
                callback.onScrollActive();
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstItem, int visibleItem, int totalItem) {
        this.firstVisibleItem = firstItem;
        this.visibleItemCount = visibleItem;
        this.totalItemCount = totalItem;
    }

    public void setCallback(ScrollCallback callback) {
        this.callback = callback;
    }

}
