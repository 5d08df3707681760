/*
 * Draws the image clipped to a circle, with an optional fill behind it and a centred text on top.
 * The setters only store state and invalidate, so all the work happens in onDraw, on each draw.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * A circular head image: the image clipped to a circle over a fill colour, with an optional short
 * text (e.g. the last characters of a name or phone number) drawn in its centre.
 */
public class CircleImageView extends ImageView {

    private final Path clipPath = new Path();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String centerText;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Centre-crop fills the whole view before clipping, so a non-square image leaves no gaps
        // inside the circle.
        setScaleType(ScaleType.CENTER_CROP);
        // Transparent acts as "no fill", because onDraw skips the fill circle for exactly this
        // colour.
        fillPaint.setColor(Color.TRANSPARENT);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * @param text drawn in the centre; null or empty draws none
     */
    public void setCenterText(String text) {
        centerText = text;
        invalidate();
    }

    public String getCenterText() {
        return centerText;
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setFillColorResource(int colorRes) {
        setFillColor(getContext().getResources().getColor(colorRes));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // A view that has not been laid out has zero size, and nothing is drawn until it has.
        if (width == 0 || height == 0) {
            return;
        }
        float cx = width / 2f;
        float cy = height / 2f;
        // The radius comes from the shorter side. For example, a 100×60 view gets radius 30 around
        // the point (50, 30).
        float radius = Math.min(width, height) / 2f;
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip applies only to the fill and the image. The text is drawn after restore, so it
        // is not clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        if (fillPaint.getColor() != Color.TRANSPARENT) {
            canvas.drawCircle(cx, cy, radius, fillPaint);
        }
        super.onDraw(canvas);
        canvas.restore();
        if (centerText != null && centerText.length() > 0) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Ascent is negative, so this centres the glyph box. With ascent −14 and descent 4,
            // the baseline sits at cy + 5.
            canvas.drawText(centerText, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
        }
    }
}
