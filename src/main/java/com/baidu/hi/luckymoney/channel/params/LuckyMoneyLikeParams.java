/*
 * Holds the parameters of a like action: the sender's numeric id, the chat type it comes from, and
 * a like token. It only stores and prints these values and checks none of them.
 */
package com.baidu.hi.luckymoney.channel.params;

import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;

public class LuckyMoneyLikeParams {

    private long fromID;
    private LM_CHAT_TYPE fromType;
    private String likeToken; // 点赞令牌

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

    public String getLikeToken() {
        return likeToken;
    }

    public void setLikeToken(String likeToken) {
        this.likeToken = likeToken;
    }

    @Override
    public String toString() {
        // Prints every field in full, the token included.
        return "LuckyMoneyLikeParams{" +
                "fromID=" + fromID +
                ", fromType=" + fromType +
                ", likeToken='" + likeToken + '\'' +
                '}';
    }
}
