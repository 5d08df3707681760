/*
 * Blocks the calling thread until a notify result arrives, waiting on a retry policy from
 * NotifyWaitState. Subclasses supply the result through ResultAwaiter. waitForNotify creates a
 * fresh latch for each attempt and returns whether a result came before the retries ran out.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.common.request.ResultAwaiter;
import com.baidu.hi.utils.LogUtil;

abstract class NotifyWaitProcessor<T> extends ResultAwaiter<T> {

    NotifyWaitProcessor() {
        super();
        setTimeoutConfig(new NotifyWaitState());
    }

    // Waits for the notify, retrying on each timeout; false once the retries run out.
    boolean waitForNotify() {
        boolean ret = false;
        // Each timed-out wait consumes one retry. The loop ends when no retries remain or a result
        // arrives.
        while (getTimeoutConfig().getRemainingRetries() > 0) {
            LogUtil.lm(getKey(), "start waitingForNotify ... getAwaitValue:" + getTimeoutConfig().getCurrentTimeout());
            createLatch();
            try {
                await();
            } catch (InterruptedException e) {
                LogUtil.lme(getKey(), "waitingForNotify exception.", e);
                // Restores the interrupt flag and stops waiting, so the method returns false.
                Thread.currentThread().interrupt();
                break;
            }
            if (!isLatchPending()) {
                LogUtil.lm(getKey(), "waitingForNotify receive notify: " + getResult().toString());
                ret = true;
                break;
            } else {
                getTimeoutConfig().consumeRetry();
                LogUtil.lm(getKey(), "waitingForNotify timeout. getLeftRetryTimes:" + getTimeoutConfig().getRemainingRetries());
            }
        }
        if (!ret) {
            LogUtil.lm(getKey(), "waitingForNotify retrytime out.");
        }
        return ret;
    }

}
