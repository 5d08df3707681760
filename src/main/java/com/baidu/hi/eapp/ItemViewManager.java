/*
 * Maps RecyclerView view types to the adapters that bind items of that type; convert reads each
 * item's type from EappItem and hands holder and item to the matching adapter.
 */
package com.baidu.hi.eapp;

import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;

import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.eapp.itemview.BaseEappItemAdapter;
import com.baidu.hi.eapp.viewholder.ItemViewHolder;
import com.baidu.hi.utils.LogUtil;

public class ItemViewManager<T> {
    private final SparseArrayCompat<BaseEappItemAdapter<T>> delegates = new SparseArrayCompat<>();

    private BaseEappItemAdapter<T> getDelegate(int viewType) {
        return delegates.get(viewType);
    }

    /**
     * The type must be registered first; for an unknown type the lookup gives null and this call
     * fails on it.
     */
    public int getItemLayoutId(int viewType) {
        return getDelegate(viewType).getLayoutId();
    }

    /**
     * A null adapter or an already taken type is ignored, so the first registration wins; returns
     * this for chaining.
     */
    public ItemViewManager addItemView(BaseEappItemAdapter<T> delegate, int viewType) {
        if (delegate != null && delegates.get(viewType) == null) {
            LogUtil.I("ItemViewManager", "addItemView:: type->" + viewType);
            this.delegates.put(viewType, delegate);
        }
        return this;
    }

    /**
     * item must be an EappItem and holder an ItemViewHolder, as both are cast; an unregistered
     * type throws IllegalArgumentException.
     */
    public void convert(RecyclerView.ViewHolder holder, int position, T item, int positionInSameViewType) {
        int viewType = ((EappItem) item).getViewType();
        BaseEappItemAdapter<T> baseEappItemAdapter = delegates.get(viewType);
        if (baseEappItemAdapter != null) {
            baseEappItemAdapter.convert((ItemViewHolder) holder, item, position, positionInSameViewType);
        } else {
            throw new IllegalArgumentException(
                    "can not convert");
        }
    }
}
