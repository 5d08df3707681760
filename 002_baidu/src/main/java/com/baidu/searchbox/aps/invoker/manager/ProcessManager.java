package com.baidu.searchbox.aps.invoker.manager;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class ProcessManager {
    /** Told when the connection to the plugin process is ready. */
    public interface ConnectionCallback {
        void onReady();
    }
}
