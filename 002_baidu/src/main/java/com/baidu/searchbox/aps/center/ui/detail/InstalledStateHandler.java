package com.baidu.searchbox.aps.center.ui.detail;

/**
 * The plugin page's handler while the plugin is installed (PluginDetailController picks it for
 * the INSTALLED state).
 */
public class InstalledStateHandler extends DetailStateHandler {
}
