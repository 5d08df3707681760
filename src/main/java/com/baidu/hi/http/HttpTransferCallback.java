package com.baidu.hi.http;

import java.net.Proxy;

import okhttp3.Response;

/**
 * 分段上传/下载的回调。
 */
public interface HttpTransferCallback extends BaseHttpCallback {

    /**
     * 收到响应、开始读写数据之前调用；返回 false 时中止传输
     */
    boolean onOpen(Response response);

    void onProgress(long current, long total);

    /**
     * 传输成功
     *
     * @param code    http 状态码
     * @param headers 响应头
     * @param data    下载时为文件路径，上传时为响应体
     */
    void onSuccess(int code, HttpHeader[] headers, String data);

    /**
     * 传输失败；-1 为网络或文件异常，-2 为已取消
     */
    void onError(int code, HttpHeader[] headers, String msg);

    /**
     * 传输结束（成功或失败）之后调用
     */
    void onFinish();

    void onProxy(Proxy proxy);

    /**
     * 本次连接的服务器地址
     */
    void onNotify(String remoteAddress);
}
