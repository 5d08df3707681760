/*
 * Sends a TCP command and waits for an answer, one round per remaining retry in the timeout
 * configuration. Each round creates the latch before sending, so the latch exists before any reply
 * can arrive. Interruption restores the interrupt flag and returns false at once.
 */
package com.baidu.hi.common.request;

import com.baidu.hi.utils.LogUtil;

/**
 * 借助Tcp通道等待服务端请求返回
 */
public abstract class TcpRequest<T> extends ResultAwaiter<T> {

    /**
     * 发送TCP(同步)请求
     *
     * @param command tcp内容
     * @return 请求结果
     */
    protected boolean sendTcpRequest(TcpCommand command) {
        while (getTimeoutConfig()
                .getRemainingRetries() > 0) {

            LogUtil.i(getKey(),
                    "start sendTCPRequest. getAwaitValue: "
                            + getTimeoutConfig().getCurrentTimeout());

            //3.begin wait
            createLatch();

            //4.send request
            command.send();

            try {
                // An interrupt keeps the thread's interrupt status and ends the request with no
                // further retries.
                await();
            } catch (InterruptedException e) {
                LogUtil.w(getKey(), "sendTCPRequest await exception.", e);
                Thread.currentThread().interrupt();
                return false;
            }

            // A latch that is no longer pending counts as a reply. Otherwise the round timed out
            // and one retry is consumed, so the loop runs at most as many rounds as there were
            // retries.
            if (!isLatchPending()) {
                LogUtil.i(getKey(), "sendTCPRequest receive response: "
                        + getResult().toString());
                return true;
            } else {
                getTimeoutConfig().consumeRetry();
            }

            LogUtil.w(getKey(), "sendTCPRequest timeout. getLeftRetryTimes:"
                    + getTimeoutConfig().getRemainingRetries());
        }

        LogUtil.w(getKey(), "sendTCPRequest retry timeout.");

        return false;
    }
}
