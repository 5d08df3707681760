/*
 * File task that waits for an HTTP reply: onResponse stores the status code, headers and body
 * text, then calls resume to release a thread blocked in await.
 */
package com.baidu.hi.file;

import com.baidu.hi.http.HttpHeader;

public abstract class HttpFileTask<T> extends FileAsyncTask<T> {

    private int httpCode;

    private HttpHeader[] responseHeaders;

    private String responseText;

    private byte[] responseBytes;

    protected HttpFileTask() {
    }

    /**
     * The fields are set before resume, so the thread woken from the latch sees the new values.
     */
    public void onResponse(int httpCode, HttpHeader[] headers, String response) {
        this.httpCode = httpCode;
        responseHeaders = headers;
        responseText = response;
        resume();
    }

    public int getHttpCode() {
        return httpCode;
    }

    public HttpHeader[] getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseText() {
        return responseText;
    }

    protected byte[] getResponseBytes() {
        return responseBytes;
    }

}
