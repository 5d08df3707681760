/*
 * Plain holder for four message-id values (cut count, base id, secondary id, sub id), which
 * toString prints under short labels.
 */
package com.baidu.hi.entity;

/**
 * 消息ID实体类
 */

public class MessageChatIds {

    /**
     * 切割次数
     */
    public int cutCount;

    /**
     * 基础消息ID
     */
    public long basementId;

    /**
     * sMsgID2
     */
    public long secondaryMsgId;

    /**
     * 当前消息的subId
     */
    public int subId;

    @Override
    public String toString() {
        return "MessageChatIDs{" + "cutCount=" + cutCount + ", sBasementID=" + basementId + ", sMsgID2="
                + secondaryMsgId + ", subID=" + subId + '}';
    }
}
