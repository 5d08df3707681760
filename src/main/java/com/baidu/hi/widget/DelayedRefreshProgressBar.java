/*
 * Spins its image endlessly about its centre whenever it is made visible, and clears the animation
 * when it is hidden. Both branches of the visible case build the same one-second linear rotation,
 * so every call with VISIBLE attaches a fresh animation that starts again from zero degrees.
 * Because no start time is set, setAnimation lets the rotation begin on the next frame the view
 * draws.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 设为可见时播放旋转动画的进度条
 */
@SuppressLint("AppCompatCustomView")
public class DelayedRefreshProgressBar extends ImageView {

    /*
     * 判断动画是否开始
     */
    private boolean animationStarted = false;

    public DelayedRefreshProgressBar(Context context) {
        super(context);
    }

    public DelayedRefreshProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayedRefreshProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVisibility(int visibility) {
        if(visibility == View.VISIBLE) {
            if(getAnimation() == null && !animationStarted) {
                AnimationSet set = new AnimationSet(true);

                // Pivots are relative to the view's own size (0.5, 0.5), so the image turns about
                // its centre.
                RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                // One full turn per 1000 ms, restarting endlessly with no easing.
                rotate.setDuration(1 * 1000);
                rotate.setRepeatMode(Animation.RESTART);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setInterpolator(new LinearInterpolator());
                set.addAnimation(rotate);
                setAnimation(set);
                animationStarted = true;
            } else {
                AnimationSet set = new AnimationSet(true);
                RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1 * 1000);
                rotate.setRepeatMode(Animation.RESTART);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setInterpolator(new LinearInterpolator());
                set.addAnimation(rotate);
                setAnimation(set);
                animationStarted = true;
            }
        } else {
            // GONE and INVISIBLE both clear the animation. The base visibility change is applied
            // after the animation is updated.
            if(getAnimation() != null) {
                clearAnimation();
            }
        }
        super.setVisibility(visibility);
    }
}
