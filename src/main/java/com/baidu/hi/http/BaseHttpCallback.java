package com.baidu.hi.http;

/**
 * 所有 http 回调的共同类型。{@link HttpClientManager} 按回调的具体类型
 * （{@link HttpCallback}、{@link HttpRequestCallback}、{@link FileDownloadCallback}、{@link HttpTransferCallback}）分发结果。
 */
public interface BaseHttpCallback {
}
