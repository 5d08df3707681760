/*
 * Debounces a refresh callback. The first post, or any forced post, runs it at once on the thread
 * pool; later posts go through two timers. Each post restarts a 1-second short timer, while a
 * 3-second long timer starts only if none is pending, so a steady stream of posts still runs the
 * callback within 3 seconds of the first. Whichever timer fires first cancels the other under the
 * lock and runs the latest callback. cancelAll clears both timers and re-arms immediate execution.
 */
package com.baidu.hi.task2;

import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 防抖：连续调用时，延迟调用
 */
public class DebounceTask {
    private final Timer shortTimer = new Timer();
    private final Timer longTimer = new Timer();

    private long longDelay = 3000;
    private long shortDelay = 1000;

    TimerTask shortTimerTask;
    TimerTask longTimerTask;

    /**
     * True until the first non-forced post claims it; cancelAll sets it back, so the next post
     * runs immediately.
     */
    final AtomicBoolean initialFlag = new AtomicBoolean(true);

    /**
     * Only the latest posted task is kept; a timer that fires runs whichever task was posted last.
     */
    private Runnable callback;

    /**
     * Guards both task fields; each timer task checks them again under it before running.
     */
    final Object lock = new Object();

    void logTime() {
        LogUtil.D("time----show", " time----show time = " + ServerTimeLogic.getInstance().getServerTime()
            + ", toString = " + toString());
    }

    public void cancelAll() {
        synchronized (lock) {
            try {
                if (shortTimerTask != null) {
                    shortTimerTask.cancel();
                    shortTimerTask = null;
                }
                if (longTimerTask != null) {
                    longTimerTask.cancel();
                    longTimerTask = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            initialFlag.set(true);
        }
    }

    void runCallback() {
        try {
            if (callback != null) {
                callback.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void scheduleTimers() {
        synchronized (lock) {
            // 短间隔
            if (shortTimerTask != null) {
                shortTimerTask.cancel();
                shortTimerTask = null;
            }
            shortTimerTask = new TimerTask() {
                @Override
                public void run() {
                    logTime();
                    // long-task 停止
                    synchronized (lock) {
                        // If a newer post replaced this task while it was starting, this stale run
                        // exits without calling back.
                        if (shortTimerTask != this) {
                            return;
                        }
                        shortTimerTask = null;
                        if (longTimerTask != null) {
                            longTimerTask.cancel();
                        }
                        longTimerTask = null;
                    }

                    // 执行任务
                    runCallback();
                }
            };
            shortTimer.schedule(shortTimerTask, shortDelay);

            // 长间隔
            if (longTimerTask == null) {
                longTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        logTime();
                        // short-task 停止
                        synchronized (lock) {
                            longTimerTask = null;
                            if (shortTimerTask != null) {
                                shortTimerTask.cancel();
                            }
                            shortTimerTask = null;
                        }

                        // 执行任务
                        runCallback();
                    }
                };
                longTimer.schedule(longTimerTask, longDelay);
            }
        }
    }

    // 每次有新内容，都会在短间隔后触发刷新
    // 如果有了新内容，仅在长间隔后触发刷新
    public void postCallback(Runnable task, final boolean force) {
        if (task == null) {
            return;
        }

        this.callback = task;

        // 判断是否初次执行, 根据配置执行相应的逻辑
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // compareAndSet lets only one non-forced post win the immediate first run, even
                // when several arrive at once.
                if (force || initialFlag.compareAndSet(true, false)) {
                    // 需要 sync 的场景下，立刻 sync
                    runCallback();
                } else {
                    scheduleTimers();
                }
            }
        });
    }
}
