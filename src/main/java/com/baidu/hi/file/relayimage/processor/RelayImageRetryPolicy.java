/*
 * Retry policy for relay image requests with a 60-second timeout and two retries.
 */
package com.baidu.hi.file.relayimage.processor;

import com.baidu.hi.file.retry.DefaultRetryPolicy;

/**
 * Relay 图片请求的超时重试策略。
 */
class RelayImageRetryPolicy extends DefaultRetryPolicy {

    public RelayImageRetryPolicy() {
        super();

        // 60s超时，重试2次。
        setTimeout(60 * 1000L);
        setMaxRetries(2);
    }
}
