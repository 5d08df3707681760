/*
 * Runs the request held by a UserSetShareLoader and returns a FidOnlyResponse rather than a type
 * named after the loader. The fetch method forwards both callbacks to onResponse and sends with
 * retry. It then picks SEND_TIMEOUT, a parsed body or UNKNOWN from the stored status and text.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.UserSetShareLoader;
import com.baidu.hi.file.fileshare.response.FidOnlyResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * 处理UserSetShareLoader请求逻辑
 */
public class UserSetShareProcessor extends AbstractHttpProcessor {

    private final UserSetShareLoader loader;
    @Override
    protected Object doExecute() {
        return fetchUserSetShare();
    }

    public UserSetShareProcessor(UserSetShareLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * 发送UserSetShareLoader请求并得到结果
     */
    protected FidOnlyResponse fetchUserSetShare() {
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
        // Declared final and assigned exactly once in the if-chain below. Every path therefore
        // returns a new response object, never null.
        final FidOnlyResponse res;
        if (!sendWithRetry(loader)) {
            res = new FidOnlyResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            // Reached only for status 200 with a body of one or more characters. A 200 with ""
            // goes to UNKNOWN instead.
            res = new FidOnlyResponse(getResponseText());
        } else {
            res = new FidOnlyResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        return UserSetShareProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
