/*
 * Requests signatures for the parts of a group multipart upload. It sends the wrapped loader
 * through sendWithRetry and turns the stored HTTP code and body into a
 * GroupGetUploadPartSignResponse. Failures come back as a response built from null text, with code
 * SEND_TIMEOUT when no reply came and UNKNOWN otherwise. onCancel stops the pending request
 * through cancelLoader.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.GroupGetUploadPartSignResponse;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.GroupGetUploadPartSignLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * 群文件上传分段签名Processor
 * 
 */
public class GroupGetUploadPartSignProcessor extends AbstractHttpProcessor {
    private final GroupGetUploadPartSignLoader loader;

    public GroupGetUploadPartSignProcessor(final GroupGetUploadPartSignLoader createLoader) {
        this.loader = createLoader;
    }

    @Override
    protected Object doExecute() {
        return fetchUploadPartSign();
    }

    protected GroupGetUploadPartSignResponse fetchUploadPartSign() {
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

        // False covers both exhausted retries and an interrupted wait. Either way the code is
        // SEND_TIMEOUT.
        if (!success) {
            GroupGetUploadPartSignResponse response = new GroupGetUploadPartSignResponse(null);
            response.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
            return response;
        }

        // For example, HTTP 200 with a body is parsed, while HTTP 500, or 200 with an empty body,
        // is marked UNKNOWN.
        if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            return new GroupGetUploadPartSignResponse(getResponseText());
        } else {
            GroupGetUploadPartSignResponse response = new GroupGetUploadPartSignResponse(null);
            response.code = FSHARE_RESP_CODE.UNKNOWN;
            return response;
        }
    }

    @Override
    public String getKey() {
        return "GroupGetUploadPartSignProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }

}
