/*
 * A ScrollView that, before each measure, compares its previous measured height with the newly
 * offered height and notifies a listener. It calls onShown when the new height is smaller,
 * onHidden when it is larger, and onSameSize when the two are equal.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * @description 键盘滑动定制
 */
public class SoftKeyboardScrollView extends ScrollView{

    public SoftKeyboardScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftKeyboardScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(listener!=null) {
            int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // super.onMeasure has not yet run, so this is the previous pass's height. On the first
            // pass it is 0, so any positive offer reports onHidden. Example: a previous height of
            // 1200 and an offered 700 call onShown.
            int currentHeight = getMeasuredHeight();
            if (currentHeight > maxHeight) {
                listener.onShown();
            } else if (currentHeight < maxHeight) {
                listener.onHidden();
            }else{
                listener.onSameSize();
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private OnSoftKeyboardListener listener;

    /**
     * The interface is package-private, so implementations must live in this package.
     */
    interface OnSoftKeyboardListener{
        void onShown();
        void onHidden();
        void onSameSize();
    }

    /**
     * 设置键盘监听事件
     * @param listener
     */
    public final void setOnSoftKeyboardListener(OnSoftKeyboardListener listener){
        this.listener=listener;
    }

}
