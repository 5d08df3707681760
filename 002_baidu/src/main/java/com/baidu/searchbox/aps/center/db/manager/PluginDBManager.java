package com.baidu.searchbox.aps.center.db.manager;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginDBManager {
}
