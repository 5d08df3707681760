/*
 * Supplies the eapp_no_common layout for a row that binds no data, so the layout displays
 * unchanged.
 */
package com.baidu.hi.eapp.itemview;

import com.baidu.hi.R;
import com.baidu.hi.eapp.viewholder.ItemViewHolder;

public class NoCommonItem<T> extends BaseEappItemAdapter<T> {
    @Override
    public int getLayoutId() {
        return R.layout.eapp_no_common;
    }

    @Override
    public void bind(ItemViewHolder holder, T t, int index, int viewType) {

    }
}
