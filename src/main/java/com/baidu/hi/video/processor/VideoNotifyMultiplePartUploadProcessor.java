/*
 * Tells the server about an uploaded part of a multipart video upload and returns a
 * VideoNotifyMultiplePartUploadResponse carrying only a result code. doExecute calls
 * requestNotifyMultiplePartUpload, which sets a listener that forwards both callbacks to
 * onResponse, sends via sendWithRetry, and then reads the HTTP code and body to pick timeout,
 * parsed success or unknown. onCancel cancels the same request object, so the request passed in is
 * the one that gets stopped.
 */
package com.baidu.hi.video.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.request.VideoNotifyMultiplePartUploadRequest;
import com.baidu.hi.video.response.VideoNotifyMultiplePartUploadResponse;

/**
 * 通知分片上传处理机
 *
 */
public class VideoNotifyMultiplePartUploadProcessor extends AbstractHttpProcessor {

    /**
     * This is held for the processor's lifetime; the listener, the send and the cancel all use
     * this instance.
     */
    private final VideoNotifyMultiplePartUploadRequest request;

    @Override
    protected Object doExecute() {
        return requestNotifyMultiplePartUpload();
    }

    public VideoNotifyMultiplePartUploadProcessor(VideoNotifyMultiplePartUploadRequest request) {
        this.request = request;
    }

    protected VideoNotifyMultiplePartUploadResponse requestNotifyMultiplePartUpload() {
        VideoNotifyMultiplePartUploadResponse mVideoNotifyMultiplePartUploadResponse;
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
        // A failed send yields SEND_TIMEOUT, and HTTP 200 with a non-empty body is parsed for its
        // code. Every other result, for example a 403 or a 200 with empty text, yields UNKNOWN.
        if (!sendWithRetry(request)) {
            //超时
            mVideoNotifyMultiplePartUploadResponse = new VideoNotifyMultiplePartUploadResponse(null);
            mVideoNotifyMultiplePartUploadResponse.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200
                && getResponseText() != null && getResponseText().length() > 0) {
            //成功
            mVideoNotifyMultiplePartUploadResponse = new VideoNotifyMultiplePartUploadResponse(getResponseText());
        } else {
            //未知错误
            mVideoNotifyMultiplePartUploadResponse = new VideoNotifyMultiplePartUploadResponse(null);
            mVideoNotifyMultiplePartUploadResponse.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return mVideoNotifyMultiplePartUploadResponse;
    }

    @Override
    public String getKey() {
        return "VideoNotifyMultiplePartUploadProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(this.request);
    }
}
