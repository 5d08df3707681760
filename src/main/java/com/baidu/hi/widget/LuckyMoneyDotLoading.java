/*
 * Draws three dots spaced evenly across the view as a loading indicator; one dot pulses while the
 * others keep a fixed radius. startLoadingAnim stops any prior animator and starts a linear 0-to-1
 * ValueAnimator of 500 ms that repeats forever. Each frame updates the active dot's scale and
 * redraws, and each repeat moves the highlight to the next dot. Detaching stops the animation and
 * resets the state; reattaching restarts it only if it had been started before.
 */
package com.baidu.hi.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class LuckyMoneyDotLoading extends View {

    private Paint mPaint;
    private float measuredWidth = 0;
    private float measuredHeight = 0;

    private ValueAnimator animator;
    private float dotScale = 1;
    /**
     * Increases on each repeat; only its value mod 3 is used to pick the active dot.
     */
    private int dotIndex = 0;

    public LuckyMoneyDotLoading(Context context) {
        this(context, null);
    }

    public LuckyMoneyDotLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LuckyMoneyDotLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public void startLoadingAnim() {
        // Cancelling first keeps two animators from driving the same fields.
        stopAnim();

        createAnimator(0.0f, 1.0f, 500);
    }

    private void stopAnim() {
        if (animator != null) {
            clearAnimation();
            animator.setRepeatCount(0);
            animator.cancel();
            animator.end();

            int duration = resetState();
            if (duration == 0) {
                animator.setRepeatCount(0);
                animator.cancel();
                animator.end();
            }
        }
    }
    
    private int getRepeatMode() {
        return ValueAnimator.RESTART;
    }
    
    private int getRepeatCount() {
        return ValueAnimator.INFINITE;
    }
    
    private void prepareAnimation() {
    }

    private ValueAnimator createAnimator(float value, float toValue, long duration) {
        animator = ValueAnimator.ofFloat(value, toValue);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(getRepeatCount());
        if (ValueAnimator.RESTART == getRepeatMode()) {
            animator.setRepeatMode(ValueAnimator.RESTART);
        } else if (ValueAnimator.REVERSE == getRepeatMode()) {
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                updateDotScale(animation);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                // Runs once per 500 ms cycle, so the highlight steps 0, 1, 2, 0 and so on.
                advanceDot(animation);
            }
        });

        if (!animator.isRunning()) {
            prepareAnimation();
            animator.start();
        }
        return animator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each dot gets one third of the width and is centered in it. Example: width 90 puts the
        // centers at 15, 45 and 75, all at half the height.
        float dotSpace = measuredWidth / 3;
        for (int i = 0; i < 3; i++) {
            if (i == dotIndex % 3) {
                // Only the active dot is scaled; during a cycle its radius goes from 1.2 (the 0.2
                // floor times 6) to 6, while the others stay at 6.
                canvas.drawCircle(i * dotSpace + dotSpace / 2, measuredHeight / 2, dotScale * 6, mPaint);
            } else {
                canvas.drawCircle(i * dotSpace + dotSpace / 2, measuredHeight / 2, 6, mPaint);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // animator is non-null only after startLoadingAnim, so a view that was never started stays
        // still when attached.
        if (animator != null) {
            startLoadingAnim();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#e04729"));
    }

    public void setViewColor(int color) {
        // postInvalidate lets this be called off the UI thread.
        mPaint.setColor(color);
        postInvalidate();
    }

    void advanceDot(Animator animation) {
        dotIndex++;
    }

    void updateDotScale(ValueAnimator animation) {
        dotScale = (float) animation.getAnimatedValue();
        // Floor so that, while animating, the active dot never shrinks below one fifth of its
        // normal size.
        if(dotScale < 0.2) {
            dotScale = 0.2f;
        }
        invalidate();
    }

    /**
     * Sets scale 0 and index 0, so until updates resume the first dot is drawn with radius 0;
     * always returns 0.
     */
    private int resetState() {
        int duration = 0;
        // reset motion variable here
        dotScale = 0.0f;
        dotIndex = 0;
        return duration;
    }

}
