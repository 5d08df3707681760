/*
 * Drops repeated chat messages with three small caches that evict their oldest key: an id cache
 * keyed by getKeyString, a token cache keyed by getLookupKey, and a sent cache also keyed by
 * getKeyString. filter sends each message by getSystemMsgType to the token check, the id check or
 * neither, and can add the sent check. init must run before any other call, since the caches are
 * created only there. clear and destroy empty all three caches, and clearSent empties only the
 * sent cache.
 */
package com.baidu.hi.common.message;

import android.support.annotation.NonNull;

import com.baidu.hi.entity.ChatInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MsgDeduplicator implements MsgFilter {

    private static final double MAP_FACTOR = 0.75;
    /**
     * Most keys the id cache and the sent cache hold; the put that would make a 101st entry evicts
     * the oldest one.
     */
    private static final int MAP_CAPACITY = 100;
    /**
     * Most keys the token cache holds.
     */
    private static final int TOKEN_CAPACITY = 20;

    private LinkedHashMap<String, ChatInformation> map;        //已被处理消息的LRU缓存
    private LinkedHashMap<String, ChatInformation> tokenCache; //系统消息Token缓存
    private LinkedHashMap<String, ChatInformation> sentCache;  //发出去的消息缓存，用于排重

    /**
     * 销毁所有缓存
     */
    @Override
    public void destroy() {
        map.clear();
        tokenCache.clear();
        sentCache.clear();
    }

    /**
     * 初始化消息缓存
     */
    @Override
    public void init() {
        // accessOrder 设置为 true，则是 all access，否则 put, update 为 access，get 不是。
        int MAP_INITIAL_CAPACITY = (int) Math.ceil(MAP_CAPACITY / MAP_FACTOR) + 1;
        // Initial capacity is 100 / 0.75 = 133.33, rounded up to 134, plus 1, which gives 135. The
        // 101 entries held for a moment before removeEldestEntry trims one stay under 135 * 0.75 =
        // 101.25, so the map never resizes.
        map = new LinkedHashMap<String, ChatInformation>(MAP_INITIAL_CAPACITY, (float) MAP_FACTOR, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ChatInformation> eldest) {
                // Runs after each put. This code looks entries up only with containsKey, which
                // does not change access order, and puts only new keys, so the entry evicted is
                // the one inserted earliest.
                return size() > MAP_CAPACITY;
            }
        };

        // Token缓存Map
        int TOKEN_INITIAL_CAPACITY = (int) Math.ceil(TOKEN_CAPACITY / MAP_FACTOR) + 1;
        // 20 / 0.75 = 26.67, rounded up to 27, plus 1, gives 28, which leaves room for the 21
        // entries held just before eviction.
        tokenCache = new LinkedHashMap<String, ChatInformation>(TOKEN_INITIAL_CAPACITY, (float) MAP_FACTOR, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ChatInformation> eldest) {
                return size() > TOKEN_CAPACITY;
            }
        };

        // 已发缓存Map
        int SENT_INITIAL_CAPACITY = (int) Math.ceil(MAP_CAPACITY / MAP_FACTOR) + 1;
        // Same sizing as the id cache, 135, because it shares the limit of 100.
        sentCache = new LinkedHashMap<String, ChatInformation>(SENT_INITIAL_CAPACITY, (float) MAP_FACTOR, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ChatInformation> eldest) {
                return size() > MAP_CAPACITY;
            }
        };
    }

    /**
     * 清除所有缓存
     */
    @Override
    public void clear() {
        map.clear();
        tokenCache.clear();
        sentCache.clear();
    }

    /**
     * 清除发送缓存
     */
    @Override
    public void clearSent() {
        // Id and token entries survive, so messages already seen through those caches are still
        // dropped.
        sentCache.clear();
    }

    /**
     * 是否重复消息（以批量diff方式）
     *
     * @param message 消息对象
     * @param isPush  是否写入缓存
     * @return 消息是否重复
     */
    public boolean isDuplicateById(@NonNull ChatInformation message, boolean isPush) {
        String key = message.getKeyString();

        // put to LRU
        if (map.containsKey(key)) {
            return true;
        } else {
            // A new key is recorded only when isPush is true. With false the cache is only read,
            // and the same message keeps returning false on every call.
            if (isPush) {
                map.put(key, message);
            }
            return false;
        }
    }

    /**
     * 是否重复消息（以系统消息Token方式）
     *
     * @param message 消息对象
     * @param isPush  是否写入缓存
     * @return 消息是否重复
     */
    public boolean isDuplicateByToken(@NonNull ChatInformation message, boolean isPush) {
        String key = message.getLookupKey();

        if (tokenCache.containsKey(key)) {
            return true;
        } else {
            // Same rule as the id check: a lookup key is stored only when isPush is true.
            if (isPush) {
                tokenCache.put(key, message);
            }
            return false;
        }
    }

    /**
     * 自己发出去的消息排重
     *
     * @param message 消息对象
     * @return 消息是否重复
     */
    public boolean isDuplicateInSent(ChatInformation message) {
        // This check always records a miss. The first call with a key returns false and stores it,
        // and any later call returns true while that key is still among the 100 newest.
        String key = message.getKeyString();
        if (sentCache.containsKey(key)) {
            return true;
        }
        sentCache.put(key, message);

        return false;
    }

    /**
     * 过滤消息列表
     * <p>
     * 如果是拉取消息，需要同时过滤已经被处理的消息以及发出去的消息
     * 如果是推送消息，需要同时过滤已经被处理的消息
     *
     * @param messages 消息列表
     * @return 过滤后的消息列表
     */
    @Override
    public List<ChatInformation> filter(@NonNull List<ChatInformation> messages, boolean isPush) {
        List<ChatInformation> result;
        // An empty input gives the shared immutable empty list, so callers cannot add to the
        // result.
        if (messages.isEmpty()) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<ChatInformation>();

            for (ChatInformation message : messages) {
                // Null entries are skipped and never reach a cache.
                if (message == null) {
                    continue;
                }

                // Type 1 bypasses every cache. The listed token types match on getLookupKey, and
                // every other type matches on getKeyString.
                switch (message.getSystemMsgType()) {
                    case 1:
                        result.add(message);
                        break;

                    // 按Token排重的消息类型
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 9:
                    case 17:
                    case 19:
                    case 23:
                    case 24:
                    case 25:
                    case 29:
                        // With isPush true the token cache is only read, and the sent cache is
                        // read and then updated. Because && short-circuits, a message already in
                        // the token cache never enters the sent cache. Example: a push whose
                        // lookup key is uncached passes, and its key string goes into sentCache. A
                        // second copy still misses the token cache but hits sentCache, so it is
                        // dropped.
                        if (isPush) {
                            if (!isDuplicateByToken(message, false)// 先判断Token
                                    && !isDuplicateInSent(message)) {            // 再判断是否已发
                                result.add(message);
                            }
                        } else {
                            // With isPush false the lookup key is stored, so a second copy later
                            // in the same list, or in a later call, is dropped. The sent cache is
                            // neither read nor written.
                            if (!isDuplicateByToken(message, true)) {           // 直接入缓存
                                result.add(message);
                            }
                        }
                        break;
                    default:
                        // Same two-step order as the token case, but the first step reads the id
                        // cache.
                        if (isPush) {
                            if (!isDuplicateById(message, false) // 先判断是否已被处理
                                    && !isDuplicateInSent(message)) {    // 再判断是否自己已发
                                result.add(message);
                            }
                        } else {
                            // Records the key, so repeats within this list are dropped too; the
                            // kept messages stay in input order.
                            if (!isDuplicateById(message, true)) {
                                result.add(message);
                            }
                        }
                        break;
                }
            }
        }

        return result;
    }
}
