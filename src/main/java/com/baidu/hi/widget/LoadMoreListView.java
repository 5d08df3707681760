/*
 * Extends ListView with a progress footer and a callback that fires when the user scrolls to the
 * end of the list. The view registers itself as its own scroll listener, and setOnScrollListener
 * stores the caller's listener, which both callbacks forward to. Once a load is triggered,
 * isLoading blocks further triggers until the caller calls finishLoading, which also hides the
 * footer. setContinueStatus(false) stops both triggering and the forwarding of onScroll.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener{
    private ProgressBar footerProgressBar;
    private boolean isLoading = false;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Caller's listener; this view itself stays the listener registered with the superclass.
     */
    private OnScrollListener userScrollListener;
    private boolean loadMoreEnabled = true;

    private int mCurrentScrollState;

    /**
     * 设置是否加载更多
     *
     * @param status
     *            boolean型，为true时，加载更多，为false时不加载
     */
    public void setContinueStatus(final boolean status) {
        loadMoreEnabled = status;
    }

    // 加载更多
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public LoadMoreListView(final Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout footer = (RelativeLayout) inflater.inflate(R.layout.load_more_footer, this, false);
        footerProgressBar = (ProgressBar) footer.findViewById(R.id.load_more_progressBar);
        addFooterView(footer);
        // Calls super because the override below only stores the listener and would never register
        // this view.
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(final OnScrollListener l) {
        // Does not re-register with the superclass; this view remains the real listener and
        // forwards each call to l.
        userScrollListener = l;
    }

    public void setOnLoadMoreListener(final OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // While disabled, the caller's listener gets no onScroll calls either;
        // onScrollStateChanged is still forwarded.
        if (!loadMoreEnabled) {
            // 如果到底了，我们就不动了
            LogUtil.d("LoadMoreListView", "=============>end");
            return;
        }
        // 剩下的交个用户处理吧
        if (userScrollListener != null) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        if (loadMoreListener != null) {

            // 加载完所有的item后，控件也在View上显示
            // firstVisibleItem + visibleItemCount == totalItemCount
            // 说明页面一屏已经放不下了，因此加入footerView
            // 如果这是刚开始第一次加载，用户还没有滚动屏幕，不可以加载
            // mCurrentScrollState != SCROLL_STATE_IDLE 该判断用于预防初次加载页面就读取下页数据
            // 现象是初次加载页面一页显示不全，footer显示，loading图标一直在转
            if (visibleItemCount == totalItemCount) {
                // 如果一屏尽显示不下所有的item，则footer显示，
                // 造成的现象是初次加载页面item不全屏，已有10条item footer还一直显示，图标一直在转
                // 影响体验，所以此处需要做一个处理，即item不全屏时 footer不显示
                footerProgressBar.setVisibility(View.GONE);
            } else {
                // 当一屏放不下所有item时，就是加载完所有的item也有可能触底
                // 很明显当前首条item的index加上当前item的数量如果比所有item的数量还要多，那么很显然已经到底部了。
                final boolean loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount;
                // Example: first 5, visible 6 and total 11 give 11 >= 11, so a load starts if none
                // is pending and the list is not idle.
                if (!isLoading && loadMore && mCurrentScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                    footerProgressBar.setVisibility(View.VISIBLE);
                    isLoading = true;
                    onLoadMore();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            view.invalidateViews();
        }
        // Recorded before forwarding so the onScroll calls that follow see the new state.
        mCurrentScrollState = scrollState;
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * 通知监听器加载更多
     */
    private void onLoadMore() {
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        }
    }

    /**
     * Must be called after each load, or no further load can start.
     */
    public void finishLoading() {
        isLoading = false;
        footerProgressBar.setVisibility(View.GONE);
    }
}
