/*
 * Holds one group search result as an Android Parcelable: id, name, picture URL and MD5, member
 * names, match level and extra text. writeToParcel writes the seven fields in a fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order, so the two
 * must always change together. SearchHighlighter.toGroupResults fills instances through the
 * setters but never sets extraInfo, so that field stays null there. The no-arg constructor leaves
 * every string null and every number zero.
 */
package com.baidu.hi.search.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 搜索企业号群结果
 *
 */
public class SearchGorupTopicResult implements Parcelable {

    private long gid;// 群组ID
    private String name;// 群名称
    private String picUrl;// 群头像地址
    private String picMd5;
    /**
     * When filled by toGroupResults this is the names joined by "," with no trailing comma. It
     * stays null when the member list is null or empty.
     */
    private String memberNames;// 群成员姓名列表(′,′分隔)
    private int matchLevel;// 匹配等级
    private String extraInfo;



    public SearchGorupTopicResult() {
        // nothing
    }

    /**
     * Package-private so unparcelling goes through CREATOR. A Parcel has no field names, so these
     * reads must match writeToParcel exactly: swapping two readString calls would silently swap
     * two fields instead of failing.
     */
    SearchGorupTopicResult(Parcel source) {
        gid = source.readLong();
        name = source.readString();
        picUrl = source.readString();
        picMd5 = source.readString();
        memberNames = source.readString();
        matchLevel = source.readInt();
        extraInfo = source.readString();
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getPicMd5() {
        return picMd5;
    }

    public void setPicMd5(String picMd5) {
        this.picMd5 = picMd5;
    }

    public String getMemberNames() {
        return memberNames;
    }

    public void setMemberNames(String memberNames) {
        this.memberNames = memberNames;
    }

    public int getMatchLevel() {
        return matchLevel;
    }

    public void setMatchLevel(int matchLevel) {
        this.matchLevel = matchLevel;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the format the Parcel constructor reads back: one long, four strings, one
        // int, then one more string.
        dest.writeLong(gid);
        dest.writeString(name);
        dest.writeString(picUrl);
        dest.writeString(picMd5);
        dest.writeString(memberNames);
        dest.writeInt(matchLevel);
        dest.writeString(extraInfo);
    }

    /**
     * Android finds this public static field by name when rebuilding the object from a Parcel.
     * newArray lets typed arrays of results be unparcelled.
     */
    public static final Creator<SearchGorupTopicResult> CREATOR = new Creator<SearchGorupTopicResult>() {

        @Override
        public SearchGorupTopicResult createFromParcel(Parcel source) {
            return new SearchGorupTopicResult(source);
        }

        @Override
        public SearchGorupTopicResult[] newArray(int size) {
            return new SearchGorupTopicResult[size];
        }

    };

}
