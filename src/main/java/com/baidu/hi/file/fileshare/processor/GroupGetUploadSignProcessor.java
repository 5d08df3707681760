/*
 * Gets an upload signature for a group file. It registers a listener that forwards every result to
 * onResponse, sends with retries, then maps the stored code and body to a
 * GroupGetUploadSignResponse. A reply is parsed only for status 200 with a non-empty body. Other
 * outcomes get a code of SEND_TIMEOUT or UNKNOWN set on a response built from null text.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.GroupGetUploadSignResponse;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.GroupGetUploadSignLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * 获取群文件上传签名Processor
 * 
 */
public class GroupGetUploadSignProcessor extends AbstractHttpProcessor {
    private final GroupGetUploadSignLoader loader;

    public GroupGetUploadSignProcessor(final GroupGetUploadSignLoader createLoader) {
        this.loader = createLoader;
    }

    @Override
    protected Object doExecute() {
        return fetchUploadSign();
    }

    protected GroupGetUploadSignResponse fetchUploadSign() {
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

        // SEND_TIMEOUT is set after construction, so it replaces whatever code the null-text
        // constructor left.
        if (!success) {
            GroupGetUploadSignResponse response = new GroupGetUploadSignResponse(null);
            response.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
            return response;
        }

        // Any status other than 200, or an empty body, ends as UNKNOWN, with no separate
        // network-error code.
        if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            return new GroupGetUploadSignResponse(getResponseText());
        } else {
            GroupGetUploadSignResponse response = new GroupGetUploadSignResponse(null);
            response.code = FSHARE_RESP_CODE.UNKNOWN;
            return response;
        }
    }

    @Override
    public String getKey() {
        return "GroupGetUploadSignProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
