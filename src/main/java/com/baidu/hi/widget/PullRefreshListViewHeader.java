/*
 * Draws the pull header as an outer LinearLayout holding one inflated container whose layout
 * height is the visible height, starting at 0, with gravity BOTTOM placing it at the outer
 * layout's bottom. setState swaps the icon and tip for PullRefreshHelper's NORMAL, READY and
 * REFRESHING states: an upright arrow, an arrow turned 180 degrees, or a spinning progress image.
 * The NORMAL tip can be replaced through setPullTip, and callers grow or shrink the header through
 * setVisiableHeight.
 */
package com.baidu.hi.widget;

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
import android.widget.TextView;

import com.baidu.hi.R;

/**
 * The header that a pull stretches out above a list: an arrow and a tip while pulling, a spinner
 * while refreshing.
 */
public class PullRefreshListViewHeader extends LinearLayout {

    private LinearLayout container;
    private ImageView progressBar;
    private TextView tipView;
    private RotateAnimation spinAnimation;
    /**
     * Tip shown in the NORMAL state.
     */
    private int pullTipRes = R.string.pull_normal;
    /**
     * -1 so that the first setState call always applies.
     */
    private int state = -1;

    public PullRefreshListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    public PullRefreshListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Height 0 keeps the header hidden until setVisiableHeight grows it.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pull_refresh_list_view_header, null);
        addView(container, layoutParams);
        setGravity(Gravity.BOTTOM);
        progressBar = (ImageView) findViewById(R.id.xlistview_header_progressbar);
        tipView = (TextView) findViewById(R.id.xlistview_header_hint);
        // One turn a second about the image's centre, repeated without end at even speed; started
        // only in the REFRESHING state.
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(1000L);
        spinAnimation.setRepeatMode(Animation.RESTART);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());
        setState(PullRefreshHelper.STATE_NORMAL);
    }

    /**
     * @param tipRes the text shown while pulling
     */
    public void setPullTip(int tipRes) {
        pullTipRes = tipRes;
        // Shown at once only in the NORMAL state; otherwise it appears on the next return to
        // NORMAL.
        if (state == PullRefreshHelper.STATE_NORMAL) {
            tipView.setText(tipRes);
        }
    }

    public void setBg(int color) {
        container.setBackgroundColor(color);
    }

    public void setState(int newState) {
        // Repeating the current state does nothing, so the spinner is not restarted.
        if (newState == state) {
            return;
        }
        state = newState;
        switch (newState) {
            case PullRefreshHelper.STATE_READY:
                progressBar.clearAnimation();
                progressBar.setImageResource(R.drawable.arrow);
                progressBar.setRotation(180);
                tipView.setText(R.string.pull_ready);
                break;
            case PullRefreshHelper.STATE_REFRESHING:
                progressBar.setRotation(0);
                progressBar.setImageResource(R.drawable.conversation_progress);
                progressBar.startAnimation(spinAnimation);
                tipView.setText(R.string.pull_refreshing);
                break;
            // Any state other than READY and REFRESHING is drawn as NORMAL.
            default:
                progressBar.clearAnimation();
                progressBar.setRotation(0);
                progressBar.setImageResource(R.drawable.arrow);
                tipView.setText(pullTipRes);
                break;
        }
    }

    public int getState() {
        return state;
    }

    public void setVisiableHeight(int height) {
        // Negative heights clamp to 0.
        if (height < 0) {
            height = 0;
        }
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        // Returns the height set last through the layout params, not the measured one.
        return container.getLayoutParams().height;
    }

    View getContent() {
        return findViewById(R.id.xlistview_header_content);
    }
}
