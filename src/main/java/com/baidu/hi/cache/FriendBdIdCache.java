/*
 * Resolves a Baidu id to a Friend through a map from Baidu id to imId, then fetches the friend
 * itself through FriendCache. For an unmapped id it queries ContactManager by Baidu id and records
 * both the mapping and the friend. A mapped id whose friend cannot be loaded loses its mapping, so
 * the next call falls back to the Baidu-id query.
 */
package com.baidu.hi.cache;

import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.LogUtil;

/**
 * 百度ID到好友的缓存类
 */
public class FriendBdIdCache {
    private static volatile FriendBdIdCache instance = null;
    private final TwoLevelCache<String, Long> bdIdToImId = new TwoLevelCache<String, Long>(500);

    private FriendBdIdCache() {
    }

    /**
     * 单实例模式
     *
     * @return 实例
     */
    public static FriendBdIdCache getInstance() {
        if (instance == null) {
            synchronized (FriendBdIdCache.class) {
                if (instance == null) {
                    instance = new FriendBdIdCache();
                }
            }
        }
        return instance;
    }

    /**
     * 获取好友信息
     *
     * @param bdid 百度ID
     * @return 好友信息，可能null
     */
    public Friend getFriendByBdId(final String bdid) {
        final Long imid = bdIdToImId.get(bdid);
        Friend f;
        // An imId of 0 is treated as unmapped, the same as null.
        if (imid == null || imid == 0) {
            LogUtil.I("FriendBDIDCache", "Dont get imid by " + bdid);
            f = ContactManager.getInstance().getFriendByBaiduId(bdid);
            if (f != null) {
                LogUtil.I("FriendBDIDCache", "Get friend by bdid from db");
                bdIdToImId.put(bdid, f.imId);
                FriendCache.getInstance().putFriend(f);
            } else {
                LogUtil.I("FriendBDIDCache", "Dont get friend by bdid from db");
            }
        } else {
            LogUtil.I("FriendBDIDCache", "Get imid by " + bdid);
            // loadFriend reads the database on this thread when FriendCache misses, so this call
            // can block.
            f = FriendCache.getInstance().loadFriend(imid);
            if (f != null) {
                LogUtil.I("FriendBDIDCache", "Get friend by imid from db");
            } else {
                LogUtil.I("FriendBDIDCache", "Dont get friend by imid from db");
                bdIdToImId.remove(bdid);
            }
        }
        return f;
    }

    /**
     * 清空
     */
    public void clear() {
        bdIdToImId.clear();
    }
}
