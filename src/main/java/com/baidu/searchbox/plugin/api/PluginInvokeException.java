package com.baidu.searchbox.plugin.api;

/**
 * A plugin class or method could not be loaded or called.
 */
public class PluginInvokeException extends Exception {

    public PluginInvokeException(String message) {
        super(message);
    }
}
