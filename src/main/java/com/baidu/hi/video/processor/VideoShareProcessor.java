/*
 * Sends a video share notification and wraps the outcome in a VideoShareResponse that carries a
 * result code. doExecute runs requestShare, which points the request's listener at onResponse,
 * sends via sendWithRetry, and classifies the HTTP code and body it reads back.
 */
package com.baidu.hi.video.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.request.VideoShareRequest;
import com.baidu.hi.video.response.VideoShareResponse;

/**
 * 通知分享的处理机
 *
 */
public class VideoShareProcessor extends AbstractHttpProcessor {

    private final VideoShareRequest request;

    @Override
    protected Object doExecute() {
        return requestShare();
    }

    public VideoShareProcessor(VideoShareRequest request) {
        this.request = request;
    }

    protected VideoShareResponse requestShare() {
        VideoShareResponse mVideoShareResponse;
        // Success and failure both reach onResponse, and the result is chosen below from the HTTP
        // code and body.
        request.setLoaderListener(new FileShareCallback() {
            @Override
            public void onSuccess(int statusCode, HttpHeader[] headers, String responseString) {
                onResponse(statusCode, headers, responseString);
            }

            @Override
            public void onFailure(int statusCode, HttpHeader[] headers, String responseString) {
                onResponse(statusCode, headers, responseString);
            }
        });
        // A failed send gives SEND_TIMEOUT, HTTP 200 with non-empty text is parsed, and anything
        // else, including a 200 with empty text, gives UNKNOWN.
        if (!sendWithRetry(request)) {
            //超时
            mVideoShareResponse = new VideoShareResponse(null);
            mVideoShareResponse.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200
                && getResponseText() != null && getResponseText().length() > 0) {
            //成功
            mVideoShareResponse = new VideoShareResponse(getResponseText());
        } else {
            //未知错误
            mVideoShareResponse = new VideoShareResponse(null);
            mVideoShareResponse.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return mVideoShareResponse;
    }

    @Override
    public String getKey() {
        return "VideoShareProcessor";
    }
}
