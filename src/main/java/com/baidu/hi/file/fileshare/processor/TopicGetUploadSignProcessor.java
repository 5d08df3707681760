/*
 * Runs the request held by a TopicGetUploadSignLoader and returns a TopicGetUploadSignResponse
 * built from the reply. The fetch method routes both loader callbacks into the parent's
 * onResponse, calls sendWithRetry, and then classifies the stored HTTP code and body. onCancel
 * cancels that same loader.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.TopicGetUploadSignLoader;
import com.baidu.hi.file.fileshare.response.TopicGetUploadSignResponse;
import com.baidu.hi.http.HttpHeader;

public class TopicGetUploadSignProcessor extends AbstractHttpProcessor {

    private final TopicGetUploadSignLoader loader;
    @Override
    protected Object doExecute() {
        return fetchTopicGetUploadSign();
    }

    public TopicGetUploadSignProcessor(TopicGetUploadSignLoader loader) {
        super();
        this.loader = loader;
    }

    protected TopicGetUploadSignResponse fetchTopicGetUploadSign() {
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
        final TopicGetUploadSignResponse res;
        // There are three outcomes. A failed send gives SEND_TIMEOUT without parsing anything.
        // Status 200 with a non-null, non-empty body is parsed. Anything else, for example 200
        // with "" or 500 with a body, gives UNKNOWN and the body is dropped.
        if (!sendWithRetry(loader)) {
            res = new TopicGetUploadSignResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            res = new TopicGetUploadSignResponse(getResponseText());
        } else {
            res = new TopicGetUploadSignResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        // The key is the simple class name, so every instance shares
        // "TopicGetUploadSignProcessor".
        return TopicGetUploadSignProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
