package com.baidu.hi.cache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 缓存
 * @param <K> key
 * @param <V> value
 */
public class TwoLevelCache<K, V> {
    /**
     * Strong LRU map holding up to cacheSize entries. Entries it evicts move into softCache, which
     * keeps up to 2 * cacheSize soft references.
     */
    final int cacheSize;
    private final LinkedHashMap<K, V> map;
    LinkedHashMap<K, SoftReference<V>> softCache;

    /**
     * 构造
     * @param capacity capacity
     */
    public TwoLevelCache(int capacity) {
        cacheSize = capacity;
        final float loadFactor = 0.75F;
        // Sized so cacheSize entries fit without a rehash. Capacity 150 gives ceil(150 / 0.75) + 1
        // = 201.
        int initialCapacity = (int) Math.ceil(capacity / loadFactor) + 1;
        // Integer division runs before ceil. Capacity 150 gives 300 / 201 = 1, so softCapacity is
        // 2 and that map grows as needed.
        int softCapacity = (int) Math.ceil(capacity * 2 / initialCapacity) + 1;

        map = new LinkedHashMap<K, V>(initialCapacity,
                loadFactor, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
                boolean shouldDrop = false;
                // Runs after each insert. The evicted value is demoted to softCache rather than
                // dropped.
                if (size() > cacheSize) {
                    softCache.put(entry.getKey(),
                            new SoftReference<V>(entry.getValue()));
                    shouldDrop = true;
                }

                return shouldDrop;
            }
        };

        softCache = new LinkedHashMap<K, SoftReference<V>>(softCapacity,
                0.75f, true) {
            @Override

            protected boolean removeEldestEntry(Map.Entry<K, SoftReference<V>> eldest) {
                return size() > 2 * cacheSize;
                // Entries pushed out of softCache will be eligible for garbage collection.
            }
        };

    }

    /**
     * @return is empty
     */
    public boolean isEmpty() {
        return map.isEmpty() && softCache.isEmpty();
    }

    /**
     * @param key key
     * @return value
     */
    public synchronized V get(K key) {
        // The strong map is checked first. A soft entry whose referent was collected returns null
        // even though containsKey still reports true.
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return (softCache.containsKey(key) ? softCache.get(key).get() : null);
        }
    }

    /**
     * add item
     * @param key key
     * @param value value
     */
    public synchronized void put(K key, V value) {
        // Only the strong map is written. An older soft entry for the key stays, but get() reads
        // the strong one first.
        map.put(key, value);
    }

    /**
     * @param key key
     * @return boolean
     */
    public synchronized boolean containsKey(K key) {
        return map.containsKey(key) || softCache.containsKey(key);
    }

    /**
     * clear
     */
    public synchronized void clear() {
        map.clear();
        softCache.clear();
    }

    /**
     * remove item
     * @param key key
     * @return value
     */
    public synchronized V remove(K key) {
        if (map.containsKey(key)) {
            softCache.remove(key);
            return map.remove(key);
        } else {
            return (softCache.containsKey(key) ? softCache.remove(key).get() : null);
        }
    }
}
