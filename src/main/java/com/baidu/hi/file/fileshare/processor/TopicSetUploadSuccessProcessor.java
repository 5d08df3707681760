/*
 * Carries out the request held by a TopicSetUploadSuccessLoader and yields a
 * TopicSetUploadSuccessResponse. The fetch method wires the loader's callbacks to onResponse,
 * sends with retry, and then reads the recorded status and body. onCancel cancels the same loader.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.TopicSetUploadSuccessLoader;
import com.baidu.hi.file.fileshare.response.TopicSetUploadSuccessResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * 处理TopicSetUploadSuccessLoader请求逻辑
 */
public class TopicSetUploadSuccessProcessor extends AbstractHttpProcessor {

    private final TopicSetUploadSuccessLoader loader;
    @Override
    protected Object doExecute() {
        return fetchTopicSetUploadSuccess();
    }

    public TopicSetUploadSuccessProcessor(TopicSetUploadSuccessLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * 发送TopicSetUploadSuccessLoader请求并得到结果
     */
    protected TopicSetUploadSuccessResponse fetchTopicSetUploadSuccess() {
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
        final TopicSetUploadSuccessResponse res;
        // When sendWithRetry returns false, the status checks are skipped, so the status and body
        // are not consulted when the send fails.
        if (!sendWithRetry(loader)) {
            res = new TopicSetUploadSuccessResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            // Reached only for status 200 with at least one character of body. The raw text is
            // handed to the response as is.
            res = new TopicSetUploadSuccessResponse(getResponseText());
        } else {
            // Covers any reply that fails that test, for example 403 with an error page or 200
            // with an empty string.
            res = new TopicSetUploadSuccessResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        return TopicSetUploadSuccessProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
