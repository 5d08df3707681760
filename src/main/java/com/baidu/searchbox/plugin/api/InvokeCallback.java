package com.baidu.searchbox.plugin.api;

/**
 * Result of a plugin call: a status code (0 is success) and the plugin's answer, usually JSON.
 */
public interface InvokeCallback {

    void onResult(int statusCode, String result);
}
