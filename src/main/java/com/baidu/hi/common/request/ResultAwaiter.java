/*
 * Keeps one result for an async file task; setResult stores the value first, then calls the base
 * class's resume.
 */
package com.baidu.hi.common.request;

import com.baidu.hi.file.FileAsyncTask;

/**
 * 异步结果等待
 */
public abstract class ResultAwaiter<T> extends FileAsyncTask<T> {
    private T result;

    protected ResultAwaiter() {
    }

    public void setResult(T result) {
        this.result = result;

        super.resume();
    }

    public T getResult() {
        return result;
    }
}
