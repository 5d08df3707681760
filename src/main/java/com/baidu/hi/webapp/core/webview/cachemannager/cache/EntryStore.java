/*
 * Persists cache records through the WebCacheDBUtil singleton: loadAll lists every stored record,
 * and save replaces one and returns that database call's result.
 */
package com.baidu.hi.webapp.core.webview.cachemannager.cache;

import android.content.Context;

import com.baidu.hi.database.WebCacheDBUtil;

import java.util.List;

class EntryStore {

    public EntryStore(final Context context) {
    }

    public List<CacheRecord> loadAll() {
        return WebCacheDBUtil.getInstance().listAll();
    }

    public boolean save(final CacheRecord entry) {
        return WebCacheDBUtil.getInstance().replaceOne(entry);
    }
}
