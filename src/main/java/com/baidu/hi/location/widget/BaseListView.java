/*
 * Abstract ListView base that only holds a protected refreshing flag for subclasses; its
 * constructor adds nothing beyond the superclass call.
 */
package com.baidu.hi.location.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public abstract class BaseListView extends ListView {
    protected boolean refreshing = false;

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (this.isInEditMode()) {
            return;
        }
    }

}
