package com.baidu.hi.eapp.itemview;

import com.baidu.hi.eapp.viewholder.ItemViewHolder;

/**
 * Draws one kind of row of the app center list: its layout, and how an item is bound to it.
 */
public abstract class BaseEappItemAdapter<T> {

    public abstract int getLayoutId();

    public abstract void bind(ItemViewHolder holder, T t, int index, int viewType);

    public void convert(ItemViewHolder holder, T item, int position, int positionInSameViewType) {
        bind(holder, item, position, positionInSameViewType);
    }
}
