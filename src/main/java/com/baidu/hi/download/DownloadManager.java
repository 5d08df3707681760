/*
 * Connects a download queue to a task executor. removeTask first cancels or completes the task
 * through the queue and then deletes its file from disk. getExecutor lends the owner's executor
 * for running tasks.
 */
package com.baidu.hi.download;

import com.baidu.hi.task2.TaskExecutor;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class DownloadManager {

    private final TaskExecutor owner;

    public DownloadManager(TaskExecutor executor) {
        this.owner = executor;
    }

    public DownloadQueue getQueue() {
        return queue;
    }

    public void removeTask(DownloadTask task) {
        queue.cancelOrComplete(task);
        // The file is deleted whichever branch the queue took, so even a finished download loses
        // its file.
        deleteDownloadedFile(task);
    }

    public void deleteDownloadedFile(DownloadTask task) {
        if (task != null) {
            String root = "";
            // Type 15 files live in the head directory and type 1 files in the emotion path for
            // the task id; any other type keeps root as the empty string.
            if (task.getType() == 15) {
                root = ExpressionHelper.headDir;
            }else if (task.getType() == 1) {
                root = ExpressionHelper.getEmotionPath(task.getId());
            }
            
            String fileName = ExpressionHelper.getFileName(task.getUrl());
            File file = new File(root, fileName);
            if (file.exists()) {
                // A failed delete is only logged, so callers get no signal.
                if (!file.delete()) {
                    LogUtil.e("", "removeDownloadFromDisk delete file failed:" + file.getName());
                }
            }
        }
    }

    /**
     * This field is initialized with its declaration, so it already exists when the constructor
     * body runs even though it is written below it.
     */
    private final DownloadQueue queue = new DownloadQueue(this);

    public ExecutorService getExecutor() {
        return owner.getExecutor();
    }
}
