package com.baidu.searchbox.aps.center.restart;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginRestartController {
}
