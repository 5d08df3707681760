/*
 * Drives a tappable banner that slides in after a delay and dismisses itself, using tokened
 * runnables on a Handler supplied by the caller. show binds the stub-inflated view, cancels
 * pending display and dismiss work, and schedules the slide-in at uptime plus delay. Once it has
 * run, the slide-in schedules its own hide two seconds later. Tapping the banner logs a report,
 * notifies the OnHideListener, and hides it at once. A null Handler turns show and hide into
 * no-ops, apart from binding views.
 */
package com.baidu.hi.eapp.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.baidu.hi.R;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.utils.LogReporter;

public class RacallController {
    private ViewStub racallStub;
    View racallView;
    /**
     * Notified only when the user taps the banner, not when the automatic two-second hide runs.
     */
    final OnHideListener loadingHolder;

    public interface OnHideListener {
        void onHide();
    }

    public RacallController(OnHideListener holder) {
        loadingHolder = holder;
    }

    private void removeMessages(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages("display");
            handler.removeCallbacksAndMessages("dismiss");
        }
    }
    /**
     * delay is in milliseconds and is added to the current uptime. A later show or hide cancels
     * this request before it fires.
     */
    public void hide(final Activity activity, Handler handler, long delay) {
        removeMessages(handler);
        if (handler != null) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Hides and animates only a banner that is currently VISIBLE, so repeated
                    // hides do nothing.
                    if (racallView !=null && racallView.getVisibility() == View.VISIBLE) {
                        racallView.setVisibility(View.GONE);
                        racallView.clearAnimation();
                        Animation slideOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_out);
                        racallView.startAnimation(slideOutAnimation);
                    }
                }
            }, "dismiss", SystemClock.uptimeMillis() + delay);
        }
    }
    private void bindViews(final Activity activity, final Handler handler) {
        if (racallStub == null) {
            // Looked up once, because inflate replaces the stub in the hierarchy. Later calls use
            // the inflated view or the fallback lookup below.
            racallStub = (ViewStub) activity.findViewById(R.id.eapp_hide_racall);
            if (racallStub != null) {
                racallView = racallStub.inflate().findViewById(R.id.container);
            }
        }
        if (racallView == null) {
            racallView = activity.findViewById(R.id.container);
        }

        if (racallView != null) {
            racallView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Report is sent before the listener and hide, so it is logged even if the
                    // listener throws.
                    EappReport report = new EappReport(13);
                    LogReporter.getInstance().reportLogDirect(report);
                    loadingHolder.onHide();
                    // A zero delay schedules the dismiss at the current uptime, so it runs on the
                    // next pass of the looper.
                    hide(activity, handler, 0);
                }
            });
        }
    }

    public void show(final Activity activity, final Handler handler, long delay) {
        bindViews(activity, handler);
        removeMessages(handler);
        if (handler != null) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (racallView != null) {
                        racallView.setVisibility(View.VISIBLE);
                        racallView.clearAnimation();
                        Animation slideInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_in);
                        racallView.startAnimation(slideInAnimation);
                        // Any pending dismiss is cleared first, so the auto-hide is the only one
                        // left. hide then clears both tokens again before posting.
                        handler.removeCallbacksAndMessages("dismiss");
                        // Auto-dismiss: for example, show with delay 500 makes the banner appear
                        // after 500 ms and slide out about 2500 ms after the call.
                        hide(activity,handler, 2000);
                    }
                }
            }, "display", SystemClock.uptimeMillis() + delay);
        }
    }

}
