/*
 * Tracks active download tasks in a list and in a URL-keyed map that add, remove, cancelOrComplete
 * and removeAllDownload keep in step. add rejects a second task whose URL is already queued.
 */
package com.baidu.hi.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadQueue {

    DownloadQueue(DownloadManager downloadManager) {
    }

    private final HashMap<String, Object> urlMap = new HashMap<String, Object>();

    /**
     * A copy-on-write list, so the loop in add iterates over a snapshot and cannot throw
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<DownloadTask> queue = new CopyOnWriteArrayList<DownloadTask>();

    private final ArrayList<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();

    public HashMap<String, Object> getUrlMap() {
        return urlMap;
    }

    public void remove(DownloadTask task) {
        queue.remove(task);
        urlMap.remove(task.getUrl());
    }

    /**
     * 队列中已有相同 URL 的任务时返回 false。
     */
    public boolean add(DownloadTask task) {
        // The duplicate check scans the list, not urlMap. Entries with null URLs are skipped, and
        // a task whose own URL is null never matches.
        for (DownloadTask temp : queue) {
            if (temp != null) {
                String url = temp.getUrl();
                if (url != null) {
                    if (url.equals(task.getUrl())) {
                        return false;
                    }
                }
            }
        }
        queue.add(task);
        urlMap.put(task.getUrl(), task);
        return true;
    }

    /**
     * 未完成的任务取消并移出队列，已完成的任务通知完成。
     */
    void cancelOrComplete(DownloadTask task) {
        // A task below 100 percent is cancelled and dropped from both structures; a finished one
        // gets notifyComplete and stays queued.
        if (task.getProgress() < 100) {
            task.cancel();
            queue.remove(task);
            urlMap.remove(task.getUrl());
        } else {
            task.notifyComplete();
        }
    }

    public void removeAllDownload() {
        // Empties both structures without cancelling any task.
        queue.clear();
        urlMap.clear();
    }

}
