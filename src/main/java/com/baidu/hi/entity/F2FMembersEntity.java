/*
 * A member of a face-to-face group, holding a uid, user name, avatar hash and join time. It is
 * Parcelable, writing these four fields in order and reading them back the same way. It is also
 * Comparable, so a list of members sorts by join time.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.baidu.hi.BaseEntity;
import com.baidu.hi.utils.CommonUtils;

/**
 * 面对面建群成员实体.
 */
public class F2FMembersEntity extends BaseEntity implements Parcelable, Comparable<F2FMembersEntity> {

    /**
     * uid and joinTime are primitive longs, so they are 0 until set and never null.
     */
    private long uid;
    private String username;
    private String avatarMd5;
    private long joinTime;

    public F2FMembersEntity() {
    }

    /**
     * Delegates all field reads to readFromParcel.
     */
    public F2FMembersEntity(Parcel in) {
        readFromParcel(in);
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatarMd5() {
        return avatarMd5;
    }

    public void setAvatarMd5(String avatarMd5) {
        this.avatarMd5 = avatarMd5;
    }

    /**
     * Private, so join time cannot be read from outside. compareTo is its only reader.
     */
    private long getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    /**
     * Reads in write order: uid, username, avatarMd5, then joinTime. Both sides must change
     * together.
     */
    private void readFromParcel(Parcel in) {
        uid = in.readLong();
        username = in.readString();
        avatarMd5 = in.readString();
        joinTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(username);
        dest.writeString(avatarMd5);
        dest.writeLong(joinTime);
    }

    /**
     * Rebuilds members through the public Parcel constructor.
     */
    public static final Parcelable.Creator<F2FMembersEntity> CREATOR = new Parcelable.Creator<F2FMembersEntity>() {
        @Override
        public F2FMembersEntity createFromParcel(Parcel in) {
            return new F2FMembersEntity(in);
        }

        @Override
        public F2FMembersEntity[] newArray(int size) {
            return new F2FMembersEntity[size];
        }
    };

    /**
     * Members are ordered by join time through CommonUtils.compare; uid and name play no part, so
     * two members with equal join times compare as equal.
     */
    @Override
    public int compareTo(@NonNull F2FMembersEntity another) {
        return CommonUtils.compare(this.getJoinTime(), another.getJoinTime());
    }
}
