/*
 * Base class for the request processors: a subclass supplies createResult, and doExecute runs
 * handleResult, which calls it and may pause before returning. sendHttpRequest and waitForResponse
 * share one pattern: create a latch, optionally load the request, and await with the current
 * timeout. If the latch is still pending, they count a retry. Retry counts and timeouts live in
 * the task's timeout config. The constructor sets that config, and Waiter and handleResult change
 * it, so all calls on one processor draw on the same settings.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.file.HttpFileTask;
import com.baidu.hi.luckymoney.channel.request.HttpBaseRequest;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.utils.LogUtil;

import java.util.Random;

/**
 * 红包接口请求处理器基类
 */

public abstract class LuckyMoneyProcessor extends HttpFileTask {
    /**
     * Installs the default schedule and retry limit before any send.
     */
    LuckyMoneyProcessor() {
        setTimeoutConfig(new LuckyMoneyProcessorConfig());
    }

    protected abstract Response createResult();

    @Override
    protected Object doExecute() {
        return handleResult();
    }

    /**
     * 发送http请求
     * @param request 本次请求
     * @return true: 成功 false:失败
     */
    boolean sendHttpRequest(HttpBaseRequest request) {
        // Each pass loads the request again on a fresh latch. Any release of the latch before the
        // timeout counts as an answer, whatever its status.
        while (getTimeoutConfig().getRemainingRetries() > 0) {
            LogUtil.lm(getKey(), "start sendHttpRequest... getAwaitValue:" + getTimeoutConfig().getCurrentTimeout());
            createLatch();
            request.load();
            try {
                await();
            } catch (InterruptedException e) {
                LogUtil.lme(getKey(), "sendHttpRequest exception.", e);
                // Restores the interrupt flag and gives up at once without using another retry.
                Thread.currentThread().interrupt();
                return false;
            }
            if (isLatchPending()) {
                getTimeoutConfig().consumeRetry();
                LogUtil.lm(getKey(), "sendHttpRequest network timeout, getLeftRetryTimes:"
                        + getTimeoutConfig().getRemainingRetries());
            } else {
                LogUtil.lm(getKey(), "sendHttpRequest "
                        + " receive code:" + getHttpCode()
                        + " response:" + getResponseText());
                return true;
            }
        }
        LogUtil.lm(getKey(), "sendHttpRequest retry timeout.");
        return false;
    }

    /**
     * 等待响应
     * @return true:成功 false:失败
     */
    public boolean waitForResponse() {
        while (getTimeoutConfig().getRemainingRetries() > 0) {
            LogUtil.lm(getKey(), "start waiting ... getAwaitValue:" + getTimeoutConfig().getCurrentTimeout());
            createLatch();
            try {
                await();
            } catch (InterruptedException e) {
                LogUtil.lme(getKey(), "waiting exception.", e);
            }
            if (isLatchPending()) {
                getTimeoutConfig().consumeRetry();
                LogUtil.lm(getKey(), "waiting timeout. getLeftRetryTimes:"
                        + getTimeoutConfig().getRemainingRetries());
            } else {
                LogUtil.lm(getKey(), "waiting receive stop notify.");
                return true;
            }
        }
        LogUtil.lm(getKey(), "waiting retrytime out.");
        return false;
    }

    /**
     * 处理结果
     * @return 处理以后的结果
     */
    protected Response handleResult() {
        Response response = createResult();
        // Only the listed codes get the pause. Any other code, such as LOCAL_SEND_TIMEOUT,
        // LOCAL_NETWORK_ERROR or LOCAL_CANCELLED, returns straight away.
        switch (response.getCode()) {
            case RESULT_CLIENT_AUTH_FAIL:
            case RESULT_CLIENT_PARSE_ERROR:
            case LOCAL_PARAMETERS_ERROR:
            case LOCAL_WALLET_LOGIN_ERROR:
            case LOCAL_WALLET_ERROR:
            case LOCAL_UNKNOWN_ERROR:
            case SERVER_UNKNOWN_ERROR:
            case LOCAL_EXCEPTION_ERROR:
            case RESULT_SERVER_BUSY: {
                // 出错时随机延迟，等待一次后再返回
                Random rx = new Random();
                // rand is 0 to 4, so the single wait lasts 0, 300, 600, 900 or 1200 ms. For
                // example, rand 3 gives 900.
                int rand = rx.nextInt(5);
                getTimeoutConfig().setTimeout(rand * 300);
                // Clearing the schedule makes this one fixed timeout apply, as Waiter.setTimeout
                // also does.
                getTimeoutConfig().setTimeouts(null);
                getTimeoutConfig().setMaxRetries(1);
                // The outcome of the wait is ignored, and the same response object is returned
                // either way.
                waitForResponse();
                return response;
            }
        }
        return response;
    }

    /**
     * Created with the processor and bound to it, so its setters edit this processor's timeout
     * config.
     */
    private final Waiter waiter = new Waiter();

    /**
     * The wait settings of this processor: how many waits, how long each, and the result expected.
     */
    public Waiter getWaiter() {
        return waiter;
    }

    /**
     * Sets how this processor waits for an answer; the settings go to its retry policy.
     */
    public final class Waiter {
        private Object result;

        /**
         * Number of waits before giving up.
         */
        public void setCount(int count) {
            getTimeoutConfig().setMaxRetries(count);
        }

        /**
         * One timeout in milliseconds for every wait, in place of the schedule.
         */
        public void setTimeout(long timeout) {
            getTimeoutConfig().setTimeout(timeout);
            getTimeoutConfig().setTimeouts(null);
        }

        public void setResult(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }
    }
}
