package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.http.HttpHeader;

/**
 * Answer of a file share request. The HTTP layer reports a finished request through
 * onSyncResponse (success, with the HTTP code as it came) and a failed or cancelled one through
 * onAsyncResponse; both are handed on to onSuccess and onFailure.
 */
public abstract class FileShareCallback {

    public abstract void onSuccess(int responseCode, HttpHeader[] headers, String responseText);

    public abstract void onFailure(int errorCode, HttpHeader[] headers, String responseText);

    public void onSyncResponse(int responseCode, HttpHeader[] headers, String responseText) {
        onSuccess(responseCode, headers, responseText);
    }

    public void onAsyncResponse(int responseCode, HttpHeader[] headers, String responseText) {
        onFailure(responseCode, headers, responseText);
    }
}
