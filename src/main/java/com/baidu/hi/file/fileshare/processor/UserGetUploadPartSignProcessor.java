/*
 * Sends the request held by a UserGetUploadPartSignLoader and maps the reply to a
 * UserGetUploadPartSignResponse. The fetch method connects the loader's callbacks to onResponse,
 * calls sendWithRetry, and then reads the status and body the parent class exposes. onCancel
 * cancels the same loader.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.UserGetUploadPartSignLoader;
import com.baidu.hi.file.fileshare.response.UserGetUploadPartSignResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * 处理UserGetUploadPartSignLoader请求逻辑
 */
public class UserGetUploadPartSignProcessor extends AbstractHttpProcessor {

    /**
     * Given at construction and never reassigned, so sending and cancelling use one loader.
     */
    private final UserGetUploadPartSignLoader loader;
    @Override
    protected Object doExecute() {
        return fetchUserGetUploadPartSign();
    }

    public UserGetUploadPartSignProcessor(UserGetUploadPartSignLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * 发送UserGetUploadPartSignLoader请求并得到结果
     */
    protected UserGetUploadPartSignResponse fetchUserGetUploadPartSign() {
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
        final UserGetUploadPartSignResponse res;
        // Only a completed send with status 200 and a body longer than zero is parsed. A failed
        // send gives SEND_TIMEOUT, and every other reply, such as 200 with "", gives UNKNOWN.
        if (!sendWithRetry(loader)) {
            res = new UserGetUploadPartSignResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            res = new UserGetUploadPartSignResponse(getResponseText());
        } else {
            res = new UserGetUploadPartSignResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        return UserGetUploadPartSignProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
