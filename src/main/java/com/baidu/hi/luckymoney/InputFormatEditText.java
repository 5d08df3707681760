/*
 * Draws a fixed text on each side of an editable field, in the field's current text color and at a
 * size read from a layout attribute.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.baidu.hi.R;

/**
 * @brief: A kind of EditText which draws fixed text on its left and right sides 输入框输入符号和样式
 */
@SuppressLint("AppCompatCustomView")
public class InputFormatEditText extends EditText {
    private float textSize = 15;
    private String leftText = "";
    private String rightText = "";
    private final Paint paint = new Paint();

    public InputFormatEditText(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets up the paint and reads the styled attributes.
     */
    public InputFormatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InputFormatEditText);
        String temp = ta.getString(0);
        if (temp == null) {
            temp = "15dpi";
        }
        // The last three characters of the size attribute are cut off and the rest is truncated to
        // whole dp, so the default "15dpi" gives 15.
        textSize = (int) Float.parseFloat(temp.substring(0,temp.length() - 3));
        leftText = ta.getString(1);
        if(leftText == null){
            leftText = "";
        }
        rightText = ta.getString(2);
        if(rightText == null){
            rightText = "";
        }
        ta.recycle();
        paint.setTextAlign(Paint.Align.LEFT);
        // Converts dp to pixels: at density 2, 15 becomes 30.
        textSize = (float)dip2px(textSize);
        paint.setTextSize(textSize);
    }

    public InputFormatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int dip2px(float dpValue) {
        final float scale = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas){
        // Places the baseline near the middle: a height of 100 px with 30 px text gives 35 + 30 -
        // 5 = 60.
        float baseY = (getHeight() - textSize) / 2f + textSize - 5;
        paint.setColor(getCurrentTextColor());
        // The left text starts 10 dp from the left edge and the right text 30 dp from the right
        // edge. Both are drawn before super.onDraw, so the field's own content is painted over
        // them.
        canvas.drawText(leftText, dip2px(10), baseY,paint);
        canvas.drawText(rightText, getWidth()-dip2px(30), baseY,paint);
        super.onDraw(canvas);
    }
}
