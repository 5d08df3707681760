/*
 * Asks the server to start a multipart group upload by running the wrapped loader with retries,
 * and wraps the reply in a GroupGetInitMultiuploadResponse. Success and failure callbacks both go
 * to onResponse, so only the stored code and body decide the outcome. onCancel lets the task abort
 * the in-flight request through the same loader.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.GroupGetInitMultiuploadResponse;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.GroupGetInitMultiUploadLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * 群文件初始化分段上传Processor
 * 
 */
public class GroupGetInitMultiUploadProcessor extends AbstractHttpProcessor {
    private final GroupGetInitMultiUploadLoader loader;

    public GroupGetInitMultiUploadProcessor(final GroupGetInitMultiUploadLoader createLoader) {
        this.loader = createLoader;
    }

    @Override
    protected Object doExecute() {
        return fetchInitMultiUpload();
    }

    protected GroupGetInitMultiuploadResponse fetchInitMultiUpload() {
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

        // Running out of retries, or being interrupted, is reported as SEND_TIMEOUT rather than
        // null.
        if (!success) {
            GroupGetInitMultiuploadResponse response = new GroupGetInitMultiuploadResponse(null);
            response.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
            return response;
        }

        // There is no -1 branch here, so a network error and any non-200 or empty reply all end as
        // UNKNOWN.
        if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            return new GroupGetInitMultiuploadResponse(getResponseText());
        } else {
            GroupGetInitMultiuploadResponse response = new GroupGetInitMultiuploadResponse(null);
            response.code = FSHARE_RESP_CODE.UNKNOWN;
            return response;
        }
    }

    @Override
    public String getKey() {
        return "GroupGetInitMultiUploadProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
