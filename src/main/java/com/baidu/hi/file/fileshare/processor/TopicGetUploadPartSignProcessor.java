/*
 * Runs the request held by a TopicGetUploadPartSignLoader and wraps its outcome in a
 * TopicGetUploadPartSignResponse. doExecute hands off to the fetch method. The fetch method
 * installs a listener, sends with retry, and then reads back the HTTP code and body held by the
 * parent class to choose the result. onCancel reaches the same loader, so a cancel acts on the
 * request this instance sent.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.TopicGetUploadPartSignLoader;
import com.baidu.hi.file.fileshare.response.TopicGetUploadPartSignResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * 处理TopicGetUploadPartSignLoader请求逻辑
 */
public class TopicGetUploadPartSignProcessor extends AbstractHttpProcessor {

    private final TopicGetUploadPartSignLoader loader;
    @Override
    protected Object doExecute() {
        return fetchTopicGetUploadPartSign();
    }

    public TopicGetUploadPartSignProcessor(TopicGetUploadPartSignLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * 发送TopicGetUploadPartSignLoader请求并得到结果
     */
    protected TopicGetUploadPartSignResponse fetchTopicGetUploadPartSign() {
        // Both callbacks forward to onResponse, so the status and body tested below are read the
        // same way whether the loader reports success or failure. The listener is attached before
        // sendWithRetry so that replies to that send reach it.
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
        final TopicGetUploadPartSignResponse res;
        if (!sendWithRetry(loader)) {
            res = new TopicGetUploadPartSignResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            res = new TopicGetUploadPartSignResponse(getResponseText());
        } else {
            res = new TopicGetUploadPartSignResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        return TopicGetUploadPartSignProcessor.class.getSimpleName();
    }

    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
