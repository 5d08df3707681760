/*
 * Template for a lucky money transaction that runs as a task. run names the thread after the
 * transaction, times and logs executeWorkFlow, and calls release at the end whatever happened.
 * Subclasses supply the parameter check, the work itself, the id and the listener. run notifies
 * the listener only when the parameter check fails or a Throwable is thrown.
 */
package com.baidu.hi.luckymoney.channel;

import com.baidu.hi.file.transaction.Transaction;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.utils.LogUtil;

public abstract class ChannelTransaction implements Transaction {

    // 是否暂停
    private boolean paused = false;
    // 是否取消
    private boolean cancelled = false;

    public ChannelTransaction() {
    }

    @Override
    public void cancel() {

    }

    protected abstract boolean checkParameters();

    protected abstract LM_CHANNEL_CODE performTransaction();

    protected abstract int getTransactionId();

    protected abstract TransactionListener getListener();

    /**
     * performTransaction runs only when checkParameters passes. Otherwise the listener, if there
     * is one, gets LOCAL_PARAMETERS_ERROR with that code's name as the message, and the same code
     * is returned.
     */
    private LM_CHANNEL_CODE executeWorkFlow() {
        LM_CHANNEL_CODE resultCode;
        if (checkParameters()) {
            resultCode = performTransaction();
        } else {
            LogUtil.lme(getName(), "Start startWorkFlow Parameter Error.");
            if (getListener() != null) {
                getListener().onFail(getTransactionId(), LM_CHANNEL_CODE.LOCAL_PARAMETERS_ERROR,
                        LM_CHANNEL_CODE.LOCAL_PARAMETERS_ERROR.getName());
            }
            resultCode = LM_CHANNEL_CODE.LOCAL_PARAMETERS_ERROR;
        }
        return resultCode;
    }

    @Override
    public void run() {
        LM_CHANNEL_CODE resultCode;

        try {
            String threadName = getName();
            // The current thread keeps this name after run returns.
            Thread.currentThread().setName(threadName);

            long start = System.currentTimeMillis();
            LogUtil.lme(getName(), "Transaction start " + start);
            resultCode = executeWorkFlow();
            long cost = (System.currentTimeMillis() - start);
            LogUtil.lme(getName(), "Transaction cost " + cost);

            LogUtil.lme(getName(), "Transaction result " + resultCode);

        } catch (Throwable ex) {
            // Any Throwable, Errors included, is logged and reported as LOCAL_EXCEPTION_ERROR with
            // the throwable's message, which may be null.
            LogUtil.lme(getName(), "End startWorkFlow Exception Error", ex);
            if (getListener() != null) {
                getListener().onFail(getTransactionId(), LM_CHANNEL_CODE.LOCAL_EXCEPTION_ERROR, ex.getMessage());
            }
        } finally {
            // Runs after success, failure and exception alike. It does nothing unless a subclass
            // overrides release.
            release();
        }
    }

    @Override
    public void release() {

    }

}
