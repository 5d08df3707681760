package com.baidu.searchbox.aps.center.install.manager;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class InstallManager2 {
}
