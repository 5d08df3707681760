package com.baidu.searchbox.aps.center.ui.center;

/**
 * Loads the plugin center's list and tells its screen when it changes.
 */
public class PluginCenterDataManager {
}
