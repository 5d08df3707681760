/*
 * Runs a callback repeatedly on this handler's looper at a fixed period, anchored to the moment
 * start was called. start runs the callback at once, and cancel stops further ticks.
 */
package com.baidu.hi.voice.utils;

import android.os.Handler;
import android.os.SystemClock;

public class PeriodicHandler extends Handler {

    private long mInterval = 0;
    private long lastTickTime = 0;
    private boolean mRunning = false;

    private final Runnable mCallback;
    private final Runnable tickRunnable;

    public PeriodicHandler(Runnable runnable) {
        this.mCallback = runnable;
        this.tickRunnable = new TickRunnable();
    }

    public boolean start(long l) {
        if (l <= 0) {
            return false;
        }
        cancel();
        mInterval = l;
        lastTickTime = SystemClock.uptimeMillis();
        mRunning = true;

        tick();
        return true;
    }

    public void cancel() {
        removeCallbacks(tickRunnable);
        mRunning = false;
    }

    /**
     * Posts the next tick before running the callback, so the callback may call cancel. Late ticks
     * are skipped, not bunched: with a start at 1000 and an interval of 300, a tick handled at
     * 1950 finds 1600 and 1900 already past and posts 2200.
     */
    void tick() {
        if (mRunning) {
            long now = SystemClock.uptimeMillis();
            long next = lastTickTime + mInterval;
            while (now >= next) {
                next += mInterval;
            }
            postAtTime(tickRunnable, next);
            lastTickTime = next;
            mCallback.run();
        }
    }

    class TickRunnable implements Runnable {
        @Override
        public void run() {
            tick();
        }
    }
}
