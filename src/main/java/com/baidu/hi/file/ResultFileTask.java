/*
 * File task whose callback reports a boolean through setResult, which stores it and then wakes the
 * waiting thread.
 */
package com.baidu.hi.file;

public abstract class ResultFileTask<T> extends FileAsyncTask<T> {

    private boolean result;

    protected ResultFileTask() {
    }

    public void setResult(boolean result) {
        this.result = result;
        resume();
    }

    protected boolean getResult() {
        return result;
    }

}
