/*
 * Four callbacks a task reports through: failure, progress counters, success and an error code.
 */
package com.baidu.hi.eapp.callback;

public interface StatusCallback {
    void onFail();

    void onProgress(int task, int offset, int total);

    void onSuccess();

    void onError(int code);
}
