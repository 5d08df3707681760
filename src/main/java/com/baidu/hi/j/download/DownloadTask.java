package com.baidu.hi.j.download;

/**
 * 下载任务。
 * 
 */
public abstract class DownloadTask<T> {
    private T info;
    private String url;
    private String fileName;
    private String destination;
    /**
     * Package-private so subclasses call it directly. FileDownloadTask uses it without a null
     * check, so setListener must be called before download.
     */
    DownloadListener listener;
    private boolean finished = false;


    /**
     * @param info 下载的方法采用的回调方法为
     *             {@link DownloadListener#onStart(Object, String, int)},
     *             {@link DownloadListener#onProgress(Object, String, int)},
     *             {@link DownloadListener#onFail(Object, String, int)},
     *             {@link DownloadListener#onFinished(Object, String, boolean)}
     *             {@link DownloadListener#onReceive(Object, String, String)}
     *             等方法， 方法中的info参数用来识别当前是属于哪个任务。
     * @param url 下载路径。
     * @param fileName 下载下来后显示的文件名。
     * @param destination 目标文件。
     */
    DownloadTask(T info, String url, String fileName, String destination) {
        this.info = info;
        this.url = url;
        this.destination = destination;
        this.fileName = fileName;
    }

    /**
     * 获取当前任务的状态, true表示当前任务已失败或者成功执行完毕。
     * @return 表示当前任务已失败或者成功执行完毕。
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * 任务的返回结果监听器
     * @param listener 任务的返回结果监听器
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }


    public T getInfo() {
        return info;
    }

    public String getUrl() {
        return url;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * 获得下载时候文件名
     * @return 下载时候文件名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Combined with the url to identify the task in DownloadManager. A null or empty key lets the
     * url alone identify it.
     */
    public abstract String getKey();

    /**
     * DownloadManager handles 0 (save to destination) and 1 (return the body as a string). It
     * starts no request for any other value.
     */
    protected abstract int getType();

    protected abstract void onStart(T info, String url, int status);

    /**
     * percent is progress/total scaled to 0..100 and truncated. It is not called while total is
     * -1.
     */
    protected abstract void onProgress(T info, String url, long progress, long total, int percent);

    protected abstract void onFail(T info, String url, int errorCode);

    protected abstract void onReceive(T info, String url, String data);

    protected abstract void onFinished(T info, String url, boolean success);
}
