/*
 * Sends the upload-sign request of an UploadGetSignLoader and wraps the result as an
 * UploadGetSignResponse, with doExecute calling fetchUploadSign. The flow matches the
 * download-sign processor, except that a status of -1 gets no network-error code of its own.
 * onCancel stops the loader held since construction.
 */
package com.baidu.hi.cloud.processors;

import android.text.TextUtils;

import com.baidu.hi.cloud.requests.UploadGetSignLoader;
import com.baidu.hi.cloud.responses.UploadGetSignResponse;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.http.HttpHeader;

public class UploadGetSignProcessor extends AbstractHttpProcessor {

    private final UploadGetSignLoader loader;
    

    public UploadGetSignProcessor(UploadGetSignLoader loader) {
        this.loader = loader;
        
    }

    @Override
    protected Object doExecute() {
        return fetchUploadSign();
    }
    

    protected UploadGetSignResponse fetchUploadSign() {
        // Registered before sendWithRetry so the reply reaches onResponse; both callbacks forward
        // identically, leaving the status checks below to tell the cases apart.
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

        UploadGetSignResponse resp = null;
        boolean isSuccess = sendWithRetry(loader);
        // A body is parsed only for status 200 with non-empty text. A failed send yields
        // SEND_TIMEOUT. Any other completed send, such as status -1, an empty 200 body or status
        // 500, yields a body-less response with UNKNOWN.
        if (!isSuccess) {
            resp = new UploadGetSignResponse(null);
            resp.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && !TextUtils.isEmpty(getResponseText())) {
            resp = new UploadGetSignResponse(getResponseText());
        } else {
            resp = new UploadGetSignResponse(null);
            resp.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return resp;
    }
    
    @Override
    public String getKey() {
        return "UploadGetSignProcessor";
    }

    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
