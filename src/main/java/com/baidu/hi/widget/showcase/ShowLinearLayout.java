/*
 * A LinearLayout that hands its showcase behaviour to a Showcase delegate built from the same
 * attributes. After each layout, the delegate is prepared with the right and bottom edges. Each
 * touch event is offered to the delegate first, and the children see it only if the delegate
 * returns false.
 */
package com.baidu.hi.widget.showcase;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.baidu.hi.R;

public class ShowLinearLayout extends LinearLayout {

    private Showcase delegate;

    public ShowLinearLayout(Context context) {
        this(context, null);
    }

    public ShowLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.showcaseStyle);
    }

    public ShowLinearLayout(Context context, @Nullable AttributeSet attrs, int defAttr) {
        super(context, attrs, defAttr);
        delegate = new Showcase(context, attrs, defAttr, this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        delegate.prepare(r, b, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return delegate.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the delegate's output lands on top of them.
        super.dispatchDraw(canvas);
        delegate.dispatchDraw(canvas);
    }
}
