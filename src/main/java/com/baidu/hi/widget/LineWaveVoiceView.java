/*
 * Draws a centered row of vertical bars whose heights follow recent voice amplitudes. onMeasure
 * sizes a BoundedQueue to the number of bars that fit. pushAmplitude feeds scaled heights into it
 * from any thread, and onDraw lays the queued values out around the view's center. startWave
 * enables input and starts a Timer that requests a redraw every 100 ms. stopWave disables input,
 * cancels the timer, empties the queue and redraws once. Values pushed while stopped are dropped.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.AnyThread;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.utils.BoundedQueue;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LineWaveVoiceView extends View {
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final float barWidth;
    private final float maxBarHeight;
    private int barCount = 0;
    private BoundedQueue<Float> amplitudes;
    private final RectF barRect = new RectF();
    private final Paint paint = new Paint();

    private Timer timer;

    public LineWaveVoiceView(Context context) {
        this(context, null);
    }

    public LineWaveVoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineWaveVoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LineWaveVoiceView);
        // Styleable indices: 0 is the bar color, 2 is the bar width and 1 is the half-height
        // scale; both dimensions default to 9 px.
        final int color = attributes.getColor(0, Color.parseColor("#7AB8FF"));
        barWidth = attributes.getDimension(2, 9);
        maxBarHeight = attributes.getDimension(1, 9);
        attributes.recycle();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(barWidth);
        paint.setAntiAlias(true); // 设置画笔的锯齿效果
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each bar takes barWidth plus a gap of the same width, minus one slot. Example: width
        // 200, barWidth 9 gives (int)(200 / 18) - 1 = 10 bars. The count is recomputed whenever
        // a new measured width changes it.
        final int newCount = Math.max(0, (int) ((getMeasuredWidth() / (barWidth * 2))) - 1);
        if (amplitudes == null || newCount != barCount) {
            barCount = newCount;
            amplitudes = new BoundedQueue<>(barCount);
            resetAmplitudes();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int midX = getWidth() / 2;
        final int midY = getHeight() / 2;
        // Left edge of the first slot, chosen so n bars and n-1 gaps, spanning (2n-1)·barWidth,
        // are centered. Example: width 200, n 10 and barWidth 9 give 100 - 171/2 = 14.5.
        float left = midX - (barCount * 2 - 1) * barWidth / 2;
        // The first value in iteration order lands in the rightmost slot, and each later value
        // lands one slot further left.
        int i = barCount - 1;
        for (Float amplitude : amplitudes) {
            barRect.left = left + i * 2 * barWidth;
            barRect.top = midY - amplitude * maxBarHeight;
            barRect.right = barRect.left + barWidth;
            barRect.bottom = midY + amplitude * maxBarHeight;
            canvas.drawRoundRect(barRect, 0, 0, paint);
            i--;
        }
    }

    /**
     * 增加一个当前的音量值
     */
    @AnyThread
    public void pushAmplitude(float amplitude) {
        if (!running.get()) {
            return;
        }
        // Negative input is clamped to 0, so every bar is at least 1.0; each 5 units above that
        // add one step. Example: 10 gives 1 + 2 = 3.0, a bar 3·maxBarHeight tall each way from the
        // center.
        float displayHeight = 1.0f + (amplitude < 0.0f ? 0 : amplitude / 5.0f);
        if (amplitudes != null) {
            amplitudes.offer(displayHeight);
        }
    }

    public synchronized void startWave() {
        if (!running.get()) {
            // Set before resetAmplitudes so its pushes pass the running check and fill the queue
            // with baseline 1.0 bars.
            running.set(true);

            if (timer != null) {
                timer.cancel();
            }
            resetAmplitudes();
            // The task runs on the timer's own thread, hence postInvalidate; the first run is
            // immediate.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    postInvalidate();
                }
            }, 0, 100);
        }
    }

    @AnyThread
    public synchronized void stopWave() {
        running.set(false);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (amplitudes != null) {
            amplitudes.clear();
        }
        postInvalidate();
    }

    @AnyThread
    private void resetAmplitudes() {
        if (amplitudes != null) {
            amplitudes.clear();
        }
        // Goes through pushAmplitude, so baseline values are added only while running; when
        // stopped, the queue is just left empty.
        for (int i = 0; i < barCount; i++) {
            pushAmplitude(0.0f);
        }
    }
}
