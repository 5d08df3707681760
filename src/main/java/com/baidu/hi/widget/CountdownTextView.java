/*
 * Counts down in whole seconds by using its own text as a format string for the remaining seconds.
 * startCountdown captures the format, stores the callback and seconds, and makes a click end the
 * countdown early. It posts nothing, so tick must be called to begin. Each tick shows the value
 * and posts a one-second runnable, which decrements and either ticks again or finishes at 1.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 以当前文本为格式串、每秒刷新一次的倒计时 TextView
 */
@SuppressLint("AppCompatCustomView")
public class CountdownTextView extends TextView {
    /**
     * Shared by the click handler, tick and the posted runnable. pendingTick holds the last posted
     * runnable so that a restart can remove it.
     */
    CountdownCallback callback;
    String countdownFormat;
    boolean stopped;
    int remainingSeconds;
    Runnable pendingTick;

    public CountdownTextView(Context context) {
        super(context);
    }

    public CountdownTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startCountdown(@NonNull CountdownCallback callback, @IntRange(from = 1, to = 300) int seconds) {
        // If the text is empty, the format from the previous countdown is kept.
        CharSequence charSequence = getText();
        if(!TextUtils.isEmpty(charSequence)) {
            countdownFormat = charSequence.toString();
        }
        this.callback = callback;
        remainingSeconds = seconds;
        stopped = false;
        removeCallbacks(pendingTick);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopped = true;
                CountdownTextView.this.callback.onCountdownFinish();
            }
        });
    }

    public void tick() {
        if (callback == null) {
            throw new IllegalArgumentException("countdown need callback when end of countdown");
        }

        // For example, with format "%ds" and 60 remaining, the view shows "60s".
        setText(String.format(countdownFormat, remainingSeconds));
        postDelayed(pendingTick = new Runnable() {
            @Override
            public void run() {
                // Once stopped, every pending tick is ignored; startCountdown drops the pending one.
                if (stopped) return;
                // With 3 seconds, the view shows 3, then 2, then 1; on reaching 1 it removes the
                // click listener and calls the callback. The display never goes below 1, and the
                // callback fires seconds − 1 seconds after the first tick, or after 1 second when
                // seconds is 1.
                remainingSeconds--;
                if (remainingSeconds <= 1) {
                    remainingSeconds = 1;
                    setText(String.format(countdownFormat, remainingSeconds));
                    // Removing the click listener keeps a later click from calling the callback a
                    // second time.
                    setOnClickListener(null);
                    callback.onCountdownFinish();
                } else {
                    tick();
                }
            }
        }, 1000);
    }

    public void stopCountdown() {
        // Only sets the flag, so the pending runnable returns without acting. The click listener
        // set by startCountdown is left in place.
        stopped = true;
    }

    public interface CountdownCallback {
        void onCountdownFinish();
    }
}
