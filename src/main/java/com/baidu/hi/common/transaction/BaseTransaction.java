/*
 * Runs a transaction's work on the calling thread under the transaction's name and reports errors
 * to its callback. run renames the thread, checks parameters before calling execute, and times the
 * work. It restores the original name and calls release in finally, even after a Throwable.
 * Cancellation is a volatile flag written by setCancelled and read through isCancelled, and
 * cancelTransaction calls cancel and only logs what it throws.
 */
package com.baidu.hi.common.transaction;

import com.baidu.hi.file.transaction.Transaction;
import com.baidu.hi.utils.LogUtil;

/**
 * 公共事务处理类
 */
public abstract class BaseTransaction implements Transaction {
    //耗时
    private long endTime;
    //取消标志位
    private volatile boolean cancelled = false;

    protected BaseTransaction() {
    }

    public int getHashCode() {
        return hashCode;
    }

    /**
     * This is cached once when the object is built, so every onError call for this transaction
     * passes the same id.
     */
    private final int hashCode = hashCode();

    @Override
    public void run() {
        String currentThreadName = Thread.currentThread().getName();
        try {
            //默认结果
            int result = -1002;

            //修改当前线程名称
            Thread.currentThread().setName(getName());

            long startTime = System.currentTimeMillis();
            LogUtil.w("BaseTransaction", "Transaction start " + startTime);

            if (checkParameters()) {
                //操作入口
                result = execute();
            } else {
                LogUtil.w("BaseTransaction", "StartWorkFlow Parameter Error.");
                if (getCallback() != null) {
                    getCallback().onError(getHashCode(), -1002,
                            "Local Parameters error.");
                }
            }

            //统计耗时
            endTime = System.currentTimeMillis() - startTime;
            LogUtil.w("BaseTransaction", "Transaction cost " + endTime + ";result=" + result);
        } catch (Throwable e) {
            // Catching Throwable means even errors reach the callback as -1001, with a message
            // that may be null.
            LogUtil.e(getName(), "End startWorkFlow Exception Error", e);
            if (getCallback() != null) {
                getCallback().onError(getHashCode(), -1001, e.getMessage());
            }
        } finally {
            //修改回当前线程名称
            Thread.currentThread().setName(currentThreadName);
            //最后做一些释放操作
            release();
        }
    }

    public void cancelTransaction() {
        try {
            cancel();
        } catch (Exception e) {
            LogUtil.e(getName(), "Final cancelWorkFlow error", e);
            e.printStackTrace();
        }
    }

    /**
     * 是否已经取消
     */
    protected boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    protected abstract TransactionCallback getCallback();

    /**
     * 业务逻辑开始
     */
    protected abstract int execute() throws Exception;

    /**
     * 检查参数
     *
     * @return true-ok; false-某些参数错误
     */
    protected abstract boolean checkParameters();
}
