package com.baidu.searchbox.aps.center.install.api;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginInstallManager {
    public static class DownloadProgressData {
    }
}
