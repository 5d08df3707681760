package com.baidu.eap.lib.internal;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.network.RequestExecutor;
import com.baidu.eap.lib.requests.BindErrorTipsRequest;

public class BindErrorFetcher {
    private RequestExecutor network;

    public BindErrorFetcher(RequestExecutor network) {
        this.network = network;
    }

    private RequestExecutor getNetwork() {
        return this.network;
    }

    /**
     * Runs the request on the calling thread. The result type is inferred from this method's
     * return type, so this relies on the executor returning a BindErrorTipsRequest.Response for
     * this request.
     */
    public BindErrorTipsRequest.Response fetchBindErrorTips() throws AuthException {
        return getNetwork().execute(new BindErrorTipsRequest());
    }
}
