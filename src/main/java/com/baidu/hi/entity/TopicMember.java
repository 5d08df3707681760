/*
 * Represents one member of a topic, adding the topic id, login id, nickname, source and ordering
 * fields to BaseMember. The name methods query ContactManager for a friend record with the same
 * friendId before falling back to this member's own fields and finally to a localized default. A
 * member's identity for equals and hashCode is the pair of topicId and friendId. Eight fields
 * cross a Parcel.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.StringUtil;

/**
 * friendId, id and imid come from BaseMember.
 */
public class TopicMember extends BaseMember implements Parcelable {
    public static final Creator<TopicMember> CREATOR = new Creator<TopicMember>() {
        @Override
        public TopicMember createFromParcel(Parcel source) {
            return new TopicMember(source);
        }

        @Override
        public TopicMember[] newArray(int size) {
            return new TopicMember[size];
        }
    };
    public long topicId;
    public String loginId;
    public String moniker;
    public int topicAbility;
    public int order;
    public int srcType;
    public long srcId;
    public String display_name;

    /**
     * Not written to the Parcel, like topicAbility and order, so these are 0 after unparceling.
     */
    public int groupAtFreq;

    TopicMember(Parcel parcel) {
        readFromParcel(parcel);
    }

    public TopicMember() {

    }

    /**
     * Name order: the friend's display name from ContactManager, then display_name, loginId,
     * friendId in decimal, and last topic_member_default_name. Example: no friend record, blank
     * display_name and loginId, friendId 42 gives "42".
     */
    public String resolveName() {
        Friend friend = ContactManager.getInstance().getFriend(friendId);
        if (friend != null) {
            String friend_name = friend.getDisplayName();
            if (StringUtil.isNotBlank(friend_name)) {
                return friend_name;
            }
        }

        if (StringUtil.isNotBlank(display_name)) {
            return display_name;
        }
        if (StringUtil.isNotBlank(loginId)) {
            return loginId;
        }
        if (friendId != 0) {
            return Long.toString(friendId);
        }
        return HiApplication.context.getString(R.string.topic_member_default_name);
    }

    /**
     * Follows the same fallback order as resolveName; Topic.joinMemberNames relies on it.
     */
    public String getUsername() {
        Friend friend = ContactManager.getInstance().getFriend(friendId);
        if (friend != null) {
            String friend_name = friend.getDisplayName();
            if (StringUtil.isNotBlank(friend_name)) {
                return friend_name;
            }
        }

        if (StringUtil.isNotBlank(display_name)) {
            return display_name;
        }
        if (StringUtil.isNotBlank(loginId)) {
            return loginId;
        }
        if (friendId != 0) {
            return Long.toString(friendId);
        }

        return HiApplication.context.getString(R.string.topic_member_default_name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TopicMember member = (TopicMember) o;

        // The same user in two topics gives two unequal members.
        return topicId == member.topicId && friendId == member.friendId;

    }

    @Override
    public int hashCode() {
        // Matches equals by using both ids. Example: friendId 1, topicId 2 gives 31 * 32 + 2 =
        // 994.
        return (int) (31 * (31 + friendId) + topicId);
    }

    @Override
    public String toString() {
        return "TopicMember{" +
                "id=" + id +
                ", topicId=" + topicId +
                ", friendId=" + friendId +
                ", lid='" + loginId + '\'' +
                ", moniker='" + moniker + '\'' +
                ", topicAbility=" + topicAbility +
                ", order=" + order +
                ", src_type=" + srcType +
                ", src_id=" + srcId +
                ", display_name='" + display_name + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel: id, topicId, friendId, loginId, moniker,
        // srcType, srcId, display_name.
        dest.writeLong(id);
        dest.writeLong(topicId);
        dest.writeLong(friendId);
        dest.writeString(loginId);
        dest.writeString(moniker);
        dest.writeInt(srcType);
        dest.writeLong(srcId);
        dest.writeString(display_name);
    }

    private void readFromParcel(Parcel in) {
        id = in.readLong();
        topicId = in.readLong();
        // The single friendId value fills both imid and friendId, so both hold the same id after
        // unparceling.
        imid = friendId = in.readLong();
        loginId = in.readString();
        moniker = in.readString();
        srcType = in.readInt();
        srcId = in.readLong();
        display_name = in.readString();
    }

    /**
     * Returns the same result as resolveName.
     */
    public String getShowName() {
        return resolveName();
    }
}
