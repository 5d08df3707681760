package com.baidu.searchbox.aps.base;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginStorage {
}
