/*
 * Draws a grey full ring, then a coloured arc whose sweep is progress divided by max. The setters
 * can be called from any thread, because they are synchronized and use postInvalidate.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress (0 to max) grows, e.g. for a file
 * transfer.
 */
public class CircleProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress = 0;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics());
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.BLUE);
    }

    /**
     * Synchronized so that onDraw reads a progress and max written from another thread as a
     * consistent pair.
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Values outside 0 to max are clamped.
     */
    public synchronized void setProgress(int progress) {
        // Clamped against the current max. For example, with max 100, the value 150 becomes 100
        // and −5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        // A max of 0 or less is ignored, which keeps the division in onDraw away from zero.
        if (max > 0) {
            this.max = max;
        }
    }

    public void setCricleProgressColor(int color) {
        progressPaint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = ringPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth(), getHeight());
        // Inset by half the stroke width so the stroke is not cut at the edges. In a non-square
        // view the ring uses the shorter side and sits at the top-left.
        oval.set(half, half, size - half, size - half);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // The arc starts at −90 degrees, which is the top. For example, progress 25 of 100 sweeps
        // 360 × 25 / 100 = 90 degrees.
        canvas.drawArc(oval, -90, 360f * getProgress() / getMax(), false, progressPaint);
    }
}
