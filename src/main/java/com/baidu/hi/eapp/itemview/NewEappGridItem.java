/*
 * Binds a grid tile sized like the other app tiles, with a single badge as its only dynamic part.
 */
package com.baidu.hi.eapp.itemview;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.viewholder.ItemViewHolder;

public class NewEappGridItem<T> extends BaseEappItemAdapter<T> {
    @Override
    public int getLayoutId() {
        return R.layout.eapp_empty_item_grid;
    }

    @Override
    public void bind(ItemViewHolder holder, T t, int index, int viewType) {
        holder.itemView.setLayoutParams(new AbsListView.LayoutParams(holder.getChildSize(), ItemViewHolder.getHeight()));
        final ImageView itemNew = (ImageView) holder.itemView.findViewById(R.id.item_new_icon);
        // The badge shows when PreferenceUtil reports a positive count. Both branches set
        // visibility so a reused tile never keeps a stale badge.
        if (PreferenceUtil.getNewNumExceptSuggested() > 0) {
            itemNew.setVisibility(View.VISIBLE);
        } else {
            itemNew.setVisibility(View.GONE);
        }
    }
}
