/*
 * A type 0 task, which DownloadManager downloads into the destination directory; it carries a
 * caller-supplied key and forwards every callback to the listener set through setListener.
 */
package com.baidu.hi.j.download;

/**
 * 文件下载任务。
 * 
 */
public class FileDownloadTask<T> extends DownloadTask<T> {
    private String key;
    
    public FileDownloadTask(T info, String key, String url, String fileName, String destination) {
        super(info, url, fileName, destination);
        this.key = key;
    }

    @Override
    protected int getType() {
        return 0;
    }

    @Override
    protected void onStart(T info, String url, int status) {
        // The listener field is null until setListener is called, so any callback before that
        // throws NullPointerException.
        listener.onStart(info, url, status);
    }

    @Override
    protected void onProgress(T info, String url, long progress, long total, int percent) {
        // Only the percent reaches the listener; the raw progress and total byte counts are
        // dropped.
        listener.onProgress(info, url, percent);
    }

    @Override
    protected void onFail(T info, String url, int errorCode) {
        listener.onFail(info, url, errorCode);
    }

    @Override
    protected void onReceive(T info, String url, String data) {
        listener.onReceive(info, url, data);
    }

    @Override
    protected void onFinished(T info, String url, boolean success) {
        listener.onFinished(info, url, success);
    }

    @Override
    public String getKey() {
        return key;
    }
}
