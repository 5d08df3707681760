/*
 * A contact entry used when sorting and picking contacts, holding ids, display data, role flags
 * and a type, with Parcelable support for passing it between components. Every field is parcelled.
 * writeToParcel emits them in one fixed order and the Parcel constructor reads them back in that
 * same order, so the two must change together. The boxed ids friendId and teamId are written
 * behind a one-byte presence flag so that null survives the round trip, and booleans travel as
 * single bytes. The type checks classify the entry by contactType.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用于选择联系人排序用的实体
 */
public class ContactsSelectSort implements Parcelable {

    public ContactsSelectSort() { }

    ContactsSelectSort(Parcel in) {
        // A flag of 0 means the writer saw null, so no long follows and the id stays null. Any
        // other byte means a long value comes next.
        byte flag0 = in.readByte();
        friendId = flag0 == 0 ? null : in.readLong();
        byte flag1 = in.readByte();
        teamId = flag1 == 0 ? null : in.readLong();
        displayName = in.readString();
        baiduId = in.readString();
        headMd5 = in.readString();
        avatarUrl = in.readString();
        contactType = in.readInt();
        timestamp = in.readLong();
        pinyinName = in.readString();
        // Booleans are stored as bytes, and any nonzero byte reads as true, which matches the 1
        // that writeToParcel writes.
        isSelected = in.readByte() != 0;
        isSelectable = in.readByte() != 0;
        fixed = in.readByte() != 0;
        readyForTodo = in.readByte() != 0;
        remark = in.readString();
        alias = in.readString();
        isGroupManager = in.readByte() != 0;
        isGroupOwner = in.readByte() != 0;
        role = in.readInt();
        enabled = in.readByte() != 0;
        phoneNum = in.readString();
        // corpId and sourceGroupId are primitives and always present, so they are read without a
        // flag.
        corpId = in.readLong();
        sourceGroupId = in.readLong();
        shielded = in.readByte() != 0;
        pushRefused = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a lone 0 for null, or a 1 followed by the value. For a friendId of 42, the flag 1
        // is written, then the long 42.
        if (friendId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(friendId);
        }
        if (teamId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(teamId);
        }
        dest.writeString(displayName);
        dest.writeString(baiduId);
        dest.writeString(headMd5);
        dest.writeString(avatarUrl);
        dest.writeInt(contactType);
        dest.writeLong(timestamp);
        dest.writeString(pinyinName);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isSelectable ? 1 : 0));
        dest.writeByte((byte) (fixed ? 1 : 0));
        dest.writeByte((byte) (readyForTodo ? 1 : 0));
        dest.writeString(remark);
        dest.writeString(alias);
        dest.writeByte((byte) (isGroupManager ? 1 : 0));
        dest.writeByte((byte) (isGroupOwner ? 1 : 0));
        dest.writeInt(role);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(phoneNum);
        dest.writeLong(corpId);
        dest.writeLong(sourceGroupId);
        dest.writeByte((byte) (shielded ? 1 : 0));
        // These are the last two fields written. A new field must take the same position in both
        // writeToParcel and the Parcel constructor.
        dest.writeByte((byte) (pushRefused ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setReadyForTodo(boolean readyForTodo) {
        this.readyForTodo = readyForTodo;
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

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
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

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isGroupOwner() {
        return isGroupOwner;
    }

    public void setGroupOwner(boolean isGroupOwner) {
        this.isGroupOwner = isGroupOwner;
    }

    public boolean isGroupManager() {
        return isGroupManager;
    }

    public void setGroupManager(boolean isGroupManager) {
        this.isGroupManager = isGroupManager;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @Override
    public String toString() {
        // Logs only the ids, names, avatar hash and three flags. Role, phone and the later fields
        // are omitted.
        return "friendId="+friendId+",teamId="+teamId+",displayName="+displayName+",baiduId="+baiduId+",headMd5="+headMd5+",isSelected="+isSelected+",isSelectable="+isSelectable+",isreadyForTOdo="+readyForTodo;
    }

    public boolean isSpecialType() {
        // A contactType of 2 or 3 gives true. Everything else, including the default 0, gives
        // false.
        return (contactType == 2 || contactType == 3);
    }

    /**
     * Covers contactType 5, 6 and 7. The restricted set below is a subset, so any restricted entry
     * is also a department entry.
     */
    public boolean isDepartmentType() {
        return (contactType == 5 || contactType == 6 || contactType == 7);
    }

    /**
     * Only 6 and 7 count. A contactType of 5 is a department entry that is not restricted.
     */
    public boolean isRestrictedType() {
        return (contactType == 6 || contactType == 7);
    }

    /**
     * Rebuilds entries through the package-private Parcel constructor.
     */
    public static final Creator<ContactsSelectSort> CREATOR = new Creator<ContactsSelectSort>() {
        @Override
        public ContactsSelectSort createFromParcel(Parcel in) {
            return new ContactsSelectSort(in);
        }

        @Override
        public ContactsSelectSort[] newArray(int size) {
            return new ContactsSelectSort[size];
        }
    };

    private Long friendId;

    /**
     * teamId has only a setter here. It appears in toString and in the Parcel, but no getter reads
     * it.
     */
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
     * Defaults to true for entries built with the no-argument constructor. Parcelled entries take
     * the value that was sent.
     */
    private boolean enabled = true;

    private String avatarUrl;

    private int contactType;

    private long timestamp;

    private String pinyinName;

    private String alias;

    private String remark;

    private int role;

    private String phoneNum;

    private boolean fixed;

    private boolean readyForTodo;

    /**
     * The two group role flags are parcelled between alias and role, with the manager flag written
     * before the owner flag.
     */
    private boolean isGroupOwner;

    private boolean isGroupManager;

    private long corpId;

    private long sourceGroupId;

    private boolean shielded;

    private boolean pushRefused;

    public String getPhoneNumber() {
        // Delegates to getPhoneNum, so both names return the same phoneNum field.
        return getPhoneNum();
    }

    /**
     * The contact's user id, -1 when it has none.
     */
    public long getUserId() {
        return friendId == null ? -1L : friendId;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    /**
     * The group the contact was picked from, -1 for none.
     */
    public long getSourceGroupId() {
        return sourceGroupId;
    }

    public void setSourceGroupId(long sourceGroupId) {
        this.sourceGroupId = sourceGroupId;
    }

    public boolean isShielded() {
        return shielded;
    }

    public void setShielded(boolean shielded) {
        this.shielded = shielded;
    }

    public boolean isPushRefused() {
        return pushRefused;
    }

    public void setPushRefused(boolean pushRefused) {
        this.pushRefused = pushRefused;
    }
}
