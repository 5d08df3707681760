/*
 * Keeps a map of cache records keyed by app agent id and serves cached file contents as streams.
 * The constructor builds the map and an in-memory store, then loads every stored record from the
 * database through EntryStore into the map. openStream checks the memory store first and falls
 * back to reading the whole file at the key path, which then fills the memory store for later
 * calls. saveEntry writes one record back through the same EntryStore.
 */
package com.baidu.hi.webapp.core.webview.cachemannager.cache;

import android.content.Context;
import android.util.Log;

import com.baidu.hi.HiApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * 类名称：CacheManager    <br/>
 * 方法功能：缓存条目管理与缓存内容读取   <br/>
 */
public class CacheManager {

    private final Context mcontext;

    private final CountDownLatch loadLatch;

    public CacheManager(final Context context) {
        mcontext = HiApplication.context;
        loadLatch = new CountDownLatch(1);
        entries = new ConcurrentHashMap<Long, CacheRecord>();
        cache = new MemoryCacheStore();
        // Must run last: it assigns storage, which saveEntry relies on, and fills entries.
        loadEntries();
    }

    private void loadEntries() {
        synchronized (this) {
            storage = new EntryStore(mcontext);
            final List<CacheRecord> loaded = storage.loadAll();
            for (final CacheRecord entry : loaded) {
                // A record with the same appAgentId as an earlier one replaces it, so the map
                // holds the last loaded record for each id.
                entries.put(entry.appAgentId, entry);
            }
            loadLatch.countDown();
        }
    }

    private final Map<Long, CacheRecord> entries;
    private final CacheStore cache;
    private EntryStore storage;

    public Map<Long, CacheRecord> getEntries() {
        return entries;
    }

    /**
     * Adds or replaces records in memory only, keyed by appAgentId; nothing is written to storage
     * here, since saveEntry does that one record at a time.
     */
    public void putEntries(final List<CacheRecord> entries) {
        for (final CacheRecord newEntry : entries) {
            this.entries.put(newEntry.appAgentId, newEntry);
        }
    }

    public synchronized void saveEntry(final CacheRecord entry) {
        storage.save(entry);
    }

    /**
     * Returns a stream over the full cached bytes for a file path, or null when the path is
     * neither in the memory store nor readable on disk.
     */
    public InputStream openStream(String key) {
        InputStream inputStream = null;
        CacheStore.Value value = cache.get(key);

        if (value == null) {
            Log.d("从文件获取缓存[key] -> ", key);
            value = readFile(key);
        }

        if (value != null) {
            inputStream = new ByteArrayInputStream(value.data);
        }

        System.out.println("============缓存模块里面 " + key);
        return inputStream;
    }

    /**
     * Reads the whole file in one read call; the bytes are kept and cached only when that call
     * returns exactly the file length, so a short read, a missing file or any IOException yields
     * null. A zero-length file gives an empty array, which is cached.
     */
    private CacheStore.Value readFile(String filePath) {
        CacheStore.Value value = null;
        int len = 0;
        InputStream iStream = null;

        try {
            File file = new File(filePath);
            iStream = new FileInputStream(file);
            len = (int) file.length();
            byte len2[] = new byte[len];
            if (iStream.read(len2) == len) {
                value = new CacheStore.Value();
                value.data = len2;
                cache.put(filePath, value);
            }
        } catch (IOException error) {
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                }
            }
        }
        return value;
    }

}
