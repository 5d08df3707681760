/*
 * Executes the request held by a UserSetNotifyUploadLoader and returns a
 * UserSetNotifyUploadResponse. The fetch method sets the loader's listener to forward to
 * onResponse, sends with retry, and classifies what the parent class recorded. onCancel cancels
 * that loader.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.UserSetNotifyUploadLoader;
import com.baidu.hi.file.fileshare.response.UserSetNotifyUploadResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * 处理UserSetNotifyUploadLoader请求逻辑
 */
public class UserSetNotifyUploadProcessor extends AbstractHttpProcessor {

    private final UserSetNotifyUploadLoader loader;
    @Override
    protected Object doExecute() {
        return fetchUserSetNotifyUpload();
    }

    public UserSetNotifyUploadProcessor(UserSetNotifyUploadLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * 发送UserSetNotifyUploadLoader请求并得到结果
     */
    protected UserSetNotifyUploadResponse fetchUserSetNotifyUpload() {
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
        final UserSetNotifyUploadResponse res;
        // Send failure is tested first, so it maps to SEND_TIMEOUT no matter what status or text
        // is held.
        if (!sendWithRetry(loader)) {
            res = new UserSetNotifyUploadResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            // The body is passed through as text for the response to use. This method sets no code
            // on this path.
            res = new UserSetNotifyUploadResponse(getResponseText());
        } else {
            res = new UserSetNotifyUploadResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        // The key is the constant "UserSetNotifyUploadProcessor", shared by all instances.
        return UserSetNotifyUploadProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
