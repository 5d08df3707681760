/*
 * Shows a transient audio-mode banner that slides in after a delay and slides out after a set
 * time, with a close button that dismisses it at once. Its views are bound lazily from a ViewStub
 * on first use. All timing goes through the caller's Handler using two string tokens, one for the
 * pending display and one for the pending dismissal. Every scheduling call first cancels both, so
 * only the latest request stays pending.
 */
package com.baidu.hi.common.chat.viewstub;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;

public class AudioModeView implements AudioModeStub {

    private ViewStub modeStub;
    View modeContainer;
    private ImageView closeButton;
    ImageView modeIcon;
    TextView modeText;

    /**
     * Schedules the banner to hide at the current uptime plus the delay. Both pending tokens are
     * cancelled first, so a display still waiting to run is dropped as well. A null handler
     * schedules nothing.
     */
    public void dismissAfter(final Activity activity, Handler handler, final long delay) {
        cancelPending(handler);
        if (handler != null) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Hiding is skipped when the container is missing or already GONE.
                    if (modeContainer != null && modeContainer.getVisibility() != View.GONE) {
                        modeContainer.setVisibility(View.GONE);
                        modeContainer.clearAnimation();
                        Animation slideOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_out);
                        modeContainer.startAnimation(slideOut);
                    }
                }
            }, "audioDismiss", SystemClock.uptimeMillis() + delay);
        }
    }


    /**
     * Finds and inflates the stub once, then keeps the reference so later calls skip the lookup.
     * When the stub is not in the activity, the views are looked up directly, and that lookup
     * repeats on every call because modeStub stays null. The close listener is reattached on each
     * call.
     */
    private void bindViews(final Activity activity, final Handler handler) {
        if (modeStub == null) {
            modeStub = (ViewStub) activity.findViewById(R.id.chat_audio_mode_stub);
            if (modeStub != null) {
                View inflated = modeStub.inflate();
                modeContainer = inflated.findViewById(R.id.chat_audio_mode_container);
                closeButton = (ImageView) inflated.findViewById(R.id.chat_audio_mode_close);
                modeIcon = (ImageView) inflated.findViewById(R.id.chat_audio_mode_icon);
                modeText = (TextView) inflated.findViewById(R.id.chat_audio_mode_text);
            } else {
                modeContainer = activity.findViewById(R.id.chat_audio_mode_container);
                closeButton = (ImageView) activity.findViewById(R.id.chat_audio_mode_close);
                modeIcon = (ImageView) activity.findViewById(R.id.chat_audio_mode_icon);
                modeText = (TextView) activity.findViewById(R.id.chat_audio_mode_text);
            }
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAfter(activity, handler, 0);
                }
            });
        }
    }

    /**
     * removeCallbacksAndMessages matches tokens by identity. Identical string literals are
     * interned, so these are the same objects passed to postAtTime.
     */
    private void cancelPending(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages("audioDisplay");
            handler.removeCallbacksAndMessages("audioDismiss");
        }
    }

    @Override
    public boolean isVisible() {
        // Counts as visible when the container is shown on screen or merely set to VISIBLE.
        return modeContainer != null && (modeContainer.isShown() || modeContainer.getVisibility() == View.VISIBLE);
    }

    @Override
    public void show(final Activity activity, final Handler handler, final long delay, final int iconRes, final int titleRes,
                     final int timeMillis) {
        // Views are bound even with a null handler, but nothing is displayed without one.
        bindViews(activity, handler);
        cancelPending(handler);
        if (handler != null) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (modeContainer != null) {
                        modeContainer.setVisibility(View.VISIBLE);
                        modeIcon.setImageResource(iconRes);
                        modeText.setText(titleRes);
                        modeContainer.clearAnimation();
                        Animation slideIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_in);
                        modeContainer.startAnimation(slideIn);
                        handler.removeCallbacksAndMessages("audioDismiss");
                        // A non-positive duration falls back to 2000 ms; for example, timeMillis 0
                        // hides the banner two seconds after it appears.
                        dismissAfter(activity, handler, timeMillis > 0 ? timeMillis : 2000);
                    }
                }
            }, "audioDisplay", SystemClock.uptimeMillis() + delay);
        }
    }


}
