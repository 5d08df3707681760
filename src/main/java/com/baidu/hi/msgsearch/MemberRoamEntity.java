/*
 * Parcelable value for one roamed message entry: a content string, a name, and the two long ids
 * msgId2 and baseMsgId. A Parcel is read back by position, so writeToParcel and the Parcel
 * constructor must handle the fields in the same order: content, name, msgId2, baseMsgId. Android
 * uses CREATOR to rebuild single instances and arrays, for example when a list is read back with
 * getParcelableArrayList.
 */
package com.baidu.hi.msgsearch;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberRoamEntity implements Parcelable{

    private String content;
    private String name;
    private long msgId2;
    private long baseMsgId;
    /**
     * Leaves both strings null and both ids 0 until the setters are called.
     */
    public MemberRoamEntity(){}

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMsgId2() {
        return msgId2;
    }

    public void setMsgId2(long msgId2) {
        this.msgId2 = msgId2;
    }

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor; a null string is written as
        // null and read back as null.
        dest.writeString(content);
        dest.writeString(name);
        dest.writeLong(msgId2);
        dest.writeLong(baseMsgId);
    }

    /**
     * Used only through CREATOR; it reads the fields in exactly the order writeToParcel wrote
     * them.
     */
    MemberRoamEntity(Parcel in) {
        this.content = in.readString();
        this.name = in.readString();
        this.msgId2 = in.readLong();
        this.baseMsgId = in.readLong();
    }

    public static final Parcelable.Creator<MemberRoamEntity> CREATOR = new Parcelable.Creator<MemberRoamEntity>() {
        @Override
        public MemberRoamEntity createFromParcel(Parcel source) {
            return new MemberRoamEntity(source);
        }

        @Override
        public MemberRoamEntity[] newArray(int size) {
            return new MemberRoamEntity[size];
        }
    };

}
