/*
 * Megapp-side PluginService component, bound by PluginProcessManager from the main process.
 */
package com.baidu.searchbox.aps.invoker.process;

public class MegappPluginService extends PluginService {
}
