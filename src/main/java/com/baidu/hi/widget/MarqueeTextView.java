/*
 * TextView that can report itself as focused without holding input focus, as set by setIsMarquee.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自定义textview控件
 */
@SuppressLint("AppCompatCustomView")
public class MarqueeTextView extends TextView {
    private boolean marqueeEnabled = true;

    public MarqueeTextView(final Context context) {
        super(context);
    }

    public MarqueeTextView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return marqueeEnabled;
    }

    public void setIsMarquee(final boolean isMarquee) {
        marqueeEnabled = isMarquee;
    }
}
