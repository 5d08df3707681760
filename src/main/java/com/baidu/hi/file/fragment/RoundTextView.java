/*
 * Text view that passes its styling to RoundTextViewHelper. When the helper's italic flag is set
 * and a size is known, it measures itself as a square; after each layout it sets the corner radius
 * from its height when the bold flag is set, and otherwise asks the helper to refresh.
 */
package com.baidu.hi.file.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 圆角文本控件
 */
@SuppressLint("AppCompatCustomView")
public class RoundTextView extends TextView {

    private final RoundTextViewHelper delegate;

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        delegate = new RoundTextViewHelper(this, context, attrs);
    }

    public RoundTextViewHelper getDelegate() {
        return delegate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 宽高取较大值，按正方形精确测量
        if (delegate.getItalic() && getWidth() > 0 && getHeight() > 0) {
            // getWidth and getHeight come from the previous layout, so the first pass always uses
            // the parent's specs; after that, an 80 by 120 view is measured as exactly 120 by 120.
            int size = Math.max(getWidth(), getHeight());
            int measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            super.onMeasure(measureSpec, measureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (delegate.getBold()) {
            // Half the height converted to dp: a 96 px height at density 2 gives round(96 / 2 / 2)
            // = 24.
            delegate.setCornerRadius(Math.round(getHeight() / 2f / getResources().getDisplayMetrics().density));
        } else {
            delegate.refresh();
        }
    }
}
