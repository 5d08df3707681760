/*
 * Loader that stops sending once incrementRetry has been called six times. load checks retryCount
 * <= 5, so counts 0 through 5 still send.
 */
package com.baidu.hi.appcenter;

import android.content.Context;

/**
 * 带重试功能的url请求loader
 */
public abstract class RetryInfoLoader extends BaseInfoLoader {
    private int retryCount;

    @Override
    public void load(Context context) {
        if (retryCount <= 5) {
            super.load(context);
        }
    }

    /**
     * 计算重试次数。
     */
    void incrementRetry() {
        retryCount++;
    }
}
