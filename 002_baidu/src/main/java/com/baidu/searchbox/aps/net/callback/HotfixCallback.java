package com.baidu.searchbox.aps.net.callback;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public interface HotfixCallback {
}
