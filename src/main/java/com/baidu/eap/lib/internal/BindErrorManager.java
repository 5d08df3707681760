/*
 * Hands out bind-error tips by passing each call to its BindErrorFetcher. As a result, every call
 * makes a blocking network request on the caller's thread.
 */
package com.baidu.eap.lib.internal;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.crypto.key.KeyHolder;
import com.baidu.eap.lib.requests.BindErrorTipsRequest;

public class BindErrorManager {
    private BindErrorFetcher fetcher;
    private KeyHolder encryptionKey;

    public BindErrorManager(BindErrorFetcher fetcher, KeyHolder encryptionKey) {
        this.fetcher = fetcher;
        this.encryptionKey = encryptionKey;
    }

    /**
     * Any AuthException from the executor is passed on unchanged.
     */
    public BindErrorTipsRequest.Response getBindErrorTips() throws AuthException {
        return fetcher.fetchBindErrorTips();
    }
}
