/*
 * Runs a runnable once through ThreadPoolManager after a delay and keeps the future so cancel()
 * can stop it; a null runnable schedules nothing.
 */
package com.baidu.hi.utils;

import java.util.concurrent.ScheduledFuture;

public class DelayedTask {
    private ScheduledFuture future;

    public DelayedTask(Runnable runnable) {
        this(runnable, 200);
    }

    public DelayedTask(Runnable runnable, int delayMillis) {
        // On two cores or fewer, or with a non-positive delay, 500 ms is used.
        if (CommonUtils.getNumCores() <= 2 || delayMillis <= 0) {
            delayMillis = 500;
        }
        if (runnable != null) {
            future = ThreadPoolManager.getInstance().addDelayTask(runnable, delayMillis);
        }
    }

    public void cancel() {
        if (future != null) {
            future.cancel(true);
        }
    }
}
