/*
 * Runs background work on a set of pools sized from the CPU count and held by one eagerly built
 * instance. Each submit method tries its own primary pool first; on RejectedExecutionException it
 * tries the cached pool and then the fixed pool. Delayed and repeating tasks go to a separate
 * scheduled pool. restart shuts every pool down with shutdownNow and builds a fresh set, so
 * executor references obtained earlier point at stopped pools afterwards.
 */
package com.baidu.hi.utils;

import com.baidu.hi.task2.TaskExecutor;
import com.baidu.hi.task2.UiTaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager implements TaskExecutor, UiTaskRunner {

    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

    private ExecutorService sendCommandExecutor;

    private ExecutorService receiveCommandExecutor;

    private ExecutorService cachedExecutor;

    private ExecutorService fixedExecutor;

    private ScheduledExecutorService scheduledExecutor;

    private ExecutorService ioExecutor;


    private ThreadPoolManager() {
        init();
    }

    private void init() {
        //取得系统CPU个数
        int systemCore = Runtime.getRuntime().availableProcessors();

        createScheduledPool(systemCore);

        createExecutors(systemCore);
    }

    private void createScheduledPool(int systemCore) {
        int poolSize = 1;
        // Half the cores with a floor of one: 8 cores give 4 threads, while 1 or 2 cores give 1.
        if (systemCore > 2) {
            poolSize = systemCore / 2;
        }
        //初始化一个scheduled thread pool
        scheduledExecutor = Executors.newScheduledThreadPool(poolSize);
    }

    private void createExecutors(int systemCore) {
        //线程数不能超过核数
        int corePoolSize = systemCore;
        int maximumPoolSize = systemCore;
        long keepAliveTime = 0L;
        // Core and maximum sizes are equal and a SynchronousQueue holds no waiting tasks. Once all
        // systemCore threads are busy, execute throws RejectedExecutionException, which
        // executeWithFallback uses to move the task on.
        ioExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveTime,
                TimeUnit.MILLISECONDS,
                new SynchronousQueue<>());

        sendCommandExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveTime,
                TimeUnit.MILLISECONDS,
                new SynchronousQueue<>());

        receiveCommandExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveTime,
                TimeUnit.MILLISECONDS,
                new SynchronousQueue<>());

        //线程可以复用，可关闭, 超过核数可创建
        corePoolSize = 0;
        // Keeps no idle core threads, allows up to seven threads per core (4 cores allow 28), and
        // ends idle threads after 15 seconds; it also rejects when every thread is busy.
        maximumPoolSize = systemCore * 7;
        keepAliveTime = 15L;
        cachedExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                new SynchronousQueue<>());

        // Executors.newFixedThreadPool uses an unbounded queue, so while running, this last
        // fallback queues tasks instead of rejecting them.
        fixedExecutor = Executors.newFixedThreadPool(systemCore);
    }

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    /**
     * Shares the instance monitor with addDelayTask, addFixedRateTask and addTask; submitTask,
     * execute and addReceiveCommandTask do not synchronize on it.
     */
    public synchronized void restart() {
        shutdownScheduledPool();

        shutdownExecutors();

        //重新初始化
        init();
    }

    private void shutdownScheduledPool() {
        if (null != scheduledExecutor) {
            scheduledExecutor.shutdown();
            // shutdownNow interrupts running tasks and returns those never started, which are
            // dropped here; scheduled and periodic tasks stop as well.
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
        }
    }

    private void shutdownExecutors() {
        if (null != ioExecutor) {
            ioExecutor.shutdown();
            ioExecutor.shutdownNow();
            ioExecutor = null;
        }

        if (null != sendCommandExecutor) {
            sendCommandExecutor.shutdown();
            sendCommandExecutor.shutdownNow();
            sendCommandExecutor = null;
        }

        if (null != receiveCommandExecutor) {
            receiveCommandExecutor.shutdown();
            receiveCommandExecutor.shutdownNow();
            receiveCommandExecutor = null;
        }
        if (null != cachedExecutor) {
            cachedExecutor.shutdown();
            cachedExecutor.shutdownNow();
            cachedExecutor = null;
        }
        if (null != fixedExecutor) {
            fixedExecutor.shutdown();
            fixedExecutor.shutdownNow();
            fixedExecutor = null;
        }
    }

    //添加一个延迟delay毫秒执行的定时任务
    public synchronized ScheduledFuture addDelayTask(Runnable task, long delay) {
        ScheduledFuture future = null;
        try {
            // Any exception, including rejection by a shut-down pool, is logged and turns into a
            // null return, so callers must check for null.
            future = scheduledExecutor.schedule(task, delay, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LogUtil.e("ThreadPoolManager", "addTaskDelay", e);
        }
        return future;
    }

    //添加一个延迟delay毫秒，间隔rate毫秒执行的定时任务，任务会一直间隔rate毫秒执行，
    //除非任务(包括进行的任务)在执行中抛出了异常或被取消了
    public synchronized ScheduledFuture addFixedRateTask(Runnable task, long delay, long rate) {
        ScheduledFuture future = null;
        try {
            // A rate of zero or less throws IllegalArgumentException and leads to a null return;
            // once a run throws, later runs are suppressed.
            future = scheduledExecutor.scheduleAtFixedRate(task, delay, rate, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LogUtil.e("ThreadPoolManager", "addTaskDelayAtFixedRate", e);
        }
        return future;
    }


    //启动一个线程，此线程可以不返回结果
    public synchronized void addTask(Runnable task) {
        try {
            //如果因为不能安排执行被拒绝，依次交给备用线程池执行
            executeWithFallback(ioExecutor, cachedExecutor, fixedExecutor, task);
        } catch (Exception e) {
            LogUtil.e("ThreadPoolManager", "addTask", e);
        }
    }

    @Override
    public void submitTask(Runnable task) {
        try {
            //如果因为不能安排执行被拒绝，依次交给备用线程池执行
            executeWithFallback(ioExecutor, cachedExecutor, fixedExecutor, task);
        } catch (Exception e) {
            LogUtil.e("ThreadPoolManager", "addIOTask", e);
        }
    }

    //exclude ioExecutor
    @Override
    public ExecutorService getExecutor() {
        // Hands out the fixed pool directly, so work sent to it skips the rejection fallback chain
        // and waits in its unbounded queue.
        return fixedExecutor;
    }

    @Override
    public void execute(final Runnable task) {
        try {
            executeWithFallback(sendCommandExecutor, cachedExecutor, fixedExecutor, task);
        } catch (Exception e) {
            LogUtil.e("ThreadPoolManager", "addSendCommandTask", e);
        }
    }

    public void addReceiveCommandTask(final Runnable task) {
        try {
            executeWithFallback(receiveCommandExecutor, cachedExecutor, fixedExecutor, task);
        } catch (Exception e) {
            LogUtil.e("ThreadPoolManager", "addReceiveCommandTask", e);
        }

    }

    /**
     * Only RejectedExecutionException moves a task to the next pool. If the backup pool also
     * rejects, the exception reaches the caller's catch, which logs it, and the task never runs.
     */
    private void executeWithFallback(ExecutorService es, ExecutorService origin, ExecutorService backup, Runnable task)
            throws RejectedExecutionException {
        try {
            es.execute(task);
        } catch (RejectedExecutionException ree) {
            try {
                origin.execute(task);
            } catch (RejectedExecutionException rje) {
                backup.execute(task);
            }
        }
    }
}
