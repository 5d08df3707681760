/*
 * Submits a Runnable to the shared thread pool only if more than 3000 ms have passed since the
 * last accepted submission; calls inside that window are dropped, not queued.
 */
package com.baidu.hi.logic;

import com.baidu.hi.utils.ThreadPoolManager;

public class ThrottledRunner {
    private volatile static ThrottledRunner instance = null;
    /**
     * Starts at 0, so the first call always submits.
     */
    private static long lastRunTime = 0;

    public static ThrottledRunner getInstance() {
        if (instance == null) {
            synchronized (ThrottledRunner.class) {
                if (instance == null) {
                    instance = new ThrottledRunner();
                }
            }
        }
        return instance;
    }

    // 3秒内只提交一次任务
    public synchronized void runThrottled(Runnable runnable) {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastRunTime) > 3000) {
            ThreadPoolManager.getInstance().addTask(runnable);
            lastRunTime = currentTime;
        }
    }
}
