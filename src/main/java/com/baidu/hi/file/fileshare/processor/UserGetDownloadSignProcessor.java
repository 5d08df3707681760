/*
 * Runs the request held by a UserGetDownloadSignLoader and returns a UserGetDownloadSignResponse.
 * It routes both callbacks to onResponse, sends with retry, and then classifies the stored status
 * and body. Unlike the other processors, it tells a status of -1 apart from other failures.
 * onCancel cancels the same loader.
 */
package com.baidu.hi.file.fileshare.processor;

import android.text.TextUtils;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.UserGetDownloadSignLoader;
import com.baidu.hi.file.fileshare.response.UserGetDownloadSignResponse;
import com.baidu.hi.http.HttpHeader;

public class UserGetDownloadSignProcessor extends AbstractHttpProcessor {

    /**
     * Supplied once, and used both by the send and by onCancel.
     */
    private final UserGetDownloadSignLoader loader;
    @Override
    protected Object doExecute() {
        return fetchUserGetDownloadSign();
    }

    public UserGetDownloadSignProcessor(UserGetDownloadSignLoader loader) {
        super();
        this.loader = loader;
    }

    protected UserGetDownloadSignResponse fetchUserGetDownloadSign() {
        loader.setLoaderListener(new FileShareCallback() {
            @Override
            public void onFailure(int httpCode, HttpHeader[] headers, String text) {
                onResponse(httpCode, headers,text);
            }

            @Override
            public void onSuccess(int httpCode, HttpHeader[] headers, String text) {
                onResponse(httpCode, headers, text);
            }
        });
        final UserGetDownloadSignResponse res;
        // The branches are tested in order: send failure first, then 200 with text, then -1, then
        // the rest. TextUtils.isEmpty treats null and "" alike, so 200 with an empty body passes
        // the -1 test and falls through to UNKNOWN.
        if (!sendWithRetry(loader)) {
            res = new UserGetDownloadSignResponse(null);
            res.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
        } else if (getHttpCode() == 200 && !TextUtils.isEmpty(getResponseText())) {
            res = new UserGetDownloadSignResponse(getResponseText());
        }else if (getHttpCode() == -1) {
            // -1 means the request could not reach the server
            res = new UserGetDownloadSignResponse(null);
            res.code = FSHARE_RESP_CODE.GET_NETWORK_ERROR;
        }else {
            res = new UserGetDownloadSignResponse(null);
            res.code = FSHARE_RESP_CODE.UNKNOWN;
        }
        return res;
    }

    @Override
    public String getKey() {
        return UserGetDownloadSignProcessor.class.getSimpleName();
    }
    @Override
    protected void onCancel() {
        cancelLoader(loader);
    }
}
