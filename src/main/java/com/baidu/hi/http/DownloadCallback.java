/*
 * Wraps HttpCallback's receive and fail with start, progress and finish events.
 */
package com.baidu.hi.http;

/**
 * 文件下载回调：开始、进度、结束，成功时 receive 收到保存的文件路径。
 */
public interface DownloadCallback extends HttpCallback {

    void onStart();

    void onProgress(long current, long total);

    void onFinish();
}
