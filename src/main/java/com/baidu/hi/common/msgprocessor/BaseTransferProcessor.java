package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.common.request.ResultAwaiter;
import com.baidu.hi.file.retry.DefaultRetryPolicy;
import com.baidu.hi.utils.LogUtil;

/**
 * Base of the processors that transfer a message's attachment before the message is sent.
 *
 * @param <T> result of the run
 */
public abstract class BaseTransferProcessor<T> extends ResultAwaiter<T> {

    /**
     * Runs the processor on the calling thread. The outcome reaches the caller through the
     * processor's callback.
     */
    public void startProcess() {
        LogUtil.d(getTag(), "startProcess");
        execute();
    }

    @Override
    protected T doExecute() {
        return onExecute();
    }

    protected abstract T onExecute();

    protected void setRetryPolicy(DefaultRetryPolicy policy) {
        setTimeoutConfig(policy);
    }

    public abstract String getTag();

    @Override
    public String getKey() {
        return getTag();
    }
}
