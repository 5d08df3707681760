/*
 * Asks the server for a video download signature and turns the HTTP outcome into a
 * VideoGetDownloadSignResponse. doExecute delegates to requestDownloadSign, which attaches a
 * listener to the request, sends it through sendWithRetry, and then reads getHttpCode and
 * getResponseText to pick one of four results: timeout, parsed success, network error or unknown.
 * onCancel passes the same request to cancelLoader, so cancelling targets the request this
 * processor was built with.
 */
package com.baidu.hi.video.processor;

import android.text.TextUtils;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.request.VideoGetDownloadSignLoader;
import com.baidu.hi.video.response.VideoGetDownloadSignResponse;

/**
 * 获取下载签名的处理机
 *
 */
public class VideoGetDownloadSignProcessor extends AbstractHttpProcessor {

    /**
     * The listener, the send and the cancel all act on this one instance.
     */
    private final VideoGetDownloadSignLoader request;

    @Override
    protected Object doExecute() {
        return requestDownloadSign();
    }

    public VideoGetDownloadSignProcessor(VideoGetDownloadSignLoader request) {
        this.request = request;
    }

    protected VideoGetDownloadSignResponse requestDownloadSign() {
        VideoGetDownloadSignResponse mVideoGetDownloadSignResponse;
        // Success and failure both go to onResponse, so the branches below judge the outcome only
        // by HTTP code and body, not by which callback ran.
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
        // Branch order matters. A failed send wins first. Then HTTP 200 with a non-empty body is
        // parsed (TextUtils.isEmpty covers both null and ""). Then code -1 maps to a network
        // error. For example, a 200 with an empty body or a 404 both fall through to UNKNOWN.
        if (!sendWithRetry(request)) {
            //超时
            mVideoGetDownloadSignResponse = new VideoGetDownloadSignResponse(null);
            // Setting code after construction overrides any value the null-body constructor left
            // in it.
            mVideoGetDownloadSignResponse.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200
                && !TextUtils.isEmpty(getResponseText())) {
            //成功
            mVideoGetDownloadSignResponse = new VideoGetDownloadSignResponse(getResponseText());
        } else if (this.getHttpCode() == -1) {
            //网络错误
            mVideoGetDownloadSignResponse = new VideoGetDownloadSignResponse(null);
            mVideoGetDownloadSignResponse.code = FSHARE_RESP_CODE.GET_NETWORK_ERROR;
        } else {
            //未知错误
            mVideoGetDownloadSignResponse = new VideoGetDownloadSignResponse(null);
            mVideoGetDownloadSignResponse.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return mVideoGetDownloadSignResponse;
    }

    @Override
    public String getKey() {
        return "VideoGetDownloadSignProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(this.request);
    }
}
