/*
 * Checks a cache with a size-limited first level and a second level that pushed-out entries move
 * to: get, containsKey, remove and clear must each see both levels.
 */
package com.baidu.hi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwoLevelCacheTest {

    @Test
    public void keepsEvictedEntriesReachableThroughTheSoftLevel() {
        // With room for two, the third put pushes key 1 out of the first level, yet get and
        // containsKey still find it.
        TwoLevelCache<Long, String> cache = new TwoLevelCache<>(2);
        cache.put(1L, "one");
        cache.put(2L, "two");
        cache.put(3L, "three");

        assertEquals("one", cache.get(1L));
        assertEquals("three", cache.get(3L));
        assertTrue(cache.containsKey(1L));
    }

    @Test
    public void removesFromEitherLevelAndClearsBoth() {
        TwoLevelCache<Long, String> cache = new TwoLevelCache<>(1);
        cache.put(1L, "one");
        cache.put(2L, "two");

        assertEquals("one", cache.remove(1L));
        assertNull(cache.get(1L));
        assertFalse(cache.containsKey(1L));

        cache.clear();
        assertTrue(cache.isEmpty());
        assertNull(cache.get(2L));
    }

    /** A removed entry stays gone, even when an older copy of it had moved to the soft level. */
    @Test
    public void aRemovedEntryIsNotServedFromTheSoftLevel() {
        TwoLevelCache<Long, String> cache = new TwoLevelCache<>(1);
        cache.put(1L, "one");
        cache.put(2L, "two");
        // With room for one, putting key 2 moves key 1 down, and putting key 1 again leaves its
        // old copy there too; remove must drop both for get to return null.
        cache.put(1L, "one again");

        assertEquals("one again", cache.remove(1L));
        assertNull(cache.get(1L));
    }
}
