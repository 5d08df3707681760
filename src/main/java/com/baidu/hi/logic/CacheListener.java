package com.baidu.hi.logic;

/**
 * A holder of cached data that CacheListRegistry asks to drop it (on logout or account change).
 */
public interface CacheListener {

    void clearCache();
}
