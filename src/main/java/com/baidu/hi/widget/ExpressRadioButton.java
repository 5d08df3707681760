/*
 * Draws a radio button's image itself, centered horizontally, instead of letting the superclass
 * draw it. setButtonDrawable keeps the drawable in this class, and onDraw sizes it by its
 * intrinsic size or, unless setDefaultDrawable(true) was called, by a fixed 50 by 40 dp box.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * 表情单选按钮
 *
 */
public class ExpressRadioButton extends RadioButton {
    // 原始drawable的id
    private int buttonDrawableRes;
    private final Context mContext;
    // 屏幕密度
    private final float mDensity;
    // 原始的drawable对象
    private Drawable buttonDrawable;
    // 是否是默认图片
    private boolean defaultDrawable;

    public ExpressRadioButton(Context context) {
        super(context);
        this.mContext = context;
        mDensity = mContext.getResources().getDisplayMetrics().density;
    }

    public ExpressRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mDensity = mContext.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setButtonDrawable(int resid) {
        // A repeated nonzero id is ignored so the same image is not reloaded; 0 is always passed
        // on, as a null drawable.
        if (resid == 0 || resid != buttonDrawableRes) {
            this.buttonDrawableRes = resid;
            Drawable d = null;
            if (buttonDrawableRes != 0) {
                d = getResources().getDrawable(buttonDrawableRes);
            }
            setButtonDrawable(d);
        }
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        // A null drawable keeps the current one and only refreshes drawable state.
        if (d != null) {
            // The previous drawable is detached so it no longer invalidates or animates this view.
            if (buttonDrawable != null) {
                buttonDrawable.setCallback(null);
                unscheduleDrawable(buttonDrawable);
            }
            d.setCallback(this);
            d.setState(getDrawableState());
            d.setVisible(getVisibility() == VISIBLE, false);
            buttonDrawable = d;
            buttonDrawable.setState(null);
            // The minimum height follows the new drawable's intrinsic height.
            setMinHeight(buttonDrawable.getIntrinsicHeight());
        }
        refreshDrawableState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable buttonDrawable = this.buttonDrawable;
        if (buttonDrawable != null) {
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int drawableHeight;
            int drawableWidth;
            // defaultDrawable is false unless set, so the fixed size is used by default; at
            // density 2 it is 50 dp = 100 px wide and 40 dp = 80 px tall, the + 0.5 rounding to
            // the nearest pixel.
            if (defaultDrawable) {
                drawableHeight = buttonDrawable.getIntrinsicHeight();
                drawableWidth = buttonDrawable.getIntrinsicWidth();
            } else {
                // 非默认图片时使用固定尺寸
                drawableHeight = (int) (40.0f * mDensity + 0.5f);
                drawableWidth = (int) (50.0f * mDensity + 0.5f);
            }
            int top;
            // Vertical position follows the view's gravity, and any gravity but bottom or center
            // puts the image at the top; e.g. a 120 px tall view with an 80 px image and
            // CENTER_VERTICAL gives top 20.
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    top = getHeight() - drawableHeight;
                    break;
                case Gravity.CENTER_VERTICAL:
                    top = (getHeight() - drawableHeight) / 2;
                    break;
                default:
                    top = 0;
            }
            // Horizontal centering ignores gravity and padding; a 200 px wide view with a 100 px
            // image gives left 50.
            int left = (getWidth() - drawableWidth) / 2;
            int bottom = top + drawableHeight;
            int right = left + drawableWidth;
            buttonDrawable.setBounds(left, top, right, bottom);
            buttonDrawable.draw(canvas);
        }
    }

    public void setDefaultDrawable(boolean defaultDrawable) {
        this.defaultDrawable = defaultDrawable;
    }
}
