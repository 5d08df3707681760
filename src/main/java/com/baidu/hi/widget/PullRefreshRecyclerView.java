package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A recycler view with a pull-to-refresh header: {@link #prepareHeader()} makes the header, which
 * the adapter shows as its first item.
 */
public class PullRefreshRecyclerView extends RecyclerView {

    private PullRefreshHelper pullRefreshHelper;
    private PullRefreshListViewHeader pullHeader;
    private int mode;

    public PullRefreshRecyclerView(Context context) {
        super(context);
    }

    public PullRefreshRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PullRefreshRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Makes the pull header, once.
     */
    public void prepareHeader() {
        if (pullHeader == null) {
            pullHeader = new PullRefreshListViewHeader(getContext());
            pullHeader.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            pullRefreshHelper = new PullRefreshHelper(getContext(), pullHeader);
        }
    }

    /**
     * @return the pull header, or null before {@link #prepareHeader()}
     */
    public PullRefreshListViewHeader getPullHeader() {
        return pullHeader;
    }

    /**
     * @param mode which list this is
     */
    public void setPullRefreshListener(int mode, PullRefreshHelper.RefreshCallback callback) {
        this.mode = mode;
        prepareHeader();
        pullRefreshHelper.setCallback(callback);
    }

    public int getMode() {
        return mode;
    }

    public void setPullRefreshEnable(boolean enabled) {
        prepareHeader();
        pullRefreshHelper.setEnabled(enabled);
    }

    public boolean isRefreshing() {
        return pullRefreshHelper != null && pullRefreshHelper.isRefreshing();
    }

    public void stopRefreshing() {
        if (pullRefreshHelper != null) {
            pullRefreshHelper.stopRefreshing();
        }
    }

    /**
     * Told by subclasses' own item handling of a click on the item at the position.
     */
    public void onItemClick(int clickedPos, View view) {
    }

    public void onItemLongClick(int clickedPos, View view) {
    }

    /**
     * @return the adapter position of the first visible item, or -1
     */
    public int getFirstVisiblePosition() {
        LayoutManager layoutManager = getLayoutManager();
        return layoutManager instanceof LinearLayoutManager
                ? ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() : -1;
    }

    public int getLastVisiblePosition() {
        LayoutManager layoutManager = getLayoutManager();
        return layoutManager instanceof LinearLayoutManager
                ? ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() : -1;
    }

    /**
     * @return the number of items, or -1 without an adapter
     */
    public int getItemCount() {
        Adapter adapter = getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (pullRefreshHelper != null && pullHeader.getParent() != null
                && pullRefreshHelper.onTouchEvent(e, !canScrollVertically(-1))) {
            return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void computeScroll() {
        if (pullRefreshHelper != null && pullRefreshHelper.computeScroll()) {
            postInvalidate();
        }
        super.computeScroll();
    }
}
