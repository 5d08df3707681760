/*
 * Keeps a shared synchronized list of CacheListener objects and, on clearCache, calls clearCache
 * on each one; registration goes through refreshListener.
 */
package com.baidu.hi.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 清除缓存数据的注册类，该类主要用于维护CacheListener.
 */
public class CacheListRegistry {

    private final static List<CacheListener> cacheListeners = Collections.synchronizedList(new ArrayList<CacheListener>());

    private static void addListener(CacheListener cacheListener) {
        if (cacheListener != null) {
            cacheListeners.add(cacheListener);
        }
    }

    private static void removeListener(CacheListener cacheListener) {
        if (cacheListener != null) {
            cacheListeners.remove(cacheListener);
        }
    }

    /**
     * Removing before adding keeps one entry across repeated calls and moves the listener to the
     * end.
     */
    public static void refreshListener(CacheListener cacheListener) {
        CacheListRegistry.removeListener(cacheListener);
        CacheListRegistry.addListener(cacheListener);
    }

    public static void clearCache() {
        if (cacheListeners != null) {
            // Iterates over a copy, so listeners may register while clearCache runs without
            // disturbing the loop.
            for (CacheListener cacheListener : new ArrayList<CacheListener>(cacheListeners)) {
                if (cacheListener != null) {
                    cacheListener.clearCache();
                }
            }
        }
    }
}
