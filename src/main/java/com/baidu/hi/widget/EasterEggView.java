/*
 * Drops copies of one drawable down the screen as an overlay. startAnimation posts to the view's
 * queue, so reset runs after pending layout. reset adds eggCount EggView children above the top
 * edge and builds a TimeAnimator. On every frame it moves each EggView down in proportion to the
 * frame time. setEggNum and setEggDrawable must be called first. setAnimFinish decides whether
 * eggs that reach the bottom restart or stay put.
 */
package com.baidu.hi.widget;

import android.animation.TimeAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.hi.utils.ImageLoader2;

import java.util.Random;

/**
 * 彩蛋下落动画的view
 */
public class EasterEggView extends FrameLayout {

    private int eggCount;
    TimeAnimator animator;
    boolean animFinished = false;

    private Drawable eggDrawable;

    private final Random random = new Random();

    private final int screenHeight = ImageLoader2.getInstance().getScreenHeight();

    public EasterEggView(Context context, AttributeSet attrs){
        super(context, attrs);
        // The listener returns false, so it consumes no touches.
        setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return  false;
            }
        });
    }

    /**
     * Linear interpolation. For example, with a 160, b 100 and by 0.25, the result is 145.
     */
    float lerp(float a, float b, float by) {
        return a + by * (b - a);
    }

    private float randomBetween(float startValue, float endValue) {
        return lerp(startValue, endValue, random.nextFloat());
    }

    public void setEggNum(int numberOfEggs) {
        this.eggCount = numberOfEggs;
    }

    public void setEggDrawable(Drawable eggDrawable) {
        this.eggDrawable = eggDrawable;
    }

    public void startAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                reset();
                animator.start();
            }
        });
    }

    @SuppressLint("NewApi")
    void reset() {
        ViewGroup.LayoutParams flb = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < eggCount; i++) {

            EggView eggView = new EggView(getContext(), null, eggDrawable);
            addView(eggView, flb);

            // Squaring the index fraction spreads speeds unevenly. With 10 eggs, egg 5 gets 0.25
            // and speed 145, falling between the first egg's 160 and the floor of 100.
            float percent = (float) i / eggCount;
            percent *= percent;
            float size = lerp(160, 100, percent);

            // Eggs start at x from 0 to screen width minus 100, and y from −screenHeight to −100.
            // This staggers when they come into view.
            float startX = randomBetween(0, ImageLoader2.getInstance().getScreenWidth() - 100);
            // y轴起始位置
            float startY = -randomBetween(100, screenHeight);

            eggView.setup(startX, startY, percent, size, ImageLoader2.getInstance().getScreenHeight());
        }
        // The previous animator is cancelled before being replaced, so its listener stops moving
        // eggs.
        if (animator != null) {
            animator.cancel();
        }

        animator = new TimeAnimator();
        animator.setTimeListener( new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator anim, long totalTime, long deltaTime) {
                // 按本帧时间间隔计算下落距离
                float fallDistance = deltaTime / 200.f;
                for (int i = 0 ; i < getChildCount() ; ++i) {
                    View c = getChildAt(i);
                    if (c instanceof EggView) {
                        ((EggView) c).fall(fallDistance);
                    }
                }
            }
        });
    }

    public void stopAnim() {
        if ( animator != null && animator.isRunning() ) {
            animator.cancel();
        }
    }

    public void setAnimFinish(boolean finished) {
        animFinished = finished;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ( animator != null && animator.isRunning() ) {
            animator.cancel();
        }

        System.gc();
    }

    /**
     * Reporting the view as opaque tells the framework it covers its whole area when drawing.
     */
    @Override
    public boolean isOpaque() {
        return true;
    }

    @SuppressLint("AppCompatCustomView")
    public class EggView extends ImageView {
        /**
         * progress sets the scale, speed multiplies each frame's fall distance, and targetY is the
         * start y that eggs return to.
         */
        float progress;
        float speed;
        float targetY;
        final Drawable imageDrawable;
        private float fallLimit = 0;

        EggView(Context context, AttributeSet attrs, Drawable imageDrawable){
            super(context, attrs);

            this.imageDrawable = imageDrawable;
            setImageDrawable(imageDrawable);
        }

        void setup(float startX, float startY, float progress, float speed, float height) {
            this.progress = progress;
            this.speed = speed;
            this.targetY = startY;
            this.fallLimit = height;
            // Scale runs from 0.8 to 0.9 with progress; progress 0.25 gives 0.825.
            float scale   = lerp(0.8f, 0.9f, progress);
            setScaleX(scale);
            setScaleY(scale);
            setX(startX);
            setY(startY);
        }

        void fall(float elapsed) {
            // 动画结束后越界的彩蛋不再移动；未结束时掉到底部则回到起始位置
            if ( (animFinished && (getY() >= fallLimit)) || (animFinished && (getY() <= -200)) ) {
            }

            else if ((!animFinished) && (getY() >= fallLimit)) {
                setY(targetY);
            }
            else {
                // For example, a 16 ms frame gives elapsed 16/200 = 0.08, so an egg with speed 145
                // moves 11.6 px.
                setY(getY() + elapsed * speed);
            }
        }

    }
}
