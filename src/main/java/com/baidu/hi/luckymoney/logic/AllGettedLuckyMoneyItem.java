/*
 * Describes one packet a user got: the sender, the chat it was sent in and the chat it was claimed
 * from, the claim time, and its id and message. It is passed between Android components as a
 * Parcelable. writeToParcel and readFromParcel walk the fields in one shared fixed order. CREATOR
 * rebuilds an instance through the package-private Parcel constructor.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

public class AllGettedLuckyMoneyItem implements Parcelable {
    private long uid;           //红包被抢人uid
    private String headerMd5;   //红包头像
    private String displayName; //红包被抢群名片
    private int chatType;       //发红包环境
    private long chatId;        //发红包chatId
    private int fromChatType;   //领红包环境
    private long fromChatId;    //领红包chatId
    private boolean isSender;   //是否是发起的人
    private long timestamp;     //领红包时间戳
    private String moneyId;     //红包ID
    private String msg;         //红包签名

    /**
     * Starts every string as "" and every number as zero, so an item parcelled before any setter
     * runs writes empty strings rather than null.
     */
    public AllGettedLuckyMoneyItem() {
        uid = 0L;
        headerMd5 = "";
        displayName = "";
        chatType = 0;
        chatId = 0L;
        fromChatType = 0;
        fromChatId = 0L;
        isSender = false;
        timestamp = 0L;
        moneyId = "";
        msg = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format and must match readFromParcel field for field. A Parcel
     * carries no field names, so one mismatch shifts every later read. The flags argument is not
     * used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(headerMd5);
        dest.writeString(displayName);
        dest.writeInt(chatType);
        dest.writeLong(chatId);
        dest.writeInt(fromChatType);
        dest.writeLong(fromChatId);
        // isSender is written as a single byte: 1 for true, 0 for false.
        dest.writeByte((byte) (isSender ? 1 : 0));
        dest.writeLong(timestamp);
        dest.writeString(moneyId);
        dest.writeString(msg);
    }

    /**
     * Called by CREATOR to rebuild an item; it reads the fields back in the order writeToParcel
     * wrote them.
     */
    AllGettedLuckyMoneyItem(Parcel data) {
        readFromParcel(data);
    }

    /**
     * Android looks up this public static field by the name CREATOR to unparcel the class. Both
     * overrides forward to the helper methods below.
     */
    public static final Creator<AllGettedLuckyMoneyItem> CREATOR = new Creator<AllGettedLuckyMoneyItem>() {
        @Override
        public AllGettedLuckyMoneyItem createFromParcel(Parcel source) {
            return createItem(source);
        }

        @Override
        public AllGettedLuckyMoneyItem[] newArray(int size) {
            return newItemArray(size);
        }

        public AllGettedLuckyMoneyItem createItem(Parcel data) {
            return new AllGettedLuckyMoneyItem(data);
        }

        public AllGettedLuckyMoneyItem[] newItemArray(int size) {
            return new AllGettedLuckyMoneyItem[size];
        }
    };

    /**
     * Reads in exactly the write order: uid, headerMd5, displayName, chatType, chatId,
     * fromChatType, fromChatId, isSender, timestamp, moneyId, msg. Reading an int where a long was
     * written would misalign everything after it.
     */
    private void readFromParcel(Parcel reply) {
        uid = reply.readLong();
        headerMd5 = reply.readString();
        displayName = reply.readString();
        chatType = reply.readInt();
        chatId = reply.readLong();
        fromChatType = reply.readInt();
        fromChatId = reply.readLong();
        // Any non-zero byte counts as true, so the 1 written for true comes back true and 0 comes
        // back false.
        isSender = reply.readByte() != 0;
        timestamp = reply.readLong();
        moneyId = reply.readString();
        msg = reply.readString();
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setHeaderMd5(String headerMd5) {
        this.headerMd5 = headerMd5;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    public boolean isSender() {
        return isSender;
    }

    public void setSender(boolean sender) {
        isSender = sender;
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
}
