package com.baidu.megapp.adapter;

/**
 * A host activity that stands in for a plugin's activity.
 */
public interface ActivityProxyAdapter {
}
