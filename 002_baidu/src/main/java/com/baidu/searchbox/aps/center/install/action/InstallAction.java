package com.baidu.searchbox.aps.center.install.action;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public abstract class InstallAction {
}
