/*
 * Carries the parameters of a relay request: the sender (id and chat type) and the target to relay
 * to (id and chat type). The values are plain fields with no validation. Ids default to 0 and
 * types to null until they are set.
 */
package com.baidu.hi.luckymoney.channel.params;

import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;

public class LuckyMoneyRelayParams {

    private long fromID; //发送者ID
    private LM_CHAT_TYPE fromType; //发送者类型
    private LM_CHAT_TYPE targetType; //请求转发目标的类型 对方 好友
    private long targetID; //请求转发目标的id

    public long getFromID() {
        return fromID;
    }

    public void setFromID(long fromID) {
        this.fromID = fromID;
    }

    public LM_CHAT_TYPE getFromType() {
        return fromType;
    }

    public void setFromType(LM_CHAT_TYPE fromType) {
        this.fromType = fromType;
    }

    public long getTargetID() {
        return targetID;
    }

    public void setTargetID(long targetID) {
        this.targetID = targetID;
    }

    public LM_CHAT_TYPE getTargetType() {
        return targetType;
    }

    public void setTargetType(LM_CHAT_TYPE targetType) {
        this.targetType = targetType;
    }

    @Override
    public String toString() {
        // Lists the fields in declaration order, so targetType is printed before targetID.
        return "LuckyMoneyRelayParams{" +
                "fromID=" + fromID +
                ", fromType=" + fromType +
                ", targetType=" + targetType +
                ", targetID=" + targetID +
                '}';
    }
}
