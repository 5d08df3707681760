package com.baidu.hi.entity;

import android.text.TextUtils;

/**
 * A member of a group: the row of the group_member table, with its card and the member user.
 */
public class GroupMember extends BaseMember {

    public long groupId;

    /** the group monicker */
    public String moniker;

    /** 2 owner, 1 manager, 0 member: the value the group code reads and stores (identity_type) */
    public int identityType;

    public String cardName;

    public String cardPhone;

    public String cardEmail;

    public String cardRemark;

    public int groupAtFreq;

    public String extraInfo;

    /** the member's rule in the group: a higher value manages a lower one */
    public int duty;

    public String groupNickname;

    public int memberType = -1;

    public int role;

    public int sortOrder;

    public long uid;


    /**
     * The card name, the group monicker, then the user's name.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(cardName)) {
            return cardName;
        }
        if (!TextUtils.isEmpty(moniker)) {
            return moniker;
        }
        if (friends != null) {
            return friends.getDisplayName();
        }
        return friendId != 0 ? String.valueOf(friendId) : "";
    }

    public String getSubtitle() {
        return getDisplayName();
    }

    public String resolveName() {
        return getDisplayName();
    }

    @Override
    public String toString() {
        return "GroupMember{id=" + id + ", groupId=" + groupId + ", friendId=" + friendId + ", moniker=" + moniker
                + ", identityType=" + identityType + "}";
    }
}
