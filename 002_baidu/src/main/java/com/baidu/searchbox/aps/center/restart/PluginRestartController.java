package com.baidu.searchbox.aps.center.restart;

/**
 * Restarts the app after a plugin update needs it.
 */
public class PluginRestartController {
}
