/*
 * A root LinearLayout that reports the size its parent offers to a RootLayoutDelegate on every
 * measure pass, then measures as a normal LinearLayout. The delegate is created in each
 * constructor and is the layout's only added state.
 */
package com.baidu.hi.kpswitch.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.baidu.hi.kpswitch.delegate.RootLayoutDelegate;

public class KPSwitchRootLinearLayout extends LinearLayout {

    private RootLayoutDelegate rootDelegate;

    public KPSwitchRootLinearLayout(Context context) {
        super(context);
        init();
    }

    public KPSwitchRootLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public KPSwitchRootLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KPSwitchRootLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        rootDelegate = new RootLayoutDelegate(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec.getSize strips the mode bits, so the delegate gets plain pixel sizes whether
        // the spec is EXACTLY, AT_MOST or UNSPECIFIED.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The delegate is told before super.onMeasure, so whatever it does in response happens
        // before the children are measured in this same pass.
        rootDelegate.onMeasureSize(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
