/*
 * Describes one packet the user sent: its chat and source chat, type, time, id, message and
 * amount. It is passed between Android components as a Parcelable. writeToParcel and
 * readFromParcel must share one fixed field order. CREATOR rebuilds instances through the Parcel
 * constructor.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

public class AllSendedLuckyMoneyItem implements Parcelable {

    private int chatType;               //领红包环境
    private long chatId;                //领红包chatId
    private int fromChatType;           //领红包环境
    private long fromChatId;            //领红包chatId
    private int type;                   //类型
    private long timestamp;             //领红包时间戳
    private String moneyId;             //红包ID
    private String msg;                 //红包签名
    private int money;                  //红包金额

    /**
     * Defaults strings to "" and numbers to zero, so an item with no setters called still parcels
     * with non-null strings.
     */
    public AllSendedLuckyMoneyItem() {
        chatType = 0;
        chatId = 0L;
        fromChatType = 0;
        fromChatId = 0L;
        type = 0;
        timestamp = 0L;
        moneyId = "";
        msg = "";
        money = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is chatType, chatId, fromChatType, fromChatId, type, timestamp, moneyId, msg,
     * money, and readFromParcel must follow it exactly because a Parcel is read back by position.
     * A new field must be added at the same place in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(chatType);
        dest.writeLong(chatId);
        dest.writeInt(fromChatType);
        dest.writeLong(fromChatId);
        dest.writeInt(type);
        dest.writeLong(timestamp);
        dest.writeString(moneyId);
        dest.writeString(msg);
        dest.writeInt(money);
    }

    /**
     * Rebuilds an item from a Parcel by reading the fields back in write order.
     */
    AllSendedLuckyMoneyItem(Parcel data) {
        readFromParcel(data);
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling. The two overrides forward to
     * createItem and newItemArray.
     */
    public static final Creator<AllSendedLuckyMoneyItem> CREATOR = new Creator<AllSendedLuckyMoneyItem>() {
        @Override
        public AllSendedLuckyMoneyItem createFromParcel(Parcel source) {
            return createItem(source);
        }

        @Override
        public AllSendedLuckyMoneyItem[] newArray(int size) {
            return newItemArray(size);
        }

        public AllSendedLuckyMoneyItem createItem(Parcel data) {
            return new AllSendedLuckyMoneyItem(data);
        }

        public AllSendedLuckyMoneyItem[] newItemArray(int size) {
            return new AllSendedLuckyMoneyItem[size];
        }
    };

    /**
     * Mirror of writeToParcel. A read of the wrong width here, such as readLong where an int was
     * written, would shift every field after it; money is read last because it was written last.
     */
    private void readFromParcel(Parcel reply) {
        chatType = reply.readInt();
        chatId = reply.readLong();
        fromChatType = reply.readInt();
        fromChatId = reply.readLong();
        type = reply.readInt();
        timestamp = reply.readLong();
        moneyId = reply.readString();
        msg = reply.readString();
        money = reply.readInt();
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public int getFromChatType() {
        return fromChatType;
    }

    public void setFromChatType(int fromChatType) {
        this.fromChatType = fromChatType;
    }

    public long getFromChatId() {
        return fromChatId;
    }

    public void setFromChatId(long fromChatId) {
        this.fromChatId = fromChatId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMoneyId() {
        return moneyId;
    }

    public void setMoneyId(String moneyId) {
        this.moneyId = moneyId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }
}
