/*
 * Header for a pull-to-refresh list that shows an icon and a status line for each RefreshCallback
 * state. The caller drives it: pullToRefresh flips the arrow, refreshing swaps in a spinning
 * progress icon, onRefreshComplete stops the spin and shows a finished icon, and reset returns to
 * the arrow and normal text. The constructor calls reset, so a new view starts in that state.
 */
package com.baidu.hi.task.views.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.widget.list.RefreshCallback;

public class PullView extends FrameLayout implements RefreshCallback {

    private final RotateAnimation spinAnimation;
    
    private final Animation flipAnimation;
    
    private final ImageView progressIcon;

    private final TextView statusText;

    public PullView(Context context) {
        this(context, null);
    }

    public PullView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final View root = View.inflate(context, R.layout.pull_refresh_view, null);
        addView(root);

        // One full turn per second about the icon centre, repeated without end at constant speed
        // until cleared.
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(1000);
        spinAnimation.setRepeatMode(Animation.RESTART);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());

        flipAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setDuration(180);
        // Fill after keeps the arrow turned 180 degrees once the flip ends, until reset clears it.
        flipAnimation.setFillAfter(true);

        progressIcon = (ImageView) root.findViewById(R.id.xlistview_header_progressbar);
        statusText = (TextView) root.findViewById(R.id.text_alert);

        reset();
    }
    
    @Override
    public void reset() {
        // Clearing the animation also undoes the held flip before the arrow image returns.
        progressIcon.clearAnimation();
        statusText.setText(R.string.pull_normal);
        progressIcon.setImageResource(R.drawable.arrow);
    }

    @Override
    public void refreshing() {
        progressIcon.setImageResource(R.drawable.conversation_progress);
        progressIcon.startAnimation(spinAnimation);
        statusText.setText(R.string.pull_refreshing);
    }

    @Override
    public void onRefreshComplete() {
        // Stops the spin first so the finished icon is shown still.
        progressIcon.clearAnimation();
        progressIcon.setImageResource(R.drawable.finished);
        statusText.setText(R.string.pull_finished);
    }

    @Override
    public void releaseToRefresh() {

    }

    @Override
    public void pullToRefresh() {
        progressIcon.startAnimation(flipAnimation);
        statusText.setText(R.string.pull_ready);
    }

    @Override
    public void onPullMove(float x, float y) {

    }
}
