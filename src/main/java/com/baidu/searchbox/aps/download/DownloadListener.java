/*
 * Callbacks through which a download reports start, progress, success with its file, error,
 * cancellation and pause, each identified by url.
 */
package com.baidu.searchbox.aps.download;

import java.io.File;

public interface DownloadListener {
    void onStart(String url);

    void onProgress(String url, int progress, int total, int speed);

    void onSuccess(String url, File file, int total, int cost, int speed);

    void onError(String url, String error);

    void onCancel(String url);

    void onPause(String url, int progress, int total, int speed);
}
