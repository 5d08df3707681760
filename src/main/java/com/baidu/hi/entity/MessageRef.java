/*
 * Points to one message by sender, message id, room, session and conversation type.
 */
package com.baidu.hi.entity;

public class MessageRef {

    /**
     * 好友UID或者群Id
     */
    public long from;
    /**
     * 消息ID
     */
    public long msgId;
    /**
     * 群聊id
     */
    public long roomId;

    /**
     * sessionId
     */
    public long sessionId;

    /**
     * 会话类型
     */
    public int type;

    @Override
    public boolean equals(Object o) {
        // Equality checks msgId alone, so two refs with the same msgId but different from, roomId
        // or type are equal.
        if (o instanceof MessageRef) {
            MessageRef another = (MessageRef) o;
            if (msgId == another.msgId) {
                return true;
            }
        }
        return false;
    }
}
