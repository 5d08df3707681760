/*
 * Holds one download's identity, destination and progress, and connects a DownloadWorker to a
 * DownloadListener. start wraps the task in a new worker and submits it to the given executor. The
 * worker reports back through the package-private setters and notify methods, which update
 * mProgress and pass events to the listener if one is set. cancel must follow start, since the
 * worker is created only there.
 */
package com.baidu.hi.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class DownloadTask {

    private int id;

    private String mName;

    private String mUrl;

    private String localPath;

    private int mProgress;

    private long mTotalSize;

    private long downloadedBytes;

    private int type;

    private DownloadListener listener;

    private DownloadWorker worker;

    private Future<?> future;

    public int getId() {
        return id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getType() {
        return type;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    void setTotalSize(long size) {
        mTotalSize = size;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    void setDownloadedBytes(long downloaded) {
        downloadedBytes = downloaded;
        int progress = mProgress;
        // Progress is computed in whole percent using long arithmetic. For example, 500 of 2000
        // bytes gives 500*100/2000 = 25. A zero total yields 0 instead of dividing.
        mProgress = mTotalSize == 0 ? 0 : (int) (downloadedBytes * 100 / mTotalSize);
        // Listeners are notified only when the whole-percent value changes, not on every byte
        // update.
        if (mProgress != progress) {
            notifyProgress(mProgress);
        }
    }

    public DownloadTask(int id, String url, String localPath) {
        this.id = id;
        this.mUrl = url;
        this.localPath = localPath;
        mProgress = 0;
        // This constructor defaults type to 1.
        this.type = 1;
    }

    public DownloadTask(int id, String url, String localPath, int type) {
        this.id = id;
        this.mUrl = url;
        this.localPath = localPath;
        mProgress = 0;
        this.type = type;
    }

    public void start(ExecutorService executor) {
        worker = new DownloadWorker(this);
        future = executor.submit(worker);
    }

    public void cancel() {
        // Requires start to have run, because worker stays null until then.
        worker.cancel();
    }

    public DownloadWorker getWorker() {
        return worker;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    void notifyStart() {
        if (listener != null) {
            listener.onStart(this);
        }
        // onStart sees the earlier progress value, because the reset to 0 happens only after the
        // listener returns.
        mProgress = 0;
    }

    private void notifyProgress(int progress) {
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    void notifyComplete() {
        if (listener != null) {
            listener.onFinish(this);
        }
        // As in notifyStart, onFinish runs before progress is set to 100, and notifyFailed
        // likewise resets to 0 only after onFail.
        mProgress = 100;
    }

    void notifyFailed() {
        if (listener != null) {
            listener.onFail(this);
        }
        mProgress = 0;
    }
}
