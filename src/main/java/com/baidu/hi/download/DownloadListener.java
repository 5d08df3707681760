/*
 * Callbacks for one DownloadTask: started, progress, finished, failed; each is given the task.
 */
package com.baidu.hi.download;

/**
 * Listener of one {@link DownloadTask}.
 */
public interface DownloadListener {

    void onStart(DownloadTask task);

    void onProgress(DownloadTask task, int progress);

    void onFinish(DownloadTask task);

    void onFail(DownloadTask task);
}
