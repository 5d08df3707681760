/*
 * Builds a flat snapshot of one lucky money packet from a JSON object. Each field is pulled
 * through the reader methods of the passed response, and the numeric chat and packet types are
 * turned into enum values. The message field is chosen by packet kind only after the other fields
 * are read. toString dumps every field for logging.
 */
package com.baidu.hi.luckymoney.channel.model;

import com.baidu.hi.luckymoney.channel.response.BaseResponse;

import org.json.JSONObject;

/** 查看红包详情 */
public class LuckyMoneyOpenDetail {
    public String moneyId;      // 红包ID
    public String moneyMsg;     // 红包祝福语
    public long senderUid;      // 红包发送人uid
    public String senderLid;    // 红包发送人lid
    public String senderHeader; // 红包发送人头像
    public int totalCount;      // 红包总数量
    public int remainCount;     // 红包剩余数量
    public int totalMoney;      // 红包总金额
    public int remainMoney;     // 红包剩余金额
    public LM_CHAT_TYPE chatType;       // 红包发送环境
    public LM_PACKET_TYPE packetType;   // 红包种类
    public long chatId;         // 红包发送环境ID
    public long createTime;     // 创建时间
    public long liveTime;       // 存活时间
    public long expireTime;     // 过期时间

    /**
     * The field order matters in only one place: packetType must be set before the switch below,
     * because the switch reads it to pick which key supplies moneyMsg. senderLid is filled from
     * the "sender_name" key and chatId from "to_id", so the JSON keys do not match the field names
     * one to one.
     */
    public static LuckyMoneyOpenDetail fromJson(JSONObject json, BaseResponse response) {
        final LuckyMoneyOpenDetail openDetail = new LuckyMoneyOpenDetail();

        openDetail.moneyId      = response.readString(json, "money_id");
        openDetail.senderUid    = response.readLong(json, "sender_uid");
        openDetail.senderLid    = response.readString(json, "sender_name");
        openDetail.senderHeader = response.readString(json, "sender_header");
        openDetail.totalCount   = response.readInt(json, "total_count");
        openDetail.remainCount  = response.readInt(json, "remain_count");
        openDetail.totalMoney   = response.readInt(json, "total_money");
        openDetail.remainMoney  = response.readInt(json, "remain_money");
        openDetail.chatId       = response.readLong(json, "to_id");
        // to_type and packet_type arrive as ints and are mapped through each enum's parse method,
        // so the enum fields hold whatever those methods return for the given number.
        openDetail.chatType     = LM_CHAT_TYPE.parse(response.readInt(json, "to_type"));
        openDetail.packetType   = LM_PACKET_TYPE.parse(response.readInt(json, "packet_type"));
        openDetail.createTime   = response.readLong(json, "create_time");
        openDetail.liveTime     = response.readLong(json, "live_time");
        openDetail.expireTime   = response.readLong(json, "expire_time");

        // set custom packet message
        switch (openDetail.packetType) {
            case LIKE:
                openDetail.moneyMsg = response.readString(json, "like_token");
                break;

            default:
                openDetail.moneyMsg = response.readString(json, "msg");
                break;

        }

        return openDetail;
    }

    @Override
    public String toString() {
        return "LuckyMoneyOpenDetail{" +
                "chatID=" + chatId +
                ", moneyID='" + moneyId + '\'' +
                ", moneyMsg='" + moneyMsg + '\'' +
                ", senderUID=" + senderUid +
                ", senderLID='" + senderLid + '\'' +
                ", senderHeader='" + senderHeader + '\'' +
                ", totalCount=" + totalCount +
                ", remainCount=" + remainCount +
                ", totalMoney=" + totalMoney +
                ", remainMoney=" + remainMoney +
                ", chatType=" + chatType +
                ", packetType=" + packetType +
                ", createTime=" + createTime +
                ", liveTime=" + liveTime +
                ", expireTime=" + expireTime +
                '}';
    }
}
