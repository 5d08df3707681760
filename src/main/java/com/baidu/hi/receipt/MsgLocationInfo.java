/*
 * Parcelable record of a message position in a chat: unread receipt and @-mention counts, their id
 * strings, a time and extra ids. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: two ints, two strings, a long, then a string.
 */
package com.baidu.hi.receipt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description: 消息位置 实体信息
 */

public class MsgLocationInfo implements Parcelable {

    /**
     * 回执未读数
     */
    private int receiptUnreadCount;

    /**
     * @ 未读数
     */
    private int atUnreadCount;

    /**
     * 回执未读id
     */
    private String receiptUnreadIds;

    /**
     * @ 未读id
     */
    private String atUnreadIds;

    /**
     * Carried through the parcel and exposed by getter and setter, but not printed by toString.
     */
    private long time;

    /**
     * Written last to the parcel, so it is also read last.
     */
    private String extraIds;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }


    public MsgLocationInfo() {
    }

    /**
     * Must mirror writeToParcel field by field and type by type; reading the long before the
     * strings, for example, would misalign every later value.
     */
    protected MsgLocationInfo(Parcel in) {
        this.receiptUnreadCount = in.readInt();
        this.atUnreadCount = in.readInt();

        this.receiptUnreadIds = in.readString();
        this.atUnreadIds = in.readString();
        this.time = in.readLong();

        this.extraIds = in.readString();
    }

    /**
     * Standard Parcelable factory used by the platform to rebuild instances and typed arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<MsgLocationInfo> CREATOR = new Parcelable.Creator<MsgLocationInfo>() {
        public MsgLocationInfo createFromParcel(Parcel in) {
            return new MsgLocationInfo(in);
        }

        public MsgLocationInfo[] newArray(int size) {
            return new MsgLocationInfo[size];
        }
    };


    public void setReceiptUnreadCount(int receiptUnreadCount) {
        this.receiptUnreadCount = receiptUnreadCount;
    }

    public void setAtUnreadCount(int atUnreadCount) {
        this.atUnreadCount = atUnreadCount;
    }

    public String getReceiptUnreadIds() {
        return receiptUnreadIds;
    }

    public void setReceiptUnreadIds(String receiptUnreadIds) {
        this.receiptUnreadIds = receiptUnreadIds;
    }

    public String getExtraIds() {
        return extraIds;
    }

    public void setExtraIds(String extraIds) {
        this.extraIds = extraIds;
    }

    public String getAtUnreadIds() {
        return atUnreadIds;
    }

    public void setAtUnreadIds(String atUnreadIds) {
        this.atUnreadIds = atUnreadIds;
    }

    @Override
    public String toString() {
        // Prints the two counts and two id strings only; time and extraIds are left out.
        return "MsgLocationInfo{" +
                "receiptUnreadCount=" + receiptUnreadCount +
                ", atUnreadCount=" + atUnreadCount +
                ", receiptUnreadIds='" + receiptUnreadIds + '\'' +
                ", atUnreadIds='" + atUnreadIds + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format; adding a field means appending it here and in the
        // Parcel constructor at the same position.
        dest.writeInt(this.receiptUnreadCount);
        dest.writeInt(this.atUnreadCount);

        dest.writeString(this.receiptUnreadIds);
        dest.writeString(this.atUnreadIds);
        dest.writeLong(this.time);

        dest.writeString(this.extraIds);
    }
}
