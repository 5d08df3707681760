/*
 * Defines a byte cache keyed by string that stores and returns Value holders of raw data.
 */
package com.baidu.hi.webapp.core.webview.cachemannager.cache;

/**
 * 类名称：CacheStore    <br/>
 * 方法功能：存缓存模块   <br/>
 */
public interface CacheStore {

    Value get(String key);

    void put(String key, Value value);

    class Value {
        public byte[] data;
    }

}
