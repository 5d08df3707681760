/*
 * Decides, per cache id, whether a cache's RefreshListener should be asked to refresh, and keeps
 * one CacheEntry per id holding its last-success and refresh-start times, an auto-login mark and a
 * buffer of log lines. Callers ask through needRefreshCache, report a finished refresh through
 * updateTimestamp, and mark caches stale through updateHasAutoLogin or setHasAutoLogin. During an
 * auto-login startup begun by setAutoLoginFlag(true), the first request for each id in cacheIds is
 * deferred and counted. When the last listed id arrives, every entry is marked and
 * refreshAllCaches sweeps all entries on one background thread. The refreshing flag, claimed with
 * compareAndSet, and the manager-level hasAutoLogin flag together decide when such a sweep may be
 * queued.
 */
package com.baidu.hi.logic;

import android.support.annotation.NonNull;

import com.baidu.hi.HiApplication;
import com.baidu.hi.cache.ChatCache;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.cache.PublicAccountCache;
import com.baidu.hi.cache.TopicCache;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.utils.AppStateUtil;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cache控制类
 */
public class CacheManager {
    private static final String TAG = "CACHE";

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile CacheManager instance = null;

    /**
     * Ids whose first needRefreshCache call is deferred during auto-login; the startup ends when
     * cacheOptCount reaches this set's size, which is 21 with the ids added below.
     */
    private static final HashSet<Integer> cacheIds = new HashSet<>();

    //需要的cache类型总数
    static {
        cacheIds.add(1);
        cacheIds.add(2);
        cacheIds.add(3);
        cacheIds.add(4);
        cacheIds.add(5);
        cacheIds.add(6);
        cacheIds.add(7);
        cacheIds.add(8);
        cacheIds.add(9);
        cacheIds.add(10);
        cacheIds.add(11);
        cacheIds.add(12);
        cacheIds.add(13);
        cacheIds.add(14);
        cacheIds.add(15);
        cacheIds.add(16);
        cacheIds.add(17);
        cacheIds.add(18);
        //请记得之后修改总数！！！
        cacheIds.add(21);
        cacheIds.add(22);
        cacheIds.add(24);
    }

    /**
     * One worker thread, so setHasAutoLogin and refreshAllCaches tasks run one at a time in
     * submission order; needRefreshCache relies on this when it queues the marking task before the
     * sweep.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Keyed by cacheId. Both background tasks copy the map, while holding the map's lock, before
     * looping.
     */
    Map<Integer, CacheEntry> cacheEntries = Collections.synchronizedMap(new HashMap<Integer, CacheEntry>());
    /**
     * True while a sweep is queued or running, and also held true by setAutoLoginFlag during a
     * deferred startup; refreshAllCaches proceeds only if it can flip this from false to true.
     */
    final AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * Manager-level gate for refreshAllCaches; set by setHasAutoLogin, cleared when a sweep finds
     * every entry already refreshed, and cleared by clearAllCaches.
     */
    boolean hasAutoLogin = false;

    /**
     * Set only by setAutoLoginFlag; while true, a new entry for an id in cacheIds does not refresh
     * at once.
     */
    private boolean autoLogin;

    //自动登录的统计值
    private int cacheOptCount = 0;

    /**
     * 构造函数
     */
    private CacheManager() {
    }

    /**
     * 获取单例
     *
     * @return CacheManager
     */
    public static CacheManager getInstance() {
        // The unlocked check skips locking once the instance exists; the second check inside the
        // lock stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * 是否需要重新刷新cache
     *
     * @param timestamp 当前时间
     * @return 如果需要重新刷新则返回true，否则返回false
     */
    public boolean needRefreshCache(int cacheEntityOpt, final RefreshListener listener, final long timestamp) {
        boolean needRefreshCacheTimestamp;
        boolean startCacheEntityOpt = false;
        // An existing entry decides from its own timestamps; a missing one means nothing has
        // created an entry for this id since the map was last cleared.
        CacheEntry entry = cacheEntries.get(cacheEntityOpt);
        if (entry != null) {
            needRefreshCacheTimestamp = entry.needRefresh(timestamp);
            entry.logs.add("[needRefreshCacheTimestamp][result]" + needRefreshCacheTimestamp);
        } else {
            // Stored before deciding, so every later call for this id takes the needRefresh path
            // above.
            entry = new CacheEntry(cacheEntityOpt, listener);
            cacheEntries.put(cacheEntityOpt, entry);

            if (cacheIds.contains(cacheEntityOpt)) {
                // Deferred startup: with 21 listed ids, none of their first calls triggers its
                // listener, and the 21st distinct one to arrive sets startCacheEntityOpt.
                if (autoLogin) {
                    //先不更新
                    needRefreshCacheTimestamp = false;
                    cacheOptCount++;
                    if (cacheOptCount == cacheIds.size()) {
                        //全部的cache已经走过启动逻辑
                        startCacheEntityOpt = true;
                        entry.logs.add("[needRefreshCacheTimestamp][StartCacheOpt]"
                                + "cacheEntityOptSize:" + cacheOptCount + "[result]" + needRefreshCacheTimestamp);
                    } else {
                        entry.logs.add("[needRefreshCacheTimestamp][PrepareCacheOpt]"
                                + "cacheEntityOptSize:" + cacheOptCount + "[result]" + needRefreshCacheTimestamp);
                    }
                } else {
                    needRefreshCacheTimestamp = true;
                    entry.logs.add("[needRefreshCacheTimestamp][NoCacheOpt]"
                            + "cacheEntityOptSize:" + cacheOptCount + "[result]" + needRefreshCacheTimestamp);
                    // Recording the start makes needRefresh treat this id as in progress for the
                    // next 20 seconds, and lets updateTimestamp take this moment as the success
                    // time.
                    entry.timestampAtRefreshStart = timestamp;
                }

            } else {
                //刷新
                needRefreshCacheTimestamp = true;
                // Unlisted ids refresh at once but leave timestampAtRefreshStart at 0, so
                // updateTimestamp later records the completion time as the success time.
                entry.logs.add("[needRefreshCacheTimestamp][NotInCacheOpt][result]" + needRefreshCacheTimestamp);
            }
        }

        // When a refresh is triggered, the buffered lines are kept and printed later by
        // updateTimestamp together with the cost line; otherwise they are printed now.
        if (needRefreshCacheTimestamp) {
            listener.refresh();
        } else {
            flushCacheLog(entry);
        }

        // Runs once the last listed id arrives. refreshing is released first because
        // setAutoLoginFlag held it and refreshAllCaches must claim it. setHasAutoLogin sets the
        // gate at once and queues the marking task, and the sweep queues behind it on the same
        // thread, so entries are marked before they are checked.
        if (startCacheEntityOpt) {
            refreshing.set(false);
            LogUtil.i(TAG, "needRefreshCacheTimestamp: startCacheEntityOpt = true SetIsStart = " + refreshing);
            getInstance().setHasAutoLogin(true, false);
            getInstance().refreshAllCaches(false);
        }
        return needRefreshCacheTimestamp;
    }

    /**
     * 更新timestamp
     *
     * @param cacheEntityOpt cacheEntityOpt
     * @param listener       listener
     * @param timestamp      timestamp
     */
    public void updateTimestamp(int cacheEntityOpt, RefreshListener listener, long timestamp) {
        // Called when a refresh finishes; an entry is created if the id has none so the success
        // time is still kept, and the buffered lines are printed with the cost line.
        CacheEntry entry = cacheEntries.get(cacheEntityOpt);
        if (entry != null) {
            entry.updateTimestamp(timestamp);
        } else {
            entry = new CacheEntry(cacheEntityOpt, listener);
            entry.updateTimestamp(timestamp);
            cacheEntries.put(cacheEntityOpt, entry);
        }

        flushCacheLog(entry);
    }

    /**
     * 更新hasAutoLogin标志
     *
     * @param cacheEntityOpt cacheEntityOpt
     * @param listener       listener
     */
    public void updateHasAutoLogin(int cacheEntityOpt, RefreshListener listener) {
        // Resetting timestampAtLastSuccess to 0 means that once past the 20-second in-progress
        // check, any timestamp above the freshness limit refreshes; e.g. 25,000 against the 20,000
        // foreground limit.
        CacheEntry entry = cacheEntries.get(cacheEntityOpt);
        if (entry != null) {
            entry.hasAutoLogin = true;
            entry.timestampAtLastSuccess = 0;
        } else {
            entry = new CacheEntry(cacheEntityOpt, listener);
            entry.hasAutoLogin = true;
            entry.timestampAtLastSuccess = 0;
            cacheEntries.put(cacheEntityOpt, entry);
        }

        entry.logs.add("[updateHasAutoLogin]" + true);
    }

    /**
     * 清空所有的cache
     */
    void clearAllCaches() {
        LogUtil.i(TAG, "clearAllCaches");
        // Only refresh bookkeeping is reset here; module data is cleared by clearModuleCaches.
        // Resetting cacheOptCount lets the next auto-login startup count every listed id again.
        if (cacheEntries != null) {
            cacheEntries.clear();
            hasAutoLogin = false;
            cacheOptCount = 0;
        }
    }

    /**
     * 是否有自动登录权
     *
     * @param hasAutoLogin hasAutoLogin
     * @param isFromLogin  isFromLogin
     */
    void setHasAutoLogin(boolean hasAutoLogin, boolean isFromLogin) {
        // Set before the task is queued so a refreshAllCaches call right after sees the new value;
        // the per-entry update happens later on the executor.
        this.hasAutoLogin = hasAutoLogin;
        LogUtil.i(TAG, "setHasAutoLogin: hasAutoLoginFlag = " + hasAutoLogin + " isFromLogin = " + isFromLogin);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<Integer, CacheEntry> hashMap;
                try {
                    // needToSetCount only appears in log output.
                    int needToSetCount = cacheEntries.size();
                    if (needToSetCount > 0) {
                        synchronized (cacheEntries) {
                            hashMap = new HashMap<>(cacheEntries);
                        }
                        Set<Map.Entry<Integer, CacheEntry>> set = hashMap.entrySet();
                        Iterator<Map.Entry<Integer, CacheEntry>> iterator = set.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, CacheEntry> entry = iterator.next();
                            // Removes from the local copy only; cacheEntries keeps every entry.
                            iterator.remove();
                            CacheEntry cacheEntry = null;
                            if (entry != null) {
                                cacheEntry = entry.getValue();
                            }

                            if (cacheEntry != null) {
                                needToSetCount--;
                                LogUtil.i(TAG, "setHasAutoLogin: cacheId = " + cacheEntry.cacheId
                                        + " needToSetCount = " + needToSetCount);
                                // Reads the manager flag when the task runs, not the argument, so
                                // a later setHasAutoLogin that lands before this task runs decides
                                // the value. Clearing refreshedAfterAutoLogin makes
                                // refreshAllCaches count the entry as pending until
                                // updateTimestamp sets it again.
                                cacheEntry.hasAutoLogin = CacheManager.this.hasAutoLogin;
                                cacheEntry.refreshedAfterAutoLogin = false;
                                cacheEntry.logs.add("[setHasAutoLogin][hasAutoLogin]" + CacheManager.this.hasAutoLogin);
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    // On this exception the entries not yet reached keep their old values.
                    LogUtil.e(TAG, "setHasAutoLogin", e);
                }
            }
        });
    }

    /**
     * 刷新cache
     *
     * @param isFromView isFromView
     */
    public void refreshAllCaches(final boolean isFromView) {
        // All three must hold; the compareAndSet is checked last so refreshing is only claimed
        // when the other two pass. A failed claim means a sweep is already pending or a deferred
        // startup is still counting.
        if (hasAutoLogin && HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY
                && refreshing.compareAndSet(false, true)) {
            LogUtil.i(TAG, "refreshAllCaches: hasAutoLogin = " + hasAutoLogin
                    + " AppStatus = " + HiApplication.getAppStatus2() + " isFromView = "
                    + isFromView + " SetIsStart = true");
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Map<Integer, CacheEntry> hashMap;
                    synchronized (CacheManager.class) {
                        try {
                            int needRefreshCount = cacheEntries.size();
                            // One server time is fetched for the whole sweep, so every entry is
                            // judged against the same moment.
                            long timestamp = ServerTimeLogic.getInstance().getServerTime();
                            if (cacheEntries != null && needRefreshCount > 0) {
                                synchronized (cacheEntries) {
                                    hashMap = new HashMap<>(cacheEntries);
                                }
                                Set<Map.Entry<Integer, CacheEntry>> set = hashMap.entrySet();
                                Iterator<Map.Entry<Integer, CacheEntry>> iterator = set.iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<Integer, CacheEntry> entry = iterator.next();
                                    iterator.remove();
                                    CacheEntry cacheEntry = null;
                                    if (entry != null) {
                                        cacheEntry = entry.getValue();
                                    }

                                    if (cacheEntry != null) {
                                        LogUtil.i(TAG, "refreshAllCaches: cacheId = " + cacheEntry.cacheId
                                                + " needRefreshCount = " + needRefreshCount);
                                        cacheEntry.logs.add("[refreshAllCaches][isFromView]" + isFromView);
                                        // App status is checked again per entry because it can
                                        // change mid-sweep; a non-ready status clears the entry's
                                        // start time so a later check is not held back by the
                                        // in-progress window.
                                        if (HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY) {
                                            // The entry already exists, so this goes straight to
                                            // the entry's needRefresh and may call its own
                                            // listener.
                                            needRefreshCache(cacheEntry.cacheId, cacheEntry.listener, timestamp);
                                        } else {
                                            cacheEntry.logs.add("[Can not refresh since logging out]");
                                            cacheEntry.clearRefreshStart();
                                        }

                                        // An entry counts as done only if updateTimestamp has set
                                        // the flag since the last setHasAutoLogin, or the entry
                                        // was created after it. E.g. with 5 entries of which 2 are
                                        // done, the count ends at 3, hasAutoLogin stays true and a
                                        // later call sweeps again.
                                        if (cacheEntry.refreshedAfterAutoLogin) {
                                            needRefreshCount--;
                                        }
                                    }
                                }
                            }

                            // The gate closes only when every entry was already refreshed, or when
                            // the map was empty; it stays closed until setHasAutoLogin opens it.
                            if (needRefreshCount == 0) {
                                hasAutoLogin = false;
                            }
                        } catch (ConcurrentModificationException e) {
                            LogUtil.e(TAG, "setHasAutoLogin", e);
                        }
                    }

                    // Released outside the lock and after the catch, so even a failed sweep lets
                    // the next refreshAllCaches claim the flag.
                    refreshing.set(false);

                    LogUtil.i(TAG, "refreshAllCaches: SetIsStart = false");
                }
            });
        } else {
            LogUtil.i(TAG, "refreshAllCaches: hasAutoLogin = " + hasAutoLogin
                    + " AppStatus = " + HiApplication.getAppStatus2() + " isStart = " + refreshing
                    + " isFromView = " + isFromView);
        }
    }

    /**
     * 设置自动登录标志时判断是否进行直接刷新
     *
     * @param isAutoLogin isAutoLogin
     */
    void setAutoLoginFlag(boolean isAutoLogin) {
        this.autoLogin = isAutoLogin;

        // While fewer than all listed ids have arrived, refreshing is held so refreshAllCaches
        // refuses to start until needRefreshCache releases it on the last id; if the count is
        // complete or auto-login is off, nothing is held.
        if (cacheOptCount != cacheIds.size() && isAutoLogin) {
            refreshing.set(true);
            LogUtil.i(TAG, "setAutoLoginFlag: isAutoLogin = " + this.autoLogin
                    + " SetIsStart = " + refreshing);
        } else {
            LogUtil.i(TAG, "setAutoLoginFlag: isAutoLogin = " + this.autoLogin
                    + " isStart = " + refreshing);
        }
    }

    /**
     * 自动登录时调用
     */
    void applyAutoLoginToModules() {
        //获取好友id
        ContactLogic.getInstance().loadFriendIds();

        // Both calls receive the flag last stored by setAutoLoginFlag.
        EmployeeCache.getInstance().buildAll(autoLogin);
        //刷新group app
        GroupAppLogic.getInstance().refreshCache(autoLogin);
    }

    /**
     * 清空Hi2所有缓存
     */
    void clearModuleCaches() {
        //数据清空
        ContactLogic.getInstance().clearGroupCounts();
        //清除EmployeeLogic中的缓存
        EmployeeLogic.getInstance().clearEmployeeCache();
        // 将缓存置空
        EmployeeCache.getInstance().clear();

        // Only module data is cleared here; entries in cacheEntries are untouched, so refresh
        // bookkeeping needs clearAllCaches.
        FriendCache.getInstance().clear();

        TopicCache.getInstance().clear();

        GroupCache.getInstance().clear();

        PublicAccountCache.getInstance().clear();

        CacheListRegistry.clearCache();

        GroupAppLogic.getInstance().clearCache();

        //Chat cache clear
        ChatCache.getInstance().clear();
    }

    /**
     * 打印cache log
     */
    private void flushCacheLog(@NonNull CacheEntry entry) {
        // The buffer is copied then emptied so each line prints once; the output is one log call
        // starting with the cacheId, with each buffered line on its own line.
        List<String> localLogs = new ArrayList<>(entry.logs);
        entry.logs.clear();
        StringBuilder sb = new StringBuilder();
        sb.append("[cacheId]").append(entry.cacheId);
        for (String log : localLogs) {
            sb.append("\n");
            sb.append(log);
        }
        LogUtil.i(TAG, sb.toString());
    }


    /**
     * Refresh state for one cache id. The limits below read timestamps as milliseconds (20 * 1000
     * for 20 seconds), and a timestampAtRefreshStart of 0 means no refresh is in progress.
     */
    private class CacheEntry {
        final RefreshListener listener;
        final int cacheId;
        long timestampAtLastSuccess;
        long timestampAtRefreshStart;
        boolean refreshedAfterAutoLogin;
        boolean hasAutoLogin;
        /**
         * background and nowTimestamp only feed toString for log lines.
         */
        boolean background;
        long nowTimestamp;
        final List<String> logs;

        CacheEntry(int cacheId, final RefreshListener listener) {
            this.cacheId = cacheId;
            this.listener = listener;
            timestampAtLastSuccess = 0;
            timestampAtRefreshStart = 0;
            hasAutoLogin = false;
            // Starts true so a brand-new entry counts as done in refreshAllCaches until
            // setHasAutoLogin marks it pending.
            refreshedAfterAutoLogin = true;
            // Lines are added both from caller threads and from the executor thread, hence the
            // synchronized list.
            logs = Collections.synchronizedList(new ArrayList<String>());
            logs.add("[NewEntity][ToRefresh]");
        }

        @Override
        public String toString() {
            return "[CacheInfo{"
                    + "hasAutoLogin=" + hasAutoLogin
                    + ", isBackground=" + background
                    + ", nowTimestamp=" + nowTimestamp
                    + ", refreshedAfterAutoLogin=" + refreshedAfterAutoLogin
                    + ", timestampForLastSuccess=" + timestampAtLastSuccess
                    + ", timestampForStartRefresh=" + timestampAtRefreshStart
                    + "}]";
        }

        /**
         * 是否需要刷新
         *
         * @param timestamp 当前时间
         * @return boolean
         */
        synchronized boolean needRefresh(final long timestamp) {
            this.nowTimestamp = timestamp;
            boolean result;
            //时间为负数时，一定刷新
            if (timestamp < 0) {
                result = true;
                logs.add("[needRefresh][ForceToRefresh]" + toString());
                timestampAtRefreshStart = timestamp;
            } else if (!hasAutoLogin) {
                //没有登陆状态，则不用刷新
                logs.add("[needRefresh][NoNeedRefresh]" + toString());
                // Without the mark, a non-negative timestamp never refreshes; updateTimestamp
                // clears the mark after each success, so the entry must be marked again before its
                // next refresh.
                result = false;
            } else {
                //是否在20秒内进行过刷新
                if (timestamp - timestampAtRefreshStart > 20 * 1000) {
                    //记录是否在后台
                    background = !AppStateUtil.isAppForeground();
                    //如果在后台那么8个小时,前台20秒
                    if (timestamp - timestampAtLastSuccess > (background ? 8 * 3600 * 1000 : 20 * 1000)) {
                        // Foreground example: start 0, last success 100,000, now 115,000 passes
                        // the in-progress check, but 15,000 since success is within 20,000, so no
                        // refresh. At 125,000 the gap is 25,000, so it refreshes and records
                        // 125,000 as the start. In the background the limit is 28,800,000 (8
                        // hours).
                        result = true;
                        timestampAtRefreshStart = timestamp;
                        logs.add("[needRefresh][ToRefresh]" + toString());
                    } else {
                        result = false;
                        logs.add("[needRefresh][SameAsRefreshed]" + toString());
                    }
                } else {
                    // A refresh started within the last 20 seconds is treated as still running and
                    // is not repeated.
                    result = false;
                    logs.add("[needRefresh][Refreshing]" + toString());
                }
            }
            return result;
        }

        /**
         * 更新timestamp设置为上次成功刷新的时间
         *
         * @param timestamp current timestamp
         */
        void updateTimestamp(final long timestamp) {
            // With a recorded start, the success time is when the refresh began, so freshness
            // counts from that moment; e.g. start 50,000 and completion 53,000 give last success
            // 50,000 and a logged cost of 3,000. With no start, the completion time is used and
            // the cost is 0.
            if (timestampAtRefreshStart == 0) {
                timestampAtLastSuccess = timestamp;
            } else {
                timestampAtLastSuccess = timestampAtRefreshStart;
            }
            timestampAtRefreshStart = 0;
            // Clearing hasAutoLogin makes needRefresh return false until the entry is marked
            // again; refreshedAfterAutoLogin tells refreshAllCaches this entry is done.
            hasAutoLogin = false;
            refreshedAfterAutoLogin = true;
            logs.add("[updateTimestamp][Cost]" + (timestamp - timestampAtLastSuccess));
        }

        /**
         * 刷新没有完成时，将cache的刷新标志位还原
         */
        void clearRefreshStart() {
            // Used when a sweep skips the entry, so the next needRefresh is not blocked by the
            // 20-second in-progress window.
            timestampAtRefreshStart = 0;
        }
    }

}
