/*
 * Lazily builds one shared executor for all transactions and rebuilds it when it is found shut
 * down or terminated. This lets execute keep working after finalize has shut the pool down.
 */
package com.baidu.hi.plugin.logcenter.transaction;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TransactionThreadPool {

    private static ExecutorService logCenterThreadPool = null;

    private static void initSessionThreadPool(){
        if (logCenterThreadPool == null || logCenterThreadPool.isShutdown() || logCenterThreadPool.isTerminated()) {
            // With one core thread and a 1000-slot queue, tasks run one at a time until 1000 are
            // waiting. Only then do extra threads start, up to 1000, and beyond that DiscardPolicy
            // silently drops further tasks.
            logCenterThreadPool = new ThreadPoolExecutor(1, 1000, Integer.MAX_VALUE, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(1000), new ThreadPoolExecutor.DiscardPolicy());
        }
    }

    public static void execute(Runnable runnable) {
        initSessionThreadPool();
        logCenterThreadPool.execute(runnable);
    }

    @Override
    protected void finalize() throws Throwable {
        if (logCenterThreadPool != null) {
            logCenterThreadPool.shutdown();
        }
        super.finalize();
    }
}
