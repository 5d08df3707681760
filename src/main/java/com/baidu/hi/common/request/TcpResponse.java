/*
 * Plain holder pairing a response object with an integer code. They start as null and 0 until set,
 * and nothing here checks that they agree.
 */
package com.baidu.hi.common.request;

/**
 * 基础响应
 */
public abstract class TcpResponse {
    private com.baidu.hi.bean.response.BaseResponse response;
    private int responseCode;

    public com.baidu.hi.bean.response.BaseResponse getResponse() {
        return response;
    }

    public void setResponse(com.baidu.hi.bean.response.BaseResponse response) {
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
