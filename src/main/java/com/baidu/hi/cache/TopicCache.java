/*
 * Caches topics by tid in a two-level cache, loading them through TopicLogic.getTopicFromSession
 * on a miss. getTopic waits for that load on the calling thread; getTopicAsync and peekTopic
 * return at once and leave the load to a pool thread, so they return null until a later call hits.
 * Writes store one topic, store a list, or remove by id.
 */
package com.baidu.hi.cache;

import android.os.SystemClock;

import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.List;

/**
 * Topic数据缓存类
 */
public class TopicCache {
    private static volatile TopicCache instance = null;
    private static long createTime = SystemClock.elapsedRealtime();
    /**
     * 750 topics are held strongly in access order; overflow goes to up to 1500 soft references.
     */
    final TwoLevelCache<Long, Topic> topicCache = new TwoLevelCache<>(750);

    private TopicCache() {
    }

    /**
     * 单实例模式
     *
     * @return 实例
     */
    public static TopicCache getInstance() {
        if (instance == null) {
            synchronized (TopicCache.class) {
                if (instance == null) {
                    instance = new TopicCache();
                }
            }
        }
        return instance;
    }

    /**
     * @param tid Topic ID
     * @return Topic信息
     */
    public Topic getTopic(final long tid) {
        return fetchTopic(tid, true);
    }

    /**
     * @param tid Topic ID
     * @return Topic信息
     */
    public Topic getTopicAsync(final long tid) {
        return fetchTopic(tid, false);
    }

    /**
     * @param tid Topic ID
     * @param sync 缓存中没有时是否同步加载
     * @return Topic信息
     */
    private Topic fetchTopic(final long tid, boolean sync) {
        Topic topic = topicCache.get(tid);
        if (topic == null) {
            if (sync) {
                topic = TopicLogic.getInstance().getTopicFromSession(tid);
                if (topic != null) {
                    // Only found topics are cached, so a missing one is looked up again on every
                    // synchronous call.
                    topicCache.put(tid, topic);
                }
            } else {
                ThreadPoolManager.getInstance().submitTask(new Runnable() {
                    @Override
                    public void run() {
                        Topic allianceGroup = TopicLogic.getInstance().getTopicFromSession(tid);
                        if (allianceGroup != null) {
                            topicCache.put(tid, allianceGroup);
                        }
                    }
                });
            }
        }
        return topic;
    }

    /**
     * @param topic topic
     */
    public void putTopic(Topic topic) {
        if (topic != null) {
            topicCache.put(topic.tid, topic);
        }
    }

    /**
     * @param topics topics
     */
    public void putTopics(List<Topic> topics) {
        // topics must not be null; the empty check only skips the loop, and putTopic skips null
        // elements.
        if (!topics.isEmpty()) {
            for (Topic topic : topics) {
                putTopic(topic);
            }
        }
    }

    /**
     * @param tid Topic ID
     */
    public void removeTopic(long tid) {
        topicCache.remove(tid);
    }

    /**
     * 缓存清空
     */
    public void clear() {
        topicCache.clear();
    }

    /**
     * The cached topic without waiting: a miss returns null and loads it in the background.
     */
    public Topic peekTopic(long tid) {
        return getTopicAsync(tid);
    }
}
