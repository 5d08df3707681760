/*
 * Wraps an inner adapter and adds footer views after its items. Positions below the inner count go
 * to the inner adapter, and later positions map to footers. Each footer gets a view type in a
 * reserved negative range, equal to FOOTER_TYPE_BASE plus its index, so its view type can be
 * mapped back to its view. Observers and attach callbacks are passed on to the inner adapter, so
 * its own notifications reach the RecyclerView.
 */
package com.baidu.hi.widget.list.recyler;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

class WrapperAdapter extends RecyclerView.Adapter {

    /**
     * Footer types run from -2048 up to -2048 plus the footer count minus one.
     */
    private final static int MAX_FOOTER_COUNT = 2048;
    private final static int FOOTER_TYPE_BASE = -MAX_FOOTER_COUNT;
    private final RecyclerView.Adapter mAdapter;
    private final List<FooterInfo> footerViews;
    private boolean staggered;


    public WrapperAdapter(RecyclerView.Adapter adapter) {
        this(adapter, null);
    }

    private WrapperAdapter(RecyclerView.Adapter adapter, List<FooterInfo> footerViews) {
        this.mAdapter = adapter;
        if (footerViews == null) {
            this.footerViews = new ArrayList<>();
        } else {
            this.footerViews = footerViews;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        if (isFooterViewType(viewType)) {
            // Turns the type back into the footer's index: type -2047 gives abs(-2047 + 2048) = 1,
            // the second footer.
            int viewTypeAdded = Math.abs(viewType + MAX_FOOTER_COUNT);
            return createFooterViewHolder(footerViews.get(viewTypeAdded).view);
        }
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footer holders already hold their view, so binding is skipped for positions after the
        // inner items.
        if (position < mAdapter.getItemCount()) {
            mAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer index is the position minus the inner count: with 10 items, position 11 is
        // footer 1.
        return isFooterPosition(position) ? footerViews.get(position - mAdapter.getItemCount()).viewType
                : mAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return footerViews.size() + mAdapter.getItemCount();
    }

    boolean isFooterPosition(int position) {
        return position >= mAdapter.getItemCount();
    }

    public boolean removeFooterView(View view) {
        boolean result = false;
        for (int i = 0; i < footerViews.size(); i++) {
            if (footerViews.get(i).view == view) {
                footerViews.remove(i);
                // Later footers move down one index, so their types are renumbered to keep each
                // type equal to base plus index, which onCreateViewHolder relies on.
                for (int j = i; j < footerViews.size(); j++) {
                    footerViews.get(j).viewType = j + FOOTER_TYPE_BASE;
                }
                // A full refresh is used because the positions and types of the remaining footers
                // change.
                notifyDataSetChanged();
                result = true;
                break;
            }
        }
        return result;
    }

    public void addFooterView(View footerView) {
        if (footerView != null) {
            FooterInfo info = new FooterInfo();
            info.view = footerView;
            // A new footer gets the next free type: with two footers present it gets -2048 + 2 =
            // -2046.
            info.viewType = footerViews.size() + FOOTER_TYPE_BASE;
            footerViews.add(info);
            notifyDataSetChanged();
        }
    }

    public boolean hasFooterView(View view) {
        boolean exists = false;
        for (int i = 0; i < footerViews.size(); i++) {
            // Views are compared by identity, not by equals.
            if (footerViews.get(i).view == view) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    static class FooterInfo {
        int viewType;
        View view;
    }

    private boolean isFooterViewType(int viewType) {
        // Only types of the current footers count; any other type, including one from a removed
        // footer, goes to the inner adapter.
        return viewType >= FOOTER_TYPE_BASE && viewType < (footerViews.size() + FOOTER_TYPE_BASE);
    }

    @NonNull
    private RecyclerView.ViewHolder createFooterViewHolder(View view) {
        if (staggered) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // In a staggered grid the footer spans all columns.
            layoutParams.setFullSpan(true);
            view.setLayoutParams(layoutParams);
        } else {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void setupSpanSizeLookup(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) recyclerView.getLayoutManager());
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // In a grid each footer takes the whole row, and every inner item takes one
                    // span.
                    return isFooterPosition(position) ? gridManager.getSpanCount() : 1;
                }
            });
        }

        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            // Recorded so footer holders later get full-span staggered layout params.
            staggered = true;
        }
    }

    @Override
    public void registerAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        // Registering on the inner adapter as well lets its own notify calls reach the
        // RecyclerView that observes this wrapper.
        mAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        mAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mAdapter.onDetachedFromRecyclerView(recyclerView);
    }
}
