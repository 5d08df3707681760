/*
 * One row of a received or sent packet list. fromJson builds it from one JSON object of the list
 * response. It reads scalars through the response's read helpers and turns integer codes into
 * enums through their parse methods, so unknown codes land on each enum's fallback.
 */
package com.baidu.hi.luckymoney.channel.model;

import com.baidu.hi.luckymoney.channel.response.BaseResponse;

import org.json.JSONObject;

/**
 * @brief 红包列表数据类
 */
public class ListItem {
    public boolean best;
    public String moneyId;
    public long senderUid;
    public String senderLid;
    public int money;
    public long optTime;
    public long chatId;
    public LM_CHAT_TYPE chatType;
    public LM_MONEY_STATUS moneyStatus;
    public LM_PACKET_TYPE packetType;
    public LM_CHAT_TYPE fromType;
    public long fromId;

    /**
     * Private, so items can only come from fromJson.
     */
    private ListItem() {
    }

    @Override
    public String toString() {
        return "LuckyMoneyListItem{" +
                "best=" + best +
                ", moneyID='" + moneyId + '\'' +
                ", senderUID=" + senderUid +
                ", senderLID='" + senderLid + '\'' +
                ", money=" + money +
                ", optTime=" + optTime +
                ", chatType=" + chatType +
                ", chatID=" + chatId +
                ", moneyStatus=" + moneyStatus +
                ", packetType=" + packetType +
                ", fromType=" + fromType +
                ", fromID=" + fromId +
                '}';
    }

    /**
     * The response is passed only for its read helpers, so how missing keys are handled is up to
     * those helpers.
     */
    public static ListItem fromJson(final JSONObject jItem, final BaseResponse response) {
        final ListItem item = new ListItem();

        item.moneyId = response.readString(jItem, "money_id");
        item.senderUid = response.readLong(jItem, "sender_uid");
        // The sender_name key is stored in senderLid.
        item.senderLid = response.readString(jItem, "sender_name");
        item.money = response.readInt(jItem, "money");
        item.optTime = response.readLong(jItem, "op_time");
        item.best = response.readBoolean(jItem, "best");

        item.chatId = response.readLong(jItem, "chat_id");
        // chat_type and from_type both go through LM_CHAT_TYPE, so an unknown value in either
        // becomes DOUBLE. money_status falls back to EXPIRED and packet_type to RANDOM.
        item.chatType = LM_CHAT_TYPE.parse(response.readInt(jItem, "chat_type"));

        item.moneyStatus = LM_MONEY_STATUS.parse(response.readInt(jItem, "money_status"));

        item.packetType = LM_PACKET_TYPE.parse(response.readInt(jItem, "packet_type"));
        item.fromType = LM_CHAT_TYPE.parse(response.readInt(jItem, "from_type"));
        item.fromId = response.readLong(jItem, "from_id");

        return item;
    }
}
