/*
 * Pairs a topic id with forward and reply counters. The constructor fills only the counter chosen
 * by isForward and leaves the other at 0. Equality and hash depend on topicId alone, so two
 * instances with different counts compare equal and collide in hash-based collections.
 */
package com.baidu.hi.entity;

/**
 * 保存转发和回复状态的实体类
 *
 */
public class TopicCount {
    public final long topicId;
    public int forwardCount;
    public int replyCount;

    /**
     * @param topicId 朋友圈id
     * @param count 计数
     * @param isForward 是否为转发
     */
    public TopicCount(long topicId, int count, boolean isForward) {
        this.topicId = topicId;
        if (isForward) {
            this.forwardCount = count;
        } else {
            this.replyCount = count;
        }
    }
    
    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        } else if (another == null || getClass() != another.getClass()) {
            return false;
        }
        
        TopicCount item = (TopicCount) another;
        return topicId == item.topicId;
    }

    @Override
    public int hashCode() {
        return (int) (31 + this.topicId);
    }
}
