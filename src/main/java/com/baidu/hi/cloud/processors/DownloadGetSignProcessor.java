/*
 * Runs the request built by a DownloadGetSignLoader and turns its outcome into a
 * DownloadGetSignResponse. doExecute delegates to fetchDownloadSign, which registers a callback on
 * the loader, sends with retry, then picks the response from the send result, the HTTP status and
 * the body. The loader is held for the processor's lifetime so onCancel cancels the same request
 * that was sent.
 */
package com.baidu.hi.cloud.processors;

import android.text.TextUtils;

import com.baidu.hi.cloud.requests.DownloadGetSignLoader;
import com.baidu.hi.cloud.responses.DownloadGetSignResponse;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.http.HttpHeader;

public class DownloadGetSignProcessor extends AbstractHttpProcessor {

    private final DownloadGetSignLoader loader;

    public DownloadGetSignProcessor(DownloadGetSignLoader loader) {
        this.loader = loader;
    }
    
    
    @Override
    protected Object doExecute() {
        return fetchDownloadSign();
    }

    protected DownloadGetSignResponse fetchDownloadSign() {
        // The listener is set before sending so the reply reaches onResponse. Success and failure
        // both forward the same way, so which case holds is decided only by the checks below, not
        // by which callback fired.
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

        DownloadGetSignResponse resp = null;
        boolean isSuccess = sendWithRetry(loader);
        
        // Order matters: a failed send wins over any status. Example: the send succeeds with
        // status 200 and an empty body, so the second branch is skipped; the status is not -1, so
        // the result is UNKNOWN. A status of -1 gives GET_NETWORK_ERROR instead.
        if (!isSuccess) {
            resp = new DownloadGetSignResponse(null);
            resp.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && !TextUtils.isEmpty(getResponseText())) {
            resp = new DownloadGetSignResponse(getResponseText());
        } else {
            if (getHttpCode() == -1) {
                resp = new DownloadGetSignResponse(null);
                resp.code = FSHARE_RESP_CODE.GET_NETWORK_ERROR;
            } else {
                resp = new DownloadGetSignResponse(null);
                resp.code = FSHARE_RESP_CODE.UNKNOWN;
            }
        }
        return resp;
    }
    
    @Override
    public String getKey() {
        return "DownloadGetSignProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
