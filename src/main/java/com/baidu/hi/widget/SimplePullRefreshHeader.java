/*
 * A pull-to-refresh header or footer that inflates one of two layouts into a container whose
 * height its owner sets directly. It spins a progress image only while in the refreshing state.
 * The owner calls setVisiableHeight as the pull distance changes and setState as the refresh state
 * changes.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.hi.R;

public class SimplePullRefreshHeader extends LinearLayout {

    // 记录当前状态
    private int mState = 0;

    private LinearLayout headerContainer;

    private ImageView progressBar;
    private RotateAnimation spinAnimation;

    /**
     * This must be set before initView runs, because it chooses which layout is inflated. The
     * attribute constructor leaves it false, so instances created from XML are always headers.
     */
    private boolean isFooter;

    public SimplePullRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SimplePullRefreshHeader(Context context, boolean isFooter) {
        super(context);
        this.isFooter = isFooter;
        initView(context);
    }

    private void initView(Context context) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // The layout is inflated without a parent and added with LinearLayout params, which lets
        // setVisiableHeight cast its LayoutParams to this class's LayoutParams.
        headerContainer = (LinearLayout) LayoutInflater.from(context).inflate(
                isFooter ? R.layout.simple_pull_refresh_footer : R.layout.simple_pull_refresh_header, null);
        addView(headerContainer, layoutParams);
        // Aligns the container to the bottom edge of this layout.
        setGravity(Gravity.BOTTOM);

        progressBar = (ImageView) findViewById(R.id.simple_header_progressbar);
        // Pivots at 0.5 relative to self spin the image about its own centre. It makes one full
        // turn per 1000 ms at constant speed, repeating indefinitely.
        spinAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(1000L);
        spinAnimation.setRepeatMode(RotateAnimation.RESTART);
        spinAnimation.setRepeatCount(RotateAnimation.INFINITE);

        LinearInterpolator lin = new LinearInterpolator();
        spinAnimation.setInterpolator(lin);
    }

    public void setState(int state) {
        // Repeating the current state returns early, so the spin is not restarted. Because mState
        // starts at 0, a first setState(0) leaves the progress image as it was inflated.
        if (state == mState) {
            return;
        }

        // 1: 刷新中，其余状态隐藏进度
        if (state == 1) {
            progressBar.startAnimation(spinAnimation);
            progressBar.setVisibility(View.VISIBLE);

        } else {
            progressBar.clearAnimation();
            progressBar.setVisibility(View.INVISIBLE);
        }

        mState = state;
    }

    public void setVisiableHeight(int height) {
        // Negative heights are clamped to 0. Negative LayoutParams heights are the MATCH_PARENT
        // and WRAP_CONTENT constants and would not act as sizes.
        if (height < 0) {
            height = 0;
        }
        LayoutParams lp = (LayoutParams) headerContainer.getLayoutParams();
        lp.height = height;
        headerContainer.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        // Returns the laid-out height, which lags behind setVisiableHeight until the next layout
        // pass.
        return headerContainer.getHeight();
    }

    public void setBg(int color) {
        headerContainer.setBackgroundColor(color);
    }
}
