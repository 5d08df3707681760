package com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager;

/**
 * Called with DOWNLOADING, DONE, FAILED or CANCELLED; the request's state is already updated when
 * it is called.
 */
public interface DownloadListener {


    /**
     * 状态更改回调
     *
     * @param task  下载任务
     * @param state 当前任务状态
     */
    void onStateChanged(DownloadTask task, DownloadTaskState state);

}
