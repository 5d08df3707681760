/*
 * Draws concentric circles that grow from the view centre and fade as they grow, each looping back
 * to its starting size. start builds circleNum circles whose size bands split the min–max span
 * evenly. Each onDraw paints every circle, advances it by step and invalidates again, which
 * repeats until stop sets stopped. start and onDraw both lock on the circle list while using it.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SpeechView extends View {

    private final List<SpeechCircle> circles = new ArrayList<>();
    private final Paint paint;
    private int circleNum;
    private int minRadius;
    private int maxRadius;
    private int circleColor;
    private int step;
    private int xOffset;
    private int yOffset;
    /**
     * Starts true, so nothing draws before start. After stop, the next onDraw returns without
     * drawing or invalidating, which ends the frame loop and leaves the view blank.
     */
    private boolean stopped = true;

    public SpeechView(Context context) {
        this(context, null);
    }

    public SpeechView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeechView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SpeechView);
        // The defaults are 2 circles, a step of 2, a minimum of 40dp, a maximum of 200dp and
        // black.
        circleNum = typedArray.getInt(1, 2);
        step = typedArray.getInt(4, 2);
        minRadius = typedArray.getDimensionPixelSize(3, CommonUtils.dpToPx(40.0F));
        circleColor = typedArray.getColor(0, Color.BLACK);
        maxRadius = typedArray.getDimensionPixelSize(2, CommonUtils.dpToPx(200.0F));
        xOffset = typedArray.getDimensionPixelSize(5, 0);
        yOffset = typedArray.getDimensionPixelSize(6, 0);
        typedArray.recycle();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stopped) {
            return;
        }
        synchronized (circles) {
            for (int i = 0; i < circles.size(); i++) {
                SpeechCircle circle = circles.get(i);
                paint.setColor(circle.getColor());
                // Alpha falls linearly from 255 at 0 to 0 at maxRadius. Example: with maxRadius
                // 400 and current 200, 255 − 0.6375 × 200 = 127.5, which becomes 127.
                int alpha = (int) (255 - (255 / (double) maxRadius) * circle.getCurrent());
                paint.setAlpha(alpha);
                // The drawn radius is half of current, so the min and max values act as diameters.
                // The centre is shifted by the x and y offsets.
                canvas.drawCircle(getWidth() / 2 + xOffset, getHeight() / 2 + yOffset, circle.getCurrent() / 2, paint);
                circle.setCurrent(circle.getCurrent() + step);
                // Once past its band's max, a circle restarts at its band's min, so each circle
                // cycles within its own band.
                if (circle.getCurrent() > circle.getMax()) {
                    circle.setCurrent(circle.getMin());
                }
                circles.set(i, circle);
            }
        }
        // Invalidating from onDraw requests a new frame on every draw, so growth speed follows the
        // frame rate. Example: a step of 2 at 60 frames per second is 120 px per second.
        invalidate();
    }

    /**
     * circleNum, the minimum and the color take effect at the next start. step, the offsets and
     * maxRadius (in the alpha formula) are read on every frame.
     */
    void setCircleNum(int circleNum) {
        this.circleNum = circleNum;
    }

    void setMixCircle(int minCircle) {
        this.minRadius = minCircle;
    }

    void setMaxCircle(int maxCircle) {
        this.maxRadius = maxCircle;
    }

    void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    void setStep(int step) {
        this.step = step;
    }

    void setxOff(int xOff) {
        this.xOffset = xOff;
    }

    void setyOff(int yOff) {
        this.yOffset = yOff;
    }

    public void start() {
        stopped = false;
        synchronized (circles) {
            circles.clear();
            int range = this.maxRadius - this.minRadius;
            for (int i = 0; i < circleNum; i++) {
                // Example: min 40, max 200 and 2 circles give a range of 160 in bands of 80, so
                // the circles cycle over 40–120 and 120–200. Integer division drops any remainder:
                // a range of 100 over 3 circles gives bands of 33.
                SpeechCircle circle = new SpeechCircle(circleColor, range / circleNum * (i + 1) + minRadius, range / circleNum * i + minRadius);
                circles.add(circle);
            }
        }
        // postInvalidate lets start be called from any thread.
        postInvalidate();
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Holds one circle's color, its size band and its current size, which starts at the band's
     * min.
     */
    private static class SpeechCircle {
        private int color;
        private int max;
        private int min;
        private int current;

        SpeechCircle(@ColorInt int color, int max, int min) {
            this.color = color;
            this.max = max;
            this.min = min;
            this.current = min;
        }

        @ColorInt
        int getColor() {
            return color;
        }

        int getMax() {
            return max;
        }

        int getCurrent() {
            return current;
        }

        void setCurrent(int current) {
            this.current = current;
        }

        int getMin() {
            return min;
        }

    }
}
