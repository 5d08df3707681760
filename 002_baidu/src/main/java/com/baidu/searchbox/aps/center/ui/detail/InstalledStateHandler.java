package com.baidu.searchbox.aps.center.ui.detail;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class InstalledStateHandler extends com.baidu.searchbox.aps.center.ui.detail.PluginDetailController {
}
