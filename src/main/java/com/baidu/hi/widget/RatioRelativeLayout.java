/*
 * Measures a RelativeLayout as a square. onMeasure builds one spec from the smaller offered size
 * and passes it as both width and height to the normal RelativeLayout measuring.
 */
package com.baidu.hi.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RatioRelativeLayout extends RelativeLayout {

    @TargetApi(21)
    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RatioRelativeLayout(Context context) {
        super(context);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width's mode is reused for both axes and the height's mode is ignored; for example,
        // width 400 EXACTLY and height 300 AT_MOST both become 300 EXACTLY.
        int widthModa = MeasureSpec.getMode(widthMeasureSpec);
        // Square side: the smaller of the available width and height
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        int measureSpec = MeasureSpec.makeMeasureSpec(width, widthModa);
        super.onMeasure(measureSpec, measureSpec);
    }
}
