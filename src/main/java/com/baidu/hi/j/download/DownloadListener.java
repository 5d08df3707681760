package com.baidu.hi.j.download;

/**
 * 下载任务的监听接口
 * 
 */
public interface DownloadListener<T> {

    /**
     * 开始下载的回调
     * @param info 对象
     * @param url url
     * @param status 状态
     */
    void onStart(T info, String url, int status);

    /**
     * 获取下载的进度
     * @param info 对象
     * @param url url
     * @param percent 下载好的百分比
     */
    void onProgress(T info, String url, int percent);

    /**
     * 下载失败的回调
     * @param info 对象
     * @param url url
     * @param status 状态
     */
    void onFail(T info, String url, int status);

    /**
     * 下载成功的回调
     * @param info 对象
     * @param url url
     * @param data data
     */
    void onReceive(T info, String url, String data);

    /**
     * 下载结束的回调
     * @param info 对象
     * @param url url
     * @param success 是否成功
     */
    void onFinished(T info, String url, boolean success);
}
