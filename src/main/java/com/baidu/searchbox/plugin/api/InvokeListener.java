package com.baidu.searchbox.plugin.api;

/**
 * Handed to a plugin with a call, so the plugin can call back into the caller while it runs; the
 * returned string is the caller's answer.
 */
public interface InvokeListener {

    String onExecute(String params);
}
