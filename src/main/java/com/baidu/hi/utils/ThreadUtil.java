/*
 * An eagerly created singleton that sends tasks either to the shared ThreadPoolManager or to a
 * Handler on the main looper.
 */
package com.baidu.hi.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 后台执行和主线程延迟执行的入口。
 */
public class ThreadUtil {

    private static final ThreadUtil INSTANCE = new ThreadUtil();

    /**
     * Bound to the main looper, so posted tasks run on the main thread whatever thread calls post;
     * a delay of 0 still runs later, not inline.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    public static ThreadUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 在后台线程池执行
     */
    public void execute(Runnable task) {
        ThreadPoolManager.getInstance().execute(task);
    }

    /**
     * delayMillis 毫秒后在主线程执行
     */
    public void post(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }
}
