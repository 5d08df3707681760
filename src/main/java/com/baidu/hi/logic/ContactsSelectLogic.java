/*
 * Builds the rows shown by contact pickers from local data: recent conversations, friend teams,
 * validated friends, group and topic members, company departments, and receipt readers.
 * buildSelectAllEntries assembles the top-level entry list, and its recent-chat rows come from
 * getRecentConversationList and ContactsSelect. buildSortList and buildEappSortList share one
 * flow: for topic calls they load the topic's members into a map, then branch on the group id (99
 * recent, 98 all contacts, anything else a team or department). Rows for existing topic members
 * come out selected and locked. Apart from the singleton reference the class keeps no state, so
 * each call reads current data.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.activities.ContactsSelectGroupAt;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.TeamDBUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.ContactsGroupItem;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.TeamInfo;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.receipt.ReceiptDetailPersonData;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.utils.VoipConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The only field is the singleton reference, so results never depend on earlier calls to this
 * object.
 */
public class ContactsSelectLogic {
    /**
     * volatile is needed for the double-checked locking below, so another thread cannot see the
     * reference before the constructor has finished.
     */
    private static volatile ContactsSelectLogic instance = null;

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both passed the outer check from each creating an instance.
     */
    public static ContactsSelectLogic getInstance() {
        if (instance == null) {
            synchronized (ContactsSelectLogic.class) {
                if (instance == null) {
                    instance = new ContactsSelectLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 获取最近聊天人
     */
    public List<Conversation> getRecentConversationList() {
        // Filters the database list in place. Conversations of type 7 are dropped and those with
        // imId 0 are kept unchecked. Any other conversation stays only if ContactManager knows the
        // friend and either its friendType is 1 or its corp is the current one. For example, a
        // conversation whose friend has friendType 0 and belongs to another corp is removed.
        List<Conversation> recentConversationList = ConversationDBUtil.getInstance().getConversationList();
        if (recentConversationList != null) {
            // Removals are collected first and applied after the loop. Removing inside the indexed
            // loop would shift the list and skip the element after each removed one.
            List<Conversation> deleteList = new ArrayList<>();
            for (int index = 0; index < recentConversationList.size(); index++) {
                Conversation conversation = recentConversationList.get(index);
                if (conversation.getType() == 7) {
                    deleteList.add(conversation);
                    continue;
                }
                //imId为0的会话保留在列表中
                long imId = conversation.getImId();
                if (imId == 0) {
                    continue;
                }
                Friend friend = ContactManager.getInstance().getFriend(imId);
                if (friend == null) {
                    deleteList.add(conversation);
                } else if (friend.friendType == 1
                        || CorpLogic.getInstance().isCurrentCorp(friend.getCorpId())) {//friendType为1或所属企业有效时保留
                } else {
                    deleteList.add(conversation);
                }
            }

            // remove(Object) drops the first element equal to each collected conversation.
            for (Conversation conversation : deleteList) {
                recentConversationList.remove(conversation);
            }

        }
        // Returns the same list object the database helper produced, now filtered, or null when
        // the helper returned null.
        return recentConversationList;
    }

    /**
     * 获取好友分组信息
     */
    public ArrayList<ContactsGroupItem> getTeamSelectList() {
        // Turns the friend teams into group rows of item type 2. Each row's total comes from a
        // per-team friend count query. A team with id 98, if present, is then given the total of
        // the rows after it.
        ArrayList<ContactsGroupItem> teamInfoList = new ArrayList<>();
        List<TeamInfo> teamList = TeamDBUtil.getInstance().getTeamList();
        LogUtil.d("contactsselect", "team count->" + teamList.size());
        if (!teamList.isEmpty()) {
            // With several teams, team id 1 is left out. With exactly one team, that team is shown
            // whatever its id.
            if (teamList.size() > 1) {
                for (TeamInfo team : teamList) {
                    ContactsGroupItem teamItem = new ContactsGroupItem();
                    if (team.teamId != 1) {
                        // Team 0 takes its display name from a string resource; every other team
                        // uses its stored displayName.
                        if (team.teamId == 0) {
                            teamItem.setDisplayName(HiApplication.context.getString(R.string.topic_my_contacts_ordername));
                        } else {
                            teamItem.setDisplayName(team.displayName);
                        }
                        // One count query runs per team, so this costs one database call per shown
                        // row.
                        int count = FriendsDBUtil.getInstance().getTeamFriendCount(team.teamId);
                        teamItem.setGroupId(team.teamId);
                        teamItem.setTitle(team.teamName);
                        teamItem.setTotalCount(count);
                        teamItem.setItemType(2);
                        teamInfoList.add(teamItem);
                        LogUtil.d("contactsselect", "teamId->" + team.teamId);
                    }
                }
            } else {
                ContactsGroupItem teamItem = new ContactsGroupItem();
                TeamInfo team = teamList.get(0);
                if (team.teamId == 0) {
                    teamItem.setDisplayName(HiApplication.context.getString(R.string.topic_my_contacts_ordername));
                } else {
                    teamItem.setDisplayName(team.displayName);
                }
                int count = FriendsDBUtil.getInstance().getTeamFriendCount(team.teamId);

                teamItem.setGroupId(team.teamId);
                teamItem.setTitle(team.teamName);
                teamItem.setTotalCount(count);
                teamItem.setItemType(2);
                teamInfoList.add(teamItem);
            }

            //分组id为98的项汇总其后各分组的人数
            if (teamInfoList.size() > 1) {
                if (teamInfoList.get(0).getGroupId() == 98L) {
                    int count = 0;
                    for (int i = 1; i < teamInfoList.size(); i++) {
                        count += teamInfoList.get(i).getTotalCount();
                    }
                    teamInfoList.get(0).setTotalCount(count);
                } else if (teamInfoList.get(1).getGroupId() == 98L) {
                    int count = 0;
                    for (int i = 2; i < teamInfoList.size(); i++) {
                        count += teamInfoList.get(i).getTotalCount();
                    }
                    teamInfoList.get(1).setTotalCount(count);
                }
            } else if (teamInfoList.size() == 1 && teamInfoList.get(0).getGroupId() == 98L) {
                int count = FriendsDBUtil.getInstance().getTeamFriendCount(teamList.get(0).teamId);
                teamInfoList.get(0).setTotalCount(count);
            }
        }
        return teamInfoList;
    }

    /**
     * 构建入口项
     */
    public ArrayList<ContactsSelectAll> buildSelectAllEntries(Context context, ContactsSelect contactsSelect,
                                                              boolean showCallView) {
        // The result has up to three parts: an all-contacts row, the call rows, and the recent
        // section. Which rows appear depends on whether the current corp is authorized and on the
        // call settings. Every entry row uses group id -1 except the all-contacts row, which uses
        // 98 and is opened through the same id by buildSortList.
        ArrayList<ContactsSelectAll> selectAllSortList = new ArrayList<>();

        // In the unauthorized branch, all the rows depend on the team list. With a null or empty
        // team list, neither the all-contacts row nor any call row is added.
        if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
            List<TeamInfo> teamList = TeamDBUtil.getInstance().getTeamList();
            if (teamList != null && !teamList.isEmpty()) {
                ContactsSelectAll selectAll = new ContactsSelectAll();
                selectAll.setDisplayName(context.getString(R.string.topic_all_contacts_ordername));
                selectAll.setGroupId(98L);
                selectAll.setTitle(context.getString(R.string.topic_all_contacts));
                selectAll.setItemType(0);
                int totalCount = 0;
                for (TeamInfo team : teamList) {
                    LogUtil.d("contactsentrance not authorized", "team.id->" + team.teamId + "|team.totalCount->" + team.totalCount);
                    // The total here is the sum of each team's stored totalCount. It is not a
                    // fresh friend count as in the authorized branch.
                    totalCount += team.totalCount;
                }
                selectAll.setTotalCount(totalCount);
                selectAllSortList.add(selectAll);
                // Each call row shows when calls are not restricted, or when its own VoIP flag is
                // on. The type 1 call row shows if any of the three flags is on. For example, when
                // calls are restricted and only voipTopmgrShowPhoneBook is 1, only the type 1 row
                // and the type 8 row are added.
                if (showCallView && CorpLogic.getInstance().isCallEnabled()) {
                    if (!CorpLogic.getInstance().isCallRestricted() ||
                            VoipConfig.voipTopmgrShowDialPanel == 1
                            || VoipConfig.voipTopmgrShowPhoneBook == 1
                            || VoipConfig.isPhoneContactsEnabled()) {
                        selectAll = new ContactsSelectAll();
                        selectAll.setItemType(1);
                        selectAll.setDisplayName(context.getString(R.string.call));
                        selectAll.setTitle(context.getString(R.string.call));
                        selectAll.setGroupId(-1);
                        selectAllSortList.add(selectAll);
                    }

                    if (!CorpLogic.getInstance().isCallRestricted() ||
                            VoipConfig.isPhoneContactsEnabled()) {
                        selectAll = new ContactsSelectAll();
                        selectAll.setItemType(7);
                        selectAll.setDisplayName(context.getString(R.string.phone_contact_title));
                        selectAll.setTitle(context.getString(R.string.phone_contact_title));
                        selectAll.setGroupId(-1);
                        selectAllSortList.add(selectAll);
                    }

                    if (!CorpLogic.getInstance().isCallRestricted() ||
                            VoipConfig.voipTopmgrShowPhoneBook == 1) {
                        selectAll = new ContactsSelectAll();
                        selectAll.setItemType(8);
                        selectAll.setDisplayName(context.getString(R.string.local_phone_num));
                        selectAll.setTitle(context.getString(R.string.local_phone_num));
                        selectAll.setGroupId(-1);
                        selectAllSortList.add(selectAll);
                    }

                    if (!CorpLogic.getInstance().isCallRestricted() ||
                            VoipConfig.voipTopmgrShowDialPanel == 1) {
                        selectAll = new ContactsSelectAll();
                        selectAll.setItemType(6);
                        selectAll.setDisplayName(context.getString(R.string.normal_phone_num));
                        selectAll.setTitle(context.getString(R.string.normal_phone_num));
                        selectAll.setGroupId(-1);
                        selectAllSortList.add(selectAll);
                    }
                }
            }
        } else {
            List<TeamInfo> teamList = TeamDBUtil.getInstance().getTeamList();
            if (teamList != null && !teamList.isEmpty()) {
                ContactsSelectAll selectAll = new ContactsSelectAll();
                selectAll.setDisplayName(context.getResources().getString(R.string.topic_all_contacts_entrance_order_name));
                selectAll.setGroupId(98L);
                selectAll.setTitle(context.getString(R.string.topic_all_contacts_entrance));
                selectAll.setItemType(0);
                // The authorized total is the overall friend count from the friends table, not a
                // sum over teams.
                selectAll.setTotalCount(FriendsDBUtil.getInstance().getFriendCount());
                selectAllSortList.add(selectAll);
            }

            // Unlike the unauthorized branch, the call rows here are added even when the team list
            // is empty.
            if (showCallView && CorpLogic.getInstance().isCallEnabled()) {
                if (!CorpLogic.getInstance().isCallRestricted() ||
                        VoipConfig.voipTopmgrShowDialPanel == 1
                        || VoipConfig.voipTopmgrShowPhoneBook == 1
                        || VoipConfig.isPhoneContactsEnabled()) {
                    ContactsSelectAll selectAll = new ContactsSelectAll();
                    selectAll.setItemType(1);
                    selectAll.setDisplayName(context.getString(R.string.call));
                    selectAll.setTitle(context.getString(R.string.call));
                    selectAll.setGroupId(-1);
                    selectAllSortList.add(selectAll);
                }

                if (!CorpLogic.getInstance().isCallRestricted() ||
                        VoipConfig.isPhoneContactsEnabled()) {
                    ContactsSelectAll selectAll = new ContactsSelectAll();
                    selectAll.setItemType(7);
                    selectAll.setDisplayName(context.getString(R.string.phone_contact_title));
                    selectAll.setTitle(context.getString(R.string.phone_contact_title));
                    selectAll.setGroupId(-1);
                    selectAllSortList.add(selectAll);
                }

                if (!CorpLogic.getInstance().isCallRestricted() ||
                        VoipConfig.voipTopmgrShowPhoneBook == 1) {
                    ContactsSelectAll selectAll = new ContactsSelectAll();
                    selectAll.setItemType(8);
                    selectAll.setDisplayName(context.getString(R.string.local_phone_num));
                    selectAll.setTitle(context.getString(R.string.local_phone_num));
                    selectAll.setGroupId(-1);
                    selectAllSortList.add(selectAll);
                }

                if (!CorpLogic.getInstance().isCallRestricted() ||
                        VoipConfig.voipTopmgrShowDialPanel == 1) {
                    ContactsSelectAll selectAll = new ContactsSelectAll();
                    selectAll.setItemType(6);
                    selectAll.setDisplayName(context.getString(R.string.normal_phone_num));
                    selectAll.setTitle(context.getString(R.string.normal_phone_num));
                    selectAll.setGroupId(-1);
                    selectAllSortList.add(selectAll);
                }
            }

            // The authorized branch always ends with two enterprise rows. The first is type 1 with
            // a fixed literal display name. The second is type 4 with only a title and no display
            // name or group id set.
            ContactsSelectAll selectAll = new ContactsSelectAll();
            selectAll.setItemType(1);
            selectAll.setDisplayName("qiyetongxunlu");
            selectAll.setTitle(context.getString(R.string.enterprise_contact_list));
            selectAll.setGroupId(-1);
            selectAllSortList.add(selectAll);

            selectAll = new ContactsSelectAll();
            selectAll.setItemType(4);
            selectAll.setTitle(context.getString(R.string.enterprise_contact_list));
            selectAllSortList.add(selectAll);
        }

        // The recent section is added in both branches. A type 1 row comes first, then one row per
        // recent friend.
        List<Conversation> recentC = getRecentConversationList();
        if (recentC != null && !recentC.isEmpty()) {
            ContactsSelectAll selectAll = new ContactsSelectAll();
            selectAll.setItemType(1);
            selectAll.setDisplayName(context.getString(R.string.topic_recent_conversation_contacts_ordername));
            selectAll.setTitle(context.getString(R.string.topic_recent_conversation_contacts));
            selectAll.setGroupId(-1);
            selectAllSortList.add(selectAll);

            // The recent friends come from ContactsSelect's list for group 99. Its first element
            // is the select-entry row and is dropped before the remaining rows are converted.
            ArrayList<ContactsSelectSort> friendList = contactsSelect.getContactsSelelctSortListById(99L, 2);
            friendList.remove(0);//去掉选择入口
            for (ContactsSelectSort item : friendList) {
                selectAllSortList.add(toSelectAll(item));
            }
        }
        return selectAllSortList;
    }


    /**
     * Copies the shared fields of a picker row into an entry row. Every copy gets group id 99 and
     * item type 2, which places it in the recent section of the entry list.
     */
    private ContactsSelectAll toSelectAll(ContactsSelectSort item) {
        ContactsSelectAll selectAll = new ContactsSelectAll();
        selectAll.setGroupId(99);
        selectAll.setItemType(2);
        selectAll.setDisplayName(item.getDisplayName());
        selectAll.setAvatarUrl(item.getAvatarUrl());
        selectAll.setBaiduId(item.getBaiduId());
        selectAll.setFriendId(item.getFriendId());
        selectAll.setHeadMd5(item.getHeadMd5());
        selectAll.setSelectable(item.isSelectable());
        selectAll.setEnabled(item.isEnabled());
        selectAll.setFixed(item.isFixed());
        selectAll.setPinyinName(item.getPinyinName());
        selectAll.setRole(item.getRole());
        selectAll.setAlias(item.getAlias());
        selectAll.setSelected(item.isSelected());
        selectAll.setCorpId(item.getCorpId());
        selectAll.setContactType(item.getContactType());
        return selectAll;
    }

    /**
     * 获取已经处于选择状态以及固定选择的好友
     */
    public ArrayList<ContactsSelectSort> getSelectedMemberSort(long friendId) {
        // Returns zero or one row. The friend, read straight from FriendsDBUtil, is marked
        // selected and not selectable with source group -1, so the picker treats it as a fixed
        // choice. An unknown id yields an empty list.
        ArrayList<ContactsSelectSort> contactList = new ArrayList<>();
        Friend friend = FriendsDBUtil.getInstance().get(friendId);
        if (friend != null) {
            ContactsSelectSort contact = new ContactsSelectSort();
            contact.setDisplayName(friend.getShowName());
            contact.setFriendId(friend.imId);
            contact.setBaiduId(friend.baiduId);
            contact.setHeadMd5(friend.headMd5);
            contact.setSelected(true);
            contact.setSourceGroupId(-1L);
            contact.setSelectable(false);
            contactList.add(contact);
        }
        return contactList;
    }

    /**
     * Looks the friend up through ContactManager.findFriend rather than the friends table. The
     * result is wrapped as a fixed, pre-selected row, or an empty list if the friend is unknown.
     */
    public ArrayList<ContactsSelectSort> getSingleSortByImId(long friendId) {
        ArrayList<ContactsSelectSort> sortList = new ArrayList<>();
        Friend friend = ContactManager.getInstance().findFriend(friendId);
        if (friend != null) {
            sortList.add(toSelectSort(friend));
        }
        return sortList;
    }

    /**
     * Every friend becomes a fixed, pre-selected row through toSelectSort. Only friends of the
     * current corp also get contact type 4 and their corp id; the rest keep the defaults.
     */
    @NonNull
    static List<ContactsSelectSort> toSortListWithCorp(@NonNull List<Friend> mentionList) {
        List<ContactsSelectSort> sortList = new ArrayList<>();


        for (Friend f : mentionList) {

            ContactsSelectSort contacts = toSelectSort(f);
            if (CorpLogic.getInstance().isCurrentCorp(f.getCorpId())) {
                contacts.setContactType(4);
                contacts.setCorpId(f.getCorpId());
            }
            sortList.add(contacts);

        }
        return sortList;
    }

    /**
     * Sets the row as selected and not selectable with source group -1. This is the shape shared
     * by getSingleSortByImId and toSortListWithCorp.
     */
    @NonNull
    private static ContactsSelectSort toSelectSort(@NonNull Friend f) {
        ContactsSelectSort contacts = new ContactsSelectSort();
        contacts.setDisplayName(f.getShowName());
        contacts.setFriendId(f.imId);
        contacts.setBaiduId(f.baiduId);
        contacts.setHeadMd5(f.headMd5);
        contacts.setSelected(true);
        contacts.setSourceGroupId(-1L);
        contacts.setSelectable(false);
        return contacts;
    }

    /**
     * 获得群或话题中最常被@的好友的id列表（至多五个，最多的在前）
     *
     * @param groupId   群id
     * @param groupType 群类型
     */
    public synchronized List<Long> getMemberIds(long groupId, long groupType) {
        // groupType 2 reads group members and 6 reads topic members. Any other type returns the
        // empty list created here. The two lookups return whatever their database helpers return.
        List<Long> memberIds = new ArrayList<>();
        if (groupType == 2L) {
            memberIds = GroupMemberDBUtil.getInstance().getMemberIds(groupId);
        } else if (groupType == 6L) {
            memberIds = TopicFriendDBUtil.getInstance().getMemberIds(groupId);
        }
        return memberIds;
    }

    /**
     * 获得群或话题中的好友
     *
     * @param id   群id或者话题id
     * @param type 群或者话题
     */
    public synchronized List<Friend> getMembersByType(long id, int type) {
        // Returns null for any type other than 2 or 6, so callers must check for null, as
        // getSortListByType does.
        List<Friend> members = null;
        if (type == 2) {
            members = GroupMemberDBUtil.getInstance().getMembers(id);
        } else if (type == 6) {
            members = TopicFriendDBUtil.getInstance().getMemberFriends(id);
        }
        return members;
    }

    /**
     * 将Friend列表转化为ContactsSelectSort列表
     */
    public synchronized ArrayList<ContactsSelectSort> toSortList(List<Friend> friendList) {
        // Produces unselected, selectable rows named by each member's group display name. A null
        // or empty input gives an empty list.
        ArrayList<ContactsSelectSort> contactList = new ArrayList<>();
        if (friendList != null && !friendList.isEmpty()) {
            for (Friend friend : friendList) {
                ContactsSelectSort friendInfo = new ContactsSelectSort();

                friendInfo.setDisplayName(friend.getGroupDisplayName());
                friendInfo.setFriendId(friend.imId);
                friendInfo.setHeadMd5(friend.headMd5);
                friendInfo.setSelected(false);
                friendInfo.setSelectable(true);
                // the member's @ count, which orders the "@" rows (ContactSortComparator)
                friendInfo.setRole(friend.groupAtFreq);
                // pushStatus 2 marks the row shielded and 1 marks it push-refused. Any other value
                // leaves both flags unset.
                if (friend.pushStatus == 2) {
                    friendInfo.setShielded(true);
                } else if (friend.pushStatus == 1) {
                    friendInfo.setPushRefused(true);
                }
                contactList.add(friendInfo);
            }
        }
        return contactList;
    }

    public synchronized ArrayList<ContactsSelectSort> getSortListByType(long groupId, int groupType) {
        // These methods are synchronized on the same instance, and Java monitors are reentrant, so
        // the nested calls to getMembersByType and toSortList do not block.
        ArrayList<ContactsSelectSort> contactList = new ArrayList<>();
        if (groupType != 2 && groupType != 6) {
            return contactList;
        }
        List<Friend> friendList = getMembersByType(groupId, groupType);

        if (friendList == null) {
            return contactList;
        }

        // The raw member list goes to ContactsSelectGroupAt before conversion. The early returns
        // above skip this hand-off, so the previous members stay in place there.
        ContactsSelectGroupAt.setMembers(friendList);
        return toSortList(friendList);
    }

    /**
     * 获得群中好友列表
     *
     * @param groupId 群id
     */
    public ArrayList<ContactsSelectSort> getGroupSortList(long groupId) {
        // isGroup true skips the topic lookup, so no row is marked selected. The topic id 0 passed
        // here is not read.
        return buildSortList(groupId, true, 0);
    }

    /**
     * 获得分组中好友列表，话题中已有的成员标记为已选
     */
    public ArrayList<ContactsSelectSort> getGroupTopicSortList(long groupId, long topicId) {
        // isGroup false makes buildSortList load the topic's members and lock those rows. A
        // topicId of 0 yields an empty list.
        return buildSortList(groupId, false, topicId);
    }

    /**
     * Shared by the group and topic variants. Group id 99 lists recent conversations, 98 lists
     * validated friends, and any other non-negative id is read as a team id.
     */
    private ArrayList<ContactsSelectSort> buildSortList(long groupId, boolean isGroup, long topicId) {
        ArrayList<ContactsSelectSort> contactList = new ArrayList<>();
        // Keyed by member imid. It stays empty for group calls, so only topic calls can mark rows
        // as already chosen.
        LongSparseArray<TopicMember> selectedMemberMap = new LongSparseArray<>();
        // Negative ids return before any topic read.
        if (groupId < 0) {
            return contactList;
        }

        if (!isGroup) {
            // A topic call without a topic id returns an empty list even for ids 98 and 99.
            if (topicId == 0) {
                return contactList;
            }
            List<TopicMember> memberList = TopicFriendDBUtil.getInstance().getTopicMembers(topicId);
            if (memberList != null && !memberList.isEmpty()) {
                for (TopicMember selectedFriend : memberList) {
                    selectedMemberMap.put(selectedFriend.imid, selectedFriend);
                }
            }
        }

        //99: 最近会话, 98: 全部联系人
        if (groupId == 99L) {
            // Name and head come from the conversation. When the friends table has a row whose _id
            // equals the conversation's imId, its show name replaces the name and its baiduId is
            // added. Conversations with imId 0, which getRecentConversationList keeps, appear here
            // with friend id 0.
            List<Conversation> conversations = getRecentConversationList();
            if (conversations != null && !conversations.isEmpty()) {
                for (Conversation conversation : conversations) {
                    ContactsSelectSort friendInfo = new ContactsSelectSort();
                    friendInfo.setDisplayName(conversation.getName());
                    friendInfo.setFriendId(conversation.getImId());
                    friendInfo.setHeadMd5(conversation.getHeadMd5());
                    friendInfo.setSourceGroupId(groupId);
                    friendInfo.setSelected(false);
                    friendInfo.setSelectable(true);
                    Friend f = FriendsDBUtil.getInstance().queryFriend(
                            "_id =? "
                            , new String[]{String.valueOf(conversation.getImId())}, "");
                    if (f != null) {
                        friendInfo.setBaiduId(f.baiduId);
                        friendInfo.setDisplayName(f.getShowName());
                    }
                    // For example, if the topic members are imids 5 and 9, the conversation with
                    // imId 9 becomes selected and not selectable, so it cannot be picked twice.
                    if (selectedMemberMap.indexOfKey(conversation.getImId()) >= 0) {
                        friendInfo.setSelected(true);
                        friendInfo.setSelectable(false);
                    }

                    contactList.add(friendInfo);
                }
            }
        } else if (groupId == 98L) {
            // Only friends with validated = 1 are listed, in the order ContactManager returns
            // them.
            List<Friend> allContactsList = ContactManager.getInstance().queryFriends("validated=? "
                    , new String[]{String.valueOf(1)}, null);
            for (Friend contacts : allContactsList) {
                ContactsSelectSort item_ = new ContactsSelectSort();
                item_.setDisplayName(contacts.getShowName());
                item_.setFriendId(contacts.imId);
                item_.setHeadMd5(contacts.headMd5);
                item_.setSourceGroupId(groupId);
                item_.setSelected(false);
                item_.setSelectable(true);
                item_.setBaiduId(contacts.baiduId);

                if (selectedMemberMap.indexOfKey(contacts.imId) >= 0) {
                    item_.setSelected(true);
                    item_.setSelectable(false);
                }

                contactList.add(item_);
            }
        } else {
            // Any other id is read as a team id. An empty or missing team gives an empty list.
            List<Friend> friendList = FriendsDBUtil.getInstance().getFriendsByTeam(groupId);
            if (friendList == null || friendList.isEmpty()) {
                return contactList;
            }

            for (Friend friend : friendList) {
                ContactsSelectSort friendInfo = new ContactsSelectSort();
                friendInfo.setDisplayName(friend.getShowName());
                friendInfo.setFriendId(friend.imId);
                friendInfo.setHeadMd5(friend.headMd5);
                friendInfo.setSourceGroupId(groupId);
                friendInfo.setSelected(false);
                friendInfo.setSelectable(true);
                friendInfo.setBaiduId(friend.baiduId);

                if (selectedMemberMap.indexOfKey(friend.imId) >= 0) {
                    friendInfo.setSelected(true);
                    friendInfo.setSelectable(false);
                }

                contactList.add(friendInfo);
            }
        }
        return contactList;
    }

    /**
     * Passes null read times, so no row gets setReadTime, and the sort then compares whatever read
     * time each row holds.
     */
    List<ReceiptDetailPersonData> getReceiptMembersByImIds(List<Long> imIds) {
        return getReceiptDetailsByImIds(imIds, null);
    }

    /**
     * readTime, when given, is read by the same index as imIds, so entry i gives the read time of
     * imIds[i]. A null imIds returns a new empty list.
     */
    public List<ReceiptDetailPersonData> getReceiptDetailsByImIds(List<Long> imIds, List<Long> readTime) {
        LogUtil.I("ContactsSelectGroupLogic", "RECEIPT::getMembersByImid:: ");
        if (imIds == null) {
            return new ArrayList<>();
        }
        List<ReceiptDetailPersonData> personInfoList = new ArrayList<>();
        for (int i = 0; i < imIds.size(); i++) {
            ReceiptDetailPersonData personData = new ReceiptDetailPersonData();
            Friend friend = ContactManager.getInstance().findFriend(imIds.get(i));
            // A contact not found by ContactManager is shown under its id in decimal form (imId
            // 12345 becomes "12345"), with no baidu id or head.
            if (friend == null) {
                personData.setDisplayName("" + String.valueOf(imIds.get(i)));
                personData.setFriendId(imIds.get(i));
            } else {
                personData.setDisplayName(friend.getShowName());
                personData.setFriendId(friend.imId);
                personData.setBaiduId(friend.baiduId);
                personData.setHeadMd5(friend.headMd5);
            }

            if (readTime != null) {
                personData.setReadTime(readTime.get(i));
            }
            personInfoList.add(personData);
        }

        // Sorts by read time, latest first: times 100, 300, 200 become 300, 200, 100. Comparing
        // with < and > rather than subtracting avoids overflow on long values. Collections.sort is
        // stable, so people with equal times keep the order of imIds.
        Collections.sort(personInfoList, new Comparator<ReceiptDetailPersonData>() {

            @Override
            public int compare(ReceiptDetailPersonData o1, ReceiptDetailPersonData o2) {
                return compareByTime(o1, o2);
            }

            public int compareByTime(ReceiptDetailPersonData group1, ReceiptDetailPersonData group2) {
                return group1.getReadTime() < group2.getReadTime() ? 1
                        : (group1.getReadTime() > group2.getReadTime() ? -1 : 0);
            }
        });

        return personInfoList;
    }

    /**
     * Builds a display-only row for each topic member. The current user's row is built from the
     * account, and the others through TopicLogic.toContactsSort. Every row ends unselected and not
     * selectable, and the topic owner is moved to the front.
     */
    public ArrayList<ContactsSelectSort> getTopicMemberSorts(long topicId) {
        ArrayList<ContactsSelectSort> sortList = new ArrayList<>();
        List<TopicMember> topicMembers = TopicFriendDBUtil.getInstance().getTopicMembers(topicId);
        Topic topic = TopicLogic.getInstance().getTopicOrFetch(topicId);
        for (TopicMember member : topicMembers) {
            ContactsSelectSort friend;
            // The current user is recognised by comparing with the account's imid.
            if (member.imid != AccountUtil.getInstance().getImid()) {
                friend = TopicLogic.getInstance().toContactsSort(member.imid);
            } else {
                friend = new ContactsSelectSort();

                friend.setFriendId(AccountUtil.getInstance().getImid());
                UserAccount account = AccountUtil.getInstance().getNowUser();
                // Without a current account the display name is left unset, and the head is set to
                // an empty string.
                if (null != account) {
                    friend.setDisplayName(account.nickname);
                    friend.setHeadMd5(account.head);
                } else {
                    friend.setHeadMd5("");
                }
            }

            // This fallback runs when toContactsSort returns null. It uses the member's own show
            // name if it is not blank, otherwise an empty string.
            if (null == friend) {
                friend = new ContactsSelectSort();
                if (StringUtil.isNotBlank(member.getShowName())) {
                    friend.setDisplayName(member.getShowName());
                } else {
                    friend.setDisplayName("");
                }
                friend.setFriendId(member.imid);
                friend.setHeadMd5("");
            }
            friend.setSelected(false);
            friend.setSelectable(false);

            //话题创建者排在首位
            if (friend.getFriendId() != null && friend.getFriendId().longValue() == topic.ownerId) {
                sortList.add(0, friend);
            } else {
                sortList.add(friend);
            }

        }
        return sortList;
    }

    /**
     * 获取企业通讯录应用下的组织、企业通讯录
     * 获得群中好友列表
     *
     * @param groupId 群id
     */
    public ArrayList<ContactsSelectSort> getEappGroupSortList(long groupId) {
        // The company-directory counterpart of getGroupSortList. isGroup true means no topic
        // lookup, so no row is locked.
        return buildEappSortList(groupId, true, 0);
    }

    public ArrayList<ContactsSelectSort> getEappGroupTopicSortList(long groupId, long topicId) {
        // Topic variant. Rows for people already in the topic come out selected and locked, and
        // topicId 0 gives an empty list.
        return buildEappSortList(groupId, false, topicId);
    }

    /**
     * Same flow as buildSortList for ids 99 and 98. Only the last branch differs: there groupId is
     * a department in the current account's corp, not a team.
     */
    private ArrayList<ContactsSelectSort> buildEappSortList(long groupId, boolean isGroup, long topicId) {
        ArrayList<ContactsSelectSort> contactList = new ArrayList<>();
        LongSparseArray<TopicMember> selectedMemberMap = new LongSparseArray<>();
        if (groupId < 0) {
            return contactList;
        }

        if (!isGroup) {
            if (topicId == 0) {
                return contactList;
            }
            List<TopicMember> memberList = TopicFriendDBUtil.getInstance().getTopicMembers(topicId);
            if (memberList != null && !memberList.isEmpty()) {
                for (TopicMember selectedFriend : memberList) {
                    selectedMemberMap.put(selectedFriend.imid, selectedFriend);
                }
            }
        }

        //99: 最近会话, 98: 全部联系人
        if (groupId == 99L) {
            List<Conversation> conversations = getRecentConversationList();
            if (conversations != null && !conversations.isEmpty()) {
                for (Conversation conversation : conversations) {
                    ContactsSelectSort friendInfo = new ContactsSelectSort();
                    friendInfo.setDisplayName(conversation.getName());
                    friendInfo.setFriendId(conversation.getImId());
                    friendInfo.setHeadMd5(conversation.getHeadMd5());
                    friendInfo.setSourceGroupId(groupId);
                    friendInfo.setSelected(false);
                    friendInfo.setSelectable(true);
                    Friend f = FriendsDBUtil.getInstance().queryFriend(
                            "_id =? "
                            , new String[]{String.valueOf(conversation.getImId())}, "");
                    if (f != null) {
                        friendInfo.setBaiduId(f.baiduId);
                        friendInfo.setDisplayName(f.getShowName());
                    }
                    if (selectedMemberMap.indexOfKey(conversation.getImId()) >= 0) {
                        friendInfo.setSelected(true);
                        friendInfo.setSelectable(false);
                    }

                    contactList.add(friendInfo);
                }
            }
        } else if (groupId == 98L) {
            List<Friend> allContactsList = ContactManager.getInstance().queryFriends("validated=? "
                    , new String[]{String.valueOf(1)}, null);
            for (Friend contacts : allContactsList) {
                ContactsSelectSort item_ = new ContactsSelectSort();
                item_.setDisplayName(contacts.getShowName());
                item_.setFriendId(contacts.imId);
                item_.setHeadMd5(contacts.headMd5);
                item_.setSourceGroupId(groupId);
                item_.setSelected(false);
                item_.setSelectable(true);
                item_.setBaiduId(contacts.baiduId);

                if (selectedMemberMap.indexOfKey(contacts.imId) >= 0) {
                    item_.setSelected(true);
                    item_.setSelectable(false);
                }

                contactList.add(item_);
            }
        } else {
            // Department members come from EmployeeLogic using the corp id of the current account.
            // An empty or missing result gives an empty list.
            List<Friend> friendList = EmployeeLogic.getInstance().getFriendsByDept(AccountUtil.getInstance().getCorpId(), groupId);
            if (friendList == null || friendList.isEmpty()) {
                return contactList;
            }

            for (Friend friend : friendList) {
                ContactsSelectSort friendInfo = new ContactsSelectSort();
                friendInfo.setDisplayName(friend.getShowName());
                friendInfo.setFriendId(friend.imId);
                friendInfo.setHeadMd5(friend.headMd5);
                friendInfo.setSourceGroupId(groupId);
                friendInfo.setSelected(false);
                friendInfo.setSelectable(true);
                friendInfo.setBaiduId(friend.baiduId);

                if (selectedMemberMap.indexOfKey(friend.imId) >= 0) {
                    friendInfo.setSelected(true);
                    friendInfo.setSelectable(false);
                }

                contactList.add(friendInfo);
            }
        }
        return contactList;
    }
}
