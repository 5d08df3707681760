package com.baidu.searchbox.plugin.api;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginInvoker {
    /** Told when the plugin's context has been loaded and the call can go on. */
    public interface LoadContextCallback {
        void onCallback();
    }
}
