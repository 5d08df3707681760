/*
 * Sends the request held by a TopicSetCompleteMultipartUploadLoader and maps its outcome to a
 * TopicSetCompleteMultipartUploadResponse. Control runs from doExecute into the fetch method. That
 * method listens on the loader, sends with retry and inspects the code and body kept by the parent
 * class.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.TopicSetCompleteMultipartUploadLoader;
import com.baidu.hi.file.fileshare.response.TopicSetCompleteMultipartUploadResponse;
import com.baidu.hi.http.HttpHeader;

/**
 * 处理TopicSetCompleteMultipartUploadLoader请求逻辑
 */
public class TopicSetCompleteMultipartUploadProcessor extends AbstractHttpProcessor {

    /**
     * Set once by the constructor. The fetch method sends through it and onCancel cancels it, so
     * both act on one request.
     */
    private final TopicSetCompleteMultipartUploadLoader loader;
    @Override
    protected Object doExecute() {
        return fetchTopicSetCompleteMultipartUpload();
    }

    public TopicSetCompleteMultipartUploadProcessor(TopicSetCompleteMultipartUploadLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * 发送TopicSetCompleteMultipartUploadLoader请求并得到结果
     */
    protected TopicSetCompleteMultipartUploadResponse fetchTopicSetCompleteMultipartUpload() {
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
        final TopicSetCompleteMultipartUploadResponse res;
        // This method assigns no code on the parsed path. The two fallback responses are built
        // from null and then tagged: SEND_TIMEOUT when the send fails, and UNKNOWN when a reply
        // arrives that is not 200 with text, such as 204 with an empty body.
        if (!sendWithRetry(loader)) {
            res = new TopicSetCompleteMultipartUploadResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            res = new TopicSetCompleteMultipartUploadResponse(getResponseText());
        } else {
            res = new TopicSetCompleteMultipartUploadResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        return TopicSetCompleteMultipartUploadProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
