package com.baidu.searchbox.plugin.api;

/**
 * Result of a call that a plugin makes into the host, keyed by the task id the call was given.
 */
public interface HostInvokeCallback {

    void onResult(int taskId, Object result);
}
