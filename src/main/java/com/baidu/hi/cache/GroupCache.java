/*
 * Caches Group objects by gid in a two-level cache and reads them from GroupLogic's database
 * accessor on a miss, either on the calling thread (loadGroup) or on a pool thread (getGroup).
 * Every lookup also filters by extraFlag: unless acceptExtra is true, a group with a non-zero
 * extraFlag is reported as null even though it stays cached.
 */
package com.baidu.hi.cache;

import android.os.SystemClock;

import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.List;

/**
 * 群组数据缓存类
 */
public class GroupCache {
    private static volatile GroupCache instance = null;
    private static long createTime = SystemClock.elapsedRealtime();
    /**
     * 750 groups are held strongly in access order; overflow goes to up to 1500 soft references.
     */
    final TwoLevelCache<Long, Group> groupCache = new TwoLevelCache<>(750);

    private GroupCache() {
    }

    /**
     * 单实例模式
     * @return 实例
     */
    public static GroupCache getInstance() {
        if (instance == null) {
            synchronized (GroupCache.class) {
                if (instance == null) {
                    instance = new GroupCache();
                }
            }
        }
        return instance;
    }

    /**
     * @param gid gid
     * @param acceptExtra acceptExtra
     * @return 获取群组信息, 可能null
     */
    public Group getGroup(final long gid, boolean acceptExtra) {
        return fetchGroup(gid, false, acceptExtra);
    }

    /**
     * 获取群组信息（同步）
     * @param gid gid
     * @param acceptExtra acceptExtra
     * @return 获取群组信息, 可能null
     */
    public Group  loadGroup(final long gid, boolean acceptExtra) {
        return fetchGroup(gid, true, acceptExtra);
    }

    /**
     * @param gid gid
     * @param sync sync
     * @param acceptExtra acceptExtra
     * @return group
     */
    private Group fetchGroup(final long gid, boolean sync, boolean acceptExtra) {
        Group group = groupCache.get(gid);
        if (group == null) {
            if (sync) {
                group = GroupLogic.getInstance().getGroupFromDb(gid);
                if (group != null) {
                    groupCache.put(gid, group);
                }
            } else {
                // The async branch leaves group null, so getGroup returns null on any miss,
                // whatever acceptExtra is.
                ThreadPoolManager.getInstance().submitTask(new Runnable() {
                    @Override
                    public void run() {
                        Group group = GroupLogic.getInstance().getGroupFromDb(gid);
                        if (group != null) {
                            groupCache.put(gid, group);
                        }
                    }
                });
            }
        }
        // Example: a cached group with extraFlag 1 is returned by getGroup(gid, true), but
        // getGroup(gid, false) yields null; extraFlag 0 passes both.
        if (!acceptExtra && (group == null || group.extraFlag != 0)) {
            group = null;
        }

        return group;
    }

    /**
     * 群组信息加入缓存
     * @param group group
     */
    public void putGroup(Group group) {
        if (group != null) {
            groupCache.put(group.gid, group);
        }
    }

    /**
     * 多群组信息加入缓存
     * @param list list
     */
    public void putGroups(List<Group> list) {
        // list must not be null; putGroup skips null groups.
        for (Group group : list) {
            putGroup(group);
        }
    }

    /**
     * 群组信息从缓存删除
     * @param gid gid
     */
    public void removeGroup(long gid) {
        groupCache.remove(gid);
    }

    /**
     * 缓存清空
     */
    public void clear() {
        groupCache.clear();
    }
}
