/*
 * Keeps the local database's member list for each group in line with the server, and carries out
 * member and manager changes. A sync starts with getGroupMember at page 0, which marks every
 * loading group as cancelled. Paged id responses with code 210 request the next page until code
 * 200 ends the list. applyMemberDiff then writes added and removed members, and prepareMemberQuery
 * sends contact-detail batches through sendContactBatch; each ContactQueryResponse saves its
 * contacts and sends the next batch until the count is reached, then stores the group's
 * timestamps. Per-group progress lives in GroupMemberParam objects keyed by group id, and one
 * main-thread handler message is the shared 5 s timeout for whichever step was sent last.
 */
package com.baidu.hi.logic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.GroupAddManagerCommand;
import com.baidu.hi.bean.command.GroupAddMemberCommand;
import com.baidu.hi.bean.command.GroupCommand;
import com.baidu.hi.bean.command.GroupDeleteManagerCommand;
import com.baidu.hi.bean.command.GroupDeleteMemberCommand;
import com.baidu.hi.bean.command.GroupGetMemberCommand;
import com.baidu.hi.bean.command.GroupGetMonickerCommand;
import com.baidu.hi.bean.command.GroupSetCard2Command;
import com.baidu.hi.bean.event.PersonalDataEditTimeoutEvent;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.bean.response.GroupAddManagerNotifyResponse;
import com.baidu.hi.bean.response.GroupAddMemberResponse;
import com.baidu.hi.bean.response.GroupDeleteManagerNotifyResponse;
import com.baidu.hi.bean.response.GroupMemberIdsResponse;
import com.baidu.hi.bean.response.GroupMemberListResponse;
import com.baidu.hi.bean.response.PassThroughResponse;
import com.baidu.hi.bean.response.GroupDeleteManagerResponse;
import com.baidu.hi.bean.response.GroupDeleteMemberResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.group.card.GroupCard;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CollectionUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * For specific group members function, such as sync members from server, query nickname etc.
 */
public class GroupMemberLogic implements CommandReceiver {

    private static final String TAG = "GroupMemberLogic";

    /**
     * Set once in getInstance; volatile so the double-checked read sees a fully built object.
     */
    private static volatile GroupMemberLogic instance;

    /**
     * Sync state per group id, created by getGroupMember and not removed anywhere in this class;
     * refreshAllGroupMembers and onResponse act only on groups already present.
     */
    private final LongSparseArray<GroupMemberParam> groupParams = new LongSparseArray<>();

    /**
     * Delete-member commands waiting for their response, keyed by command seq. Access synchronizes
     * on the array because deleteGroupMembers adds entries while a thread-pool task reads and
     * removes them.
     */
    final SparseArray<ProtocolCommand> pendingCommands = new SparseArray<>();

    /**
     * Runs on the main looper. Its only message, what 4115, is the delayed sync timeout posted by
     * scheduleTimeout, and the group id in msg.obj is passed on to UIEvent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 4115: // 获取群成员超时
                    UIEvent.getInstance().sendWithObject(4115, msg.obj);
                    break;
            }
            return false;
        }
    });

    private GroupMemberLogic() {
        // Do nothing.
    }

    /**
     * The lock is taken only while instance is still null, and the second check inside it stops
     * two threads from each building an object.
     */
    public static GroupMemberLogic getInstance() {
        if (instance == null) {
            synchronized (GroupMemberLogic.class) {
                if (instance == null) {
                    instance = new GroupMemberLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Progress of one group's sync. The two start counters grow with each get-member request and
     * each contact batch, and the cancelled fields hold their values at the moment of
     * cancellation. membersToQuery, queryPos and queryEnd form the cursor over contact batches,
     * while pendingMembers gathers ids across paged responses.
     */
    static class GroupMemberParam {
        long gid;
        int seqGetMemberStart = 0;
        int cancelledGetMemberSeq = 0;
        int seqContactQueryStart = 0;
        int cancelledContactQuerySeq = 0;
        int contactQuerySeq = 0;
        int filterType = 0;
        int groupTimestamp = 0;
        int pageIndex = 0;
        int memberTotal = 0;

        final List<Long> pendingMembers = new ArrayList<>();

        boolean isLoading = false;
        List<Long> membersToQuery = new ArrayList<>();
        int queryPos = 0;
        int queryEnd = 0;
    }

    /**
     * Clears the member list and contact cursor for a new run. The seq counters and cancel marks
     * are kept, so cancellation checks still compare against earlier values.
     */
    private void resetParam(GroupMemberParam param) {
        param.memberTotal = 0;
        param.membersToQuery.clear();
        param.queryPos = 0;
        param.pendingMembers.clear();
    }

    @Override
    public List<String> getKeys() {
        // Builds a new list on each call with the command and notify names of the member, manager
        // and contact-query commands whose responses onResponse handles.
        List<String> keys = new ArrayList<>();
        keys.add(GroupGetMemberCommand.commandKey());
        keys.add(GroupGetMonickerCommand.commandKey());
        keys.add(GroupAddManagerCommand.getCommandName());
        keys.add(GroupAddManagerCommand.getNotifyName());
        keys.add(GroupDeleteManagerCommand.getCommandName());
        keys.add(GroupDeleteManagerCommand.getNotifyName());
        keys.add(GroupDeleteMemberCommand.commandKey());
        keys.add(GroupAddMemberCommand.getCommandName());
        keys.add(ContactQueryCommand.getCommandName());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
        // Only set-card and the two manager commands are handled. Both manager commands raise the
        // same event 66039, and other command types produce nothing.
        if (command instanceof GroupSetCard2Command) { // 群成员设置名片超时
            HiApplication.getInstance().postBusEvent(new PersonalDataEditTimeoutEvent());
        } else if (command instanceof GroupDeleteManagerCommand) {
            UIEvent.getInstance().send(66039);
        } else if (command instanceof GroupAddManagerCommand) {
            UIEvent.getInstance().send(66039);
        }
    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        // Only group-class responses enter this branch; ContactQueryResponse is matched in the
        // else branch at the end.
        if ("group".equals(response.superCommand)) {
            if (response instanceof GroupMemberIdsResponse && null != command) {
                GroupGetMemberCommand cmd = (GroupGetMemberCommand) command;
                // The command's group id selects the sync state, and a response for a group with
                // no state is ignored.
                GroupMemberParam param = groupParams.get(cmd.gid, null);

                if (param == null) {
                    return;
                }

                // Drops the response when no get-member request has been sent since the cancel
                // mark, and clears isLoading. Example: cancelled at 3 with seqGetMemberStart still
                // 3, the response is dropped; once a new request raises it to 4, it is handled.
                if (param.cancelledGetMemberSeq != 0 && param.seqGetMemberStart <= param.cancelledGetMemberSeq) {
                    param.isLoading = false;
                    LogUtil.D(TAG, "group " + param.gid + " has cancelled at seqGetMemberStart " + param.seqGetMemberStart);
                    return;
                }

                // getGroupMember zeroes groupTimestamp before each page request, so this records
                // the timestamp from the latest page. It is written to the group only when the
                // contact query finishes.
                if ((response.code == 210 || response.code == 200)
                        && param.groupTimestamp == 0) {
                    param.groupTimestamp = ((GroupMemberIdsResponse) response).group.memberTimestamp;
                }

                switch (response.code) {
                    // 获得最新群成员列表，检查群成员信息
                    case 200:
                        LogUtil.D(TAG, "group " + param.gid + " new_timestamp: " + param.groupTimestamp);
                        // Final page. Its ids join those of earlier pages, then the DB member list
                        // is diffed and the contact query is prepared from the full list.
                        param.pendingMembers.addAll(((GroupMemberIdsResponse) response).group.memberIdList);
                        applyMemberDiff(param);
                        prepareMemberQuery(param);
                        break;
                    // 最新群成员列表分批回来
                    case 210:
                        param.pendingMembers.addAll(((GroupMemberIdsResponse) response).group.memberIdList);
                        // The pre-increment requests the next page. A non-zero pageIndex makes
                        // getGroupMember keep pendingMembers and skip cancellation.
                        getGroupMember(param.gid, ++param.pageIndex, param.filterType);
                        break;
                    // 本地timestamp已是最新
                    case 220:
                        LogUtil.I(TAG, "group " + param.gid + " local timestamp is newest");
                        // Nothing to fetch, so the finish event is sent and the shared timeout is
                        // removed.
                        UIEvent.getInstance().sendLongWithArg(4121, param.gid, 1);
                        cancelTimeout();
                        break;
                    default:
                        LogUtil.i(TAG, "data::StatusCode.default");
                        // Any other code ends the sync with event 4115; the group's state is left
                        // as it is.
                        UIEvent.getInstance().send(4115);
                        cancelTimeout();
                        break;
                }
            } else if (response instanceof GroupMemberListResponse) {
                switch (response.code) {
                    case 200:
                        // Each returned member is tagged with the command's group id. An existing
                        // row is updated from the received member under the stored row's id, and
                        // an unknown member is inserted.
                        if (null != command) {
                            GroupGetMonickerCommand cmd = (GroupGetMonickerCommand) command;
                            List<GroupMember> groupMembers = ((GroupMemberListResponse) response).memberList;
                            long groupId = cmd.gid;
                            LogUtil.i(TAG, "onReceivedMessage():get_monicker:.size::" + groupMembers.size());
                            for (GroupMember member : groupMembers) {
                                member.groupId = groupId;
                                GroupMember friends = GroupMemberDBUtil.getInstance().getMember(groupId, member.id);
                                if (friends != null) {
                                    friends.extraInfo = member.extraInfo;
                                    GroupMemberDBUtil.getInstance().update(member, friends.id);
                                    LogUtil.i(TAG, "tempFriends:if::" + member.toString());
                                } else {
                                    GroupMemberDBUtil.getInstance().insertValue(member);
                                    LogUtil.i(TAG, "tempFriends:else::" + member.toString());
                                }
                            }
                        }
                        break;
                    default:
                        // Any non-200 code sends event 4115; a 200 without a command writes
                        // nothing.
                        UIEvent.getInstance().send(4115);
                        break;
                }
            } else if (response instanceof PassThroughResponse) {
                PassThroughResponse res = (PassThroughResponse) response;
                // The raw response code is sent as the event object.
                UIEvent.getInstance().sendWithObject(66036, res.code);
            } else if (response instanceof GroupAddManagerNotifyResponse) {
                // Only successful notifications change the DB, and addManager does the write on
                // the thread pool.
                if (response.code == 200) {
                    addManager((GroupAddManagerNotifyResponse) response);
                }
            } else if (response instanceof GroupDeleteManagerResponse) {
                GroupDeleteManagerResponse res = (GroupDeleteManagerResponse) response;
                UIEvent.getInstance().sendWithObject(66037, res.code);
            } else if (response instanceof GroupDeleteManagerNotifyResponse) {
                if (response.code == 200) {
                    deleteManager((GroupDeleteManagerNotifyResponse) response);
                }
            } else if (response instanceof GroupDeleteMemberResponse) {
                // On success the members are removed locally through the pending command. A 401
                // only raises its own event, and other codes do nothing.
                if (((GroupDeleteMemberResponse) response).code == 200) {
                    UIEvent.getInstance().send(12322);
                    deleteMember(response);
                } else if (response.code == 401) {
                    UIEvent.getInstance().send(12323);
                }
            } else if (response instanceof GroupAddMemberResponse && null != command) {
                GroupAddMemberCommand cmd = (GroupAddMemberCommand) command;
                GroupAddMemberResponse res = (GroupAddMemberResponse) response;
                if (response.code == 200) {
                    UIEvent.getInstance().send(66043);
                } else {
                    // The ids are copied into a new list. Names are joined only for ids found
                    // among friends: with ids [a, b] both known, the text is a's name, the comma
                    // string, then b's name. It is stored as a type-14 system message from the
                    // current user.
                    List<Long> friendIds = new ArrayList<>(res.memberIds);
                    if (cmd.gid > 0 && friendIds.size() > 0) {
                        StringBuilder displayMembers = new StringBuilder("");
                        for (int i = 0; i < friendIds.size(); i++) {
                            Friend friend = ContactManager.getInstance().getFriend(friendIds.get(i));
                            if (null != friend) {
                                displayMembers.append(friend.getShowName());
                                if (i != friendIds.size() - 1) {
                                    displayMembers.append(HiApplication.context.getString(R.string.topic_name_comma));
                                }
                            }
                        }
                        GroupLogic.getInstance()
                                  .saveSystemMessage(cmd.gid,
                                          AccountUtil.getInstance().getImid(),
                                          14, displayMembers.toString());
                    }
                    // With no ids, the code goes out with event 66044; otherwise the id list goes
                    // out with event 1056690.
                    if (friendIds.size() == 0) {
                        UIEvent.getInstance().sendWithObject(66044, response.code);
                    } else {
                        UIEvent.getInstance().sendWithObject(1056690, friendIds);
                    }
                }
            }
        } else if (response instanceof ContactQueryResponse) {
            ContactQueryResponse res = (ContactQueryResponse) response;
            // Contact responses carry no group id, so the group is found by the seq stored in
            // contactQuerySeq when the batch was sent.
            GroupMemberParam param = findParamBySeq(res.seq);
            if (param == null) {
                return;
            }
            LogUtil.D(TAG, "group " + param.gid + " contact query seqContactQueryStart " + param.seqContactQueryStart);
            // Same cancel rule as the get-member path, counted in batches: the response is dropped
            // unless a batch was sent after the mark.
            if (param.cancelledContactQuerySeq != 0 && param.seqContactQueryStart <= param.cancelledContactQuerySeq) {
                param.isLoading = false;
                LogUtil.D(TAG, "group " + param.gid + " has cancelled at contact query seqContactQuery " + param.seqContactQueryStart);
                return;
            }
            switch (response.code) {
                case 200:
                    int loadingType = -1;
                    // The type stored by sendContactBatch is taken out, so the map does not keep
                    // growing; without an entry, -1 is passed to saveFriends.
                    if (ContactLogic.getInstance().requestTypes.containsKey(res.seq)) {
                        loadingType = ContactLogic.getInstance().requestTypes.remove(res.seq);
                    }
                    List<Friend> tempFriends = res.contactSnapshots;
                    for (Friend i : tempFriends) {
                        // Each snapshot's displayName is rebuilt from its nickname through
                        // UtilPinyin before saving.
                        i.displayName = UtilPinyin.convert(i.getNickname());
                    }
                    // queryPos moves to the end of the batch asked for, whatever the number of
                    // snapshots returned. Example: 250 members and a batch size of 100 give 100
                    // and 200, both below 250, so more batches are sent; 250 ends the query.
                    param.queryPos = param.queryEnd;
                    // More batches remain: this batch is saved, event 4114 announces the partial
                    // result, and the next batch goes out with a fresh timeout.
                    if (param.queryPos < param.memberTotal) {
                        LogUtil.D(TAG, "group " + param.gid + " contact query contactQueryPos: " + param.queryPos);
                        FriendsDBUtil.getInstance().saveFriends(tempFriends, loadingType);
                        UIEvent.getInstance().sendWithObject(4114, param.gid);
                        sendContactBatch(param, getBatchSize());
                    } else {
                        LogUtil.D(TAG, "contact query finish");
                        FriendsDBUtil.getInstance().saveFriends(tempFriends, loadingType);
                        // Last batch. Only here does the group's memberTimestamp take the server
                        // value, so a sync stopped midway leaves the old timestamp;
                        // contactsTimestamp records the finish in wall-clock milliseconds.
                        Group group = GroupLogic.getInstance().getGroup(param.gid);
                        if (group != null) {
                            group.memberTimestamp = param.groupTimestamp;
                            group.contactsTimestamp = System.currentTimeMillis();
                            GroupDBUtil.getInstance().updateGroup(group);
                        }
                        UIEvent.getInstance().sendWithObject(4121, param.gid);
                        cancelTimeout();
                    }
                    break;
                // Other codes are ignored, so any pending timeout still fires event 4115.
                default:
                    break;
            }
        }
    }

    /**
     * Calc diff between local saved members and just got members, and apply diff to local DB immediately.
     * @param param operation parameters for the contact query.
     */
    private void applyMemberDiff(GroupMemberParam param) {
        // Works on the ids gathered from all pages. The "max" list from compareLists is added to
        // the DB and the "min" list is deleted.
        List<Long> tempMembers = param.pendingMembers;
        List<Long> filtMembers = GroupMemberDBUtil.getInstance().getFriendIds(param.gid);
        Map<String, List<Long>> memberChanged = CommonUtils.compareLists(tempMembers, filtMembers);
        List<Long> memberListToDB = memberChanged.get("max");
        List<Long> memberListOutDB = memberChanged.get("min");
        if (memberListToDB.size() > 0) {
            GroupMemberDBUtil.getInstance().addMembers(param.gid, memberListToDB);
        }
        if (memberListOutDB.size() > 0) {
            GroupMemberDBUtil.getInstance().deleteMembers(param.gid, memberListOutDB);
        }
        // Received ids plus stored ids, minus the removed ids. The HashSet below drops ids that
        // appear in both sources before the employee query.
        List<Long> tempFiltList = new ArrayList<>();
        tempFiltList.addAll(tempMembers);
        tempFiltList.addAll(filtMembers);
        tempFiltList.removeAll(memberListOutDB);
        CollectionUtil.removeAllOf(tempFiltList, memberListOutDB);
        // 去重
        Set tempFiltSet = new HashSet(tempFiltList);

        // An empty set sends no employee query.
        if (tempFiltSet.size() > 0) {
            EmployeeLogic.getInstance().queryEmployees(tempFiltSet, false, true);
        }
    }

    private int getBatchSize() {
        // Ids per contact query: 100 on Wi-Fi, 30 otherwise.
        return NetworkUtil.isWifiConnected() ? 100 : 30;
    }

    private void prepareMemberQuery(GroupMemberParam param) {
        // A null list returns without an event or a timeout cancel, so the timeout set by the last
        // page request ends the wait.
        List<Long> existingContactIds = GroupMemberDBUtil.getInstance().getExistingContactIds(param.gid);
        if (existingContactIds == null) {
            return;
        }

        // Only ids in compareLists' "max" list are queried; memberTotal is its size and marks
        // where the batch loop stops.
        Map<String, List<Long>> memberResult = CommonUtils.compareLists(param.pendingMembers, existingContactIds);
        List<Long> membersToQuery = memberResult.get("max");
        if (membersToQuery.size() > 0) {
            param.membersToQuery = membersToQuery;
            param.memberTotal = membersToQuery.size();
            sendContactBatch(param, getBatchSize());
        } else { // 无member变化，直接通知更新群成员
            UIEvent.getInstance().sendLongWithArg(4121, param.gid, 1);
            cancelTimeout();
        }
    }

    private GroupMemberParam findParamBySeq(int seq) {
        // Scans every group and returns the first whose last sent batch seq matches, or null when
        // none does, such as after a newer batch has replaced the seq.
        GroupMemberParam param = null;
        final int size = groupParams.size();
        for (int i = 0; i < size; i++) {
            GroupMemberParam p = groupParams.valueAt(i);
            if (p.contactQuerySeq == seq) {
                param = p;
                break;
            }
        }
        return param;
    }

    /**
     * Marks every group that has isLoading set by copying its current counters into the cancel
     * fields. The group being restarted is marked too, but its next request raises
     * seqGetMemberStart past the mark.
     */
    private void markLoadingCancelled() {
        final int size = groupParams.size();
        for (int i = 0; i < size; i++) {
            GroupMemberParam p = groupParams.valueAt(i);
            if (p.isLoading) {
                p.cancelledGetMemberSeq = p.seqGetMemberStart;
                p.cancelledContactQuerySeq = p.seqContactQueryStart;
            }
        }
    }

    private void sendContactBatch(GroupMemberParam param, int batchSize) {
        if (param == null) {
            return;
        }
        // end is start plus the smaller of the remaining ids and the batch size. Example: 250 ids,
        // queryPos 200 and batch 100 give 50 remaining and end 250; queryEnd keeps it for the
        // response to advance queryPos.
        int querySize = param.membersToQuery.size() - param.queryPos;
        int start = param.queryPos;
        int end = querySize < batchSize ? start + querySize : start + batchSize;
        param.queryEnd = end;
        List<Long> friendIds = new ArrayList<>();
        for (int i = start; i < end; i++) {
            friendIds.add(param.membersToQuery.get(i));
        }
        ProtocolCommand command = new ContactQueryCommand(friendIds, true);
        // The seq is stored before sending so findParamBySeq can match the response, and the batch
        // counter rises for the cancel check.
        param.contactQuerySeq = command.seq;
        param.seqContactQueryStart++;
        int seq = NetManager.getInstance().send(command);
        // Records request type 8 under the seq returned by send; the contact response removes it
        // and passes it to saveFriends.
        ContactLogic.getInstance().requestTypes.put(seq, 8);
        // Each batch restarts the 5 s wait.
        scheduleTimeout(param.gid);
    }

    private void scheduleTimeout(long gid) {
        // Any pending 4115 message is removed first, so only one timeout exists at a time: a
        // request for a newer group replaces an older group's timer.
        if (handler.hasMessages(4115)) {
            handler.removeMessages(4115);
        }
        Message msg = new Message();
        msg.what = 4115;
        msg.obj = gid;
        handler.sendMessageDelayed(msg, 5000);
    }

    private void cancelTimeout() {
        // Removes the timeout whichever group it was posted for.
        if (handler.hasMessages(4115)) {
            handler.removeMessages(4115);
        }
    }

    /**
     * Re-queries contact details for every member stored in the DB. It needs state from an earlier
     * getGroupMember; without it, it only logs and returns.
     */
    public void refreshAllGroupMembers(long gid) {
        LogUtil.D(TAG, "updateAllGroupMemberInfo");
        GroupMemberParam param = groupParams.get(gid, null);
        if (param == null) {
            LogUtil.D(TAG, "updateAllGroupMemberInfo -> GetGroupMemberParam is null");
            return;
        }
        resetParam(param);
        // The DB list becomes the cursor's source and memberTotal its end, after resetParam has
        // put queryPos back to 0.
        List<Long> friendIds = param.membersToQuery = GroupMemberDBUtil.getInstance().getFriendIds(gid);
        param.memberTotal = friendIds.size();
        sendContactBatch(param, getBatchSize());
    }

    /**
     * Sends one page request for the group's member ids, and returns false only when offline.
     */
    public boolean getGroupMember(long gid, int pageIndex, int filterType) {
        LogUtil.D(TAG, "getGroupMember");
        GroupMemberParam param = groupParams.get(gid, null);
        if (param == null) {
            param = new GroupMemberParam();
            groupParams.put(gid, param);
        }

        if (pageIndex == 0) { // 从第一页开始拉取，忽略之前所有正在进行的操作
            markLoadingCancelled();
            resetParam(param);
        }

        param.gid = gid;
        param.pageIndex = pageIndex;
        param.filterType = filterType;
        // Cleared for every page so the next id response supplies a fresh timestamp; isLoading
        // makes markLoadingCancelled include this group.
        param.groupTimestamp = 0;
        param.isLoading = true;

        // When offline, the state above is already updated, but nothing is sent and no timeout is
        // set.
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(HiApplication.context.getResources().getString(R.string.chat_net_fail));
            return false;
        }
        // With gid 0 no request is sent, yet the timeout is still scheduled and true is returned,
        // so event 4115 follows after 5 s.
        if (param.gid != 0) {
            param.seqGetMemberStart++;
            NetManager.getInstance().send(new GroupGetMemberCommand(param.gid, param.pageIndex, param.filterType));
        }
        scheduleTimeout(param.gid);
        return true;
    }

    /**
     * 根据群ID设置群主
     */
    void setGroupOwner(long gid, long imId) {
        GroupMemberDBUtil.getInstance().setOwner(gid, imId);
    }

    /**
     * Runs on the thread pool. It is skipped when gid is 0 or the id list is null or empty;
     * otherwise it writes the managers and sends event 4114.
     */
    void addManager(final GroupAddManagerNotifyResponse response) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "addManager");
                long gid = response.gid;
                if (gid != 0 && response.imids != null && !response.imids.isEmpty()) {
                    GroupMemberDBUtil.getInstance().addManagers(gid, response.imids);
                    UIEvent.getInstance().send(4114);
                }
            }
        });
    }

    /**
     * Same checks and event as addManager, removing the managers instead.
     */
    void deleteManager(final GroupDeleteManagerNotifyResponse response) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "deleteManager");
                long gid = response.gid;
                if (gid != 0 && response.imids != null && !response.imids.isEmpty()) {
                    GroupMemberDBUtil.getInstance().deleteManagers(gid, response.imids);
                    UIEvent.getInstance().send(4114);
                }
            }
        });
    }

    /**
     * Finds the delete command by the response seq under the lock, deletes its member ids from the
     * DB, then drops the entry. A response without a pending command does nothing.
     */
    private void deleteMember(final BaseResponse response) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "deleteMember");
                int seq = response.seq;
                final GroupDeleteMemberCommand command;
                synchronized (pendingCommands) {
                    command = (GroupDeleteMemberCommand) pendingCommands.get(seq);
                }
                if (command != null) {
                    List<Long> memberIds = command.memberIds;
                    if (memberIds != null) {
                        GroupMemberDBUtil.getInstance().deleteMembers(command.gid, memberIds);
                    }
                    synchronized (pendingCommands) {
                        pendingCommands.remove(seq);
                    }
                    UIEvent.getInstance().send(4114);
                }
            }
        });
    }

    /**
     * Sends an add-member command for the ids and returns it; the outcome arrives in onResponse's
     * GroupAddMemberResponse branch.
     */
    public GroupAddMemberCommand requestMemberNames(long gid, List<Long> friendIds) {
        GroupAddMemberCommand command = new GroupAddMemberCommand(gid, friendIds);
        NetManager.getInstance().send(command);
        return command;
    }

    /**
     * 删除群成员。
     */
    public boolean deleteGroupMembers(long gid, List<Long> memberIds) {
        // Returns false only when offline; a gid of 0 sends nothing but still returns true.
        LogUtil.i("GroupDeleteMember", "删除群成员");
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(HiApplication.context.getResources().getString(R.string.chat_net_fail));
            return false;
        }
        if (gid != 0) {
            ProtocolCommand command = new GroupDeleteMemberCommand(gid, memberIds);
            NetManager.getInstance().send(command);
            synchronized (pendingCommands) {
                // Stored by seq so deleteMember can find which ids to remove once the server
                // confirms.
                pendingCommands.append(command.seq, command);
            }
        }
        return true;
    }

    /**
     * 获取群成员在群里的显示名。
     *
     * @param gId 群imid
     * @param friendId 群成员imid
     * @return 群成员显示名
     */
    public String getMemberDisplayName(long gId, long friendId) {
        String displayName = null;
        UserAccount userAccount = AccountUtil.getInstance().getNowUser();
        // The current user's own name comes from the account. Other members use the group friend's
        // nickname, and null is returned when neither is found.
        if (userAccount != null && friendId == userAccount.imid) {
            displayName = userAccount.getDisplayName();
        } else {
            Friend friend = ContactManager.getInstance().getGroupFriend(friendId, gId);
            if (friend != null) {
                displayName = friend.getNickname();
            }
        }
        return displayName;
    }

    public String getGroupMemberName(long gId, long imId) {
        GroupCard groupCard = GroupMemberDBUtil.getInstance().getGroupCard(gId, imId);
        // Returns null when no card is stored for that member.
        return groupCard == null ? null : groupCard.name;
    }

    /**
     * 群成员修改昵称动作。5s超时，回调：PersonalDataEditTimeoutEvent。
     */
    public GroupSetCard2Command requestPersonalDataEdit(long gId, String newDisplayName) {
        GroupSetCard2Command command = new GroupSetCard2Command(gId, newDisplayName);
        command.setTimeout(5000);
        NetManager.getInstance().dispatchCommand(command, this);
        return command;
    }

    public boolean isGroupMemberFlagged(long groupId, long friendId) {
        GroupMember groupMember = GroupMemberDBUtil.getInstance().getMember(groupId, friendId);
        // An unknown member counts as not flagged; any identityType above 0 counts as flagged.
        return groupMember != null && groupMember.identityType > 0;
    }

    /**
     * 判断当前用户是否为群主。
     */
    public boolean isGroupOwner(long gid) {
        Group group = GroupLogic.getInstance().getGroup(gid);
        // Returns false when the group is not found locally.
        return group != null && group.ownerId == AccountUtil.getInstance().getImid();
    }

    /**
     * 添加群管理。
     */
    public GroupCommand requestAddManager(long gid, long friendId) {
        GroupCommand command = new GroupAddManagerCommand(gid, friendId);
        // If this 10 s timeout expires, onTimeout reports it with event 66039, the same event as
        // for the delete command.
        command.setTimeout(10000);
        NetManager.getInstance().dispatchCommand(command, this);
        return command;
    }

    /**
     * 删除群管理。
     */
    public GroupCommand requestDeleteManager(long gid, long friendId) {
        GroupCommand command = new GroupDeleteManagerCommand(gid, friendId);
        command.setTimeout(10000);
        NetManager.getInstance().dispatchCommand(command, this);
        return command;
    }

    /**
     * 根据群信息中的群主，更新数据库中的群主成员记录。
     * @param groupId 群id
     */
    public void ensureGroupOwner(final long groupId) {
        // Runs on the thread pool. Nothing happens when the group is unknown, has no positive
        // ownerId, or the owner is not a stored member. setOwner and event 66045 follow only when
        // the stored identityType is not already 2.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                Group group = GroupLogic.getInstance().getGroup(groupId);
                if (group == null || group.ownerId <= 0) {
                    return;
                }
                GroupMember owner = GroupMemberDBUtil.getInstance().getMember(groupId, group.ownerId);
                if (owner != null && owner.identityType != 2) {
                    LogUtil.d(TAG, "GroupMembers::ensureGroupOwner::friendId=" + group.ownerId);
                    GroupMemberDBUtil.getInstance().setOwner(groupId, group.ownerId);
                    UIEvent.getInstance().send(66045);
                }
            }
        });
    }
}
