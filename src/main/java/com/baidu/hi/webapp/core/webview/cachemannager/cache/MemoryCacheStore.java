/*
 * Holds cached byte arrays in memory under a size budget, evicting least recently accessed entries
 * first. A LinkedHashMap in access order tracks recency, and mTotalSize sums the lengths of the
 * stored arrays. Before each put, entries are removed from the oldest until the new data would fit
 * under 90% of the budget. Both public methods are synchronized on the instance.
 */
package com.baidu.hi.webapp.core.webview.cachemannager.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 类名称：MemoryCacheStore    <br/>
 * 方法功能：内存缓存   <br/>
 */
public class MemoryCacheStore implements CacheStore {

    /**
     * The budget is one eighth of the VM's maximum heap when that value cast to int is positive,
     * otherwise 4 MiB; for a 256 MiB heap it is 32 MiB.
     */
    private static final int DEFAULT_MAX_SIZE =
            (int) Runtime.getRuntime().maxMemory() > 0 ? (int) Runtime.getRuntime().maxMemory() / 8 : 4 * 1024 * 1024;

    private final Map<String, Entry> entries;

    private final int maxSize;
    private long mTotalSize = 0;

    private MemoryCacheStore(final int maxSize) {
        this.maxSize = maxSize;
        // The true flag orders iteration by access, so get and put move a key to the end and
        // eviction starts from the least recently used key.
        entries = new LinkedHashMap<String, Entry>(16, 0.75f, true);
    }

    public MemoryCacheStore() {
        this(DEFAULT_MAX_SIZE);
    }

    private void trimToSize(final int size) {
        // Example: with maxSize 100, a total of 95 and a new item of 10, entries are dropped
        // oldest first until the total plus 10 is below 90, that is, until the total is under 80.
        if (mTotalSize + size >= maxSize) {
            int removed = 0;
            for (final Iterator<Map.Entry<String, Entry>> itr = entries.entrySet().iterator(); itr.hasNext(); ) {
                final Map.Entry<String, Entry> next = itr.next();
                final Entry entry = next.getValue();
                mTotalSize -= entry.data.length;
                itr.remove();
                removed++;
                if (mTotalSize + size < maxSize * 0.9f) {
                    break;
                }
            }
        }
    }

    @Override
    public synchronized Value get(String key) {
        final Entry entry = entries.get(key);

        Value value;
        if (entry == null) {
            value = null;
        } else {
            value = new Value();
            value.data = entry.data;
        }
        return value;
    }

    @Override
    public synchronized void put(String key, Value value) {
        trimToSize(value.data.length);
        final Entry newEntry = new Entry(key, value);
        // If trimming already evicted this key, its data is counted as new; otherwise only the
        // size difference is added.
        if (!entries.containsKey(key)) {
            mTotalSize +=  newEntry.data.length;
        } else {
            final Entry oldEntry = entries.get(key);
            mTotalSize += (newEntry.data.length - oldEntry.data.length);
        }
        entries.put(key, newEntry);
    }

    static class Entry {
        final String key;
        final byte[] data;

        Entry(final String key, final Value value) {
            this.key = key;
            this.data = value.data;
        }
    }
}
