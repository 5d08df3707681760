package com.baidu.megapp.adapter;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public interface ActivityProxyAdapter {
}
