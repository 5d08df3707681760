package com.baidu.searchbox.aps.center.db.manager;

/**
 * Writes what the server, the presets and installs say about plugins into the plugin records.
 */
public class PluginDBManager {
}
