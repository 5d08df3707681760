/*
 * Draws a TextView's text itself, one character at a time, wrapping to a new line whenever the
 * next character no longer fits in a width derived from the display. After drawing, it sets the
 * view's height to the number of lines times the text size plus 5. The constructor reads the size,
 * color and padding from layout attributes and expects an Activity context.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class MyTextView extends TextView {
    private String text;
    private float textSize;
    private final Paint paint = new Paint();
    private float paddingLeft;
    private float maxLineWidth;
    private int lastHeight = -1;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        // The text, size, color and padding come from layout attributes; size and padding are read
        // as ints, so size defaults to 15 px and color to white.
        text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                "text");
        textSize = attrs.getAttributeIntValue("http://edu.bit.zb", "textSize", 15);
        int textColor = attrs.getAttributeIntValue("http://edu.bit.zb", "textColor", Color.WHITE);
        paddingLeft = attrs.getAttributeIntValue("http://edu.bit.zb", "paddingLeft", 0);
        float paddingRight = attrs.getAttributeIntValue("http://edu.bit.zb", "paddingRight", 0);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        // The line width comes from the full display width, not the view's own width; for example
        // 1080 - 20 - 20 gives 1040.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        maxLineWidth = width - paddingLeft - paddingRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = 0;
        int lineNum = 0;
        text = getText().toString();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            float charWidth = paint.measureText(chars, i, 1);
            // Wraps when the space left is smaller than this character's width; for example with a
            // width of 100, x at 95 and a character 8 wide, the character moves to the next line.
            if ((maxLineWidth - x) < charWidth) {
                x = 0;
                lineNum++;
            }
            // Line n is drawn at baseline (n + 1) * textSize, so the first line sits one text size
            // below the top.
            canvas.drawText(chars, i, 1, paddingLeft + x, (lineNum + 1) * textSize, paint);
            x += charWidth;
        }
        lineNum++;
        // For example 3 lines at size 15 give 50; empty text still counts as one line and gives
        // 20.
        int height = lineNum * (int) textSize + 5;
        // setHeight requests a new layout, which leads to another draw; setting it only when the
        // height changes stops that cycle from repeating.
        if (height != lastHeight) {
            lastHeight = height;
            this.setHeight(height);
        }
    }
}
