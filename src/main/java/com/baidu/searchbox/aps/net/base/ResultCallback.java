package com.baidu.searchbox.aps.net.base;

import java.util.List;

/**
 * Hands the outcome of a request to its response callback.
 */
public class ResultCallback<T> {

    private final NetRequest request;
    private final IResponseHandler.ResponseCallback<T> callback;

    public ResultCallback(NetRequest request, IResponseHandler.ResponseCallback<T> callback) {
        this.request = request;
        this.callback = callback;
    }

    public NetRequest getRequest() {
        return request;
    }

    /** The server answered (code is the HTTP status) and the answer was parsed into result. */
    public void onResult(int code, List<NetResponse<?>> params, T result) {
        if (callback != null) {
            callback.handleResponse(code, params, result);
        }
    }

    /** The server answered with a status other than OK. */
    public void onNoResponse(int code, List<NetResponse<?>> params) {
        if (callback != null) {
            callback.handleNoResponse(code, (List) params);
        }
    }

    /** The request could not be sent or read. */
    public void onNetException(int code) {
        if (callback != null) {
            callback.handleNetException(code);
        }
    }
}
