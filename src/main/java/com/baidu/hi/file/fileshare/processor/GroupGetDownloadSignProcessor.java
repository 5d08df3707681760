/*
 * Fetches a download signature by running the wrapped loader through sendWithRetry and wrapping
 * the outcome in a TopicGetDownloadSignResponse. Both loader callbacks go to the same onResponse,
 * so the result depends only on the stored HTTP code and body, not on which callback fired. A
 * failure never comes back as null or an exception. It comes back as a response built from null
 * text, with code set to SEND_TIMEOUT, GET_NETWORK_ERROR or UNKNOWN.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.TopicGetDownloadSignResponse;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.GroupGetDownloadSignLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * 获取群聊文件下载签名Processor
 * 
 */
public class GroupGetDownloadSignProcessor extends AbstractHttpProcessor {
    private final GroupGetDownloadSignLoader loader;

    public GroupGetDownloadSignProcessor(final GroupGetDownloadSignLoader createLoader) {
        this.loader = createLoader;
    }

    @Override
    protected Object doExecute() {
        return fetchDownloadSign();
    }

    protected TopicGetDownloadSignResponse fetchDownloadSign() {
        // 设置回调
        this.loader.setLoaderListener(new FileShareCallback() {
            @Override
            public void onSuccess(int responseCode, HttpHeader[] httpHeaders, String responseText) {
                onResponse(responseCode, httpHeaders, responseText);
            }

            @Override
            public void onFailure(int errorCode, HttpHeader[] httpHeaders, String responseData) {
                onResponse(errorCode, httpHeaders, responseData);
            }
        });
        // 带重试机制发送请求
        boolean success = sendWithRetry(this.loader);

        // No reply within the retry budget, or an interrupted wait, becomes SEND_TIMEOUT.
        if (!success) {
            TopicGetDownloadSignResponse response = new TopicGetDownloadSignResponse(null);
            response.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
            return response;
        }

        // Only status 200 with a non-empty body is parsed. For example, 200 with empty text falls
        // through to UNKNOWN.
        if (getHttpCode() == 200 && getResponseText() != null && getResponseText().length() > 0) {
            return new TopicGetDownloadSignResponse(getResponseText());
        } else if (getHttpCode() == -1) {
            TopicGetDownloadSignResponse response = new TopicGetDownloadSignResponse(null);
            response.code = FSHARE_RESP_CODE.GET_NETWORK_ERROR;
            return response;
        } else {
            TopicGetDownloadSignResponse response = new TopicGetDownloadSignResponse(null);
            response.code = FSHARE_RESP_CODE.UNKNOWN;
            return response;
        }
    }

    @Override
    public String getKey() {
        return "GroupGetDownloadSignProcessor";
    }
}
