/*
 * A LinearLayout that, while batch-select mode is on, intercepts every touch so its children
 * receive none. With the flag off it never intercepts, and children handle touches as usual.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 批量选择模式下拦截子view触摸事件的容器
 *
 */
public class WapperView extends LinearLayout {

    /**
     * 是否进入批量选择模式
     */
    private boolean isBatchDelete;

    public WapperView(Context context){
        super(context);
    }

    public WapperView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture away from the children for as long as the flag is set.
        return isBatchDelete;
    }

    /**
     * 设置选中模式
     */
    public void setBatchDeleteView(boolean isBatchDelete){
        this.isBatchDelete = isBatchDelete;
    }

}
