/*
 * RecyclerView adapter that hands layout and binding to an ItemViewManager, which here registers
 * one item view, SuggestedGridItem, under view type 1. Each item's view type comes from casting it
 * to EappItem. onCreateViewHolder asks the manager for that type's layout and attaches a click
 * listener to types 1 and 4. markReadByAgentId clears the new flag on the first EappEntity with a
 * matching agent id and returns its position so the caller can refresh that row.
 */
package com.baidu.hi.eapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.eapp.ItemViewManager;
import com.baidu.hi.eapp.itemview.SuggestedGridItem;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.viewholder.ItemViewHolder;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

@SuppressWarnings("unchecked")
public class SuggestedAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ItemViewManager<T> delegateManager = new ItemViewManager<>();
    private final Context mContext;
    private List<T> items;

    /**
     * Read at click time, not when a holder is made, so a listener set after rows exist still
     * takes effect.
     */
    OnItemClickListener itemClickListener;

    /**
     * suggested adapter constructor.
     *
     * @param context context
     * @param items   dataset
     */
    public SuggestedAdapter(final Context context, final List<T> items) {
        mContext = context;
        this.items = items;
        initDelegates();
    }

    /**
     * init delegate manager.
     */
    private void initDelegates() {
        delegateManager.addItemView(new SuggestedGridItem(), 1);
    }

    /**
     * set dataset.
     *
     * @param items dataset
     */
    public void setItems(final List<T> items) {
        // Replaces the list reference without notifying, so the caller must call a notify method
        // for the change to show.
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final int layoutId = delegateManager.getItemLayoutId(viewType);
        final ItemViewHolder viewHolder = ItemViewHolder.create(mContext, parent, layoutId);
        bindClickListener(viewHolder, viewType);
        return viewHolder;
    }

    /**
     * 设置监听器.
     *
     * @param viewHolder viewHolder
     * @param viewType   viewType
     */
    private void bindClickListener(final ItemViewHolder viewHolder, final int viewType) {
        LogUtil.I("EappCenterSuggestedAdapter",
                "setListener::"
                        + " viewType->"
                        + viewType);
        // Only grid items (type 1) and header items (type 4) get a click listener; rows of any
        // other type ignore clicks.
        final boolean isGridItem = viewType == 1;
        final boolean isHeaderItem = viewType == 4;
        final boolean isClickableItem = isGridItem || isHeaderItem;
        if (isClickableItem) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    LogUtil.I("EappCenterSuggestedAdapter",
                            "setListener::onClick::"
                                    + " mOnItemClickListener->"
                                    + itemClickListener);
                    if (itemClickListener != null) {
                        // The position is read at click time so it follows moves; a negative
                        // value, meaning the holder has no current layout position, is ignored.
                        final int position = viewHolder.getLayoutPosition();
                        if (position >= 0) {
                            itemClickListener.onItemClick(v, viewHolder, position);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // A null list, or a position past its end, binds nothing and leaves the holder as it was.
        if (items == null) {
            return;
        }
        if (position >= items.size()) {
            LogUtil.E("EappCenterSuggestedAdapter", "getItemViewType::"
                    + " position->" + position
                    + " mDatas.size()->" + items.size());
            return;
        }
        delegateManager.convert(holder, position, items.get(position), 0);
    }

    @Override
    public int getItemViewType(final int position) {
        int viewType = 0;
        // With no list, or a position past its end, the type falls back to RecyclerView's default
        // of 0.
        if (items == null) {
            viewType = super.getItemViewType(position);
        } else {
            if (position >= items.size()) {
                LogUtil.E("EappCenterSuggestedAdapter", "getItemViewType::"
                        + " position->" + position
                        + " mDatas.size()->" + items.size());
                viewType = super.getItemViewType(position);
            } else {
                // Items must be EappItem instances; any other T fails this cast at runtime.
                viewType = ((EappItem) items.get(position)).getViewType();
            }
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        /**
         * on item click.
         *
         * @param v      view
         * @param holder view holder.
         * @param position position
         */
        void onItemClick(View v, RecyclerView.ViewHolder holder, int position);
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Returns -1 for a null or empty list, or when no EappEntity matches; items of other types are
     * skipped. Example: for [a non-entity item, entity with agent id 7, entity with agent id 9],
     * agentId 9 marks that entity not new and returns 2.
     */
    public int markReadByAgentId(final long agentId) {
        if (items == null || items.size() == 0) {
            return -1;
        }
        for (int i = 0; i < items.size(); ++i) {
            T item = items.get(i);
            if (item instanceof EappEntity) {
                if (((EappEntity) item).getAgentId() == agentId) {
                    ((EappEntity) item).setNew(false);
                    return i;
                }
            }
        }
        return -1;
    }
}
