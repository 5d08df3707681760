/*
 * Measures the grid's height itself instead of leaving it to the parent: onMeasure walks every
 * position in groups of spanCount and adds up the tallest item of each row, then adds vertical
 * padding and keeps within any AT_MOST limit. measureItemHeight fetches one view from the
 * recycler, measures it at one column's width with no height limit, and hands it back.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid layout that, given room to wrap its content, measures all its rows, so that a grid inside
 * a scrolling view shows every item.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int itemCount = state.getItemCount();
        // An exact height needs no measuring, and with no items there are no rows to add up, so
        // both cases keep the default measure.
        if (heightMode == View.MeasureSpec.EXACTLY || itemCount == 0) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        final int width = View.MeasureSpec.getSize(widthSpec);
        final int spanCount = getSpanCount();
        int height = 0;
        int rowHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            int itemHeight = measureItemHeight(recycler, i, widthSpec);
            rowHeight = Math.max(rowHeight, itemHeight);
            // A row closes at each last column or at the final item: with spanCount 3 and 7 items,
            // rows close after items 2, 5 and 6, so a short last row still counts.
            if (i % spanCount == spanCount - 1 || i == itemCount - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        height += getPaddingTop() + getPaddingBottom();
        if (heightMode == View.MeasureSpec.AT_MOST) {
            height = Math.min(height, View.MeasureSpec.getSize(heightSpec));
        }
        setMeasuredDimension(width, height);
    }

    private int measureItemHeight(RecyclerView.Recycler recycler, int position, int widthSpec) {
        View view;
        try {
            view = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            // A position the recycler cannot supply counts as zero height, so one item does not
            // stop the whole measure.
            return 0;
        }
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Width 300 with padding 10 and 10 over 4 spans gives a column of 70; the unspecified
        // height spec lets the item report its full natural height.
        int columnWidth = Math.max(0, (View.MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()) / getSpanCount());
        int columnSpec = View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.getMode(widthSpec));
        int childWidthSpec = ViewGroup.getChildMeasureSpec(columnSpec, 0, p.width);
        int childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(childWidthSpec, childHeightSpec);
        int height = view.getMeasuredHeight() + p.topMargin + p.bottomMargin;
        // The measured view goes back to the recycler so that layout can use it again.
        recycler.recycleView(view);
        return height;
    }
}
