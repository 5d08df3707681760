package com.baidu.searchbox.aps.net;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public interface ResultParser<T> {
}
