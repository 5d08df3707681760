/*
 * A collapsible strip used as a pull header or, when built with footer true, as a list footer. It
 * wraps an inflated content layout whose height parameter is set directly to show more or less of
 * it, bottom-aligned. It toggles a spinning progress image between its NORMAL and READY states.
 */
package com.baidu.hi.location.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.hi.baiduhilocationlib.R;

/**
 * Description: simple pull refreshing header.
 */
public class SimplePullRefreshHeader extends LinearLayout {


    public static final int NORMAL = 0;
    public static final int READY = 1;

    public int mState = NORMAL;// header's state. 0: normal 1: ready (progress shown)

    private boolean isFooter;

    private LinearLayout contentView;


    private ImageView progressBar;

    private RotateAnimation rotateAnimation;

    public SimplePullRefreshHeader(Context context, AttributeSet attributeSet) {
        // isFooter stays false here, so the header layout is used.
        super(context, attributeSet);

        initView(context);
    }

    public SimplePullRefreshHeader(Context context, boolean footer) {
        super(context);
        isFooter = footer;
        initView(context);
    }


    private void initView(Context context) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // Inflated with no parent, so the params given to addView below are the ones
        // setVisiableHeight later edits.
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(
                isFooter ? R.layout.location_simple_pull_refresh_footer :
                        R.layout.location_simple_pull_refresh_header, null);

        addView(contentView, layoutParams);
        setGravity(Gravity.BOTTOM);
        progressBar = (ImageView) findViewById(R.id.simple_header_progressbar);

        // One full turn per 1000 ms, linear and endless, started only in READY.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(linearInterpolator);
    }

    public void setState(int state) {
        // Repeating the current state does nothing. READY starts the spin and shows the image,
        // while any other value, not only NORMAL, stops it and hides the image but keeps its
        // space.
        if (state != mState) {
            if (state == READY) {
                progressBar.startAnimation(rotateAnimation);
                progressBar.setVisibility(View.VISIBLE);
            } else { // otherwise hide the progress bar
                progressBar.clearAnimation();
                progressBar.setVisibility(View.INVISIBLE);
            }
            mState = state;
        }
    }


    public void setVisiableHeight(int height) {
        // Negative heights clamp to 0; the cast holds because initView added the content with
        // LinearLayout params.
        if (height < 0) {
            height = 0;
        }
        LayoutParams layoutParams = (LayoutParams) contentView.getLayoutParams();
        layoutParams.height = height;
        contentView.setLayoutParams(layoutParams);
    }

    public int getVisiableHeight() {
        // Returns the height from the last layout pass, not a value just set.
        return contentView.getHeight();
    }

    public void setBg(int resColor) {
        // Takes a colour value, not a resource id.
        contentView.setBackgroundColor(resColor);
    }
}
