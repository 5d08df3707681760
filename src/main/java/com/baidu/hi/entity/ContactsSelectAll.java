/*
 * A contact-picker entry that carries contact data (ids, names, avatar, type and selection flags)
 * plus list bookkeeping such as a group id, a sort key and two counts. Only eight fields cross a
 * Parcel: friendId, displayName, baiduId, headMd5, avatarUrl, contactType, timestamp and
 * pinyinName. writeToParcel writes them and the Parcel constructor reads them back in the same
 * order. Every other field keeps its default on the receiving side: enabled is true and the rest
 * are false, zero or null.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联系人实体
 */
public class ContactsSelectAll implements Parcelable {

    /**
     * List bookkeeping fields. None of these four is written to a Parcel.
     */
    private long groupId;
    private String sortKey;
    private int totalCount;
    private int selectCount;

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isReadyForTodo() {
        return readyForTodo;
    }

    /**
     * Leaves every field at its default, with enabled set to true.
     */
    public ContactsSelectAll() { }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later value.
     */
    ContactsSelectAll(Parcel parcel) {
        friendId = parcel.readLong();
        displayName = parcel.readString();
        baiduId = parcel.readString();
        headMd5 = parcel.readString();
        avatarUrl = parcel.readString();
        contactType = parcel.readInt();
        timestamp = parcel.readLong();
        pinyinName = parcel.readString();
    }

    public Long getFriendId() {
        return friendId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setFriendId(Long friendId) {
        this.friendId = friendId;
    }

    public Long getTeamId() {
        return teamId;
    }

    public String getHeadMd5() {
        return headMd5;
    }

    public void setHeadMd5(String headMd5) {
        this.headMd5 = headMd5;
    }

    public String getPinyinName() {
        return pinyinName;
    }

    public void setPinyinName(String pinyinName) {
        this.pinyinName = pinyinName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBaiduId() {
        return baiduId;
    }

    public void setBaiduId(String baiduId) {
        this.baiduId = baiduId;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean isSelectable) {
        this.isSelectable = isSelectable;
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getRemark() {
        return remark;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    @Override
    public String toString() {
        // Lists only a subset of fields for logging. The counts, sort key, alias, role and the
        // other fields are left out.
        return "friendId="+friendId+",teamId="+teamId+",displayName="+displayName+",baiduId="+baiduId+",headMd5="+headMd5+",isSelected="+isSelected+",isSelectable="+isSelectable+",isreadyForTOdo="+readyForTodo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(friendId);
        dest.writeString(displayName);
        dest.writeString(baiduId);
        dest.writeString(headMd5);
        dest.writeString(avatarUrl);
        dest.writeInt(contactType);
        dest.writeLong(timestamp);
        dest.writeString(pinyinName);
    }

    /**
     * Lets Android rebuild single instances and arrays from a Parcel through the package-private
     * constructor.
     */
    public static final Parcelable.Creator<ContactsSelectAll> CREATOR =
            new Parcelable.Creator<ContactsSelectAll>() {

                @Override
                public ContactsSelectAll createFromParcel(Parcel source) {
                    return new ContactsSelectAll(source);
                }

                @Override
                public ContactsSelectAll[] newArray(int size) {
                    return new ContactsSelectAll[size];
                }
            };

    /**
     * friendId and teamId are boxed Longs, so they start as null rather than 0.
     */
    private Long friendId;

    private Long teamId;

    private String headMd5;

    // 名字（群名称，联系人姓名）
    private String displayName;

    // 百度ID
    private String baiduId;

    // 是否选中
    private boolean isSelected;

    // 是否可选
    private boolean isSelectable;

    /**
     * Defaults to true. The Parcel does not carry it, so unparcelled entries are always enabled.
     */
    private boolean enabled = true;

    private String avatarUrl;

    private int contactType;

    private long timestamp;

    private String pinyinName;

    private String alias;

    private String remark;

    private int role;

    private boolean fixed;

    private boolean readyForTodo;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSelectCount() {
        return selectCount;
    }

    public void setSelectCount(int selectCount) {
        this.selectCount = selectCount;
    }

    /**
     * Not parcelled. It is read and written only through getCorpId and setCorpId.
     */
    private long corpId;

    /** The words an entry row shows (ContactsSelectAllAdapter reads them as the sort key). */
    public void setTitle(String title) {
        // Stores the title in sortKey, so a later setSortKey overwrites it and getSortKey returns
        // it.
        setSortKey(title);
    }

    /** The row kind, which ContactsSelectAllAdapter and ContactsSelect read as the select count. */
    public void setItemType(int itemType) {
        // Stores the value in selectCount, so setItemType and setSelectCount write the same field.
        setSelectCount(itemType);
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }
}
