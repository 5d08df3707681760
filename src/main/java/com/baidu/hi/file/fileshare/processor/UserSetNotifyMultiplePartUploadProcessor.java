/*
 * Runs the request held by a UserSetNotifyMultiplePartUploadLoader and returns a
 * UserSetNotifyMultiplePartUploadResponse. doExecute delegates to the fetch method. That method
 * attaches a listener feeding onResponse, sends with retry, and then builds the response from the
 * status and body held by the parent class.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.UserSetNotifyMultiplePartUploadLoader;
import com.baidu.hi.file.fileshare.response.UserSetNotifyMultiplePartUploadResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * 处理UserSetNotifyMultiplePartUploadLoader请求逻辑
 */
public class UserSetNotifyMultiplePartUploadProcessor extends AbstractHttpProcessor {

    private final UserSetNotifyMultiplePartUploadLoader loader;
    @Override
    protected Object doExecute() {
        return fetchUserSetNotifyMultiplePartUpload();
    }

    public UserSetNotifyMultiplePartUploadProcessor(UserSetNotifyMultiplePartUploadLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * 发送UserSetNotifyMultiplePartUploadLoader请求并得到结果
     */
    protected UserSetNotifyMultiplePartUploadResponse fetchUserSetNotifyMultiplePartUpload() {
        // Attached before sending so the send's replies reach it. onFailure and onSuccess both
        // forward to onResponse, which leaves the status check below to decide the result.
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
        final UserSetNotifyMultiplePartUploadResponse res;
        if (!sendWithRetry(loader)) {
            // Built from null because no usable reply exists; the code marks the send failure.
            res = new UserSetNotifyMultiplePartUploadResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            res = new UserSetNotifyMultiplePartUploadResponse(getResponseText());
        } else {
            // Any reply other than 200 with text, for example 401 with a message, ends here and
            // its body is discarded.
            res = new UserSetNotifyMultiplePartUploadResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        return UserSetNotifyMultiplePartUploadProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
