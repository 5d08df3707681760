/*
 * A LinearLayout that reports changes to its children to one optional listener. Single-view
 * addView and removeView calls notify after the superclass has done the work. Any size change
 * calls onChildNumChanged, and a size change that widens the layout also calls onChildAdded()
 * first.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ContactsSelectHeaderContainer extends LinearLayout {


    public ContactsSelectHeaderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsSelectHeaderContainer(Context context) {
        super(context);
    }

    /**
     * Passing null turns all notifications off.
     */
    public void setOnChildChangedNotify(ContactsSelectHeaderContainer.ChildChangeListener childChangeListener) {
        this.childChangeListener = childChangeListener;
    }

    private ContactsSelectHeaderContainer.ChildChangeListener childChangeListener;

    /**
     * 检测宽度是否改变了，一个是childAdd， 一个是childRemove
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (childChangeListener != null) {
            if (w > oldw) {
                childChangeListener.onChildAdded();
            }
            childChangeListener.onChildNumChanged();
        }
    }

    @Override
    public void removeAllViews() {
        // Removes from the last index down, so the remaining indices don't shift under the loop,
        // and each child goes through removeView and gets reported.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View view = getChildAt(i);
            removeView(view);
        }
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        if (childChangeListener != null) {
            childChangeListener.onChildRemoved(view);
        }
    }


    @Override
    public void addView(View child) {
        super.addView(child);
        if (childChangeListener != null) {
            childChangeListener.onChildAdded(child);
        }
    }

    public interface ChildChangeListener {
        //containerWidth > oldWidth
        void onChildAdded();

        void onChildAdded(View child);

        void onChildNumChanged();

        void onChildRemoved(View view);
    }


}
