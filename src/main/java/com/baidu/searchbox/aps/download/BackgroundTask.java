/*
 * Runs a subclass's doInBackground on a thread pool shared by all tasks and hands progress and
 * results back to the main thread. execute calls onPreExecute on the caller's thread, then queues
 * a WorkerRunnable. The worker drops to background priority, runs doInBackground and posts the
 * result. publishProgress posts progress the same way. A Handler bound to the main looper unwraps
 * each TaskMessage and calls onProgressUpdate or onPostExecute on the owning task, so those
 * callbacks never run on the worker thread.
 */
package com.baidu.searchbox.aps.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 参考android异步线程的设计
 * 
 * 
 * 
 * 
 * @param ParaM
 * 任务参数
 * @param UpdatE
 * 进度更新参数
 * @param ResulT
 * 任务结果
 */
public abstract class BackgroundTask<ParaM, UpdatE, ResulT> {
    /**
     * Bound to the main looper, so handleMessage and the callbacks it triggers run on the main
     * thread whatever thread sent the message.
     */
    private static class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            TaskMessage data = (TaskMessage) msg.obj;
            // The what codes come from this class: 1 is sent by publishProgress and 2 by
            // WorkerRunnable.postResult. Any other value is ignored.
            switch (msg.what) {
            case 1:
                data.dispatchProgress();
                break;
            case 2:
                data.dispatchResult();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Carries the task plus either a progress value or a result across threads. The unused slot is
     * left null.
     */
    private static class TaskMessage<ParaM, UpdatE, ResulT> {

        private BackgroundTask<ParaM, UpdatE, ResulT> owner;
        private UpdatE progress;
        private ResulT result;

        public TaskMessage(BackgroundTask<ParaM, UpdatE, ResulT> owner,
                UpdatE progress,
                ResulT result) {
            this.owner = owner;
            this.progress = progress;
            this.result = result;
        }

        public void dispatchProgress() {
            owner.onProgressUpdate(progress);
        }

        public void dispatchResult() {
            owner.onPostExecute(result);
        }
    }

    private class WorkerRunnable implements Runnable {

        private BackgroundTask<ParaM, UpdatE, ResulT> owner;
        private ParaM[] params;

        public WorkerRunnable(BackgroundTask<ParaM, UpdatE, ResulT> owner,
                ParaM... params) {
            this.owner = owner;
            this.params = params;
        }

        /**
         * Sends message code 2, so onPostExecute runs later on the main thread rather than inside
         * run().
         */
        private void postResult(ResulT result) {
            getHandler().obtainMessage(2,
                    new TaskMessage<ParaM, UpdatE, ResulT>(owner, null, result))
                    .sendToTarget();
        }

        @Override
        public void run() {
            // Lowers only the pool thread's priority, so long downloads compete less with the UI
            // thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            postResult(owner.doInBackground(params));
        }
    }

    /**
     * A single static pool is shared by every task instance. The constructor replaces it, so all
     * tasks use the pool from the most recent construction.
     */
    private static ThreadPoolExecutor executor;
    private MessageHandler handler;

    /**
     * Lazily creates this instance's handler. It locks on the class object, the same lock the
     * constructor and execute use.
     */
    private final MessageHandler getHandler() {
        synchronized (BackgroundTask.class) {
            if (handler == null) {
                handler = new MessageHandler();
            }
            return handler;
        }
    }

    public BackgroundTask() {
        this(5);
    }

    /**
     * Each construction shuts down the current shared pool and installs a new fixed pool of
     * maxWorkerCount threads. The old pool finishes work already queued but accepts no more. The
     * queue is unbounded, so extra tasks wait rather than being rejected.
     */
    public BackgroundTask(int maxWorkerCount) {
        synchronized (BackgroundTask.class) {
            if (executor != null) {
                executor.shutdown();
            }
            executor = new ThreadPoolExecutor(maxWorkerCount, maxWorkerCount, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
    }

    public abstract ResulT doInBackground(ParaM... params);

    public void onProgressUpdate(UpdatE value) {
    }

    public void onPreExecute() {
    }

    public void onPostExecute(ResulT value) {
    }

    /**
     * Safe to call from doInBackground. Each call queues message code 1 holding this task and the
     * value.
     */
    public final synchronized void publishProgress(UpdatE value) {
        getHandler().obtainMessage(1,
                new TaskMessage<ParaM, UpdatE, ResulT>(this, value, null))
                .sendToTarget();
    }

    /**
     * onPreExecute runs synchronously on the calling thread before the worker is queued, so its
     * effects are visible to doInBackground.
     */
    public final void execute(ParaM... params) {
        onPreExecute();
        Runnable worker = new WorkerRunnable(this, params);
        synchronized (BackgroundTask.class) {
            executor.execute(worker);
        }
    }
}
