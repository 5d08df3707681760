package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with one mark per step (each labelled with its own text size and colour) and a thumb that
 * is dragged along it and rests on the nearest mark. Values run from 0, each step adding
 * {@link #STEP}.
 */
public class RangeSeekBar extends View {

    /** The value between two marks. */
    public static final float STEP = 20.0f;

    private static final String MARK_TEXT = "A";

    public interface OnRangeChangedListener {

        /**
         * @param thumb true while the thumb is dragged, false once it rests on a mark
         */
        void onRangeChanged(RangeSeekBar rangeSeekBar, float min, float max, boolean thumb);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private String[] textColors = new String[0];
    private int[] textSizes = new int[0];
    private int markCount = 6;
    private float value = 0;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));
        thumbPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param textColors the colour (e.g. "#3c3d3e") of each mark's label
     */
    public void setTextColor(String[] textColors) {
        this.textColors = textColors;
        invalidate();
    }

    /**
     * @param textSizes the size (sp) of each mark's label; their number is the number of marks
     */
    public void setTextSize(int[] textSizes) {
        this.textSizes = textSizes;
        if (textSizes.length > 1) {
            markCount = textSizes.length;
        }
        invalidate();
    }

    public float getMaxValue() {
        return STEP * (markCount - 1);
    }

    public float getValue() {
        return value;
    }

    /**
     * Moves the thumb to the value, kept inside the bar.
     */
    public void setValue(float value) {
        this.value = Math.max(0, Math.min(value, getMaxValue()));
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private float lineLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float lineWidth() {
        return Math.max(1, getWidth() - getPaddingRight() - thumbRadius - lineLeft());
    }

    float valueAt(float x) {
        float fraction = (x - lineLeft()) / lineWidth();
        return Math.max(0, Math.min(fraction, 1)) * getMaxValue();
    }

    /**
     * @return the value of the mark nearest the given value
     */
    float snap(float v) {
        return Math.round(v / STEP) * STEP;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                setValue(valueAt(event.getX()));
                if (listener != null) {
                    listener.onRangeChanged(this, value, value, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setValue(snap(valueAt(event.getX())));
                if (listener != null) {
                    listener.onRangeChanged(this, value, value, false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centreY = getHeight() * 0.6f;
        float left = lineLeft();
        float width = lineWidth();
        canvas.drawLine(left, centreY, left + width, centreY, linePaint);
        for (int i = 0; i < markCount; i++) {
            float x = left + width * i / (markCount - 1);
            canvas.drawLine(x, centreY - thumbRadius / 2, x, centreY + thumbRadius / 2, linePaint);
            if (i < textSizes.length) {
                textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizes[i],
                        getResources().getDisplayMetrics()));
                textPaint.setColor(i < textColors.length ? Color.parseColor(textColors[i]) : Color.DKGRAY);
                canvas.drawText(MARK_TEXT, x, centreY - thumbRadius * 1.5f, textPaint);
            }
        }
        float thumbX = left + width * value / getMaxValue();
        canvas.drawCircle(thumbX, centreY, thumbRadius, thumbPaint);
    }
}
