/*
 * Applies the server's list-change replies for friends, groups and latest contacts to the local
 * database, the caches and the UI event bus. onResponse sorts each reply by list type and status
 * code. Group and friend replies either replace the whole local set (list mode) or merge changed
 * items and remove deleted ones, then store a sync timestamp and report back to TimestampLogic.
 * Latest-contact replies come in pages: pinned-chat data builds up in shared fields until the last
 * page, and then handleTopInfo applies it and resets them. Friend ids the server reports as
 * unknown wait in pendingFriendIds, and the friend timestamp is saved only after they are fetched.
 */
package com.baidu.hi.logic;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.GroupListCommand;
import com.baidu.hi.bean.command.QueryListChangeCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.QueryLatestContactsResponse;
import com.baidu.hi.bean.response.QueryChangeResponse;
import com.baidu.hi.cache.ChatCache;
import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.entity.ChatIdentity;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.List;

/**
 * As a CommandReceiver it gets replies only for the keys from getKeys. As a CacheListener,
 * clearCache drops the state carried between replies.
 */
public class IncrementalUpdateLogic implements CacheListener, CommandReceiver{

    /**
     * volatile so the double-checked locking in getInstance never hands out an object that is only
     * partly built.
     */
    private static volatile IncrementalUpdateLogic instance;
    /**
     * Holds the timestamp of the last successful friend reply until notifyFriendChanges or
     * onFriendPageDone saves it, which may be a later call.
     */
    private final TimestampHolder timestampHolder = new TimestampHolder();
    /**
     * Full pinned list gathered across all latest-contact pages. When it is not empty at the last
     * page, it replaces every local pinned flag.
     */
    private final List<ChatTopInfo> topInfoAll = new ArrayList<>();
    /**
     * Pinned-chat changes gathered across pages. They are applied one by one only when topInfoAll
     * is empty.
     */
    private final List<ChatTopInfo> topInfoChanged = new ArrayList<>();
    /**
     * One shared refresher. Each obtainLogIdRefresher call overwrites its logId, so it always
     * carries the log id of the most recent caller.
     */
    private LogIdRefresher logIdRefresher;
    /**
     * Not final because handleFriendChanges swaps in the reply's unknown-id list. clearCache and
     * onFriendPageDone empty it.
     */
    private List<Long> pendingFriendIds = new ArrayList<>();
    /**
     * Stays true once any page reports a pinned change, until handleTopInfo or clearCache resets
     * it.
     */
    private boolean hasTopChange;


    /**
     * Registering here means every cache clear also resets the list-change state held by this
     * object.
     */
    private IncrementalUpdateLogic() {
        CacheListRegistry.refreshListener(this);
    }

    /**
     * Lazy singleton. The second null check inside the lock stops two threads from both creating
     * an instance.
     */
    public static IncrementalUpdateLogic getInstance() {
        if (instance == null) {
            synchronized (IncrementalUpdateLogic.class) {
                if (instance == null) {
                    instance = new IncrementalUpdateLogic();
                }
            }
        }
        return instance;
    }

    @Override
    public void clearCache() {
        topInfoAll.clear();
        topInfoChanged.clear();
        hasTopChange = false;
        // Also resets the pending unknown friend ids, so a later onFriendPageDone cannot save a
        // timestamp from before the clear.
        if (pendingFriendIds != null) {
            pendingFriendIds.clear();
        }
    }


    @Override
    public List<String> getKeys() {
        // This is the only key, so only QueryListChangeCommand replies reach onResponse.
        List<String> keys = new ArrayList<String>();
        keys.add(QueryListChangeCommand.getCommandKey());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {

    }

    @Override
    public void onResponse(BaseResponse baseResponse, ProtocolCommand command) {
        // Other reply types are ignored.
        if (baseResponse instanceof QueryChangeResponse) {
            QueryChangeResponse response = (QueryChangeResponse) baseResponse;
            long logId = response.getLogId();

            // The friend timestamp is stored before handling, because the code that saves it may
            // run in a later call once the unknown friends are resolved.
            if (response.getListChangeType() == QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_FRIENDS) {
                /** 处理好友列表更新 */
                if (response.code == 200) {
                    timestampHolder.friendTimestamp = response.getTimestamp();
                    handleFriendChanges(response);
                } else {
                    LogUtil.e("IncrementalUpdateLogic", "error friend get_list_change response code = "
                            + baseResponse.code + "|" + logId);
                    // On failure the timestamp is left as it was, and TimestampLogic is told with
                    // the flag set to true. The success paths in the handlers pass false.
                    TimestampLogic.getInstance().onDataReceived(TimestampLogic.GetType.FRIEND, logId, true);
                }
            } else if (response.getListChangeType() == QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_GROUPS) {
                /** 处理群组列表更新 */
                if (response.code == 200) {
                    handleGroupChanges(response);
                } else {
                    LogUtil.e("IncrementalUpdateLogic", "error group get_list_change response code = "
                            + baseResponse.code + "|" + logId);
                    //群组
                    TimestampLogic.getInstance().onDataReceived(TimestampLogic.GetType.GROUP, logId, true);
                }
            } else if (response.getListChangeType() == QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_LATEST_CONTACTS) {
                // Both 200 and 210 are handled. handleLatestContacts treats any code other than
                // 200 as "more pages to fetch", unless ConversationLogic already reports
                // everything loaded.
                if (response.code != 200 &&
                        response.code != 210) {
                    LogUtil.e("IncrementalUpdateLogic", "error conv get_list_change response code = "
                            + baseResponse.code + "|" + logId);
                } else {
                    handleLatestContacts(response, response.code);
                }
            }
        }
    }

    /**
     * In list mode every local group is first marked deleted, the server list is saved, and any
     * group still returned by getDeletedGroups is then dismissed. This order matters: marking
     * after the save, or querying before it, would dismiss the wrong set.
     */
    private void handleGroupChanges(QueryChangeResponse response) {
        long logId = response.getLogId();
        if (response.getMode() == QueryChangeResponse.ModeEnum.list) { // 如果返回的是列表
            GroupDBUtil.getInstance().markAllDeleted();
            // The group cache is emptied so no group from before the full list is served from
            // memory.
            GroupCache.getInstance().clear();
            if (response.getChangedItems() != null && !response.getChangedItems().isEmpty()) {
                saveGroups(response.getChangedItems());
            }
            List<Group> groupsList = GroupDBUtil.getInstance().getDeletedGroups();
            if (groupsList != null) {
                for (Group group : groupsList) {
                    GroupLogic.getInstance().dismissGroup(group.gid, true);
                    UIEvent.getInstance().sendFriendId(99,
                            group.gid);
                }
                // Search caches are cleared and the event is sent once, after all dismissals, and
                // only when the deleted-groups query returned a list.
                ContactLogic.getInstance().clearSearchCaches();
                UIEvent.getInstance().send(12397);
            }
        } else {
            // Delta mode: only changed groups are saved and only the listed gids are dismissed.
            // Groups absent from both lists are left alone.
            if (response.getChangedItems() != null && !response.getChangedItems().isEmpty()) {
                LoginLogger.log(LoginLogger.LogTypeEnum.getGroup,
                        "getGroups CHANGED SIZE:" + response.getChangedItems().size());
                saveGroups(response.getChangedItems());
                LoginLogger.log(LoginLogger.LogTypeEnum.getGroup, "getGroups CHANGED END");
            }
            if (response.getDeleteList() != null && !response.getDeleteList().isEmpty()) {
                LoginLogger.log(LoginLogger.LogTypeEnum.getGroup,
                        "getGroups DELETED SIZE:" + response.getDeleteList().size());
                for (long gid : response.getDeleteList()) {
                    GroupLogic.getInstance().dismissGroup(gid, true);
                    UIEvent.getInstance().sendFriendId(99, gid);
                }
                ContactLogic.getInstance().clearSearchCaches();
                UIEvent.getInstance().send(12397);
                LoginLogger.log(LoginLogger.LogTypeEnum.getGroup, "getGroups DELETED END");
            }
        }
        // These refresh events go out after either mode, even when nothing changed.
        UIEvent.getInstance().send(4122);
        UIEvent.getInstance().send(4113);
        UIEvent.getInstance().send(53);
        // The timestamp is saved under a key made from the class name plus the enum name; see
        // saveTimestamp.
        saveTimestamp(QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_GROUPS,
                response.getTimestamp());
        // The refresher passed here is the shared one, now carrying this reply's log id.
        CacheManager.getInstance().updateTimestamp(6, obtainLogIdRefresher(logId), ServerTimeLogic.getInstance().getServerTime()); //update timestamp
        // Reports success (flag false) only after the data and timestamp are stored.
        TimestampLogic.getInstance().onDataReceived(TimestampLogic.GetType.GROUP, logId, false);
    }

    /**
     * 群组 list 服务请求保存
     */
    private void saveGroups(List<Object> changedGroups) {
        List<Group> groups = new ArrayList<>();
        List<Group> openGroups = new ArrayList<>();
        List<GroupMember> owners = new ArrayList<>();
        // An empty local group table counts as a full request. The per-id lookup is skipped, every
        // incoming group is treated as new, and an owner member row is queued for each one.
        final boolean fullRequest = GroupDBUtil.getInstance().getCount() == 0;
        LongSparseArray<Group> groupsMap = null;
        if (!fullRequest) {
            // Builds a comma-separated gid list for a single query; for example, gids 5 and 9 give
            // "5,9".
            StringBuilder groupIds = new StringBuilder();
            int runLength = changedGroups.size();
            for (int i = 0; i < runLength; ++i) {
                Group group = (Group) changedGroups.get(i);
                if (group != null && group.gid > 0) {
                    groupIds.append(group.gid);
                    if (i < runLength - 1) {
                        groupIds.append(',');
                    }
                }
            }
            // Existing local rows keyed by gid. A missing entry means the group is new to this
            // device.
            groupsMap = GroupDBUtil.getInstance().queryGroupsByIds(groupIds.toString());
        }
        // Every changed item must be a Group; the unchecked cast fails on any other type.
        for (Group g : (List<Group>) (List) changedGroups) {
            final Group group = fullRequest ? null : groupsMap.get(g.gid);
            Group local;
            boolean isOwnerChanged;
            if (group == null) { /** 不在本地 */
                local = g;
                isOwnerChanged = true;
            } else { /** 本地存在 */
                local = group;
                // Merge rule: a null text field from the server keeps the local value.
                local.head = g.head == null ? group.head : g.head;
                local.remark = g.remark == null ? group.remark : g.remark;
                local.groupName = g.groupName == null ? group.groupName : g.groupName;
                // No owner change when the server owner is negative, or when both owners are
                // positive and equal; in every other case it is a change. For example: server 8,
                // local 7 gives true; server 7, local 7 gives false; server -1 gives false; server
                // 0, local 7 gives true.
                isOwnerChanged = g.ownerId < 0 ? false : g.ownerId > 0 && group.ownerId > 0 && g.ownerId == group.ownerId ? false : true;
                // A negative scheme from the server means "not sent", so the local scheme is kept.
                local.scheme = g.scheme < 0 ? group.scheme : g.scheme;
                local.timestamp = g.timestamp;
                local.extraFlag = 0;
            }

            // orderName starts with "0" when the display name begins with an ASCII letter or
            // digit, and with "1" otherwise. For example, "abc" becomes "0" plus its pinyin form,
            // so such names sort first.
            int prefix = CommonUtils.isAsciiAlnum(local.getDisplayName().charAt(0)) ? 0 : 1;
            // If the pinyin conversion fails, including a native-library link error, orderName
            // keeps its previous value and the group is still saved.
            try {
                String pinyinConverted = UtilPinyin.sl(local.getDisplayName());
                local.orderName = prefix + pinyinConverted;
            } catch (UnsatisfiedLinkError e) {
                LogUtil.E("IncrementalUpdateLogic", "pinyin so realted error->" + e.toString());
            } catch (Exception e) {
                LogUtil.E("IncrementalUpdateLogic", "pinyin so realted exception->" + e.toString());
            }

            if (isOwnerChanged) { // 当群主发生变化时 一共有两种情况，首次请求时，需要添加群主信息还和二次请求时，修改群主
                // The lookup uses local.ownerId before the update further down, so for an existing
                // group it checks the old owner's member row. For a new group, local is the server
                // object itself.
                GroupMember previousOwner = fullRequest ? null : GroupMemberDBUtil.getInstance().getMember(local.gid, local.ownerId);
                if (previousOwner == null) { /** 首次请求 添加群主 */
                    GroupMember groupMember = new GroupMember();
                    // A brand-new owner row gets identityType 2 and goes into the batch written
                    // after the loop. An existing row is updated in place through setOwner.
                    groupMember.friendId = g.ownerId;
                    groupMember.groupId = g.gid;
                    groupMember.identityType = 2;
                    owners.add(groupMember);
                } else { /** 二次请求 修改群主 */
                    GroupMemberDBUtil.getInstance().setOwner(g.gid, g.ownerId);
                }
            }
            // A zero or negative server owner keeps the local owner; only a positive id replaces
            // it.
            local.ownerId = g.ownerId <= 0 ? local.ownerId : g.ownerId;

            // Only groups whose server scheme is 0 or more are passed on to the conversation
            // logic. Every group is still written to the table.
            if (g.scheme >= 0) {
                openGroups.add(local);
            }
            groups.add(local);
        }
        // All groups are written in one batch after the loop, and the conversation update runs
        // only after that write.
        if (groups.size() > 0) {
            GroupDBUtil.getInstance().replaceAll(groups);
            if (openGroups.size() > 0) {
                ConversationLogic.getInstance().onGroupsUpdated(openGroups);
            }
        }
        if (owners.size() > 0) {
            GroupMemberDBUtil.getInstance().replaceAll(owners);
        }
    }


    /**
     * 处理获取好友请求返回
     */
    private void handleFriendChanges(QueryChangeResponse response) {
        // List mode rebuilds the friend table from the reply. Otherwise changed friends are merged
        // and then deleted ids are removed, in that order.
        if (response.getMode() == QueryChangeResponse.ModeEnum.list) {
            replaceAllFriends(response.getChangedItems());
        } else {
            updateChangedFriends(response.getChangedItems());
            deleteFriends(response.getDeleteList());
        }
        long logId = response.getLogId();
        TimestampLogic.getInstance().onDataReceived(TimestampLogic.GetType.FRIEND, logId, false);
        // Friend sync uses cache slot 5 with a refresher from ContactLogic; group sync uses slot 6
        // with the local refresher.
        CacheManager.getInstance().updateTimestamp(5, ContactLogic.getInstance().getFriendsSyncRefresher(logId), ServerTimeLogic.getInstance().getServerTime());
        // When the server lists unknown ids, the UI event and the timestamp save are put off.
        // processPendingFriends fetches those ids, and onFriendPageDone saves the timestamp once
        // they all arrive.
        if (response.getUnknownList() != null && response.getUnknownList().size() > 0) {
            pendingFriendIds = response.getUnknownList();
        } else {
            UIEvent.getInstance().send(26);
            notifyFriendChanges();
        }
        // Online status is requested only once ContactLogic reports the unknown-friend query done
        // for this log id.
        if (ContactLogic.getInstance().checkUnknownQueryDone(logId)) {
            ContactLogic.getInstance().requestOnlineStatus(logId);
            UIEvent.getInstance().send(4377);
        }
    }

    /**
     * 最新联系人更新 200/210
     */
    private void handleLatestContacts(QueryChangeResponse response, int code) {
        long logId = response.getLogId();
        // A reply whose seq does not complete a request tracked by ConversationLogic is dropped
        // entirely, including its pinned data.
        if (ConversationLogic.getInstance().completeRequest(response.seq)) {
            final QueryLatestContactsResponse latest = new QueryLatestContactsResponse(response);
            // Pinned data is only added to here. It is applied and cleared when the last page
            // arrives.
            if (!response.getTopChats().isEmpty()) {
                topInfoAll.addAll(response.getTopChats());
            }
            if (!response.getTopInfos().isEmpty()) {
                topInfoChanged.addAll(response.getTopInfos());
            }
            if (response.isTopChange()) {
                hasTopChange = true;
            }
            if (ConversationLogic.getInstance().getPage() == 0) {
                LoginLogger.log(LoginLogger.LogTypeEnum.getFirstPageNetwork, "[END]end of the first page net request");
                LoginLogger.log(LoginLogger.LogTypeEnum.getFirstPageLocalProcess, "[START] Start the first page data processing");
            }
            // Both branches save the same data and differ only in the first-page logging, UI event
            // and receive-end call. Each summary keeps just its first message for
            // saveLatestContacts, and the rest go to buildMessageIds with false. For example, a
            // summary with 3 messages saves 1 through the first path and 2 through the second.
            if (ConversationLogic.getInstance().getPage() == 0) {
                final List<ChatIdentity> summaries = new ArrayList<ChatIdentity>();
                List<ChatMessage> messages = new ArrayList<ChatMessage>();
                for (ChatIdentity chatSummary : latest.chatSummaries) {
                    final ChatIdentity summary = chatSummary.copyWithoutMessages();
                    if (!chatSummary.messages.isEmpty()) {
                        summary.messages.add(chatSummary.messages.get(0));
                        if (chatSummary.messages.size() > 1) {
                            messages.addAll(chatSummary.messages.subList(1, chatSummary.messages.size()));
                        }
                    }
                    summaries.add(summary);
                }
                saveLatestContacts(summaries);
                LoginLogger.log(LoginLogger.LogTypeEnum.getFirstPageLocalProcess,
                        "[END] End of the first page data processing");
                LoginLogger.log(LoginLogger.LogTypeEnum.getFirstPageUI, "[START] Start first page data UI refreshing");
                UIEvent.getInstance().sendWithArg(53, 1);
                ConversationStatusUpdateLogic.getInstance().endReceiveMsg(logId);
                LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts,
                        "[start other msg SIZE]" + messages.size());
                NotificationLogic.getInstance().buildMessageIds(messages, false);
                LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts,
                        "[end other msg SIZE]" + messages.size());
            } else {
                final List<ChatIdentity> summaries = new ArrayList<ChatIdentity>();
                List<ChatMessage> messages = new ArrayList<ChatMessage>();
                for (ChatIdentity chatSummary : latest.chatSummaries) {
                    final ChatIdentity summary = chatSummary.copyWithoutMessages();
                    if (!chatSummary.messages.isEmpty()) {
                        summary.messages.add(chatSummary.messages.get(0));
                        if (chatSummary.messages.size() > 1) {
                            messages.addAll(chatSummary.messages.subList(1, chatSummary.messages.size()));
                        }
                    }
                    summaries.add(summary);
                }
                saveLatestContacts(summaries);
                NotificationLogic.getInstance().buildMessageIds(messages, false);
            }
            // Code 200, or everything already loaded, ends the pull: pinned data is applied, the
            // timestamp saved and the login trace closed. A 210 reply requests the next page
            // instead.
            if (code == 200 || ConversationLogic.getInstance().isAllLoaded()) {
                // 如果返回200 则表示拉取加载结束 否则代表拉取不完 继续拉取
                logTopChanges(response);
                handleTopInfo();
                LogUtil.d("IncrementalUpdateLogic", "finishGetLatestContacts ---> saveTimestamp : " + response.getTimestamp());
                saveTimestamp(QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_LATEST_CONTACTS,
                        response.getTimestamp());
                UIEvent.getInstance().send(4376);
                LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts,
                        "[END]get_latest_contacts end "+ logId);
                // close log
                LoginLogger.stageInit = true;
                LoginLogger.endLogin(logId);
                NetManager.getInstance().onTimeoutHandled();
            } else {
                // The next page goes out under the same log id. Pinned data stays held until the
                // final page.
                ConversationLogic.getInstance().sendLatestContactsRequest(logId);
                UIEvent.getInstance().send(53);
            }
        }
    }

    /**
     * 保存最新联系人
     */
    private void saveLatestContacts(List<ChatIdentity> chatSummaries) {
        final List<ChatMessage> messages = new ArrayList<ChatMessage>();
        final List<Topic> topics = new ArrayList<Topic>();
        final List<Group> groups = new ArrayList<Group>();
        final List<Friend> friends = new ArrayList<Friend>();
        final List<ConversationItem> latestConversations = new ArrayList<ConversationItem>();
        if (chatSummaries != null) {
            LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts,
                    "[start ChatLatest SIZE]" + chatSummaries.size());
            final List<Conversation> conversations = ChatCache.getInstance().getChatsFor(chatSummaries);
            for (int i = 0; i < chatSummaries.size(); i++) {
                ChatIdentity chatSummary = chatSummaries.get(i);
                switch (chatSummary.type) {
                    case 1: // 单聊
                    case 4:
                        final Friend friend = ContactManager.getInstance().getFriend(chatSummary.chatId);
                        // The friend's read position only moves forward. It is saved only when the
                        // server's lastReadSubmit is greater than the local one.
                        if (friend != null && friend.msgReadSubmit < chatSummary.lastReadSubmit) {
                            friend.msgReadSubmit = chatSummary.lastReadSubmit;
                            friend.msgReadId = chatSummary.lastRead;
                            friends.add(friend);
                        }
                        break;
                    case 2: // 群
                        final Group group = GroupLogic.getInstance().getGroup(chatSummary.chatId);
                        // This continue applies to the for loop, not the switch, so a third-scheme
                        // group is skipped completely: no messages, no conversation index, no read
                        // update.
                        if (group != null && group.isThirdScheme()) {
                            continue;
                        }
                        // A missing group gets no read update, but its messages and conversation
                        // index are still handled below.
                        if (group != null && group.msgReadSbmi < chatSummary.lastReadSubmit) {
                            group.msgReadSbmi = chatSummary.lastReadSubmit;
                            group.msgReadId = chatSummary.lastRead;
                            groups.add(group);
                        }
                        break;
                    case 6:// 讨论组
                        final Topic topic = TopicLogic.getInstance().getTopicFromDb(chatSummary.chatId);
                        // Corp topics are skipped completely in the same way as third-scheme
                        // groups.
                        if (topic != null && topic.isCorpTopic()) {
                            continue;
                        }
                        if (topic != null && topic.msgReadSubmit < chatSummary.lastReadSubmit) {
                            topic.msgReadSubmit = chatSummary.lastReadSubmit;
                            topic.msgReadId = chatSummary.lastRead;
                            topics.add(topic);
                        }
                        break;
                }
                // 1. 拼装消息数据
                messages.addAll(chatSummary.messages);
                // 2. 拼装会话索引数据
                Conversation con = conversations.get(i);
                // A null conversation means there is no local entry to index. The summary's
                // messages are still added above, and only a warning is logged.
                if (con != null) {
                    final ConversationItem item = new ConversationItem();
                    item.id = con.getId();
                    item.chatId = con.getChatId();
                    item.chatType = con.getType();
                    // The unread data is taken from the server when it has received past the local
                    // last message id, or when the local read point (last id minus unread count)
                    // is behind the server's lastRead. For example, with local id 100, 5 unread,
                    // lastRecv 100 and lastRead 97: 100 < 100 is false, but 95 < 97 is true, so it
                    // updates.
                    if (con.getsMsgId2() < chatSummary.lastRecv || con.getsMsgId2() - con.getUnreadCount() < chatSummary.lastRead) {
                        item.count = chatSummary.unreadCount;
                        item.isReceipt = chatSummary.isReceipt;
                        // Empty strings and the literal text "null" are both stored as an empty id
                        // list.
                        item.receiptMsgIds = !TextUtils.isEmpty(chatSummary.receiptMsgIds)  && !"null".equals(chatSummary.receiptMsgIds)? chatSummary.receiptMsgIds : "";
                        item.isGroupAt = chatSummary.isGroupAt;
                        item.groupAtMsgIds = !TextUtils.isEmpty(chatSummary.groupAtMsgIds) && !"null".equals(chatSummary.groupAtMsgIds) ? chatSummary.groupAtMsgIds : "";

                        item.isFollowMe = chatSummary.isFollowMe;
                        item.followMsgIds = !TextUtils.isEmpty(chatSummary.followMsgIds) && !"null".equals(chatSummary.followMsgIds) ? chatSummary.followMsgIds : "";
                        latestConversations.add(item);
                    } else {
                        LogUtil.w("IncrementalUpdateLogic", "latestConversations.add failed conversation.getsMsgId2():"
                                + con.getsMsgId2() + " chatLatest.lastRecv:" + chatSummary.lastRecv);
                    }
                }else{
                    LogUtil.w("IncrementalUpdateLogic", "latestConversations.add failed conversation is null. " +
                            " chatLatest.lastRecv:" + chatSummary.lastRecv +
                            " chatLatest.unreadCount:" + chatSummary.unreadCount
                    );
                }
            }
            LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts,
                    "[end ChatLatest SIZE]");
        }
        LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts,
                "[start msg SIZE]" + messages.size());
        // The first messages of each summary are stored with the flag true. The extra messages
        // from handleLatestContacts use false.
        NotificationLogic.getInstance().buildMessageIds(messages, true); // 本地化消息
        LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts, "[end msg SIZE]");
        LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts,
                "[start conversation SIZE]" + latestConversations.size());
        // The assistant refresh and UI event happen only when at least one conversation index was
        // built.
        if (latestConversations.size() > 0) {
            saveConversations(latestConversations); // 存储会话索引
            ConversationLogic.getInstance().refreshAssistantMessage();
            UIEvent.getInstance().send(53);
        }
        LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts, "[end conversation SIZE]");
        LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts,
                "[start contact SIZE]" + " groups:" + groups.size() + " topics:" + topics.size() + " friends:" + friends.size());
        // Read-position updates are written per type, in batches, after all summaries are
        // processed.
        if (!groups.isEmpty()) {
            GroupLogic.getInstance().saveGroups(groups);
        }
        if (!topics.isEmpty()) {
            TopicLogic.getInstance().isTopicListSaved(topics);
        }
        if (!friends.isEmpty()) {
            ContactManager.getInstance().saveFriends(friends);
        }
        LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts, "[end contact SIZE]");
    }

    /**
     * 保存会话列表 查询多条返回数据在服务返回后批量集中写
     */
    private void saveConversations(@NonNull List<ConversationItem> conversations) {
        final List<ConversationDbUtil> builders = new ArrayList<ConversationDbUtil>();
        for (ConversationItem conversation : conversations) {
            final ConversationDbUtil builder = ConversationDbUtil.create();
            builder.getValue().setId(conversation.id);
            builder.getValue().setChatId(conversation.chatId);
            builder.getValue().setType(conversation.chatType);
            if (conversation.count == 0) {
                builder.withUnreadCount(0)
                        .withMsgGroupatUnread(0)
                        .withMsgGroupatUnreadIds("")
                        .withMsgReceiptUnread(0)
                        .withMsgReceiptUnreadIds("")
                        .withIsFollowMe(false)
                        .withFollowMsgIds("");
            } else {
                builder.withUnreadCount(conversation.count);
                if (conversation.isGroupAt) {
                    builder.withMsgGroupatUnread(1)
                            .withMsgGroupatUnreadIds(conversation.groupAtMsgIds);
                }
                if (conversation.isReceipt) {
                    builder.withMsgReceiptUnread(1)
                            .withMsgReceiptUnreadIds(conversation.receiptMsgIds);
                }
                if (conversation.isFollowMe) {
                    builder.withIsFollowMe(true)
                            .withFollowMsgIds(conversation.followMsgIds);
                }
            }
            builders.add(builder);
        }
        // All conversation rows are written in a single batch call.
        ConversationDBUtil.getInstance().batchSaveBuilders(builders);
    }

    /**
     * 处理置顶信息
     */
    private void handleTopInfo() {
        LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts,
                "[start TOPINFO] size: " + (topInfoAll.size() + topInfoChanged.size()));
        if (topInfoChanged.isEmpty() && topInfoAll.isEmpty() && hasTopChange) {
            clearAllTopInfo(true);
        } else if (!topInfoAll.isEmpty()) {
            clearAllTopInfo(false);
            for (ChatTopInfo info : topInfoAll) {
                ConversationTopLogic.getInstance().processTopInfo(info);
            }
        } else {
            for (ChatTopInfo info : topInfoChanged) {
                ConversationTopLogic.getInstance().processTopInfo(info);
            }
        }
        topInfoAll.clear();
        topInfoChanged.clear();
        hasTopChange = false;
        LoginLogger.log(LoginLogger.LogTypeEnum.getLatestContacts, "[end TOPINFO]");
    }

    /**
     * 记录置顶日志
     */
    private void logTopChanges(QueryChangeResponse response) {
        final StringBuilder builder = new StringBuilder();
        builder
                .append("topChange=")
                .append(hasTopChange).append(";");
        builder.append("status=")
                .append(response.code).append(";");
        builder
                .append("page=")
                .append(ConversationLogic.getInstance().getPage()).append(";");
        if (!topInfoChanged.isEmpty()) {
            builder.append("\nchange==> ");
            for (ChatTopInfo topInfo : topInfoChanged) {
                builder.append(topInfo).append(";");
            }
        }
        if (!topInfoAll.isEmpty()) {
            builder.append("\nall==> ");
            for (ChatTopInfo topInfo : topInfoAll) {
                builder.append(topInfo).append(";");
            }
        }
        LogUtil.w("IncrementalUpdateLogic", builder.toString());
    }

    /**
     * 更新置顶状态
     */
    @WorkerThread
    private void clearAllTopInfo(boolean includeTimestamp) {
        ContentValues cv = new ContentValues();
        cv.put("is_top", 0);
        if (includeTimestamp) {
            cv.put("top_timestamp", 0);
        }
        LogUtil.v("IncrementalUpdateLogic", "clearAllTopInfo=" +
                ConversationDBUtil.getInstance().markAsTop(cv));
    }

    /**
     * Returns how many unknown ids were requested, or 0 when none are pending.
     */
    int processPendingFriends(long logId) {
        return syncFriendsByIds(pendingFriendIds, logId);
    }

    /**
     * Saves the friend timestamp held from the last successful friend reply.
     */
    private void notifyFriendChanges() {
        //保存时间戳
        saveTimestamp(QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_FRIENDS, timestampHolder.friendTimestamp);
    }

    /**
     * 好友拉取处理完成
     */
    void onFriendPageDone(int listSize) {
        if (pendingFriendIds.size() > 0 && listSize == pendingFriendIds.size()) {
            pendingFriendIds.clear();
            //保存时间戳
            saveTimestamp(QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_FRIENDS, timestampHolder.friendTimestamp);
        }
    }


    /**
     * 多列表全部更新
     */
    private void replaceAllFriends(List<Object> changedFriends) {
        final int count = changedFriends != null ? changedFriends.size() : 0;
        LogUtil.d("IncrementalUpdateLogic", "replaceAllFriends list mode size: " + count);
        LoginLogger.log(LoginLogger.LogTypeEnum.getFriend, "list mode size: " + count);
        // mergeFriends reads the old rows, so it runs before the table is cleared.
        final List<Friend> merged = count > 0 ? mergeFriends(changedFriends) : null;
        // 1.清理好友表
        FriendsDBUtil.getInstance().clearAll();
        // The memory cache is cleared together with the table so neither keeps friends missing
        // from the new list.
        FriendCache.getInstance().clear();
        // 2.缓存好友列表; mergeFriends may return null, in which case nothing is written after the clear.
        if (merged != null) {
            FriendsDBUtil.getInstance().replaceAll(merged);
        }
        // Change listeners are notified even when nothing was written after the clear.
        FriendsDBUtil.getInstance().notifyChanged();
    }

    /**
     * Each server friend goes into the result. When a local row with the same imId exists, the
     * server's values are merged into the local row and that row takes the server entry's place,
     * so local-only fields survive. Server friends with no local row are kept as they came, with a
     * negative teamId set to 0.
     */
    private List<Friend> mergeFriends(List<Object> changedFriends) {
        long[] ids = new long[changedFriends.size()];
        // 获取好友列表imId
        for (int i = 0; i < changedFriends.size(); i++) {
            // Every item must be a Friend; the ids are collected for one database query.
            ids[i] = ((Friend) changedFriends.get(i)).imId;
        }
        // 通过好友列表imId从本地db获取好友不为空，则和服务本地字段merge
        final List<Friend> friends = FriendsDBUtil.getInstance().getFriendsByIds(ids);
        final List<Friend> merged = new ArrayList<Friend>();
        for (Friend server : (List<Friend>) (List) changedFriends) {
            merged.add(server);
            label:
            if (friends != null && friends.size() > 0) {
                for (Friend local : friends) {
                    if (local.imId == server.imId) {
                        // 字段merge 服务字段为空则取本地字段
                        local.nickname = server.nickname == null ? local.nickname : server.nickname;
                        // A null text field or a negative number from the server means "not sent"
                        // and keeps the local value.
                        local.personalComment = server.personalComment == null ? local.personalComment : server.personalComment;
                        local.avatar = server.avatar == null ? local.avatar : server.avatar;
                        local.teamId = server.teamId < 0 ? local.teamId : server.teamId;
                        local.extraFlag = server.extraFlag < 0 ? local.extraFlag : server.extraFlag;
                        // The server's text flag maps "0" to false and "1" to true. Null or any
                        // other value leaves the local name-choice flag as it is.
                        if (server.baiduId != null) {
                            if ("0".equals(server.baiduId)) {
                                local.useBaiduName = false; // false
                            } else if ("1".equals(server.baiduId)) {
                                local.useBaiduName = true; // true
                            }
                        }
                        local.timestamp = server.timestamp;
                        local.setFriendStatus(server.getFriendStatus() < 0 ? local.getFriendStatus() : server.getFriendStatus());
                        // The matched local row is removed so later server items don't scan it.
                        // The break right after it is needed because the list being iterated has
                        // just changed.
                        friends.remove(local);
                        // The server entry was added last, so swapping it for the merged local row
                        // keeps the result in the server's order.
                        merged.remove(server);
                        merged.add(local);
                        break label;
                    }
                }
            }
            // This changes the server object. It matters only when no local match replaced it in
            // the result.
            if (server.teamId < 0) {
                server.teamId = 0;
            }
        }
        return merged;
    }

    private void updateChangedFriends(List<Object> changedFriends) {
        final int count = changedFriends != null ? changedFriends.size() : 0;
        LogUtil.d("IncrementalUpdateLogic", "updateChangedFriends change list size: " + count);
        LoginLogger.log(LoginLogger.LogTypeEnum.getFriend, "change list size: " + count);
        // A null or empty change list writes nothing.
        if (changedFriends != null && !changedFriends.isEmpty()) {
            final List<Friend> merged = mergeFriends(changedFriends);
            if (merged != null) {
                FriendsDBUtil.getInstance().replaceAll(merged);
            }
        }
    }

    private void deleteFriends(List<Long> deletedFriends) {
        final int count = deletedFriends != null ? deletedFriends.size() : 0;
        LogUtil.d("IncrementalUpdateLogic", "deleteFriends delete list: " + count);
        LoginLogger.log(LoginLogger.LogTypeEnum.getFriend, "delete list size: " + count);
        // Deletion is handed to ContactManager only when the list has entries.
        if (deletedFriends != null && !deletedFriends.isEmpty()) {
            ContactManager.getInstance().deleteFriends(deletedFriends);
        }
    }

    /**
     * Each unknown id becomes a Friend object built from that id alone and is sent in one request
     * under the given log id.
     */
    private int syncFriendsByIds(List<Long> unknowns, long logId) {
        if (unknowns != null && unknowns.size() > 0) {
            final List<Friend> unknownFriends = new ArrayList<Friend>();
            for (long item : unknowns) {
                unknownFriends.add(new Friend(item));
            }
            ContactLogic.getInstance().requestFirstFriends(unknownFriends, logId);
            return unknowns.size();
        }
        return 0;
    }

    /**
     * 保存时间戳
     */
    void saveTimestamp(QueryChangeResponse.E_LIST_CHANGE_TYPE type, long timestamp) {
        // The key is the class's simple name plus the enum constant name, for example
        // "IncrementalUpdateLogic" followed by "E_LIST_CHANGE_TYPE_FRIENDS", so each list type
        // keeps its own stored value.
        PreferenceUtil.putUserLong(IncrementalUpdateLogic.class.getSimpleName() + type.name(), timestamp);
    }

    public long getTimestamp(QueryChangeResponse.E_LIST_CHANGE_TYPE type) {
        // Returns 0 when no timestamp has been saved for this type, for example after a fresh
        // login.
        return PreferenceUtil.getUserLong(IncrementalUpdateLogic.class.getSimpleName() + type.name(), 0L);
    }


    boolean checkLogTimestamp(long logId) {
        // Asks the cache manager whether group slot 6 needs a refresh. If it does, the shared
        // refresher resends the group list under this log id.
        return CacheManager.getInstance().needRefreshCache(6, obtainLogIdRefresher(logId), ServerTimeLogic.getInstance().getServerTime());
    }

    private LogIdRefresher obtainLogIdRefresher(long logId) {
        // Built lazily once and then reused. Only the log id changes between calls.
        if (logIdRefresher == null) {
            logIdRefresher = new LogIdRefresher();
        }
        logIdRefresher.setLogId(logId);
        return logIdRefresher;
    }

    /**
     * When the cache manager asks for a refresh, it sends a new group-list command tagged with the
     * last log id it was given.
     */
    class LogIdRefresher implements RefreshListener {
        private long logId;

        void setLogId(long logId) {
            this.logId = logId;
        }

        @Override
        public void refresh() {
            GroupListCommand listCommand = new GroupListCommand();
            listCommand.setLogId(logId);
            NetManager.getInstance().sendCommand(listCommand);
        }
    }

    /**
     * One conversation's index update, built in saveLatestContacts and turned into a database
     * builder in saveConversations. A count of 0 means every unread marker is cleared.
     */
    class ConversationItem {
        long id;
        long chatId;
        int chatType;
        int count;
        boolean isReceipt;
        String receiptMsgIds;
        boolean isGroupAt;
        String groupAtMsgIds;

        boolean isFollowMe;
        String followMsgIds;
    }

    /**
     * Mutable holder for the friend timestamp. It stays 0 until a successful friend reply arrives.
     */
    public static class TimestampHolder {
        long friendTimestamp = 0;
    }
}
