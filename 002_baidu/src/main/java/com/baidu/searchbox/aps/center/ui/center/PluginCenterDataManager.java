package com.baidu.searchbox.aps.center.ui.center;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginCenterDataManager {
}
