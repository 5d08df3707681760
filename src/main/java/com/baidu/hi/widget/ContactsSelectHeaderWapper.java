/*
 * An avatar view that carries one selected contact for a header strip and removes itself from its
 * container when tapped. The attached item can be a ContactsSelectSort (set directly or built from
 * a ContactsSelectAll or a Friend), a Conversation, or a SelectableContact built from a Friend.
 * Removal goes through container.removeView, so a ContactsSelectHeaderContainer holding it reports
 * the removal to its listener.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.SelectableContact;

public class ContactsSelectHeaderWapper extends RoundImageView {
    private long groupId;
    ContactsSelectSort contactsSelectSort;
    Conversation conversation;
    LinearLayout container;
    SelectableContact shareContactsSelectSort;
    private int position;
    boolean removeMode;
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Chains through the three-argument constructor with null attrs, so the click listener exists
     * before container is assigned; the listener reads the fields only at click time.
     */
    public ContactsSelectHeaderWapper(Context context, LinearLayout container) {
        this(context, null, 0);
        this.container = container;
    }

    public ContactsSelectHeaderWapper(Context context, LinearLayout container, boolean removeMode) {
        this(context, container);
        this.removeMode = removeMode;
    }

    public ContactsSelectHeaderWapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactsSelectHeaderWapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In removeMode, any one of the three attached items allows removal; otherwise
                // only a ContactsSelectSort that is not fixed does, so a tap on a
                // conversation-only avatar does nothing.
                if (removeMode) {
                    if (null != container && (null != contactsSelectSort || null != conversation
                            || null != shareContactsSelectSort)) {
                        container.removeView(v);
                    }
                } else {
                    if (null != container && null != contactsSelectSort && !contactsSelectSort.isFixed()) {
                        container.removeView(v);
                    }
                }
            }
        });
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public ContactsSelectSort getContactsSelectSort() {
        return contactsSelectSort;
    }

    public void setContactsSelectSort(ContactsSelectSort contactsSelectSort) {
        this.contactsSelectSort = contactsSelectSort;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public SelectableContact getShareContactsSelectSort() {
        return shareContactsSelectSort;
    }

    public void setShareContactsSelectSort(SelectableContact contactsSelectSort) {
        this.shareContactsSelectSort = contactsSelectSort;
    }

    /**
     * This setter and setFriends both overwrite contactsSelectSort, so the last call wins.
     */
    public void setContactsSelectAll(ContactsSelectAll contactsSelectAll) {
        this.contactsSelectSort = toSortFromAll(contactsSelectAll);
    }

    public void setFriends(Friend friend) {
        this.contactsSelectSort = toSortFromFriend(friend);
    }

    public void setShareFriends(Friend friend) {
        this.shareContactsSelectSort = toShareSortFromFriend(friend);
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    /**
     * Copies field by field into a new ContactsSelectSort; all must be non-null, and fields not
     * listed keep the new object's defaults.
     */
    private ContactsSelectSort toSortFromAll(ContactsSelectAll all) {
        final ContactsSelectSort sortFromAll = new ContactsSelectSort();
        sortFromAll.setDisplayName(all.getDisplayName());
        sortFromAll.setFixed(all.isFixed());
        sortFromAll.setPinyinName(all.getPinyinName());
        sortFromAll.setEnabled(all.isEnabled());
        sortFromAll.setSelectable(all.isSelectable());
        sortFromAll.setBaiduId(all.getBaiduId());
        sortFromAll.setFriendId(all.getFriendId());
        sortFromAll.setAvatarUrl(all.getAvatarUrl());
        sortFromAll.setHeadMd5(all.getHeadMd5());
        sortFromAll.setSelected(all.isSelected());
        sortFromAll.setReadyForTodo(all.isReadyForTodo());
        sortFromAll.setTeamId(all.getTeamId());
        sortFromAll.setTimestamp(all.getTimestamp());
        sortFromAll.setContactType(all.getContactType());
        sortFromAll.setRole(all.getRole());
        sortFromAll.setAlias(all.getAlias());
        sortFromAll.setRemark(all.getRemark());
        return sortFromAll;
    }

    /**
     * Only the id, display name and head md5 are carried over, and the entry is marked selected.
     */
    private ContactsSelectSort toSortFromFriend(Friend friend) {
        final ContactsSelectSort sort = new ContactsSelectSort();
        sort.setFriendId(friend.getImid());
        sort.setDisplayName(friend.getShowName());
        sort.setSelected(true);
        sort.setHeadMd5(friend.getHeadMd5());
        return sort;
    }

    private SelectableContact toShareSortFromFriend(Friend friend) {
        // The result is marked selected, and it goes into shareContactsSelectSort rather than
        // contactsSelectSort.
        SelectableContact selectableContact = new SelectableContact(friend.getImid(), 1, friend.getHeadMd5());
        selectableContact.setSelected(true);
        return selectableContact;
    }

}
