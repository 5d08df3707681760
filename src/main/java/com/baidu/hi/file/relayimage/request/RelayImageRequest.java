/*
 * A relay image request that has a name and starts its work through load().
 */
package com.baidu.hi.file.relayimage.request;

/**
 * Relay 图片相关的请求都要实现此接口
 */
public interface RelayImageRequest {
    String getRequestName();
    void load();
}
