package com.baidu.megapp.adapter;

import com.baidu.megapp.ma.MAActivity;

/**
 * A host activity that stands in for a plugin's activity.
 */
public interface ActivityProxyAdapter {

    /** The plugin activity this host activity runs, null when none could be created. */
    MAActivity getTarget();
}
