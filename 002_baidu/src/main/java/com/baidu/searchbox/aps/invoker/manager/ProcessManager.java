package com.baidu.searchbox.aps.invoker.manager;

/**
 * Keeps track of plugin activities resumed in the plugin process.
 */
public class ProcessManager {
}
