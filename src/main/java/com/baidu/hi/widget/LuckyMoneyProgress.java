/*
 * Draws a rounded progress bar with a "progress/max" label at its right end. Values come from
 * styled attributes at inflation and can be replaced with setProgressAndMax. onDraw fills a
 * full-size rounded background, then a rounded bar whose width is progress/max of the view's
 * width, then the label.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.hi.R;

public class LuckyMoneyProgress extends View {

    private int max;
    private int progress;
    private int backgroundColor;
    private int progressColor;
    private int textColor;

    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint textPaint;

    private final RectF backgroundRect = new RectF();
    private final RectF progressRect = new RectF();

    public LuckyMoneyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs);
        initPaints();
    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LuckyMoneyProgressView, 0, 0);
        // Styleable indices: 4 is max, 1 is progress, 3 is the background color, 0 is the bar
        // color and 2 is the text color.
        max = arr.getInt(4, 0);
        progress = arr.getInt(1, 0);
        backgroundColor = arr.getColor(3, Color.WHITE);
        progressColor = arr.getColor(0, Color.WHITE);
        textColor = arr.getColor(2, 0xffBC361B);
        arr.recycle();
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Example: width 300, progress 3 and max 10 give round(300 × 0.3) = 90 px. With max 0,
        // progress 0 gives NaN, which rounds to 0; a positive progress gives Infinity, which
        // rounds to Integer.MAX_VALUE and fills the bar.
        int progressions = Math.round(width * ((float) progress / (float) max));

        // first step, render background(always has round angles).
        textPaint.setTextSize(height);
        textPaint.setTextSize(height);
        // Text is sized to the full view height; textHeight is the font's ascent-to-descent span,
        // rounded up.
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        backgroundRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(backgroundRect, 20, 20, backgroundPaint);
        progressRect.set(0, 0, progressions, getHeight());
        canvas.drawRoundRect(progressRect, 20, 20, progressPaint);

        // last step, render text progression.
        String text = String.valueOf(progress) + "/" + String.valueOf(max);
        float textLength = textPaint.measureText(text, 0, text.length());
        // The label ends 20 px from the right edge. The baseline sits at the height minus half the
        // amount by which the font box exceeds the view height. Example: height 40 and textHeight
        // 46 give a baseline at 37.
        canvas.drawText(text, (width - textLength - 20), (height - (textHeight - height) / 2), textPaint);
    }

    /**
     * Does not request a redraw; the new values appear on the next onDraw.
     */
    public void setProgressAndMax(int max, int progress) {
        this.max = max;
        this.progress = progress;
    }

}
