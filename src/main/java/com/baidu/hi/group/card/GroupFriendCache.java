/*
 * Keeps a process-wide cache of group member cards keyed by group id and member id, backed by a
 * TwoLevelCache. cacheCard and cacheCards fill it directly. When getCard misses, it schedules a
 * database lookup on the thread pool that stores the card. A miss therefore returns null now, and
 * a later call finds the card once the background load is done. A separate list holds pending
 * cards: addPendingCard appends to it and drainPendingCards hands them back in one batch, while
 * clear empties both the cache and the list.
 */
package com.baidu.hi.group.card;

import com.baidu.hi.cache.TwoLevelCache;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 群名片缓存.
 */
public class GroupFriendCache {

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile GroupFriendCache instance;

    final TwoLevelCache<GroupFriendId, GroupCard> cache = new TwoLevelCache<GroupFriendId, GroupCard>(1000);

    private final Object lock = new Object();

    /**
     * This is already a synchronized list, but every access here also takes lock, so the copy and
     * clear in drainPendingCards happen as one step.
     */
    private final List<GroupCard> pendingCards = Collections.synchronizedList(new ArrayList<GroupCard>());

    private GroupFriendCache() {

    }

    public static GroupFriendCache getInstance() {
        if (instance == null) {
            synchronized (GroupFriendCache.class) {
                if (instance == null) {
                    instance = new GroupFriendCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the cached card, or null after scheduling a background load from the database.
     */
    public GroupCard getCard(long gid, long imid) {
        // Declared final so the background runnable can capture the key and store the loaded card
        // under it.
        final GroupFriendId id = new GroupFriendId(gid, imid);
        GroupCard card = cache.get(id);
        // Each miss schedules its own lookup, so repeated calls before a load finishes queue
        // repeated database reads.
        if (card == null) {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    if (GroupMemberDBUtil.getInstance() == null) {
                        LogUtil.E("GroupFriendCache", "Get DB helper fail.");
                    } else if (GroupMemberDBUtil.getInstance() != null) {
                        GroupCard card = GroupMemberDBUtil.getInstance().getMemberCard(gid, imid);
                        if (card != null) {
                            // Cards from the database are stored as returned, without setting
                            // initialized the way cacheCard does.
                            cache.put(id, card);
                        } else {
                            LogUtil.I("GroupFriendCache",
                                    "Can not GroupCard from both cache and db by" + id.toString());
                        }
                    } else {
                        LogUtil.I("GroupFriendCache", "Can not GroupCard from both cache and db by" + id.toString()
                                + "db is null");
                    }
                }
            });
        }
        return card;
    }

    public void cacheCard(GroupCard card) {
        // Null cards and cards without a positive uid and gid are ignored.
        if (card == null || card.uid <= 0 || card.gid <= 0) {
            return;
        }
        GroupFriendId id = new GroupFriendId(card.gid, card.uid);
        // Marks the card and then stores that same object in the cache.
        card.initialized = true;
        cache.put(id, card);
    }

    public void cacheCards(List<GroupCard> cards) {
        if (cards == null) {
            return;
        }
        for (GroupCard card : cards) {
            cacheCard(card);
        }
    }

    public void removeCard(long gid, long imid) {
        if (imid <= 0 || gid <= 0) {
            return;
        }
        GroupFriendId id = new GroupFriendId(gid, imid);
        cache.remove(id);
    }

    public void removeCards(long gid, List<Long> imids) {
        if (imids == null) {
            return;
        }
        for (Long imid : imids) {
            removeCard(gid, imid);
        }
    }

    public void clear() {
        cache.clear();
        synchronized (lock) {
            pendingCards.clear();
        }
    }

    public void addPendingCard(GroupCard card) {
        if (card == null) {
            return;
        }
        synchronized (lock) {
            pendingCards.add(card);
        }
    }

    public List<GroupCard> drainPendingCards() {
        synchronized (lock) {
            List<GroupCard> result = null;
            // Returns null, not an empty list, when nothing is pending. Otherwise it returns a
            // copy of all pending cards and leaves the list empty.
            if (!pendingCards.isEmpty()) {
                result = new ArrayList<GroupCard>(pendingCards.subList(0, pendingCards.size()));
                pendingCards.clear();
            }
            return result;
        }
    }

    /**
     * The key pairs gid and imid. As a non-static inner class it also carries its owning cache,
     * which both hashCode and equals include.
     */
    private class GroupFriendId {
        final long gid;

        final long imid;

        GroupFriendId(long gid, long imid) {
            this.gid = gid;
            this.imid = imid;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterCache().hashCode();
            // Folds each 64-bit id into 32 bits by XORing its halves. For example, gid =
            // 4294967297 (2^32 + 1) gives (2^32 + 1) ^ 1 = 2^32, which casts to int 0.
            result = prime * result + (int) (gid ^ (gid >>> 32));
            result = prime * result + (int) (imid ^ (imid >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires an exact class match, so only GroupFriendId keys compare equal.
            if (getClass() != obj.getClass()) {
                return false;
            }
            GroupFriendId other = (GroupFriendId) obj;
            if (!getOuterCache().equals(other.getOuterCache())) {
                return false;
            }
            if (gid != other.gid) {
                return false;
            }
            if (imid != other.imid) {
                return false;
            }
            return true;
        }

        private GroupFriendCache getOuterCache() {
            return GroupFriendCache.this;
        }

        @Override
        public String toString() {
            return "GroupFriendId [imid=" + imid + ", gid=" + gid + "]";
        }

    }
}
