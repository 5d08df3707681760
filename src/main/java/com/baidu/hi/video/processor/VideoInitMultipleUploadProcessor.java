/*
 * Sends the request that opens a multipart video upload and returns a
 * VideoInitMultipleUploadResponse, whose fid and uploadId come from the server body on success.
 * doExecute runs requestInitMultipleUpload, which wires the request's listener to onResponse,
 * sends with sendWithRetry, and maps the HTTP code and text it reads back to a result. onCancel
 * cancels the same request.
 */
package com.baidu.hi.video.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.request.VideoInitMultipleUploadRequest;
import com.baidu.hi.video.response.VideoInitMultipleUploadResponse;

/**
 * 上传前的处理机
 *
 */
public class VideoInitMultipleUploadProcessor extends AbstractHttpProcessor {

    private final VideoInitMultipleUploadRequest request;

    @Override
    protected Object doExecute() {
        return requestInitMultipleUpload();
    }

    public VideoInitMultipleUploadProcessor(VideoInitMultipleUploadRequest request) {
        this.request = request;
    }

    protected VideoInitMultipleUploadResponse requestInitMultipleUpload() {
        VideoInitMultipleUploadResponse mVideoInitMultipleUploadResponse;
        // Both outcomes route to onResponse, so only the code and body read below decide the
        // result.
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
        // A failed send maps to SEND_TIMEOUT, and only HTTP 200 with a non-empty body is parsed.
        // Any other case, such as a 200 with empty text or a 500, becomes UNKNOWN with no parsed
        // fields.
        if (!sendWithRetry(request)) {
            //超时
            mVideoInitMultipleUploadResponse = new VideoInitMultipleUploadResponse(null);
            mVideoInitMultipleUploadResponse.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200
                && getResponseText() != null && getResponseText().length() > 0) {
            //成功
            mVideoInitMultipleUploadResponse = new VideoInitMultipleUploadResponse(getResponseText());
        } else {
            //未知错误
            mVideoInitMultipleUploadResponse = new VideoInitMultipleUploadResponse(null);
            mVideoInitMultipleUploadResponse.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return mVideoInitMultipleUploadResponse;
    }

    @Override
    public String getKey() {
        return "VideoIntiMultipleUploadProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(this.request);
    }
}
