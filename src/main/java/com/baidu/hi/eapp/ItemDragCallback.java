/*
 * Drives drag-to-reorder for the app-center RecyclerView. ItemTouchHelper asks this callback
 * whether a long press starts a drag, which directions are allowed, whether the held item may land
 * on another item, and how to apply each step of the move. onMove reorders the adapter's backing
 * list in place and notifies the adapter. canDropOver allows a drop only between app entries of
 * the same view type that share a class or are both common. clearView resets the row background
 * and sends a report when the drag ends. Swipe is turned off, and the swipe flags are zero.
 */
package com.baidu.hi.eapp;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.baidu.hi.R;
import com.baidu.hi.eapp.adapter.EappCenterAdapter;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;

import java.util.Collections;

public class ItemDragCallback extends ItemTouchHelper.Callback {
    /**
     * Its getDataList is the same list the adapter renders, so the swaps in onMove change the
     * adapter's data directly.
     */
    private final EappCenterAdapter adapter;

    /**
     * Starts as true. When false, ItemTouchHelper does not start a drag on long press.
     */
    private boolean longPressDragEnabled = true;

    public ItemDragCallback(EappCenterAdapter adapter) {
        this.adapter = adapter;
    }

    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        this.longPressDragEnabled = longPressDragEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Rows cannot be swiped away, so onSwiped is left empty.
        return false;
    }

    /**
     * 设置运动的方向，也就是拖拽的方向
     * @param recyclerView  RecyclerView
     * @param viewHolder ItemViewHolder
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 上下左右
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // Drag is allowed in all four directions so items can move across a grid, and the swipe
        // flags are 0.
        return makeMovementFlags(dragFlags, 0);
    }


    /**
     * 更新ui与数据(手指在动态拖拽)
     *
     * @param recyclerView     RecyclerView
     * @param source 被拖动的ItemViewHolder
     * @param target 目标位置的ItemViewHolder
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        try {
            int fromPosition = source.getLayoutPosition();
            int toPosition = target.getLayoutPosition();
            // Adjacent neighbours need only a single swap.
            if (fromPosition + 1 == toPosition || fromPosition - 1 == toPosition) {
                Collections.swap(adapter.getDataList(), fromPosition, toPosition);
            } else if (fromPosition < toPosition) {
                // For a longer move down, the item is bubbled one slot at a time so every item in
                // between shifts by one. For example, moving from 2 to 5 swaps (2,3), (3,4) and
                // (4,5): the old items at 3..5 end at 2..4 and the dragged item ends at 5.
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(adapter.getDataList(), i, i + 1);
                }
            } else {
                // This mirrors the loop above for a move up. Moving from 5 to 2 swaps (5,4), (4,3)
                // and (3,2).
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(adapter.getDataList(), i, i - 1);
                }
            }
            // A move notification matches the shift-by-one result of the loops, rather than a
            // plain exchange of two rows.
            adapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        } catch (Exception e) {
            // Any exception, such as an index outside the list, is logged, and returning false
            // tells ItemTouchHelper the move did not happen.
            LogUtil.E("SimpleItemTouchHelperCallback", "onMove:: 移动过程中发生异常 e->" + e.getMessage());
            return false;
        }
    }

    /**
     * 是否可作用在目标item上,
     * 列表就是上下左右拖动两个条目, 然后互换位置
     * @param recyclerView RecyclerView
     * @param current  当前位置的 ItemViewHolder
     * @param target 目标位置的 ItemViewHolder
     */
    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // The casts expect every list element to be an EappItem.
        int fromPos = current.getLayoutPosition();
        int toPos = target.getLayoutPosition();
        EappItem eappItem1 = (EappItem) adapter.getDataList().get(fromPos);
        EappItem eappItem2 = (EappItem) adapter.getDataList().get(toPos);
        boolean canDrop = false;
        // A category header can never be dropped over anything.
        if (eappItem1 instanceof EappCategoryEntity) {
            canDrop = false;
        } else if (eappItem2.getViewType() == eappItem1.getViewType()) {
            // Matching view types are not enough: only a pair of EappEntity items can allow a
            // drop. Other same-type pairs stay false.
            if (eappItem1 instanceof EappEntity && eappItem2 instanceof EappEntity) {
                int classId = ((EappEntity) eappItem1).getClassId();
                // The drop is allowed when both apps share a classId or both are common. Otherwise
                // a hint toast is shown each time this check fails.
                if (classId == ((EappEntity) eappItem2).getClassId()) {
                    canDrop = true;
                } else if (((EappEntity) eappItem1).isCommon() && ((EappEntity) eappItem2).isCommon()) {
                    canDrop = true;
                } else {
                    canDrop = false;
                    CommonUtils.showReusableToast(R.string.eapp_move_hint);
                }
            }
        }
        return canDrop;
    }

    /**
     * 这个方法大部分事件直接使用super
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * 设置拖拽完成后状态及底部selector颜色
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resource 0 clears the background that was set on the row during the drag.
        viewHolder.itemView.setBackgroundResource(0);

        // A report is sent directly each time a drag interaction ends.
        EappReport report = new EappReport(14);
        LogReporter.getInstance().reportLogDirect(report);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }
}
