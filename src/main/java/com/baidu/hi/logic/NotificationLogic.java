/*
 * Receives server push notifications about contacts, messages, friends and groups, and turns each
 * one into database writes, cache updates, UI events and follow-up requests. The single instance
 * answers to the keys from getKeys. onResponse is synchronized on the instance and branches first
 * on the response's super command, then on its concrete type, handing each case to a private
 * handler. Friend contact changes are batched: queueFriendUpdate adds to pendingFriends and
 * restarts a 3-second delayed FriendRefreshTask, which drains the list under the FriendRefreshTask
 * class lock and applies it on a pool thread. Chat message handling and contact summaries go
 * straight through to a MessageChatReceiver and a ChatNotifier that the instance owns.
 */
package com.baidu.hi.logic;

import android.content.ContentValues;
import android.os.Bundle;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.FriendAddCommand;
import com.baidu.hi.bean.command.GroupAddManagerCommand;
import com.baidu.hi.bean.command.GroupAddMemberCommand;
import com.baidu.hi.bean.command.GroupCreateCommand;
import com.baidu.hi.bean.command.GroupDeleteManagerCommand;
import com.baidu.hi.bean.command.GroupDeleteMemberCommand;
import com.baidu.hi.bean.command.GroupJoinAckCommand;
import com.baidu.hi.bean.command.GroupJoinCommand;
import com.baidu.hi.bean.command.GroupQuitCommand;
import com.baidu.hi.bean.command.GroupSetInfoCommand;
import com.baidu.hi.bean.command.GroupTransferAckCommand;
import com.baidu.hi.bean.command.GroupTransferCommand;
import com.baidu.hi.bean.command.SetUserInfoCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactInfoResponse;
import com.baidu.hi.bean.response.ContactNotifyResponse;
import com.baidu.hi.bean.response.FriendAddNotifyResponse;
import com.baidu.hi.bean.response.FriendAddRequestResponse;
import com.baidu.hi.bean.response.FriendChangeResponse;
import com.baidu.hi.bean.response.GroupAddManagerNotifyResponse;
import com.baidu.hi.bean.response.GroupAddMemberNotifyResponse;
import com.baidu.hi.bean.response.GroupDeleteManagerNotifyResponse;
import com.baidu.hi.bean.response.GroupDeleteMemberNotifyResponse;
import com.baidu.hi.bean.response.GroupDetailResponse;
import com.baidu.hi.bean.response.GroupDisbandNotifyResponse;
import com.baidu.hi.bean.response.GroupFinishResponse;
import com.baidu.hi.bean.response.GroupInnerInfoResponse;
import com.baidu.hi.bean.response.GroupJoinNotifyResponse;
import com.baidu.hi.bean.response.EmptyCreateResponse;
import com.baidu.hi.bean.response.GroupOwnerChangeResponse;
import com.baidu.hi.bean.response.GroupSetInfoNotifyResponse;
import com.baidu.hi.bean.response.GroupSysMsgJoinAckResponse;
import com.baidu.hi.bean.response.GroupSysMsgTransferAckNotifyResponse;
import com.baidu.hi.bean.response.GroupTransferNotifyResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.bean.response.OfflineMsgResponse;
import com.baidu.hi.bean.response.TmsgNotifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.PeerInfoManager;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.database.BlockFriendsDBUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.TeamDBUtil;
import com.baidu.hi.conversation.builder.FriendCVBuilder;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.entity.TeamInfo;
import com.baidu.hi.luckymoney.channel.callback.ResponseCallback;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.AppStateUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

public class NotificationLogic implements CommandReceiver {

    public static boolean notifyEnabled = true;

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object, not one still being built.
     */
    private static volatile NotificationLogic instance;
    //store pending friend updates
    final List<FriendCVBuilder> pendingFriends = new ArrayList<FriendCVBuilder>();
    /**
     * Created by the constructor and owned by this instance, unlike userLogic, which is the shared
     * RecentConversationLogic singleton.
     */
    private final ChatNotifier contactLogic;
    private final MessageChatReceiver messageLogic;
    private final RecentConversationLogic userLogic;
    /**
     * Handle of the scheduled FriendRefreshTask, kept so cancelRefreshTimer can cancel the pending
     * run.
     */
    private ScheduledFuture refreshFuture;
    /**
     * Non-null from the moment a refresh is scheduled until cancelRefreshTimer clears it.
     * queueFriendUpdate always cancels first, so every new update gets a fresh 3-second delay.
     */
    private FriendRefreshTask refreshTask;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private NotificationLogic() {
        userLogic = RecentConversationLogic.getInstance();
        messageLogic = new MessageChatReceiver();
        contactLogic = new ChatNotifier();
    }

    /**
     * Double-checked locking. The second null check inside the lock stops two threads that both
     * saw null from each building an instance.
     */
    public static NotificationLogic getInstance() {
        if (null == instance) {
            synchronized (NotificationLogic.class) {
                if (null == instance) {
                    instance = new NotificationLogic();
                }
            }
        }
        return instance;
    }

    @Override
    public List<String> getKeys() {
        // A new list on each call, mixing literal keys with keys taken from the command classes. A
        // response reaches onResponse only if its key is in this list.
        List<String> keys = new ArrayList<String>();
        keys.add("contact:notify");
        keys.add("msg:msg_notify");
        keys.add("msg:tmsg_request");
        keys.add("msg:msg_sync");
        keys.add(FriendAddCommand.getNotifyName());
        keys.add("friend:ack_notify");
        keys.add("friend:friend_change");
        keys.add("group:notify");
        keys.add(GroupCreateCommand.getInfoNotifyName());
        keys.add(GroupJoinCommand.notifyCommandKey());
        keys.add(GroupJoinAckCommand.notifyCommandKey());
        keys.add(GroupDeleteMemberCommand.deleteNotifyCommandKey());
        keys.add(GroupAddManagerCommand.getNotifyName());
        keys.add(GroupDeleteManagerCommand.getNotifyName());
        keys.add(GroupTransferCommand.notifyCommandKey());
        keys.add(GroupTransferAckCommand.notifyCommandKey());
        keys.add("group:transfer_success_notify");
        keys.add("group:disband_notify");
        keys.add(GroupAddMemberCommand.getNotifyName());
        keys.add(GroupSetInfoCommand.notifyCommandKey());
        keys.add("group:personal_notify");
        keys.add(GroupQuitCommand.notifyCommandKey());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {

    }

    @Override
    public synchronized void onResponse(BaseResponse response, ProtocolCommand command) {
        if ("contact".equals(response.superCommand)) { // contact:::notify
            if (response instanceof ContactNotifyResponse) {
                ContactNotifyResponse data = (ContactNotifyResponse) response;

                List<PeerInfo> peerList = data.peerInfos;
                // A non-empty peer list is a device presence update. Only an empty list falls
                // through to the self and contact trackers, so peerInfos must not be null here.
                if (peerList.size() != 0) {
                    // update user peerinfos
                    updateMultiPeerInfo(peerList);
                } else {
                    LoginCVBuilder selfTracker = data.selfTracker;
                    FriendCVBuilder contactTracker = data.contactTracker;
                    // The self tracker takes priority over the contact tracker. A tracker with no
                    // content values counts as absent.
                    if (selfTracker != null && selfTracker.getContentValues().size() != 0) {
                        // update user contact info
                        UserAccount user = selfTracker.getValue();
                        LogUtil.d("NotificationLogic", "save contact notify user info");
                        cacheContact(selfTracker);
                        // The UI event is sent after both the database and the in-memory account
                        // have been updated, so listeners read the new values.
                        UIEvent.getInstance().send(36885);
                        // A negative tmsgPolicy leaves the setting alone. 1 turns it on, and any
                        // other non-negative value turns it off, e.g. 0 gives false. The value is
                        // set in MessageLogic and also saved as a per-user preference.
                        if (user.tmsgPolicy >= 0) {
                            boolean tmsgOnly = user.tmsgPolicy == 1;
                            MessageLogic.getInstance().setTmsgPolicy(tmsgOnly);
                            PreferenceUtil.putUserBoolean("tmsg_policy", tmsgOnly);
                        }
                    } else if (contactTracker != null && contactTracker.getContentValues().size() != 0) {
                        // update friend contact info
                        queueFriendUpdate(contactTracker);
                        // With infoOpenLevel -1 the update is only queued and logged. Any other
                        // value also sends a fresh contact query for that friend through
                        // updateFriendOpenLevel.
                        if (data.infoOpenLevel == -1) {
                            LogUtil.d("NotificationLogic", "update contact notify friend info");
                        } else {
                            LogUtil.d("NotificationLogic", "update friend open level");
                            long friendId = contactTracker.getValue().getImid();
                            updateFriendOpenLevel(friendId);
                        }
                        long currentTime = System.currentTimeMillis();
                        // Sends the SetUserInfoCommand once, and only when lastCheckTime was set,
                        // at least 5000 ms have passed since it, and maxRetry is still 1. For
                        // example, lastCheckTime 10000 and now 15000 gives 5000, so it sends.
                        // Setting maxRetry to 2 keeps later notifications from sending it again.
                        if (AppStateUtil.lastCheckTime > 0L && (currentTime - AppStateUtil.lastCheckTime >= 5000L) && AppStateUtil.maxRetry == 1) {
                            SetUserInfoCommand setUserIcon = new SetUserInfoCommand(AccountUtil.getInstance().getImid(), 2, 5);
                            NetManager.getInstance().send(setUserIcon);
                            AppStateUtil.maxRetry = 2;
                        }
                    }
                }
            }
        } else if ("msg".equals(response.superCommand)) { // msg:::notify
            // Each of the three message types hands its payload to the same dispatch. Other
            // response types under this super command are ignored.
            if (response instanceof MsgNotifyResponse) {
                MsgNotifyResponse data = (MsgNotifyResponse) response;
                messageLogic.dispatch(data.message);
            } else if (response instanceof TmsgNotifyResponse) {
                TmsgNotifyResponse data = (TmsgNotifyResponse) response;
                messageLogic.dispatch(data.tmsgNotify);
            } else if (response instanceof ContactInfoResponse) {
                ContactInfoResponse data = (ContactInfoResponse) response;
                messageLogic.dispatch(data.message);
            }
        } else if ("friend".equals(response.superCommand)) { // friend:::notify
            if (response instanceof FriendAddRequestResponse) {
                // Drops everything after the last '>' before parsing, e.g. "<m/>xyz" becomes
                // "<m/>". If there is no '>' at all, lastIndexOf gives -1 and the XML becomes
                // empty.
                int lastIndex = response.peekXml().lastIndexOf(">");
                response.setXml(response.peekXml().substring(0, lastIndex + 1));
                LogUtil.d("NotificationLogic", "add_friend === data.xml = " + response.peekXml());
                handleFriendAddMessage((FriendAddRequestResponse) response);
            } else if (response instanceof FriendAddNotifyResponse) {
                FriendAddNotifyResponse data = (FriendAddNotifyResponse) response;
                // A notification without a system message is ignored.
                if (data.getSysMessage() != null) {
                    handleFriendMessage(data.getSysMessage());
                }
            } else if (response instanceof FriendChangeResponse) {
                FriendChangeResponse data = (FriendChangeResponse) response;
                boolean hasRemoveFriend = false;
                // A copy is walked: a removed friend leaves data.friends, the rest are queried below.
                for (Friend friend : new ArrayList<>(data.friends)) {
                    // A friend is kept only if friendChanges exists and has an entry for its id
                    // whose value is not 2. For example, an entry of 1 keeps and updates the
                    // friend, while 2, a missing entry or a null map removes it.
                    if (data.friendChanges != null && data.friendChanges.get(friend.imId) != null && data.friendChanges.get(friend.imId) != 2) {
                        // When the friend is cached, the notified team, remark and alias are
                        // merged into the cached object, so the write below keeps the cached
                        // fields the notification does not carry.
                        Friend cacheFriend = ContactManager.getInstance().loadFriend(friend.imId);
                        LogUtil.d("NotificationLogic", "friend is " + friend);
                        if (cacheFriend != null) {
                            if (StringUtil.isNotBlank(String.valueOf(friend.teamId))) {
                                cacheFriend.teamId = friend.teamId;
                            }
                            if (StringUtil.isNotBlank(String.valueOf(friend.remark))) {
                                cacheFriend.remark = friend.remark;
                            }
                            if (StringUtil.isNotBlank(String.valueOf(friend.alias))) {
                                cacheFriend.alias = friend.alias;
                            }
                            // From here on the merged cached object stands in for the notified
                            // one. With no cached friend, the notified object is written as it is.
                            friend = cacheFriend;
                        }
                        friend.setRelationType(1);
                        FriendsDBUtil.getInstance().updateFriend(friend);
                        Bundle bundle = new Bundle();
                        bundle.putLong("friend_id", friend.imId);
                        // The bundle carries the changed friend's id, so listeners can refresh
                        // just that friend.
                        UIEvent.getInstance().dispatch(26, 0, 0, null, bundle);
                        VerifyBoxLogic.getInstance().refreshIfVisible(new SysMessage());

                    } else {
                        // Taking the friend out of data.friends means sendFriendListCommand below
                        // queries only the kept friends.
                        data.friends.remove(friend);

                        // UI events and the search-cache flag are raised only when the database
                        // reports a row was removed.
                        if (FriendsDBUtil.getInstance().removeFriend(friend)) {
                            UIEvent.getInstance().send(26);
                            UIEvent.getInstance().send(12352);
                            hasRemoveFriend = true;
                        }
                    }
                }

                // The search caches are cleared once after the loop, however many friends were
                // removed.
                if (hasRemoveFriend) {
                    ContactLogic.getInstance().clearSearchCaches();
                    UIEvent.getInstance().send(12397);
                }
                // The kept friends are queried as one batch, registered in ContactLogic under the
                // command's seq.
                if (null != data.friends && data.friends.size() != 0) {
                    sendFriendListCommand(data.friends);
                }

                // A team change resets the stored team timestamp to -1 before timestamps are
                // requested, the same pair of steps used by the group:notify branch.
                if (null != data.teamChanges && data.teamChanges.size() != 0) {
                    PreferenceUtil.putUserLong("timestamp_team", -1L);
                    TimestampLogic.getInstance().requestTimestamp();
                }

                if (data.blockChanges != null && data.blockChanges.size() != 0) {
                    updateFriendRelations(data);
                }

                // The same reset also runs when no team is stored locally, so both conditions
                // holding sends two timestamp requests for one notification.
                if (TeamDBUtil.getInstance().getCount() == 0) {
                    PreferenceUtil.putUserLong("timestamp_team", -1L);
                    TimestampLogic.getInstance().requestTimestamp();
                }
            }
        } else if ("group".equals(response.superCommand)) { // group:::notify
            // A bare group notification carries no details, so it only resets the team timestamp
            // and requests timestamps.
            if (response instanceof EmptyCreateResponse) {
                LogUtil.d("NotificationLogic", "=====================>group:::notify");
                PreferenceUtil.putUserLong("timestamp_team", -1L);
                TimestampLogic.getInstance().requestTimestamp();
            } else if (response instanceof GroupInnerInfoResponse) {
                LogUtil.d("NotificationLogic", "=====================>group:::info_notify");
                // Passes 0 as the timestamp to IncrementalUpdateLogic.checkLogTimestamp.
                IncrementalUpdateLogic.getInstance().checkLogTimestamp(0L);
            } else if (response instanceof GroupJoinNotifyResponse) {
                GroupJoinNotifyResponse data = (GroupJoinNotifyResponse) response;
                if (data.getSysMessage() != null) {
                    handleGroupMessage(data.getSysMessage());
                }
            } else if (response instanceof GroupSysMsgJoinAckResponse) {
                GroupSysMsgJoinAckResponse data = (GroupSysMsgJoinAckResponse) response;
                if (data.getSysMessage() != null) {
                    // Type 1 saves a group system message of kind 27 with a display string. If the
                    // applicant is the current user, the string embeds the face-to-face code and
                    // the configured active time; otherwise it embeds the operator name with an
                    // empty body. Every other type goes to handleSelfStatus.
                    if (data.getType() == 1) {
                        SysMessage sysMsg = data.getSysMessage();
                        String operator = data.getBaiduId();
                        long operatorId = data.getApplicantId();
                        if (operatorId == AccountUtil.getInstance().getImid()) {
                            String code = FaceToFaceCreateLogic.code;
                            int pray = PreferenceUtil.getF2fCreateActiveTime();
                            String body = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_body, code, pray);
                            operator = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_name, HiApplication.context.getString(R.string.you2), body);
                        } else {
                            operator = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_name, operator, "");
                        }
                        // getToAccount holds the group id as decimal text. Text that is not a
                        // number makes parseLong throw NumberFormatException.
                        GroupLogic.getInstance().saveSystemMessage(Long.parseLong(sysMsg.getToAccount()), operatorId, 27, operator);
                    } else {
                        handleSelfStatus(data.getSysMessage());
                    }
                }
            } else if (response instanceof GroupDeleteMemberNotifyResponse) {
                GroupDeleteMemberNotifyResponse data = (GroupDeleteMemberNotifyResponse) response;
                if (data.getSysMessage() != null) {
                    // handleJoinResult chooses between the current user being removed and another
                    // member changing.
                    handleJoinResult(data.getSysMessage());
                }
            } else if (response instanceof GroupAddManagerNotifyResponse) {
                // Membership state is updated before the messages are handled, so later checks of
                // the manager flag see the new value.
                GroupMemberLogic.getInstance().addManager((GroupAddManagerNotifyResponse) response);
                handleJoinMessages((GroupAddManagerNotifyResponse) response);
            } else if (response instanceof GroupDeleteManagerNotifyResponse) {
                // Same order as for an added manager: update state first, then refresh the
                // verification box.
                GroupMemberLogic.getInstance().deleteManager((GroupDeleteManagerNotifyResponse) response);
                handleInviteMessages((GroupDeleteManagerNotifyResponse) response);
            } else if (response instanceof GroupTransferNotifyResponse) {
                GroupTransferNotifyResponse data = (GroupTransferNotifyResponse) response;
                if (data.getSysMessage() != null) {
                    handleGroupSysMessage(data.getSysMessage());
                }
            } else if (response instanceof GroupSysMsgTransferAckNotifyResponse) {
                GroupSysMsgTransferAckNotifyResponse data = (GroupSysMsgTransferAckNotifyResponse) response;
                if (data.getSysMessage() != null) {
                    handleGroupStatusChange(data.getSysMessage());
                }
            } else if (response instanceof GroupOwnerChangeResponse) {
                updateGroupOwner((GroupOwnerChangeResponse) response);
            } else if (response instanceof GroupDisbandNotifyResponse) {
                GroupDisbandNotifyResponse data = (GroupDisbandNotifyResponse) response;
                if (data.getSysMessage() != null) {
                    handleGroupLeave(data.getSysMessage());
                }
            } else if (response instanceof GroupAddMemberNotifyResponse) {
                handleGroupMemberSysMessages((GroupAddMemberNotifyResponse) response);
            } else if (response instanceof GroupSetInfoNotifyResponse) {
                handleGroupInfoUpdate((GroupSetInfoNotifyResponse) response);
            } else if (response instanceof GroupDetailResponse) {
                handleGroupChange((GroupDetailResponse) response);
            } else if (response instanceof GroupFinishResponse) {
                handleGroupMemberRemoved((GroupFinishResponse) response);
            }
        }
    }

    /**
     * The user is written to the database first and then applied to the in-memory account.
     */
    private void cacheContact(LoginCVBuilder builder) {
        // Save currentUser to DB
        UsersDbUtil.getInstance().updateUser(builder);

        // Apply current user object
        AccountUtil.getInstance().applyNowUser(builder);
    }

    /**
     * @param data to response FriendChangeResponse
     */
    private void updateFriendRelations(FriendChangeResponse data) {
        // Sorts the block changes by value: "1" goes to the allow list and "2" to the block list;
        // other values are skipped. For example, {"10":"1","20":"2","30":"3"} inserts [10],
        // deletes [20] and ignores 30. A key that is not a number throws out of the loop before
        // any database write.
        List<Long> allowRelations = new ArrayList<Long>();
        List<Long> blackRelations = new ArrayList<Long>();
        for (String key : data.blockChanges.keySet()) {
            String values = data.blockChanges.get(key);
            if ("1".equals(values)) {
                allowRelations.add(Long.valueOf(Long.parseLong(key)));
            } else if ("2".equals(values)) {
                blackRelations.add(Long.valueOf(Long.parseLong(key)));
            }
        }

        // if more than zero ,update allow list
        //更新允许联系列表
        if (allowRelations.size() > 0) {
            try {
                // A database failure is logged and swallowed, so the block-list step, the
                // friend-id reload and the UI event still run.
                BlockFriendsDBUtil.getInstance().insertList(allowRelations);
            } catch (Throwable exc) {
                LogUtil.e("", "Exception", exc);
            }
        }

        // if more than zero ,update block list
        //更新联系人黑名单
        if (blackRelations.size() > 0) {
            try {
                BlockFriendsDBUtil.getInstance().deleteIds(blackRelations.toArray(new Long[0]));
            } catch (Throwable exc) {
                LogUtil.e("", "Exception", exc);
            }
        }
        // The friend ids are reloaded after both writes, so the reload sees the updated allow
        // list.
        ContactLogic.getInstance().loadFriendIds();
        UIEvent.getInstance().send(26);
    }

    /**
     * Does nothing unless friendId is positive and ContactManager holds that friend. Otherwise it
     * sends a one-friend ContactQueryCommand.
     */
    private void updateFriendOpenLevel(long friendId) {
        LogUtil.d("NotificationLogic", "=====================> updateFriendOpenLevel()");
        if (friendId > 0) {
            Friend friend = ContactManager.getInstance().getFriend(friendId);
            if (friend != null) {
                List<Friend> friends = new ArrayList<Friend>();
                friends.add(friend);
                ContactQueryCommand command = new ContactQueryCommand(friends);
                // The command's seq is the key under which the queried batch and its request
                // type (11 here, 1 in sendFriendListCommand) are stored in ContactLogic, before
                // the query goes out.
                int hash = command.seq;
                ContactLogic.getInstance().cacheFriendBatches.put(hash, friends);
                ContactLogic.getInstance().requestTypes.put(hash, 11);
                NetManager.getInstance().send(command);
            }
        }
    }

    /**
     * If the finished member is the current user, the group is dismissed, deleted locally and
     * removed from search results. Otherwise only that member's id is passed to
     * updateGroupMembers.
     */
    private void handleGroupMemberRemoved(GroupFinishResponse response) {
        if (response.getImid() == AccountUtil.getInstance().getImid()) {//handle finish notify
            GroupLogic.getInstance().dismissGroup(response.getGid(), false);
            GroupLogic.getInstance().deleteGroup(response.getGid());
            ContactLogic.getInstance().clearSearchCaches();
            UIEvent.getInstance().send(12397);
        } else {
            List<Long> changedMember = new ArrayList<Long>();
            changedMember.add(response.getImid());
            GroupLogic.getInstance().updateGroupMembers(response.getGid(), changedMember);
        }
    }

    /**
     * Three exclusive cases, checked in order. A non-null group moniker goes to the group's remark
     * column. If both scheme fields are -1, member monikers are updated. Otherwise the scheme is
     * updated. A null response does nothing.
     */
    private void handleGroupChange(GroupDetailResponse data) {
        if (data != null) {
            ContentValues cv = new ContentValues();
            LogUtil.d("NotificationLogic", "=====================>data.monicker is " + data.groupMoniker
                    + "data.changedGroupMembers is " + data.memberMonickers + "data.scheme is " + data.scheme);
            if (data.groupMoniker != null) {
                //process group monicker change;
                LogUtil.d("NotificationLogic", "=====================> chang group monicker");
                cv.put("remark", data.groupMoniker);
                GroupLogic.getInstance().updateGroupValues(cv, data.gid);
                UIEvent.getInstance().sendFriendId(1060885, data.gid);
                UIEvent.getInstance().send(4113);
            } else if (data.newVersionScheme == -1 && data.scheme == -1) {
                // With both scheme fields at -1 and no member monikers, nothing is written and no
                // event is sent.
                if (data.memberMonickers != null && data.memberMonickers.size() != 0) {
                    //更新群成员的成员昵称
                    LogUtil.d("NotificationLogic", "=====================> change group member monicker");
                    for (String key : data.memberMonickers.keySet()) {
                        // One ContentValues is reused: each key overwrites "moniker" and then
                        // updates the group-member rows whose friend_id equals that key.
                        cv.put("moniker", data.memberMonickers.get(key));
                        LogUtil.d("NotificationLogic", "=====================> update key:" + key
                                + ";" + "value:" + data.memberMonickers.get(key));
                        GroupMemberDBUtil.getInstance().updateWhere(cv, "friend_id=?", new String[]{key});
                    }
                    UIEvent.getInstance().send(4113);
                }
            } else {
                //process group scheme change
                LogUtil.d("NotificationLogic", "=====================> chang group scheme");
                // newVersionScheme wins unless it is -1. For example, new 5 and old 3 gives 5, and
                // new -1 and old 3 gives 3.
                int scheme = data.newVersionScheme == -1 ? data.scheme : data.newVersionScheme;
                GroupDBUtil.getInstance().updateScheme(data.gid, scheme);
                UIEvent.getInstance().sendFriendId(1060885, data.gid);
                UIEvent.getInstance().send(4113);
            }
        }
    }

    /**
     * update multiPeer info if peer change,and sync desktop conversation.
     *
     * @param change the list of peer infos
     */
    private void updateMultiPeerInfo(List<PeerInfo> change) {
        /**
         * reset all peerinfo,update it.
         */
        PeerInfoManager.getInstance().setPeerInfos(change);
        // The peer list is replaced and announced before the desktop check, whether or not a sync
        // follows.
        UIEvent.getInstance().send(262146);
        PeerInfo currentDesktopPeerInfo = PeerInfoManager.getInstance().findPcPeerInfo();
        // The desktop sync below is considered only while a desktop peer is online.
        if (PeerInfoManager.isOnline(currentDesktopPeerInfo)) {
            LogUtil.i("updateMultiPeerInfo", "currentDesktopPeerInfo is online: " + currentDesktopPeerInfo);
            PeerInfo previousDesktopPeerInfo = PeerInfoManager.getInstance().getDesktopPeerInfo();
            //get last mobile report times
            long previousMobileTime = PeerInfoManager.getInstance().getMobilePeerId();
            long currentMobileTime = ServerTimeLogic.getInstance().getServerTime();
            //do sync desktop by time stamp
            //两种情况需要拉取桌面端会话：
            //1.PeerInfo中关于桌面端的信息发生变化
            //2.当前移动端上报的时间节点超过了上一次的时间节点一小时
            if (previousDesktopPeerInfo == null ||
                    !previousDesktopPeerInfo.device.equals(currentDesktopPeerInfo.device) ||
                    ((currentDesktopPeerInfo.time - previousDesktopPeerInfo.time) > 3600L) ||
                    ((currentMobileTime - previousMobileTime) > 3600000L)) {
                LogUtil.i("updateMultiPeerInfo", "previousDesktopPeerInfo is : " + previousDesktopPeerInfo +
                        " previousMobileTime is : " + previousMobileTime +
                        " currentMobileTime is : " + currentMobileTime);
                // Puts the server time in the bits above the low 20, the same layout
                // updateGroupOwner undoes with >> 20. For example, 1000 << 20 is 1,048,576,000.
                long baseMsgId = currentMobileTime << 20;

                ConversationSyncLogic.getInstance().processTimestampSync(2248282820L, 1, baseMsgId);
                // The current desktop info and time are stored only after a sync is requested, so
                // the next notification compares against them.
                PeerInfoManager.getInstance().setDesktopPeerInfo(currentDesktopPeerInfo);
                PeerInfoManager.getInstance().setMobilePeerId(currentMobileTime);
            }
        }
    }

    /**
     * @param friends to query
     */
    private void sendFriendListCommand(List<Friend> friends) {
        ContactQueryCommand command = new ContactQueryCommand(friends, 1);
        // kept before the query goes out: the core answers on its own thread, and an answer with a
        // seq not yet kept is dropped
        int hash = command.seq;
        ContactLogic.getInstance().cacheFriendBatches.put(hash, friends);
        ContactLogic.getInstance().requestTypes.put(hash, 1);
        NetManager.getInstance().send(command);
    }

    /**
     * Builds a verification-box message for the owner change. Its time is the top bits of
     * baseMsgId: for example, 1,048,576,000 >> 20 gives 1000.
     */
    private void updateGroupOwner(GroupOwnerChangeResponse response) {
        SysMessage sysMessage = new SysMessage();
        sysMessage.setVerType(2);
        sysMessage.setReqType(10005);
        sysMessage.setMsgTime("" + (response.baseMsgId >> 20));
        sysMessage.setToAccount(response.gid + "");
        sysMessage.setFinisherUid(response.newOwner);
        // The owner is set in GroupMemberLogic before the message and events go out, so listeners
        // see the new owner.
        GroupMemberLogic.getInstance().setGroupOwner(response.gid, response.newOwner);
        fillGroupName(sysMessage);
        // The verification box is refreshed only when the current user becomes the owner.
        if (response.newOwner == AccountUtil.getInstance().getImid()) {
            VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
        }
        GroupLogic.getInstance().saveSystemMessage(response.gid, response.newOwner, 10, "");

        // The stored group record also gets the new ownerId, so the database matches the member
        // state set above.
        Group group = (Group) GroupDBUtil.getInstance().get(response.gid);
        group.ownerId = response.newOwner;
        GroupDBUtil.getInstance().saveGroupById(group, group.gid);

        Bundle bundle = new Bundle();
        bundle.putLong("gid", response.gid);
        bundle.putLong("ownerid", response.newOwner);
        // The bundle carries both the group id and the new owner id for listeners.
        UIEvent.getInstance().sendBundle(66045, bundle);
    }

    /**
     * Other users in the list are inserted as group members if absent, and their ids are joined
     * with CRLF. For example, finishers [A, self, B] give "A\r\nB", because the separator is
     * skipped only after the last index. For the current user, the message gets a group name and
     * sender and refreshes the verification box.
     */
    private void handleGroupMemberSysMessages(GroupAddMemberNotifyResponse response) {
        final int quietFlag = response.getQuietFlag();
        final List<SysMessage> list = response.getSysMessages();
        final StringBuilder userList = new StringBuilder();
        long gid = 0;
        List<Long> changedMember = new ArrayList<Long>();
        int index = 0;
        for (SysMessage msg : list) {
            // gid is overwritten each pass, so after the loop it holds the last message's group;
            // with an empty list it stays 0.
            gid = Long.parseLong(msg.getToAccount());
            if (msg.getFinisherUid() != AccountUtil.getInstance().getImid()) {
                GroupMember member = new GroupMember();
                member.friendId = msg.getFinisherUid();
                member.groupId = gid;
                GroupMemberDBUtil.getInstance().insertIfAbsent(member);
                Friend curFriend = ContactManager.getInstance().getFriend(msg.getFinisherUid());
                // Members not yet known as contacts are collected, so their details can be fetched
                // before the system message is saved.
                if (curFriend == null) {
                    changedMember.add(msg.getFinisherUid());
                }
                userList.append(msg.getFinisherUid());
                if (index != list.size() - 1) {
                    userList.append("\r\n");
                }
            } else {
                fillGroupName(msg);
                fillFromUser(msg);
                VerifyBoxLogic.getInstance().refreshIfVisible(msg);
            }
            index++;
        }
        GroupLogic.getInstance().quitGroup(response.getGid());
        UIEvent.getInstance().send(4113);
        // A kind-13 system message is saved unless quietFlag is 1 and the current user is not
        // flagged in the group.
        if (quietFlag != 1 || GroupMemberLogic.getInstance().isGroupMemberFlagged(gid, AccountUtil.getInstance().getImid())) {
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onResponse(Friend friend) {
                    // The callback ignores its Friend argument and saves nothing when no other
                    // user was added.
                    if (StringUtil.isNotBlank(userList.toString())) {
                        GroupLogic.getInstance().saveSystemMessage(response.getGid(), AccountUtil.getInstance().getImid(), 13, userList.toString());
                    }
                }
            };
            // With unknown members, saving waits for queryLuckyMoneyUsers to call back. Otherwise
            // the callback runs at once with null.
            if (changedMember.size() > 0) {
                ContactLogic.getInstance().queryLuckyMoneyUsers(callback, changedMember);
            } else {
                callback.onResponse(null);
            }
        }
    }

    private void handleGroupInfoUpdate(GroupSetInfoNotifyResponse response) {
        if (response != null) {
            long gid = response.gid;
            ContentValues cv = new ContentValues();
            // Only the attributes present in the map are copied, and two are renamed for the
            // database: "name" becomes group_name and "water_mark" becomes watermark. A null map
            // writes nothing and sends no events.
            HashMap<String, String> groupInfo = response.attributeMap;
            if (groupInfo != null) {
                if (groupInfo.containsKey("bulletin")) {
                    cv.put("bulletin",
                            groupInfo.get("bulletin"));
                }
                if (groupInfo.containsKey("desc")) {
                    cv.put("desc", groupInfo.get("desc"));
                }

                if (groupInfo.containsKey("name")) {
                    cv.put("group_name", groupInfo.get("name"));
                }

                if (groupInfo.containsKey("tag")) {
                    cv.put("tag", groupInfo.get("tag"));
                }

                if (groupInfo.containsKey("head")) {
                    cv.put("head", groupInfo.get("head"));
                }

                if (groupInfo.containsKey("quiet_quit")) {
                    cv.put("quiet_quit", groupInfo.get("quiet_quit"));
                }

                if (groupInfo.containsKey("water_mark")) {
                    cv.put("watermark", groupInfo.get("water_mark"));
                }

                GroupLogic.getInstance().updateGroupValues(cv, gid);
                UIEvent.getInstance().sendFriendId(1060885, gid);
                UIEvent.getInstance().send(4113);
            }
        }
    }

    /**
     * The group is deleted locally before the verification box refresh and the UI events, so
     * listeners no longer find it.
     */
    private void handleGroupLeave(SysMessage msg) {
        long gid = Long.parseLong(msg.getToAccount());
        GroupLogic.getInstance().deleteGroup(gid);
        VerifyBoxLogic.getInstance().refreshIfVisible(msg);
        UIEvent.getInstance().sendFriendId(99, gid);
        ContactLogic.getInstance().clearSearchCaches();
        UIEvent.getInstance().send(12397);
    }

    /**
     * Status 1 saves a kind-11 system message and status 2 a kind-12 one; any other status saves
     * nothing.
     */
    private void handleGroupStatusChange(SysMessage msg) {
        long gid = Long.parseLong(msg.getToAccount());
        fillGroupNameAndOwner(msg);
        fillFromUser(msg);
        GroupLogic.getInstance().findGroup(gid);
        VerifyBoxLogic.getInstance().refreshIfVisible(msg);
        if (msg.getStatus() == 1) {
            GroupLogic.getInstance().saveSystemMessage(gid, msg.getFinisherUid(), 11, "");
        } else if (msg.getStatus() == 2) {
            GroupLogic.getInstance().saveSystemMessage(gid, msg.getFinisherUid(), 12, "");
        }
    }

    /**
     * If the group is not known locally, the message keeps its current name.
     */
    private void fillGroupName(SysMessage sysMessage) {
        Group group = GroupLogic.getInstance().getGroup(Long.parseLong(sysMessage.getToAccount()));
        if (group != null) {
            sysMessage.setToName(group.groupName);
        }
    }

    private void fillGroupNameAndOwner(SysMessage sysMessage) {
        Group group = GroupLogic.getInstance().getGroup(Long.parseLong(sysMessage.getToAccount()));
        if (group != null) {
            sysMessage.setToName(group.groupName);
            // A missing sender, marked by fromUid 0, is filled in with the group owner.
            if (sysMessage.getFromUid() == 0) {
                sysMessage.setFromUid(group.ownerId);
            }
        }
    }

    /**
     * Fills the owner before fillFromUser, so a message without a sender gets the owner's name and
     * account.
     */
    private void handleGroupSysMessage(SysMessage sysMessage) {
        fillGroupNameAndOwner(sysMessage);
        fillFromUser(sysMessage);
        GroupLogic.getInstance().findGroup(Long.parseLong(sysMessage.getToAccount()));
        VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);

    }

    private void handleInviteMessages(GroupDeleteManagerNotifyResponse response) {
        if (response.getSysMessages() != null) {
            for (SysMessage sysMessage : response.getSysMessages()) {
                // The loop stops at the first message that is neither about the current user nor
                // in a group where the current user is flagged, and the rest of the list is left
                // unhandled.
                if (sysMessage.getFinisherUid() != AccountUtil.getInstance().getImid() && !GroupMemberLogic.getInstance().isGroupMemberFlagged(Long.parseLong(sysMessage.getToAccount()), AccountUtil.getInstance().getImid())) {
                    break;
                }
                fillGroupName(sysMessage);
                fillFromUser(sysMessage);
                VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
            }
        }
    }

    private void handleJoinMessages(GroupAddManagerNotifyResponse response) {
        final List<SysMessage> list = response.getSysMessages();
        if (list != null) {
            for (SysMessage msg : list) {
                // Same stopping rule as handleInviteMessages: the first message that is not about
                // the current user and not in a group where the current user is flagged ends the
                // loop.
                if (msg.getFinisherUid() != AccountUtil.getInstance().getImid() && !GroupMemberLogic.getInstance().isGroupMemberFlagged(Long.parseLong(msg.getToAccount()), AccountUtil.getInstance().getImid())) {
                    break;
                }
                fillGroupName(msg);
                fillFromUser(msg);
                VerifyBoxLogic.getInstance().refreshIfVisible(msg);
            }
        }
    }

    /**
     * A deleted member who is the current user leaves the group locally. Anyone else only has
     * their membership refreshed.
     */
    private void handleJoinResult(SysMessage sysMessage) {
        if (sysMessage.getFinisherUid() == AccountUtil.getInstance().getImid()) {
            handleSelfRemoved(sysMessage);
        } else {
            addPendingMember(sysMessage);
        }
    }

    private void addPendingMember(SysMessage message) {
        List<Long> changedMember = new ArrayList<Long>();
        changedMember.add(message.getFinisherUid());
        GroupLogic.getInstance().updateGroupMembers(Long.parseLong(message.getToAccount()), changedMember);
    }

    /**
     * The verification box is refreshed before the group is dismissed and its conversation
     * removed. The UI events follow, so listeners see the final state.
     */
    private void handleSelfRemoved(SysMessage sysMessage) {
        long gid = Long.parseLong(sysMessage.getToAccount());
        GroupLogic.getInstance().findGroup(gid);
        VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
        GroupLogic.getInstance().dismissGroup(gid, false);
        ConversationLogic.getInstance().removeConversation(gid);

        // Notify the group dismissed
        UIEvent.getInstance().sendFriendId(99, gid);
        UIEvent.getInstance().send(53);
        ContactLogic.getInstance().clearSearchCaches();
        UIEvent.getInstance().send(12397);
    }

    /**
     * Three cases. Another user's message in a group where the current user is flagged only
     * refreshes the box. The current user's own message quits the group on status 1, or looks it
     * up otherwise, and then refreshes. Any other message is ignored.
     */
    private void handleSelfStatus(SysMessage sysMessage) {
        if (sysMessage.getFromUid() != AccountUtil.getInstance().getImid() && GroupMemberLogic.getInstance().isGroupMemberFlagged(Long.parseLong(sysMessage.getToAccount()), AccountUtil.getInstance().getImid())) {
            VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
        } else if (sysMessage.getFromUid() == AccountUtil.getInstance().getImid()) {
            long gid = Long.parseLong(sysMessage.getToAccount());
            if (sysMessage.getStatus() == 1) {
                GroupLogic.getInstance().quitGroup(gid);
            } else {
                GroupLogic.getInstance().findGroup(gid);
            }
            VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
        }
    }

    private void handleGroupMessage(SysMessage sysMessage) {
        // The sender is filled in before the group name, then the box is refreshed with both.
        fillFromUser(sysMessage);
        fillGroupName(sysMessage);
        VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
    }

    private void fillFromUser(SysMessage sysMessage) {
        // If the sender is not a known friend, the detail request is sent and the message keeps
        // whatever name and account it already had.
        Friend friend = ContactManager.getInstance().getFriend(sysMessage.getFromUid());
        if (friend == null) {
            userLogic.requestFriendDetail(sysMessage.getFromUid());
        } else {
            String baiduId = friend.baiduId;
            String fromName = friend.getDisplayName();
            sysMessage.setFromName(fromName);
            sysMessage.setFromAccount(baiduId);
        }
    }

    private void handleFriendMessage(final SysMessage sysMessage) {
        // The employee query is sent either way. If the friend is not known yet, the box refresh
        // and event are delayed by 1500 ms on the thread pool instead of running now.
        Friend friend = ContactManager.getInstance().findFriend(sysMessage.getToUid());
        EmployeeLogic.getInstance().queryEmployee(sysMessage.getToUid());
        if (friend != null) {
            VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
            UIEvent.getInstance().sendFriendId(131073, sysMessage.getToUid());
        } else {
            Runnable refreshBox = new Runnable() {
                @Override
                public void run() {
                    VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
                    UIEvent.getInstance().sendFriendId(131073, sysMessage.getToUid());
                }
            };
            ThreadPoolManager.getInstance().addDelayTask(refreshBox, 1500L);
        }
    }


    /**
     * 解析离线的好友广播信息
     *
     * @param response notify msg
     */
    private void handleFriendAddMessage(final FriendAddRequestResponse response) {
        // If parseOfflineMsg returns null, nothing happens. Otherwise the same immediate or 1500
        // ms delayed refresh is used, keyed on the sender.
        final SysMessage sysMessage = OfflineMsgResponse.parseOfflineMsg(response);
        if (null != sysMessage) {
            Friend friend = ContactManager.getInstance().findFriend(sysMessage.getFromUid());
            EmployeeLogic.getInstance().queryEmployee(sysMessage.getFromUid());
            if (friend != null) {
                VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
            } else {
                Runnable refreshBox = new Runnable() {
                    @Override
                    public void run() {
                        VerifyBoxLogic.getInstance().refreshIfVisible(sysMessage);
                    }
                };
                ThreadPoolManager.getInstance().addDelayTask(refreshBox, 1500L);
            }
        }
    }

    /**
     * @param builder friend to refresh
     */
    private void queueFriendUpdate(FriendCVBuilder builder) {
        // Debounces updates: each call adds the builder under the FriendRefreshTask lock, cancels
        // any pending run and schedules a new one 3000 ms later. For example, updates at 0, 1 and
        // 2 s are applied together at 5 s.
        LogUtil.i("NotificationLogic", "1. updateContactA::friend is " + builder);
        synchronized (FriendRefreshTask.class) {
            pendingFriends.add(builder);
        }
        cancelRefreshTimer();
        if (refreshTask == null) {
            LogUtil.i("NotificationLogic", "3 start BuffFriendUpdateTask");
            refreshTask = new FriendRefreshTask();
            refreshFuture = ThreadPoolManager.getInstance().addDelayTask(refreshTask, 3000L);
        }
    }

    /**
     * cancel(false) does not interrupt a run already in progress; a run that has started still
     * drains pendingFriends.
     */
    public void cancelRefreshTimer() {
        if (refreshTask != null) {
            LogUtil.i("NotificationLogic", "2 cancelTimer");
            refreshFuture.cancel(false);
            refreshTask = null;
        }
    }

    /**
     * Runs on a pool thread: writes every builder to the database first, then adjusts team member
     * counts and sends one UI event for the batch.
     */
    void refreshFriendStates(final List<FriendCVBuilder> builders) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FriendsDBUtil.getInstance().updateFriends(builders);

                List<Long> users = new ArrayList<Long>();
                for (int i = 0; i < builders.size(); i++) {
                    Friend friend = builders.get(i).getValue();
                    if (friend == null) {
                        // A builder without a value, or a friend missing from the cache, ends the
                        // whole run here, so later builders get no team adjustment and no UI event
                        // is sent.
                        return;
                    }
                    Friend cacheFriend = ContactManager.getInstance().getCachedFriend(friend.imId);
                    if (cacheFriend == null) {
                        return;
                    }
                    int freezeChangeStatus = 0;  //0未变动 -1冻结 1激活

                    // Statuses 4 and 5 count as frozen, and incoming 6 or -1 leave the count
                    // unchanged. For example, cached 1 and new 4 gives -1, cached 5 and new 2
                    // gives +1, and cached 4 and new 5 gives 0.
                    if (friend.status != 6 && friend.status != -1) {
                        if ((cacheFriend.status != 4 && cacheFriend.status != 5) && (friend.status == 4 || friend.status == 5)) { //未冻结变冻结
                            freezeChangeStatus = -1;
                        }
                        if ((cacheFriend.status == 4 || cacheFriend.status == 5) && (friend.status != 4 && friend.status != 5)) { //冻结变未冻结
                            freezeChangeStatus = 1;
                        }
                        LogUtil.d("NotificationLogic", "" + freezeChangeStatus);
                    }
                    TeamDBUtil db = TeamDBUtil.getInstance();
                    TeamInfo team = null;
                    if (db != null) {
                        team = db.findById(cacheFriend.teamId);
                    }
                    // The team is looked up by the cached friend's teamId, and its member count is
                    // shifted by the freeze change.
                    if (team != null) {
                        team.memberCount += freezeChangeStatus;
                        db.update(team);
                    }
                    users.add(cacheFriend.imId);
                }
                long friendId = 0;
                // The event carries the open chat's friend id only when that friend is in this
                // batch; otherwise it carries 0.
                if (users.contains(MessageLogic.getInstance().getChattingFriendId())) {
                    friendId = MessageLogic.getInstance().getChattingFriendId();
                }
                Bundle bundle = new Bundle();
                bundle.putLong("friend_id", friendId);
                UIEvent.getInstance().dispatch(26, 0, 0, null, bundle);
            }
        };
        ThreadPoolManager.getInstance().submitTask(runnable);
    }

    public void updateContacts(List<MessageChat> messages) {
        // Passes the messages to the ChatNotifier owned by this instance.
        contactLogic.postNotify(messages);
    }

    public List<String> receiveMessages(List<ChatMessage> messages, boolean fromCache) {
        // Passes through to the MessageChatReceiver and returns its list.
        return messageLogic.receiveMessages(messages, fromCache);
    }

    /**
     * Messages the server read back for their chats (a page of a chat's history, the latest
     * messages of the chats), isBoundary marking the page's boundary message: see
     * MessageChatReceiver.buildMessageIds.
     */
    public List<String> buildMessageIds(List<ChatMessage> messages, boolean isBoundary) {
        return messageLogic.buildMessageIds(messages, isBoundary);
    }

    public List<String> receiveMessagesAsync(List<ChatMessage> messages, boolean fromCache) {
        // Same pass-through as receiveMessages, to the receiver's async variant.
        return messageLogic.receiveMessagesAsync(messages, fromCache);
    }

    public List<MessageChat> buildContactSummaries(List<ChatMessage> messages) {
        // Passes through to MessageChatReceiver.convertNotifications.
        return messageLogic.convertNotifications(messages);
    }

    /**
     * An inner class, so it reads the enclosing instance's pendingFriends. It locks on its own
     * class, the same lock queueFriendUpdate takes when adding.
     */
    class FriendRefreshTask implements Runnable {
        @Override
        public void run() {
            List<FriendCVBuilder> needToRefreshFriends = null;
            // The size is checked without the lock. The copy and the clear happen under the same
            // lock, so no builder added in between is lost.
            if (pendingFriends.size() > 0) {
                synchronized (FriendRefreshTask.class) {
                    // Collections.copy needs a destination at least as long as the source, so the
                    // list is first filled with nulls of the same size. For example, three pending
                    // builders give three nulls, which the copy then replaces.
                    needToRefreshFriends = new ArrayList<FriendCVBuilder>(Arrays.asList(new FriendCVBuilder[pendingFriends.size()]));
                    Collections.copy(needToRefreshFriends, pendingFriends);
                    LogUtil.v("NotificationLogic", "temp size" + needToRefreshFriends.size());
                    LogUtil.v("NotificationLogic", "needToRefreshFriends size" + pendingFriends.size());
                    pendingFriends.clear();
                }
                LogUtil.i("NotificationLogic", "4 needToRefreshFriends =" + needToRefreshFriends);
                refreshFriendStates(needToRefreshFriends);
            }
        }
    }

}
