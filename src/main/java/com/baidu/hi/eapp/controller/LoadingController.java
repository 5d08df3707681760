/*
 * Shows and hides a loading overlay in an Activity by posting tagged runnables on a Handler
 * supplied by the caller. show first binds the views, cancels any pending show or hide, then posts
 * a runnable that makes the overlay visible and sets its text. hide cancels the same pending work
 * and posts a runnable that hides the overlay with a slide-out animation; tapping the overlay also
 * calls hide. Because each call cancels the other's token first, only the most recent request
 * runs. With a null Handler, show only binds views and hide does nothing.
 */
package com.baidu.hi.eapp.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.baidu.hi.R;

public class LoadingController {
    private ViewStub loadingStub;
    View loadingView;
    TextView textView;
    /**
     * Cancels pending show and hide runnables by their tokens, so a quick show-then-hide cannot
     * run out of order.
     */
    private void removeMessages(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages("displaySetting");
            handler.removeCallbacksAndMessages("dismissSetting");
        }
    }
    public void hide(final Activity activity, Handler handler) {
        removeMessages(handler);
        if (handler != null) {
            // Posting at the current uptime runs the runnable as soon as the looper reaches it,
            // and the token lets removeMessages cancel it before then.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // The visibility check keeps a repeated hide from replaying the slide-out
                    // animation on an overlay that is already gone.
                    if (isVisible() && loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                        loadingView.clearAnimation();
                        Animation slideOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_out);
                        loadingView.startAnimation(slideOutAnimation);
                    }
                }
            }, "dismissSetting", SystemClock.uptimeMillis());
        }
    }
    private void bindViews(final Activity activity, final Handler handler) {
        // ViewStub.inflate removes the stub from the hierarchy, so the stub is looked up and
        // inflated only once per controller.
        if (loadingStub == null) {
            loadingStub = (ViewStub) activity.findViewById(R.id.common_loading_stub);
            if (loadingStub != null) {
                loadingView = loadingStub.inflate().findViewById(R.id.common_chat_loading_layout);
            }
        }

        // Fallback for when the stub has already been inflated elsewhere, which leaves only the
        // inflated layout to find by id.
        if (loadingView == null) {
            loadingView = activity.findViewById(R.id.common_chat_loading_layout);
        }

        if (loadingView != null) {
            textView = (TextView) loadingView.findViewById(R.id.loading_text);
            // The listener is set again on every show, each time capturing the latest Activity and
            // Handler.
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(activity, handler);
                }
            });
        }
    }
    public void show(final Activity activity, final Handler handler, final int textResId) {
        bindViews(activity, handler);
        removeMessages(handler);
        if (handler != null) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                        textView.setText(textResId);
                    }
                }
            }, "displaySetting", SystemClock.uptimeMillis());
        }
    }

    boolean isVisible() {
        // Either check counts: a VISIBLE flag on the overlay itself, or the overlay being shown in
        // the window.
        return loadingView != null && (loadingView.getVisibility() == View.VISIBLE || loadingView.isShown());
    }

}
