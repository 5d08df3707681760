/*
 * Sends the request held by an UploadSendNotifyLoader and returns an UploadSendNotifyResponse.
 * doExecute runs fetchUploadNotify, which sets the loader's callback, sends with retry and maps
 * the outcome to a response. onCancel stops the same loader that was sent.
 */
package com.baidu.hi.cloud.processors;

import android.text.TextUtils;

import com.baidu.hi.cloud.requests.UploadSendNotifyLoader;
import com.baidu.hi.cloud.responses.UploadSendNotifyResponse;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.http.HttpHeader;

public class UploadSendNotifyProcessor extends AbstractHttpProcessor {

    private final UploadSendNotifyLoader loader;

    public UploadSendNotifyProcessor(UploadSendNotifyLoader loader) {
        this.loader = loader;
    }
    @Override
    protected Object doExecute() {
        return fetchUploadNotify();
    }
    
    protected UploadSendNotifyResponse fetchUploadNotify() {
        // Set before sendWithRetry; success and failure both feed onResponse, so the HTTP status
        // and body read afterwards are what separate them.
        loader.setLoaderListener(new FileShareCallback() {

            @Override
            public void onSuccess(int statusCode, HttpHeader[] headers, String body) {
                onResponse(statusCode, headers, body);
            }

            @Override
            public void onFailure(int statusCode, HttpHeader[] headers, String body) {
                onResponse(statusCode, headers, body);
            }

        });

        UploadSendNotifyResponse resp = null;
        boolean isSuccess = sendWithRetry(loader);
        // Three outcomes: a failed send gives SEND_TIMEOUT; status 200 with a non-empty body is
        // parsed; everything else, for example status 403 or a 200 with an empty body, gives
        // UNKNOWN with no body.
        if (!isSuccess) {
            resp = new UploadSendNotifyResponse(null);
            resp.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && !TextUtils.isEmpty(getResponseText())) {
            resp = new UploadSendNotifyResponse(getResponseText());
        } else {
            resp = new UploadSendNotifyResponse(null);
            resp.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return resp;
    }

    @Override
    public String getKey() {
        return "UploadSendNotifyProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }

}
