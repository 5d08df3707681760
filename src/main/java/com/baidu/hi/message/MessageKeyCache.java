/*
 * Keeps one process-wide set of message unique keys, used to tell whether a message is already
 * stored. The first addMessageKey call for a session type and owner loads the keys of all that
 * session's stored messages from the matching database helper. It then marks the session as loaded
 * and tries to add the new key; a false result means the key was already present. One lock guards
 * both sets, and init empties them so each session is loaded again on its next use.
 */
package com.baidu.hi.message;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.MessageChat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 消息对应的唯一key缓存
 */
public class MessageKeyCache {
    /**
     * Created lazily by getInstance, which locks on the class object on every call so concurrent
     * first calls share one instance.
     */
    private static volatile MessageKeyCache instance = null;

    // 保存key的列表
    private final Set<String> msgKeySet = new HashSet<>();

    // 记录独立加载过的
    private final Set<String> loadedKeys = new HashSet<>();

    // 操作控制锁
    private final Object lock = new Object();

    private MessageKeyCache() {
    }

    public static MessageKeyCache getInstance() {
        synchronized (MessageKeyCache.class) {
            if (instance == null) {
                instance = new MessageKeyCache();
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void init() {
        synchronized (lock) {
            // 清空全部数据
            loadedKeys.clear();
            msgKeySet.clear();
        }
    }

    /**
     * 添加本session的所有msgkey
     *
     * @param msgList msgList
     */
    private void addMessageKeys(@NonNull final List<MessageChat> msgList) {
        synchronized (lock) {
            for (final MessageChat chat : msgList) {
                if (chat == null) {
                    continue;
                }
                // Keys from every session go into this one shared set, so a key counts as a
                // duplicate whenever any loaded session already holds it.
                msgKeySet.add(chat.buildSessionKey());
            }
        }
    }

    /**
     * 确保该session下的所有消息滴已经加载
     *
     * @param type      sessionType
     * @param ownerUid  ownerUid
     */
    private void ensureLoaded(final int type, final long ownerUid) {
        String loadedKey;
        // Type 2 maps to the group prefix, 6 to the topic prefix and any other value to normal;
        // for example, type 2 with owner 42 gives group@42.
        switch (type) {
            case 2:
                loadedKey = "group@" + ownerUid;
                break;
            case 6:
                loadedKey = "topic@" + ownerUid;
                break;
            default:
                loadedKey = "normal@" + ownerUid;
                break;
        }

        // The check, the load and the marking run under one lock, so a second caller waits and
        // then finds the marker instead of loading again. The lock that addMessageKeys takes is
        // the same monitor, which the holding thread may re-enter. If loading throws, the marker
        // is not added and the next call tries again.
        synchronized (lock) {
            if (!loadedKeys.contains(loadedKey)) {
                // 从过加载过滴话，只加载一遍
                loadMessageKeys(type, ownerUid);
                loadedKeys.add(loadedKey);
            }
        }
    }

    /**
     * 加载属于该session的所有消息，并将各个消息的唯一标识作为key加入key列表
     * 好友 群 imtopic 分别查与其对应的表
     * @param type       sessionType
     * @param ownerUid   ownerUid
     */
    private void loadMessageKeys(final int type, final long ownerUid) {
        switch (type) {
            case 2:// 群
                addMessageKeys(GroupMessageDBUtil.getInstance().getMessageBriefsByOwner(ownerUid, type));
                break;

            case 6:// imtopic
                addMessageKeys(TopicMessageDBUtil.getInstance().findBriefByOwnerAndType(ownerUid, type));
                break;

            default:// 好友
                // Only the owner is passed to the friend-table query; the type is not.
                addMessageKeys(MessageDBUtil.getInstance().getNotifyMessages(ownerUid));
                break;
        }
    }

    /**
     * 添加指定消息uniqueKey
     *
     * @param uniqueKey uniqueKey
     */
    public void add(final String uniqueKey) {
        if (TextUtils.isEmpty(uniqueKey)) {
            return;
        }
        synchronized (lock) {
            msgKeySet.add(uniqueKey);
        }
    }

    /**
     * 添加指定消息uniqueKey
     * 首次查找将加载指定session所有消息生成的uniquekey进行对比，
     * 有则说明消息已存在，返回false；
     * 无则将该uniquekey添加到列表，然后返回true
     *
     * @param uniqueKey  uniqueKey
     * @param type       sessionType
     * @param ownerUid   ownerUid
     *
     * @return 如果添加成功返回true，否则返回false
     */
    public boolean addMessageKey(final String uniqueKey, final int type, final long ownerUid) {
        boolean ret = false;
        // A null or empty key returns false without loading anything.
        if (TextUtils.isEmpty(uniqueKey)) {
            return ret;
        }

        // 如果未加载过msgidlist 首次加载
        ensureLoaded(type, ownerUid);
        synchronized (lock) {
            // Set.add returns false when the key is already present, which is how a duplicate is
            // reported.
            ret = msgKeySet.add(uniqueKey);
        }
        return ret;
    }
}
