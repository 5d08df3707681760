/*
 * Sends the request held by a UserGetInitMultipleUploadLoader and wraps the outcome in a
 * UserGetInitMultipleUploadResponse. doExecute calls the fetch method. That method attaches its
 * listener before sendWithRetry so the reply reaches onResponse, and then picks a result from the
 * status and body the parent class holds.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.UserGetInitMultipleUploadLoader;
import com.baidu.hi.file.fileshare.response.UserGetInitMultipleUploadResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * 处理UserGetInitMultipleUploadLoader请求逻辑
 */
public class UserGetInitMultipleUploadProcessor extends AbstractHttpProcessor {

    private final UserGetInitMultipleUploadLoader loader;
    @Override
    protected Object doExecute() {
        return fetchUserGetInitMultipleUpload();
    }

    public UserGetInitMultipleUploadProcessor(UserGetInitMultipleUploadLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * 发送UserGetInitMultipleUploadLoader请求并得到结果
     */
    protected UserGetInitMultipleUploadResponse fetchUserGetInitMultipleUpload() {
        loader.setLoaderListener(new FileShareCallback() {
            @Override
            public void onFailure(int httpCode, HttpHeader[] headers, String text) {
                onResponse(httpCode, headers, text);
            }

            @Override
            public void onSuccess(int httpCode, HttpHeader[] headers, String text) {
                onResponse(httpCode, headers, text);
            }
        });
        final UserGetInitMultipleUploadResponse res;
        // The failure flag from sendWithRetry is checked before any status, so a failed send is
        // reported as SEND_TIMEOUT regardless of what code is stored.
        if (!sendWithRetry(loader)) {
            res = new UserGetInitMultipleUploadResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            // Only status 200 with a non-empty body reaches here. A 200 with "" goes to UNKNOWN
            // below.
            res = new UserGetInitMultipleUploadResponse(getResponseText());
        } else {
            res = new UserGetInitMultipleUploadResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        return UserGetInitMultipleUploadProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        // Cancelling targets the same loader used to send.
        cancelLoader(loader);
    }
}
