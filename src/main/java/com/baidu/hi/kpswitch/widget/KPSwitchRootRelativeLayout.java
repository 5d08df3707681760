/*
 * A root RelativeLayout that gives a RootLayoutDelegate the width and height its parent offers on
 * every measure pass, then measures as a normal RelativeLayout. It matches the LinearLayout root
 * except for the base class.
 */
package com.baidu.hi.kpswitch.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.baidu.hi.kpswitch.delegate.RootLayoutDelegate;

public class KPSwitchRootRelativeLayout extends RelativeLayout {

    private RootLayoutDelegate rootDelegate;

    public KPSwitchRootRelativeLayout(Context context) {
        super(context);
        init();
    }

    public KPSwitchRootRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KPSwitchRootRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KPSwitchRootRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        rootDelegate = new RootLayoutDelegate(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of each spec reaches the delegate, and the measure mode is dropped.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // This runs before the superclass measure, so the delegate sees the new size before any
        // child is laid out in this pass.
        rootDelegate.onMeasureSize(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
