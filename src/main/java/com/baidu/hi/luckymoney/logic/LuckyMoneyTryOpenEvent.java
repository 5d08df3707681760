/*
 * Holds what a try-open request needs: a baiduId, the chat it came from, the sender's uid, header
 * and name, a sender flag, the money id and type, a message and a source. The fields are plain
 * getter/setter pairs, written to an Android Parcel and rebuilt through CREATOR. Unlike the other
 * events, the no-arg constructor sets nothing, so the strings start as null, the numbers as 0 and
 * isSender as false until the setters run.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

public class LuckyMoneyTryOpenEvent extends LuckyMoneyEvent implements Parcelable {
    private String baiduId;
    private int fromChatType;
    private long fromChatId;
    private long senderUid;
    private String headerMd5;
    private String displayName;

    private boolean isSender;
    private String moneyId;
    private int moneyType;
    private String message;
    private String source;



    public String getBaiduId() {
        return baiduId;
    }

    public void setBaiduId(String baiduId) {
        this.baiduId = baiduId;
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

    public long getSenderUid() {
        return senderUid;
    }

    public void setSenderUid(long senderUid) {
        this.senderUid = senderUid;
    }

    public String getHeaderMd5() {
        return headerMd5;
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

    public boolean isSender() {
        return isSender;
    }

    public void setSender(boolean sender) {
        isSender = sender;
    }

    public String getMoneyId() {
        return moneyId;
    }

    public void setMoneyId(String moneyId) {
        this.moneyId = moneyId;
    }

    public int getMoneyType() {
        return moneyType;
    }

    public void setMoneyType(int moneyType) {
        this.moneyType = moneyType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Of the inherited fields only responseCode is written, and readFromParcel reads only it
        // back. The own fields follow declaration order, and both methods must keep that order
        // identical.
        dest.writeInt(responseCode);
        dest.writeString(baiduId);
        dest.writeInt(fromChatType);
        dest.writeLong(fromChatId);
        dest.writeLong(senderUid);
        dest.writeString(headerMd5);
        dest.writeString(displayName);
        // isSender travels as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (isSender ? 1 : 0));
        dest.writeString(moneyId);
        dest.writeInt(moneyType);
        dest.writeString(message);
        dest.writeString(source);
    }

    /**
     * Mirrors writeToParcel step for step. A Parcel carries no field names, so any change in order
     * or type misreads every later value.
     */
    private void readFromParcel(Parcel in) {
        responseCode = in.readInt();
        baiduId = in.readString();
        fromChatType = in.readInt();
        fromChatId = in.readLong();
        senderUid = in.readLong();
        headerMd5 = in.readString();
        displayName = in.readString();
        isSender = in.readByte() != 0;
        moneyId = in.readString();
        moneyType = in.readInt();
        message = in.readString();
        source = in.readString();
    }

    /**
     * Parcelable requires this static field. newArray only allocates an array of nulls for the
     * framework to fill.
     */
    public static final Creator<LuckyMoneyTryOpenEvent> CREATOR = new Creator<LuckyMoneyTryOpenEvent>() {
        @Override
        public LuckyMoneyTryOpenEvent createFromParcel(Parcel in) {
            return new LuckyMoneyTryOpenEvent(in);
        }

        @Override
        public LuckyMoneyTryOpenEvent[] newArray(int size) {
            return new LuckyMoneyTryOpenEvent[size];
        }
    };

    public LuckyMoneyTryOpenEvent() {}
    /**
     * Called by CREATOR.createFromParcel. Every field it sets comes from the Parcel in the order
     * writeToParcel used.
     */
    LuckyMoneyTryOpenEvent(Parcel in) {
        readFromParcel(in);
    }
}
