package com.baidu.hi.video.store;

import com.baidu.hi.video.download.TransactionCluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the video transfer clusters by the value of a message field (e.g. "msg_id"), so that a
 * message screen can find the transfer of its message again.
 */
public class MessageCenter {

    private static volatile MessageCenter instance;

    private final Map<String, TransactionCluster> clusters = new ConcurrentHashMap<>();

    public static MessageCenter getInstance() {
        if (instance == null) {
            synchronized (MessageCenter.class) {
                if (instance == null) {
                    instance = new MessageCenter();
                }
            }
        }
        return instance;
    }

    private static String key(String field, Object value) {
        return field + "=" + value;
    }

    /**
     * Keeps a cluster under its own identity until it is filed under a message field.
     */
    public void saveCluster(TransactionCluster cluster) {
        if (cluster != null) {
            clusters.put(key("cluster", System.identityHashCode(cluster)), cluster);
        }
    }

    /**
     * Files the cluster under the value of a message field, replacing what was there.
     */
    public void updateCluster(String field, TransactionCluster cluster, Object value) {
        if (cluster != null) {
            clusters.remove(key("cluster", System.identityHashCode(cluster)));
            clusters.put(key(field, value), cluster);
        }
    }

    public TransactionCluster getCluster(String field, Object value) {
        return clusters.get(key(field, value));
    }

    public void removeCluster(String field, Object value) {
        clusters.remove(key(field, value));
    }
}
