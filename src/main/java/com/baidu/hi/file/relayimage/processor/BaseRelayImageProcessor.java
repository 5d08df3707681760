/*
 * Runs one relay image request synchronously, re-sending it until a result arrives or the retry
 * budget is spent. The constructor installs RelayImageRetryPolicy as the timeout config that
 * drives this loop.
 */
package com.baidu.hi.file.relayimage.processor;

import com.baidu.hi.file.ResultFileTask;
import com.baidu.hi.file.relayimage.request.RelayImageRequest;
import com.baidu.hi.utils.LogUtil;

abstract class BaseRelayImageProcessor<T> extends ResultFileTask<T> {

    BaseRelayImageProcessor() {
        super();
        setTimeoutConfig(new RelayImageRetryPolicy());
    }

    /**
     * 发送请求，并阻塞等待结果
     *
     * @param request Relay 图片请求
     * @return 是否在重试次数内收到结果
     */
    boolean sendRequest(RelayImageRequest request) {
        while (getTimeoutConfig().getRemainingRetries() > 0) {
            if (request != null) {
                // A fresh latch must exist before load(), so that a callback that fires quickly
                // still releases this round's wait.
                createLatch();
                request.load();

                try {
                    await();
                } catch (InterruptedException e) {
                    LogUtil.e(getKey(), "sendRelayImageRequest exception.", e);
                    Thread.currentThread().interrupt();
                    return false;
                }

                // A latch still pending after await means no result came back; the loop then
                // consumes one retry and sends again. A null request skips loading but still
                // consumes retries, so it ends in false.
                if (!isLatchPending()) {
                    LogUtil.i(getKey(), "sendRelayImageRequest request: " + request.getRequestName() + " receive result: " + getResult());
                    return true;
                }
            }

            getTimeoutConfig().consumeRetry();
            LogUtil.i(getKey(), "sendRelayImageRequest network timeout, request: " + (request != null ? request.getRequestName() : ""));
        }

        LogUtil.i(getKey(), "sendRelayImageRequest retry timeout, request: " + (request != null ? request.getRequestName() : ""));
        return false;
    }
}
