/*
 * Shared send loop for BOS processors. The current network type selects a retry policy, and the
 * loader's request is then repeated under that policy. Each attempt arms a latch, starts the
 * loader and waits; a response callback is expected to release the latch, which ends the loop with
 * success. Subclasses read the recorded code, headers and body afterwards, and cancelLoader
 * rebuilds the loader's request id to stop it.
 */
package com.baidu.hi.file.bos.processor;

import com.baidu.hi.HiApplication;
import com.baidu.hi.file.HttpFileTask;
import com.baidu.hi.file.bos.loader.BaseLoader;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.retry.FiveMinuteBackoffRetryPolicy;
import com.baidu.hi.file.retry.FiveMinuteRetryPolicy;
import com.baidu.hi.file.retry.OneMinuteRetryPolicy;
import com.baidu.hi.file.retry.TenMinuteRetryPolicy;
import com.baidu.hi.file.retry.TwoMinuteRetryPolicy;
import com.baidu.hi.utils.LogUtil;

public abstract class BaseProcessor<T> extends HttpFileTask<T> {

    BaseProcessor() {
        super();
    }

    /**
     * Returns true once an attempt ends with the latch released, and false when retries run out or
     * the wait is interrupted; the result and response data must be read through the task getters
     * afterwards.
     */
    boolean sendWithRetry(BaseLoader loader) {
        if (HiApplication.context != null) {
            BOSNetworkTypeUtil.NETWORK_TYPE networkType = BOSNetworkTypeUtil.getNetworkType(HiApplication.context);

            // 根据网络类型设置重试策略
            switch (networkType) {
                case TYPE_WIFI:
                    setTimeoutConfig(new OneMinuteRetryPolicy());
                    break;
                case TYPE_4G:
                    setTimeoutConfig(new TwoMinuteRetryPolicy());
                    break;
                case TYPE_3G:
                    setTimeoutConfig(new FiveMinuteRetryPolicy());
                    break;
                case TYPE_2G:
                    setTimeoutConfig(new TenMinuteRetryPolicy());
                    break;
                // Unrecognised network types fall back to the five-minute backoff policy, the same
                // one used when there is no application context.
                default:
                    setTimeoutConfig(new FiveMinuteBackoffRetryPolicy());
                    break;
            }
        } else {
            setTimeoutConfig(new FiveMinuteBackoffRetryPolicy());
        }

        // When HiApplication.context is null, no request is sent, but each pass still consumes a
        // retry, so the loop ends with false.
        while (getTimeoutConfig().getRemainingRetries() > 0) {
            if (HiApplication.context != null) {
                // The latch is armed before load starts the request, so a response that arrives
                // quickly still has a latch to release.
                createLatch();
                loader.load(HiApplication.context);

                try {
                    await();
                } catch (InterruptedException e) {
                    LogUtil.e(getKey(), "sendHttpRequest exception.", e);
                    // The interrupt flag is restored so callers further up can still see the
                    // interruption after this method returns false.
                    Thread.currentThread().interrupt();
                    return false;
                }

                // If await returns while the latch is still pending, the attempt is treated as a
                // timeout and falls through to consume a retry.
                if (!isLatchPending()) {
                    LogUtil.i(getKey(), "sendHttpRequest loader: " + loader.getLoaderName()
                            + " receive code: " + getHttpCode()
                            + " response: " + getResponseText());

                    return true;
                }
            }

            // 消费超时重试，进行重试
            getTimeoutConfig().consumeRetry();

            LogUtil.i(getKey(), "sendHttpRequest network timeout, loader: " + loader.getLoaderName());
        }

        LogUtil.i(getKey(), "sendHttpRequest retry timeout, loader: " + loader.getLoaderName());

        return false;
    }

    void cancelLoader(BaseLoader loader) {
        String id = loader.baseUrl + (loader.relativeUrl != null ? loader.relativeUrl : "");
        loader.cancel(id);
    }
}
