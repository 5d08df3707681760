/*
 * Contract for submitting runnables and exposing the backing ExecutorService.
 */
package com.baidu.hi.task2;

import java.util.concurrent.ExecutorService;

public interface TaskExecutor {
    void submitTask(final Runnable runnable);
    ExecutorService getExecutor();
}
