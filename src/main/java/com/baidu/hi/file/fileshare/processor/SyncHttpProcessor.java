/*
 * Runs any FileShareLoader with retries and returns its raw response body, or null. Null is
 * returned both when no reply came and when the reply was not a non-empty 200. Callers get no
 * status code and must treat null as "no usable body".
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * 同步http请求
 * 
 */
public class SyncHttpProcessor extends AbstractHttpProcessor {
    private final FileShareLoader loader;

    public SyncHttpProcessor(final FileShareLoader createLoader) {
        this.loader = createLoader;
    }

    @Override
    protected Object doExecute() {
        return syncRequest();
    }

    @Override
    public String getKey() {
        return "SyncHttpProcessor";
    }

    protected String syncRequest() {
        // 设置回调
        this.loader.setLoaderListener(new FileShareCallback() {
            @Override
            public void onSuccess(int responseCode, HttpHeader[] httpHeaders, String responseText) {
                onResponse(responseCode, httpHeaders, responseText);
            }

            @Override
            public void onFailure(int errorCode, HttpHeader[] httpHeaders, String responseData) {
                onResponse(errorCode, httpHeaders, responseData);
            }
        });
        // 带重试机制发送请求
        boolean success = sendWithRetry(this.loader);
        // Null means retries ran out or the wait was interrupted.
        if (!success) {
            return null;
        }
        // For example, 200 with "{}" returns "{}". 200 with an empty body, or 404, returns null.
        if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            return getResponseText();
        } else {
            return null;
        }
    }
}
