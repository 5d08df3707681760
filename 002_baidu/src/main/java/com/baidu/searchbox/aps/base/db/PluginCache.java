package com.baidu.searchbox.aps.base.db;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginCache {
    public static class DependenceInfo {
    }
}
