package com.baidu.searchbox.aps.center.install.util;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginFileVerifier {
}
