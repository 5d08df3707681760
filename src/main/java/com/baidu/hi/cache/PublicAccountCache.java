/*
 * Caches public accounts by id and loads from PublicAccountLogic on a miss, either synchronously
 * (getPublicAccount) or on a pool thread (loadPublicAccount). All public methods lock on the
 * singleton, and fetchPublicAccount stores each result in the shared publicAccount field before
 * returning it. The background loader writes into the cache directly, relying on the cache's own
 * locking rather than this object's.
 */
package com.baidu.hi.cache;

import android.os.SystemClock;

import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

/**
 * PublicAccount数据缓存类
 */
public class PublicAccountCache {
    private static volatile PublicAccountCache instance = null;
    private static long createTime = SystemClock.elapsedRealtime();
    /**
     * 375 accounts are held strongly in access order; overflow goes to up to 750 soft references.
     */
    final TwoLevelCache<Long, PublicAccount> publicAccountCache = new TwoLevelCache<>(375);
    /**
     * Holds the last fetched result. Every fetch overwrites it.
     */
    PublicAccount publicAccount = null;

    private PublicAccountCache() {
    }

    /**
     * 单实例模式
     * @return 实例
     */
    public static PublicAccountCache getInstance() {
        if (instance == null) {
            synchronized (PublicAccountCache.class) {
                if (instance == null) {
                    instance = new PublicAccountCache();
                }
            }
        }
        return instance;
    }

    /**
     * 获取PublicAccount，缓存中没有时同步加载
     * @param accountId accountId
     * @return PublicAccount
     */
    public synchronized PublicAccount getPublicAccount(final long accountId) {
        return fetchPublicAccount(accountId, true);
    }

    /**
     * 获取PublicAccount，缓存中没有时异步加载
     * @param accountId accountId
     * @return PublicAccount
     */
    public synchronized PublicAccount loadPublicAccount(final long accountId) {
        return fetchPublicAccount(accountId, false);
    }

    /**
     * @param accountId accountId
     * @param sync sync
     * @return PublicAccount
     */
    private synchronized PublicAccount fetchPublicAccount(final long accountId, boolean sync) {
        // The field is overwritten before any return, so right after the call it matches what this
        // call returns.
        publicAccount = publicAccountCache.get(accountId);
        if (publicAccount == null) {
            LogUtil.d("publicAccountCache", "getPublicAccountFromCache is null");
            if (sync) {
                publicAccount = PublicAccountLogic.getInstance().findPublicAccount(accountId);
                if (publicAccount != null) {
                    publicAccountCache.put(accountId, publicAccount);
                }
            } else {
                // The async branch returns null on a miss; the task keeps its result in a local
                // variable and never touches the shared field.
                ThreadPoolManager.getInstance().submitTask(new Runnable() {
                    @Override
                    public void run() {
                        PublicAccount loaded = PublicAccountLogic.getInstance().findPublicAccount(accountId);
                        if (loaded != null) {
                            publicAccountCache.put(accountId, loaded);
                        }
                    }
                });
            }
        }
        return publicAccount;
    }

    /**
     * @param account account
     */
    public synchronized void putPublicAccount(PublicAccount account) {
        if (account != null) {
            publicAccountCache.put(account.getId(), account);
        }
    }

    /**
     * @param accountId accountId
     */
    public synchronized void removePublicAccount(long accountId) {
        publicAccountCache.remove(accountId);
    }

    /**
     * 清空缓存
     */
    public synchronized void clear() {
        publicAccountCache.clear();
    }
}
