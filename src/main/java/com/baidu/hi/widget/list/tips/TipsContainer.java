/*
 * A plain FrameLayout subclass with the three standard constructors; TipsUtils checks for this
 * exact type to tell whether a RecyclerView has already been wrapped.
 */
package com.baidu.hi.widget.list.tips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TipsContainer extends FrameLayout {
    public TipsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TipsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TipsContainer(Context context) {
        super(context);
    }
}
