package com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager;

import android.content.Context;

import com.baidu.hi.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the web cache's download tasks, a few at a time. A task whose id is already waiting or
 * running is not started twice.
 */
public final class FileDownloadMannager {

    private static final String TAG = "FileDownloadMannager";

    private static final int MAX_PARALLEL = 3;

    private static volatile FileDownloadMannager instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_PARALLEL);

    private final Map<Integer, DownloadTask> running = new HashMap<>();

    private FileDownloadMannager() {
    }

    public static FileDownloadMannager getInstance() {
        if (instance == null) {
            synchronized (FileDownloadMannager.class) {
                if (instance == null) {
                    instance = new FileDownloadMannager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the folder that tasks without one of their own are saved to.
     */
    public static void init(Context context, String defaultDir) {
        DownloadTask.setDefaultDir(defaultDir);
        getInstance();
    }

    /**
     * Queues the task. The listener hears every state change; when the task ends (done, failed or
     * cancelled) its id can be started again.
     */
    public void start(final DownloadTask task) {
        if (task == null || task.getRequest() == null) {
            return;
        }
        final int taskId = task.getRequest().getTaskId();
        synchronized (running) {
            if (running.containsKey(taskId)) {
                LogUtil.d(TAG, "task " + taskId + " is already queued");
                return;
            }
            running.put(taskId, task);
        }
        final DownloadListener listener = task.getListener();
        executor.execute(new DownloadRunnable(task, new DownloadListener() {
            @Override
            public void onStateChanged(DownloadTask t, DownloadTaskState state) {
                if (state != DownloadTaskState.DOWNLOADING && state != DownloadTaskState.READY) {
                    synchronized (running) {
                        running.remove(taskId);
                    }
                }
                if (listener != null) {
                    listener.onStateChanged(t, state);
                }
            }
        }));
    }
}
