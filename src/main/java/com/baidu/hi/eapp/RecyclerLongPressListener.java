/*
 * Detects long presses on RecyclerView children and hands the matching list item to a subclass.
 * Every touch event seen by the item-touch callbacks is fed to a gesture detector. Because
 * onInterceptTouchEvent returns false, touches still reach the children and scrolling keeps
 * working. On a long press, the inner listener finds the child under the touch point and reads its
 * layout position. If that position falls inside the current items list, it calls onLongPressItem
 * with that item. The list can be swapped with setItems and must stay aligned with the adapter
 * positions.
 */
package com.baidu.hi.eapp;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.hi.eapp.model.EappItem;

import java.util.List;

public abstract class RecyclerLongPressListener implements RecyclerView.OnItemTouchListener {
    /**
     * RecyclerView
     */
    final RecyclerView recyclerView;
    /**
     * 长按的事件监听
     */
    private final GestureDetectorCompat mGestureDetector;

    /**
     * item列表
     */
    List<EappItem> items;

    /**
     * 构造方法
     * @param recyclerView  RecyclerView
     * @param items  item列表
     */
    public RecyclerLongPressListener(RecyclerView recyclerView, List<EappItem> items) {
        this.recyclerView = recyclerView;
        // The detector reports gestures to LongPressGestureListener, which reads recyclerView and
        // items from this outer object.
        mGestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new LongPressGestureListener());
        this.items = items;
    }

    public void setItems(List<EappItem> items) {
        this.items = items;
    }

    /**
     * 子类需要实现的回调
     * @param eappItem  eapp item
     */
    protected abstract void onLongPressItem(EappItem eappItem);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        // Returning false keeps the listener passive. RecyclerView only routes later events to
        // onTouchEvent after an intercept returns true, so detection runs mainly through this
        // method.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (childView != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(childView);
                int position = vh.getLayoutPosition();
                // A position at or past the end of the current list is ignored, for example after
                // setItems has installed a shorter list.
                if (items != null && position < items.size()) {
                    RecyclerLongPressListener.this.onLongPressItem(items.get(position));
                }
            }
        }
    }
}
