/*
 * A RadioButton that, after each layout, resizes its left compound drawable to a 20 dp square
 * while keeping its left edge and vertical centre.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

import com.baidu.hi.utils.CommonUtils;

/**
 * 左侧图标固定为20dp大小的RadioButton.
 *
 */
@SuppressLint("AppCompatCustomView")
public class ImageRadioButton extends RadioButton {

    /**
     * 构造器.
     */
    public ImageRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Index 0 of getCompoundDrawables is the left drawable; the order is left, top, right,
        // bottom.
        Drawable drawable = getCompoundDrawables()[0];

        if (drawable != null) {
            int px = (int) CommonUtils.dimenToPx(TypedValue.COMPLEX_UNIT_DIP, 20);
            Rect rect = drawable.getBounds();

            // Example: bounds with top 0 and bottom 60 and px 40 become top 10, bottom 50, right
            // at left plus 40.
            drawable.setBounds(rect.left, (rect.top + rect.bottom - px) / 2,
                    rect.left + px, (rect.top + rect.bottom + px) / 2);
        }
    }
}
