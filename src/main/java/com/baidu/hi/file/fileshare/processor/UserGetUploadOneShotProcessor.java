/*
 * Performs the request held by a UserGetUploadOneShotLoader and returns a
 * UserGetUploadOneShotResponse. Both loader callbacks feed the parent's onResponse. After
 * sendWithRetry, the fetch method turns the stored status and body into one of three results.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.UserGetUploadOneShotLoader;
import com.baidu.hi.file.fileshare.response.UserGetUploadOneShotResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * 处理UserGetUploadOneShotLoader请求逻辑
 */
public class UserGetUploadOneShotProcessor extends AbstractHttpProcessor {

    private final UserGetUploadOneShotLoader loader;
    @Override
    protected Object doExecute() {
        return fetchUserGetUploadOneShot();
    }

    public UserGetUploadOneShotProcessor(UserGetUploadOneShotLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * 发送UserGetUploadOneShotLoader请求并得到结果
     */
    protected UserGetUploadOneShotResponse fetchUserGetUploadOneShot() {
        // The listener is set again on each fetch. Success and failure share one handler because
        // the status test below, not the callback, decides the outcome.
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
        final UserGetUploadOneShotResponse res;
        // For example, a send that gives up yields SEND_TIMEOUT, a reply of 200 with a body is
        // parsed, and a reply of 302 with a body still yields UNKNOWN.
        if (!sendWithRetry(loader)) {
            res = new UserGetUploadOneShotResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            res = new UserGetUploadOneShotResponse(getResponseText());
        } else {
            res = new UserGetUploadOneShotResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        // Every instance returns the same key, the simple class name.
        return UserGetUploadOneShotProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
