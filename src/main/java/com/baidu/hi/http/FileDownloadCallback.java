package com.baidu.hi.http;

import java.net.Proxy;

/**
 * 带响应头的文件下载回调。
 */
public interface FileDownloadCallback extends BaseHttpCallback {

    /**
     * 下载完成
     *
     * @param code    http 状态码
     * @param headers 响应头
     * @param path    保存的文件路径
     */
    void onSuccess(int code, HttpHeader[] headers, String path);

    /**
     * 下载失败；-1 为网络或文件异常，-2 为已取消
     */
    void onFailure(int code, HttpHeader[] headers, String msg);

    void onProgress(long current, long total);

    /**
     * 本次连接使用的代理
     */
    void onProxy(Proxy proxy);

    /**
     * 本次连接的服务器地址
     */
    void onMessage(String remoteAddress);
}
