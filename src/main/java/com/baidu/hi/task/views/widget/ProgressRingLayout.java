/*
 * Text view that draws a progress arc of current over total behind its text. While current is
 * within total, the arc shows the fraction in a fixed colour and the text is blank. Once current
 * exceeds total, the arc turns red and the text shows the overflow as a negative number. setTotal
 * only stores its value, so it must come before setCurrent, which computes the angle and the text.
 */
package com.baidu.hi.task.views.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class ProgressRingLayout extends TextView {

    /**
     * Stroke width in pixels; the ring is inset by this and the background by twice this.
     */
    private final int strokeWidth = 5;

    private final RectF ringBounds;

    private final Paint paint;

    private int mAngle;

    private int total;

    private int current;

    public ProgressRingLayout(Context context) {
        this(context, null);
    }

    public ProgressRingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressRingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        ringBounds = new RectF();
        setEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpec = measureSize(widthMeasureSpec);
        int hSpec = measureSize(heightMeasureSpec);

        setMeasuredDimension(wSpec, hSpec);

        // Insetting by the stroke width keeps the stroke from being clipped at the view's edges.
        ringBounds.set(strokeWidth, strokeWidth, wSpec - strokeWidth, hSpec - strokeWidth);
    }

    private int measureSize(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // An UNSPECIFIED mode leaves the size at 0.
        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }

        getBackground().setBounds(strokeWidth * 2, strokeWidth * 2, getWidth() - strokeWidth * 2, getHeight() - strokeWidth * 2);
        return result;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setCurrent(int current) {
        this.current = current;
        // Example: current 3 with total 4 gives 0.75 * 360 = 270 degrees.
        this.mAngle = angleOf(this.current, this.total);
        if (this.current > this.total) {
            // Example: current 7 with total 5 shows "-2"; the gap is capped so the text never goes
            // below "-99".
            int diff = Math.max(-99, this.total - this.current);
            getBackground().setBounds(0, 0, 0, 0);
            setText(String.valueOf(diff));
            setEnabled(false);
        } else {
            getBackground().setBounds(strokeWidth * 2, strokeWidth * 2,
                    getWidth() - strokeWidth * 2, getHeight() - strokeWidth * 2);
            setText("");
            // Zero progress leaves the view disabled.
            setEnabled(current != 0);
        }
    }

    private double ratio(double current, double total) {
        return current / total;
    }

    private int angleOf(double current, double total) {
        return (int) (ratio(current, total) * 360);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRing(canvas);
        if (this.current > this.total) {
            // Shifts the overflow text drawn by super left 3 and up 2 pixels.
            canvas.translate(-3f, -2f);
        }
        super.onDraw(canvas);
    }

    private void drawRing(Canvas canvas) {
        if (this.current > this.total) {
            paint.setColor(Color.RED);
        } else {
            paint.setColor(0xFF5EE4FF);
        }
        // the arc starts at the top of the ring
        canvas.drawArc(ringBounds, 270, mAngle, false, paint);
    }
}
