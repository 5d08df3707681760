/*
 * Host-side PluginService component, bound by PluginProcessManager outside the main process.
 */
package com.baidu.searchbox.aps.invoker.process;

public class HostPluginService extends PluginService {
}
