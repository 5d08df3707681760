/*
 * A RecyclerView that swaps visibility with an optional empty view. It observes its adapter and,
 * whenever the item count drops to zero, shows the empty view and hides itself, reversing this
 * when items return. disableItemAnimations sets all item animation durations to zero and turns off
 * change animations.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.View;

/**
 * 带设置空View的RecyclerView
 */
public class XRecyclerView extends RecyclerView {
    private View emptyView;
    /**
     * The last applied state; it starts false, so the empty view keeps its initial visibility
     * until the adapter first reports zero items.
     */
    private boolean isEmptyState;

    //注册一个观察者数据变化的回调
    private final AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        // Item changes and moves are not overridden, since they do not alter the item count.
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public XRecyclerView(Context context) {
        super(context);
    }

    public XRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public XRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // Unregistering from the old adapter stops it from toggling this view after replacement.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
        // Re-evaluated at once because a new adapter may already hold items or be empty.
        updateEmptyState();
    }

    /**
     * 禁止动画效果
     */
    public void disableItemAnimations() {
        // Requires an item animator that is a SimpleItemAnimator, as the default one is.
        getItemAnimator().setAddDuration(0);
        getItemAnimator().setChangeDuration(0);
        getItemAnimator().setMoveDuration(0);
        getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * 根据数据是否为空切换空View与列表的显示
     */
    void updateEmptyState() {
        // Does nothing until both an empty view and an adapter are set; setEmptyView and
        // setAdapter each call this, so they can be called in either order.
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            // Visibility is written only on a change of state; e.g. going from 3 items to 0 hides
            // the list and shows the empty view once.
            if (emptyViewVisible != isEmptyState) {
                isEmptyState = emptyViewVisible;
                emptyView.setVisibility(isEmptyState ? VISIBLE : GONE);
                setVisibility(isEmptyState ? GONE : VISIBLE);
            }
        }
    }

    /**
     * 设置数据为空时显示的View
     */
    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyState();
    }
}
