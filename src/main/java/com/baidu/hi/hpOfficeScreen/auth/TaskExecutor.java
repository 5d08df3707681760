/*
 * Provides one lazily created, process-wide cached thread pool for running Runnables.
 */
package com.baidu.hi.hpOfficeScreen.auth;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    /**
     * volatile makes sure other threads see a fully built instance in the double-checked lock
     * below.
     */
    private volatile static TaskExecutor instance;
    private ExecutorService executor;

    private TaskExecutor(){
        super();
        init();
    }

    private void init() {
        // A cached pool starts threads as needed and reuses idle ones, with no upper bound.
        executor = Executors.newCachedThreadPool();
    }

    public static TaskExecutor getInstance(){
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        // If the executor is null, the runnable is dropped without notice.
        if(executor != null) {
            executor.execute(runnable);
        }
    }
}
