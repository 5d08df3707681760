/*
 * Draws a round progress indicator with a centered percentage label, in a style chosen by type.
 * Style 0 draws a full disc, a wedge and an inner disc; style 1 draws the disc and wedge only;
 * style 2 draws the disc filled from the bottom through a clip. Calling setmSubCurProgress stores
 * the value and triggers a redraw. The inner ProgressPainter owns the paints and the outer and
 * inner rectangles, and onSizeChanged recomputes those rectangles from the view size and padding
 * before drawing.
 */
package com.baidu.hi.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 带有文字显示的进度条
 *
 */
public class CircleProgress extends View {
    /**
     * This is the progress value that maps to a full circle; the sweep in onDraw divides by it.
     */
    private int maxProgress = 100;
    private ProgressPainter painter;
    private int progress;
    private final Rect textBounds = new Rect();

    //裁剪区域
    private final RectF clipRect = new RectF();

    //进度条样式
    private int type = 0;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPainter();
    }

    private void initPainter() {
        painter = new ProgressPainter();
        maxProgress = 100;
        progress = 0;
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The sweep is negative and runs counterclockwise from startAngle, so the wedge covers the
        // part not yet done. For example, 25 of 100 gives 25*360/100 - 360 = -270, which is three
        // quarters of the circle. At 0 the sweep is -360, a full disc, and at 100 it is 0, which
        // draws nothing.
        float degree = progress * 360.0F / maxProgress - 360.0F;
        final String text = String.valueOf(progress + "%");
        painter.textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Adding half the text height to centerY places the baseline so the glyphs sit roughly
        // centered vertically.
        int textHeight = textBounds.bottom - textBounds.top;

        switch (type) {
            //边框型
            case 0:
                canvas.drawArc(painter.outerRect, 0, 360, true, painter.ringPaint);
                canvas.drawArc(painter.outerRect, painter.startAngle, degree, true, painter.progressPaint);
                canvas.drawArc(painter.innerRect, 0, 360, true, painter.fillPaint);

                canvas.drawText(String.valueOf(progress + "%"), painter.outerRect.centerX(), painter.outerRect.centerY()+ textHeight/2, painter.textPaint);
                break;
            //填充型
            case 1:
                // This color change stays on the shared textPaint, so it also affects later draws
                // in other styles.
                painter.textPaint.setColor(Color.WHITE);

                canvas.drawArc(painter.outerRect, 0, 360, true, painter.ringPaint);
                canvas.drawArc(painter.outerRect, painter.startAngle, degree, true, painter.progressPaint);

                canvas.drawText(String.valueOf(progress + "%"), painter.outerRect.centerX(), painter.outerRect.centerY()+ textHeight/2, painter.textPaint);
                break;
            case 2:
                //clipTop值随着进度变化，从高点到低点
                float clipTop = painter.outerRect.height() - (painter.outerRect.height() * progress / 100);
                painter.textPaint.setColor(Color.WHITE);

                canvas.drawArc(painter.outerRect, 0, 360, true, painter.ringPaint);
                // save and restore bound the clip, so the label drawn afterwards is not clipped.
                canvas.save();
                clipRect.set(painter.outerRect.left,clipTop,painter.outerRect.right,painter.outerRect.bottom);
                canvas.clipRect(clipRect);
                canvas.drawArc(painter.outerRect, 0, 360, true, painter.progressPaint);
                canvas.restore();

                canvas.drawText(String.valueOf(progress + "%"), painter.outerRect.centerX(), painter.outerRect.centerY()+ textHeight/2, painter.textPaint);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the value without clamping it, then requests a redraw.
     */
    public void setmSubCurProgress(int subCurProgress) {
        this.progress = subCurProgress;
        invalidate();
    }

    /**
     * Does not invalidate; the new style appears on the next redraw.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Both dimensions resolve from the width spec's size, so when the specs allow it the view is
     * square, with the height following the width.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(resolveSize(specSize, widthMeasureSpec), resolveSize(specSize, heightMeasureSpec));
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both rectangles start empty, so they must be set here before the first onDraw gives
        // visible output.
        painter.updateBounds(w, h);
    }

    /**
     * Holds fixed style constants and the four paints. As an inner class it reads the enclosing
     * view's padding in updateBounds.
     */
    class ProgressPainter {
        final boolean enabled = true;
        final int startAngle = -90;
        final int ringOffset = 0;
        final int ringColor = Color.LTGRAY;
        final int borderWidth = 0;
        final int borderColor = Color.TRANSPARENT;
        final RectF outerRect = new RectF();
        final RectF innerRect = new RectF();
        final int inset = 8;
        final Paint fillPaint;
        final Paint progressPaint;
        final Paint ringPaint;
        final Paint textPaint;
        final int textColor = Color.DKGRAY;
        final int textSize = 22;

        /**
         * setColor also sets the alpha from the color, so each setAlpha after it overrides that
         * alpha. progressPaint ends as black from TRANSPARENT's RGB with alpha 50, a faint dark
         * fill, while fillPaint and ringPaint end with alpha 0.
         */
        ProgressPainter() {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(borderWidth);
            fillPaint.setColor(borderColor);
            fillPaint.setAlpha(0);

            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setStrokeWidth(borderWidth);
            progressPaint.setColor(borderColor);
            progressPaint.setAlpha(50);

            ringPaint = new Paint();
            ringPaint.setAntiAlias(true);
            ringPaint.setStyle(Paint.Style.FILL);
            ringPaint.setStrokeWidth(borderWidth);
            ringPaint.setColor(ringColor);
            ringPaint.setAlpha(0);

            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * With inset 8, a 100x100 view gets innerRect (8,8,92,92), which ignores padding.
         * outerRect is the view minus padding because both offsets are 0; padding 4 gives
         * (4,4,96,96).
         */
        void updateBounds(int w, int h) {
            innerRect.set(inset, inset, w + borderWidth - inset,
                h + borderWidth - inset);
            final int outerOffset = ringOffset + borderWidth;
            final int paddingLeft = getPaddingLeft();
            final int paddingRight = getPaddingRight();
            final int paddingTop = getPaddingTop();
            final int paddingBottom = getPaddingBottom();
            outerRect.set(outerOffset + paddingLeft, outerOffset + paddingTop,
                    w + outerOffset - paddingRight,
                    h + outerOffset - paddingBottom);
        }
    }
}
