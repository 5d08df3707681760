package com.baidu.searchbox.aps.net.base;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class ResultCallback<T> {
}
