package com.baidu.hi.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal list that, when scrolling stops, moves the item nearest its centre into the centre
 * and tells the adapter which item that is, so that it can mark it.
 */
public class AutoLocateHorizontalView extends RecyclerView {

    /**
     * Implemented by the adapter of this list.
     */
    public interface AdapterCallback {

        View getHeadView();

        /**
         * @param isAutoLocate whether this item is the centred one
         * @param selectedPos  the adapter position of the centred item
         * @param viewHolder   the holder of the item to mark
         * @param position     the adapter position of that item
         */
        void updateItemAlpha(boolean isAutoLocate, int selectedPos, RecyclerView.ViewHolder viewHolder, int position);
    }

    private int selectedPos = 0;

    public AutoLocateHorizontalView(Context context) {
        this(context, null);
    }

    public AutoLocateHorizontalView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLocateHorizontalView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            locateCenter();
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        int centre = findCenterPosition();
        if (centre != NO_POSITION) {
            selectedPos = centre;
            updateItems();
        }
    }

    /**
     * @return the adapter position of the child nearest the centre
     */
    int findCenterPosition() {
        int centreX = getWidth() / 2;
        int best = NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childCentre = (child.getLeft() + child.getRight()) / 2;
            int distance = Math.abs(childCentre - centreX);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getChildAdapterPosition(child);
            }
        }
        return best;
    }

    private void locateCenter() {
        int centre = findCenterPosition();
        if (centre == NO_POSITION) {
            return;
        }
        selectedPos = centre;
        ViewHolder holder = findViewHolderForAdapterPosition(centre);
        if (holder != null) {
            int offset = (holder.itemView.getLeft() + holder.itemView.getRight()) / 2 - getWidth() / 2;
            if (offset != 0) {
                smoothScrollBy(offset, 0);
            }
        }
        updateItems();
    }

    private void updateItems() {
        Adapter adapter = getAdapter();
        if (!(adapter instanceof AdapterCallback)) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewHolder holder = getChildViewHolder(child);
            int position = holder.getAdapterPosition();
            ((AdapterCallback) adapter).updateItemAlpha(position == selectedPos, selectedPos, holder, position);
        }
    }
}
