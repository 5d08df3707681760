/*
 * Requests per-part upload signatures for a video and wraps the result in a
 * VideoGetUploadPartSignResponse. doExecute calls requestUploadPartSign, which attaches a listener
 * to the request, sends it with sendWithRetry, and then classifies the HTTP code and body it reads
 * back. onCancel cancels the same request object.
 */
package com.baidu.hi.video.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.request.VideoGetUploadPartSignRequest;
import com.baidu.hi.video.response.VideoGetUploadPartSignResponse;

/**
 * 获取分片签名的处理机
 *
 */
public class VideoGetUploadPartSignProcessor extends AbstractHttpProcessor {

    private final VideoGetUploadPartSignRequest request;

    @Override
    protected Object doExecute() {
        return requestUploadPartSign();
    }

    public VideoGetUploadPartSignProcessor(VideoGetUploadPartSignRequest request) {
        this.request = request;
    }

    protected VideoGetUploadPartSignResponse requestUploadPartSign() {
        VideoGetUploadPartSignResponse mVideoGetUploadPartSignResponse;
        // Both callbacks feed onResponse, so success is decided below from the HTTP code and body
        // alone.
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
        // There are only three outcomes here: a failed send gives SEND_TIMEOUT, HTTP 200 with a
        // non-null, non-empty body is parsed, and everything else, including a -1 code, becomes
        // UNKNOWN.
        if (!sendWithRetry(request)) {
            //超时
            mVideoGetUploadPartSignResponse = new VideoGetUploadPartSignResponse(null);
            mVideoGetUploadPartSignResponse.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200
                && getResponseText() != null && getResponseText().length() > 0) {
            //成功
            mVideoGetUploadPartSignResponse = new VideoGetUploadPartSignResponse(getResponseText());
        } else {
            //未知错误
            mVideoGetUploadPartSignResponse = new VideoGetUploadPartSignResponse(null);
            // Setting code after construction overrides any value the null-body constructor
            // produced.
            mVideoGetUploadPartSignResponse.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return mVideoGetUploadPartSignResponse;
    }

    @Override
    public String getKey() {
        return "VideoGetUploadPartSignProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(this.request);
    }
}
