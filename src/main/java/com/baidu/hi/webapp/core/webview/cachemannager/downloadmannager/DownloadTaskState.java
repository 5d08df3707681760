package com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager;

/**
 * Where a download task is: READY until it runs, DOWNLOADING, then DONE, FAILED or CANCELLED.
 */
public enum DownloadTaskState {
    READY,
    DOWNLOADING,
    DONE,
    FAILED,
    CANCELLED
}
