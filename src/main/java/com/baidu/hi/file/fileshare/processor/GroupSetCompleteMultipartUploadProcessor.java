/*
 * Tells the server that a group multipart upload is complete, and returns the reply as a
 * GroupSetCompleteMultipartUploadResponse. The wrapped loader is sent through sendWithRetry. Its
 * success and failure callbacks both feed onResponse, after which only getHttpCode and
 * getResponseText decide the result. When no reply arrives, or the reply is not a non-empty 200,
 * the processor still returns a response, built from null text with code SEND_TIMEOUT or UNKNOWN.
 * onCancel cancels the same loader by its URL.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.GroupSetCompleteMultipartUploadResponse;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.GroupSetCompleteMultipartUploadLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * GroupSetCompleteMultipartUploadProcessor
 * 
 */
public class GroupSetCompleteMultipartUploadProcessor extends AbstractHttpProcessor {

    private final GroupSetCompleteMultipartUploadLoader loader;

    public GroupSetCompleteMultipartUploadProcessor(final GroupSetCompleteMultipartUploadLoader createLoader) {
        this.loader = createLoader;
    }

    @Override
    protected Object doExecute() {
        return completeMultipartUpload();
    }

    protected GroupSetCompleteMultipartUploadResponse completeMultipartUpload() {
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

        // Reached when retries run out or the wait is interrupted, and reported as SEND_TIMEOUT.
        if (!success) {
            GroupSetCompleteMultipartUploadResponse response = new GroupSetCompleteMultipartUploadResponse(null);
            response.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
            return response;
        }

        // Example: code 200 with body text is parsed. Code 200 with "" becomes UNKNOWN, and so
        // does -1, which has no separate case here.
        if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            return new GroupSetCompleteMultipartUploadResponse(
                    getResponseText());
        } else {
            GroupSetCompleteMultipartUploadResponse response = new GroupSetCompleteMultipartUploadResponse(null);
            response.code = FSHARE_RESP_CODE.UNKNOWN;
            return response;
        }
    }

    @Override
    public String getKey() {
        return "GroupSetCompleteMultipartUploadProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }

}
