/*
 * Base for tasks that run doExecute on the calling thread through execute and may block partway on
 * a one-shot latch. The block lasts until a callback calls resume or until the current timeout
 * from the retry policy passes. Subclasses call createLatch before starting the asynchronous step
 * and then call await; cancel runs onCancel.
 */
package com.baidu.hi.file;

import com.baidu.hi.file.retry.DefaultRetryPolicy;
import com.baidu.hi.file.retry.RetryPolicy;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class FileAsyncTask<T> implements FileKeyed {

    private CountDownLatch latch;

    private DefaultRetryPolicy timeoutConfig = new DefaultRetryPolicy();

    protected FileAsyncTask() {
    }

    public RetryPolicy getTimeoutConfig() {
        return timeoutConfig;
    }

    public void setTimeoutConfig(DefaultRetryPolicy timeoutConfig) {
        this.timeoutConfig = timeoutConfig;
    }


    public T execute() {
        try {
            return doExecute();
        } finally {
            finish();
        }
    }

    protected abstract T doExecute();

    protected void onCancel() {

    }

    public void cancel() {
        try {
            onCancel();
        } finally {
            finish();
        }
    }

    private void finish() {

    }

    /**
     * A fresh latch is needed for each wait, because a latch that has been counted down stays open
     * and a later await would return at once.
     */
    protected void createLatch() {
        latch = new CountDownLatch(1);
    }

    // 等待 resume() 被调用，最多等待当前超时时间
    protected void await() throws InterruptedException {
        if (latch != null) {
            // The boolean that tells a timeout apart from a resume is dropped here, so callers
            // must use state such as isLatchPending to tell the two apart.
            latch.await(timeoutConfig.getCurrentTimeout(), TimeUnit.MILLISECONDS);
        }
    }

    protected void resume() {
        if (latch != null) {
            latch.countDown();
        }
    }

    protected boolean isLatchPending() {
        return latch.getCount() > 0;
    }
}
