/*
 * Keeps group data in step with the server: it sends group commands through NetManager, receives
 * the replies for the keys it registers, and in onResponse branches on the response type to update
 * the group database and cache, manager rows, system messages and UI events. Corporation ids and
 * watermarks for groups with validated=0 are fetched as JSON over HTTP, and the shared
 * corpIdsCallback stores them, reloads the cached list and signals the UI. Group creation and
 * transfer take two steps: the request details are stored on the singleton, a verify command is
 * sent, and its VerifyResponse sends the real command using those stored fields. Two sets of
 * sequence numbers decide how a reply is handled: groupInfoSeqs marks GroupInfoResponse replies
 * that also refresh the head and notify, and memberInfoSeqs marks GroupGetResponse replies that
 * only update the head.
 */
package com.baidu.hi.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.GroupCommand;
import com.baidu.hi.bean.command.GroupCreateCommand;
import com.baidu.hi.bean.command.GroupFindCommand;
import com.baidu.hi.bean.command.GroupGetCommand;
import com.baidu.hi.bean.command.GroupQueryCreateCommand;
import com.baidu.hi.bean.command.GroupQuitCommand;
import com.baidu.hi.bean.command.GroupSetCard2Command;
import com.baidu.hi.bean.command.GroupSetInfoCommand;
import com.baidu.hi.bean.command.GroupTransferCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.bean.event.PersonalDataEditTimeoutEvent;
import com.baidu.hi.bean.response.AckResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ErrorResponse;
import com.baidu.hi.bean.response.GroupCountResponse;
import com.baidu.hi.bean.response.GroupFinishResponse;
import com.baidu.hi.bean.response.GroupGetResponse;
import com.baidu.hi.bean.response.GroupIdResponse;
import com.baidu.hi.bean.response.GroupInfoResponse;
import com.baidu.hi.bean.response.GroupInnerInfoResponse;
import com.baidu.hi.bean.response.GroupSetInfoNotifyResponse;
import com.baidu.hi.bean.response.TextResponse;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.message.MessageListState;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.debug.XPLoginlogger;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.VerifyCodeDownloader;
import com.baidu.hi.widget.CustomDialogView;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组模块逻辑
 */
public class GroupLogic implements CommandReceiver {
    /**
     * Receives corporation data keyed by group id; each list holds the corp id at index 0 and the
     * watermark at index 1, the order that fetchCorpIdsFromNet builds them in.
     */
    public interface CorpIdsCallback {
        void onCorpIds(LongSparseArray<List<Integer>> corpCrops);
    }

    /**
     * Display names keyed by gid; an entry is written when a group info reply with code 200 is
     * handled and removed in dismissGroup and deleteGroup.
     */
    private static final LongSparseArray<String> groupNames = new LongSparseArray<>();
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private static volatile GroupLogic instance;
    /**
     * Pending create request: startCreateGroup writes groupName, groupDesc and inviteIds, and the
     * later create command and GroupIdResponse read them; a second startCreateGroup before the
     * first finishes replaces them.
     */
    private String groupName;
    private String groupDesc;
    private List<Long> inviteIds;

    // 群组信息请求的seq，收到对应响应时通知UI刷新
    private final HashSet<Integer> groupInfoSeqs = new HashSet<>();

    // 通过findGroupSeq发出的查找请求的seq，收到响应时只更新群头像
    private final HashSet<Integer> memberInfoSeqs = new HashSet<>();

    /**
     * Verify reply whose code the user still has to type; set when the server sends an image URL
     * instead of a code and cleared when a code arrives directly; showVerifyCodeDialog does
     * nothing while it is null.
     */
    VerifyResponse verifyResponse;

    /**
     * Passed as the last argument of GroupCreateCommand in sendCreateGroup.
     */
    private boolean needVerify;

    /**
     * Group and target of the pending transfer, both stored by transferGroup and read by
     * sendTransferGroup once the transfer's verify reply arrives.
     */
    private long transferGroupId;


    long transferTargetId;


    /**
     * Dialog built by showVerifyCodeDialog; its button callbacks read the typed code from it and
     * dismiss it.
     */
    CustomDialogView vCDialog;

    /**
     * Shared end of every corp id fetch. The ids and watermarks are saved before the list is
     * reloaded because reloadGroupList reads from the database; in the other order the cache would
     * hold the old values. UI event 65536 follows, then the login log record is closed.
     */
    private final CorpIdsCallback corpIdsCallback = new CorpIdsCallback() {
        @Override
        public void onCorpIds(LongSparseArray<List<Integer>> corpCrops) {
            saveCorpIds(corpCrops);
            getInstance().reloadGroupList();
            UIEvent.getInstance().send(65536);
            XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getGroupCorp, "end");
            XPLoginlogger.staffInfoDone = true;
            XPLoginlogger.reportAndClear("xploginlog");
        }
    };

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private GroupLogic() {
    }

    public static GroupLogic getInstance() {
        // The first check skips the lock once the instance exists; the second check, made under
        // the lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (GroupLogic.class) {
                if (instance == null) {
                    instance = new GroupLogic();
                }
            }
        }

        return instance;
    }

    /**
     * 从网络更新所有群的企业id
     */
    void refreshGroupCorpIds() {
        LogUtil.d("GroupLogic", "XPLogin::updateGroupCordIds");
        // getUnvalidatedGroupIds returns null when no group has validated=0, and updateCorpIds
        // then returns without sending a request.
        updateCorpIds(getUnvalidatedGroupIds());
    }

    /**
     * Resets every corp id in the database, rebuilds the cached list, notifies the UI and stamps
     * timestamp type 22 with the current server time, the same stamp a finished HTTP fetch writes.
     */
    void cleanGroupCorpIds() {
        LogUtil.i("GroupLogic", "cleanGroupCordIds::");
        GroupDBUtil.getInstance().resetCorpIds();
        getInstance().reloadGroupList();
        UIEvent.getInstance().send(65536);
        CacheManager.getInstance().updateTimestamp(22, XPLoginLogic.getInstance().getGroupCorpListener(), ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * Replaces the cached list with all groups that have validated=0, ordered by scheme and then
     * order_name, so dismissed or deleted groups (validated=1) drop out.
     */
    public void reloadGroupList() {
        // read and put under the cache's lock, as GroupDBUtil.updateScheme stores and puts a
        // group's scheme: a list read before the scheme was stored is not put over it
        synchronized (GroupCache.getInstance()) {
            GroupCache.getInstance().putGroups(listGroupsForSort());
        }
    }

    /**
     * gid对应的群是否需要刷新数据
     * @param gid
     */
    void checkGroupTimestamp(long gid) {
        LoginLogger.log(LoginLogger.LogTypeEnum.getGroup, "[START]begin getGroup " + gid);
        // 检查日志状态，未过期刷新联系人
        if (!IncrementalUpdateLogic.getInstance().checkLogTimestamp(gid)) {
            // 日志过期，立刻从服务器获取
            TimestampLogic.getInstance().onDataReceived(TimestampLogic.GetType.GROUP, gid, true);
        }
    }

    /**
     * Takes effect only for a gid that getGroupCached can load, and an unknown gid is ignored. The
     * whole group record is saved again with the new watermark.
     */
    private void updateWaterMark(long gid, int waterMark) {
        Group cached = getGroupCached(gid);
        if (cached != null) {
            cached.watermark = waterMark;
            GroupDBUtil.getInstance().saveGroupById(cached, cached.gid);
        }
    }

    void updateInnerGroup(long gid, int corpId) {
        // Negative ids are skipped, while zero still reaches the database.
        if (gid < 0) {
            return;
        }

        GroupDBUtil.getInstance().updateCorpId(gid, corpId);
    }

    void saveCorpIds(LongSparseArray<List<Integer>> corpCrops) {
        // A null or empty map returns early, so no database write is made.
        if (corpCrops == null || corpCrops.size() == 0) {
            return;
        }

        GroupDBUtil.getInstance().updateCorpAndWatermark(corpCrops);
    }

    /**
     * 取validated为0的群的id
     * @return
     */
    LongSparseArray<Integer> getUnvalidatedGroupIds() {
        // Collects the ids of groups with validated=0 as keys, each with a placeholder value of 0,
        // because only the keys are sent. It returns null, not an empty map, when the cursor is
        // null or has no rows, and it closes the cursor on every path that has one.
        LongSparseArray<Integer> groupIds = new LongSparseArray<>();
        Cursor c = queryUnvalidatedGroups();
        if (c != null) {
            // moveToFirst comes before the count check; an empty cursor reports 0 and is closed at
            // once.
            c.moveToFirst();
            if (c.getCount() < 1) {
                c.close();
                return null;
            }
            while(!c.isLast()) {
                long gid = BaseDao.getLong(c, "_id");
                groupIds.put(gid, 0);
                c.moveToNext();
            }
            long gid = BaseDao.getLong(c, "_id");
            groupIds.put(gid, 0);
            c.close();
            return groupIds;
        } else {
            return null;
        }
    }

    private void fetchCorpIdsIfConnected(Long gid) {
        if (NetworkUtil.isConnected()) {
            // The boxed id is unboxed for requestCorpIds, so a null gid would throw here.
            requestCorpIds(gid);
        }
    }

    /**
     * Wraps one gid in a batch map so the single fetch goes through the same HTTP path and
     * corpIdsCallback as the batch fetch.
     */
    public void requestCorpIds(long gid) {
        LongSparseArray<Integer> groups = new LongSparseArray<>();
        groups.put(gid, 0);
        fetchCorpIdsFromNet(corpIdsCallback, groups);
    }
    /**
     * Posts the map's keys as {"gids":[...]} with the account as a query parameter. On code 0 it
     * turns each corpinfo entry into a [corpid, water_mark] list and passes the whole map to the
     * listener. Any other code is only logged, so nothing is stored.
     */
    public void fetchCorpIdsFromNet(CorpIdsCallback listener, LongSparseArray<Integer> groups) {
        LogUtil.i("GroupLogic", "getCorpIdsFromNet");
        String url = "https://corpass.example/corporate/get/groupcorpinfo?hi=" + AccountUtil.getInstance().getNowUser().account;
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // Values are ignored; keys 101 and 202 give the body {"gids":[101,202]}.
            for(int i = 0; i < groups.size(); i++) {
                jsonArray.put(groups.keyAt(i));
            }
            jsonObject.put("gids", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d("GroupLogic", "request params: " + jsonObject.toString());
        HttpClientManager.getInstance().postJsonObject(url, jsonObject, null, new HttpCallback() {
            @Override
            public void receive(String respond) {
                try {
                    LogUtil.d("GroupLogic", "response: " + respond);
                    JSONObject res = new JSONObject(respond);
                    // The cast expects "code" to be a JSON integer.
                    int code = (int)res.get("code");
                    switch (code) {
                        case 0: {
                            LongSparseArray<List<Integer>> corpCrops = new LongSparseArray<>();
                            JSONArray corpInfo = (JSONArray)res.get("corpinfo");
                            // For example, an item {"gid":101,"corpid":7,"water_mark":1} becomes
                            // the entry 101 -> [7, 1].
                            for(int i = 0; i < corpInfo.length(); i++) {
                                JSONObject item = (JSONObject)corpInfo.get(i);
                                long gid = item.getLong("gid");
                                int crops = item.getInt("corpid");
                                int watermark = item.getInt("water_mark");
                                List<Integer> values = new ArrayList<>();
                                values.add(crops);
                                values.add(watermark);
                                corpCrops.put(gid, values);
                            }
                            // Called once with the full map after all entries are parsed, even
                            // when corpinfo is empty.
                            listener.onCorpIds(corpCrops);

                            break;
                        }
                        case 20000: {
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_BDUSS_ERROR");
                            break;
                        }
                        case 20001: {
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_PARA_AUTH");
                            break;
                        }
                        case 20002: {
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_REDIS_ERROR");
                            break;
                        }
                        case 20010: {
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_CORP_AUTH_FAIL ");
                            break;
                        }
                        case 20050: {
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_SERVER_ERROR");
                            break;
                        }
                        default:
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::其他错误");
                    }
                } catch (JSONException e) {
                    LogUtil.e("GroupLogic", "getCorpIdsFromNet", e);
                    e.printStackTrace();
                }
                // Runs after code 0, after every error code and after a JSON parse failure, but
                // not when fail() is called.
                CacheManager.getInstance().updateTimestamp(22, XPLoginLogic.getInstance().getGroupCorpListener(), ServerTimeLogic.getInstance().getServerTime());
            }

            @Override
            public void fail(int statusCode, String respond) {
                // An HTTP failure is only logged; the timestamp is not stamped and the listener is
                // not called.
                LogUtil.e("GroupLogic", "getCorpIdsFromNet::Batch get crop id fail.");
            }
        });
    }

    private void updateCorpIds(LongSparseArray<Integer> groups) {
        LogUtil.i("GroupLogic", "updateGroupCordIds::" + groups);
        // Unlike a direct fetchCorpIdsFromNet call, this path also skips the request when the
        // device is offline.
        if (groups == null || !NetworkUtil.isConnected()) {
            return;
        }
        fetchCorpIdsFromNet(corpIdsCallback, groups);
    }

    /**
     * Group lookups differ only in the GroupCache call: getGroup(gid,false) here,
     * loadGroup(gid,false) for getGroup and getGroupCached, and loadGroup(gid,true) for
     * getGroupForced.
     */
    public Group getGroupFromCacheOrNull(long gid) {
        return GroupCache.getInstance().getGroup(gid, false);
    }

    public Group getGroup(long gid) {
        return getGroupCached(gid);
    }

    public Group getGroupForced(long gid) {
        return GroupCache.getInstance().loadGroup(gid, true);
    }

    public Group getGroupCached(long gid) {
        return GroupCache.getInstance().loadGroup(gid, false);
    }

    public Group getGroupFromDb(long gid) {
        GroupDBUtil dbUtil = GroupDBUtil.getInstance();
        // Returns null when the database helper is unavailable instead of throwing.
        if (dbUtil == null) {
            return null;
        }
        return (Group) dbUtil.get(gid);
    }

    /**
     * 获取群组信息
     */
    public int sendGetGroupCommand(long gid) {
        // Sends the locally held group timestamp, or 0 when the group is unknown; the returned
        // value is the seq that sendCommand gives.
        Group group = getInstance().getGroup(gid);

        if (group != null) {
            return NetManager.getInstance().sendCommand(new GroupGetCommand(gid, group.timestamp));
        }

        return NetManager.getInstance().sendCommand(new GroupGetCommand(gid, 0));
    }

    /**
     * 查找群，根据{@code gid}
     *
     * @param gid 要查找的群id
     */
    public void findGroup(long gid) {
        // The seq is not recorded here, unlike in findGroupSeq, so the reply gets no head-only
        // handling.
        GroupFindCommand groupFind = new GroupFindCommand(gid);
        NetManager.getInstance().sendCommand(groupFind);
    }

    /**
     * 加载群
     * @param gid 群ID
     */
    public void quitGroup(long gid) {
        // Asks for group info with timestamp -1 and records the seq, so the matching
        // GroupInfoResponse also runs notifyGroupUpdated.
        GroupGetCommand cmd = new GroupGetCommand(gid, -1);
        groupInfoSeqs.add(NetManager.getInstance().sendCommand(cmd));
    }

    public int findGroupSeq(long gid) {
        GroupFindCommand groupFind = new GroupFindCommand(gid);
        // Records the seq so that the matching GroupGetResponse only updates the head and sends
        // 12338 with the seq as its argument; the command's seq is returned so the caller can
        // match that event.
        memberInfoSeqs.add(NetManager.getInstance().sendCommand(groupFind));
        return groupFind.seq;
    }

    @Override
    public List<String> getKeys() {
        // Command keys this receiver registers; replies and notifications for them arrive in
        // onResponse and timeouts in onTimeout.
        List<String> keys = new ArrayList<>();

        keys.add(GroupGetCommand.commandKey());
        keys.add(GroupFindCommand.commandKey());    // 查找陌生群
        keys.add(GroupSetInfoCommand.commandKey());
        keys.add(GroupSetInfoCommand.notifyCommandKey());
        keys.add(GroupQueryCreateCommand.commandKey());
        keys.add(GroupTransferCommand.commandKey());
        keys.add(GroupCreateCommand.getCommandName());
        keys.add(GroupCreateCommand.getInfoNotifyName());
        keys.add(VerifyCommand.getCommandName());
        keys.add(GroupSetCard2Command.commandKey());
        keys.add(GroupQuitCommand.notifyCommandKey());

        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand request) {
        // Both a timed-out transfer and a timed-out transfer verify step send 66041.
        if (request instanceof GroupTransferCommand) {
            UIEvent.getInstance().send(66041);
        } else if (request instanceof VerifyCommand) {
            if (((VerifyCommand) request).verifyType == VerifyCodeType.VerifyCodeTransferGroup) {
                UIEvent.getInstance().send(66041);
            }
        } else if (request instanceof GroupSetInfoCommand) {
            GroupSetInfoCommand groupSetInfoCommand = (GroupSetInfoCommand) request;
            // Keys 1, 2 and 3 are the name, intro and notice edits that updateGroupName,
            // updateGroupIntro and updateGroupNotice send with a 5000 ms timeout; other set-info
            // timeouts are ignored.
            if (groupSetInfoCommand.getKey() == 1
                    || groupSetInfoCommand.getKey() == 2
                    || groupSetInfoCommand.getKey() == 3) {
                HiApplication.getInstance().postBusEvent(new PersonalDataEditTimeoutEvent());
            }
        }
    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand request) {

        // Full group info: on 200 the reply replaces the stored group, keeps its local-only fields
        // and syncs the manager rows; 220 and 401 only notify.
        if (response instanceof GroupInfoResponse) {
            final Group group = ((GroupInfoResponse) response).group;
            if (response.code == 200) {
                if (group != null) {
                    // Forced load of the stored record, so that the remark, scheme, chat options,
                    // message positions, timestamps and corp id held locally survive the
                    // overwrite.
                    Group oldGroup = getInstance().getGroupForced(group.gid);
                    if (oldGroup != null) {
                        group.remark = oldGroup.remark;
                        group.scheme = oldGroup.scheme;
                        group.chatOpt = oldGroup.chatOpt;
                        group.msgObtainIndex = oldGroup.msgObtainIndex;
                        group.msgObtainPages = oldGroup.msgObtainPages;
                        group.msgReadId = oldGroup.msgReadId;
                        group.msgReadSbmi = oldGroup.msgReadSbmi;
                        group.memberTimestamp = oldGroup.memberTimestamp;
                        group.contactsTimestamp = oldGroup.contactsTimestamp;
                        group.corpId = oldGroup.corpId;
                    }
                    // Sort key: "0" when the first display character is an ASCII letter or digit,
                    // "1" otherwise, followed by the pinyin. For example, "Abc" gets a key
                    // starting with "0" and a name that starts with a Chinese character gets one
                    // starting with "1", so such groups sort after. The display name must not be
                    // empty.
                    group.orderName = (CommonUtils.isAsciiAlnum(group.getDisplayName().charAt(0)) ? "0" : "1") + UtilPinyin.toPinyin(group.getDisplayName());
                    group.extraFlag = 0;
                    GroupDBUtil.getInstance().updateGroupCache(group);
                    // The corp id copied from the old record may be replaced by a fresh network
                    // fetch when online.
                    fetchCorpIdsIfConnected(group.gid);
                    groupNames.put(group.gid, group.getDisplayName());

                    // remove is true only for seqs that quitGroup recorded, and it clears the
                    // entry so each seq triggers the refresh at most once.
                    boolean groupInfoFresh = groupInfoSeqs.remove(response.seq);
                    if (groupInfoFresh) {
                        notifyGroupUpdated(group);
                    }

                    // Demotes stored managers that are missing from the reply's list to identity
                    // 0, then makes sure every listed manager has a row: new rows get 2 for the
                    // owner and 1 for others, rows with 0 are raised to 1, and rows already at 1
                    // or 2 are left as they are.
                    List<GroupMember> groupMembers = GroupMemberDBUtil.getInstance().getManagers(group.gid);
                    for (GroupMember menager : groupMembers) {
                        if (!group.menagerIdList.contains(menager.friendId)) {
                            //说明该群成员不是管理员，将他的状态置为0
                            menager.identityType = 0;
                            GroupMemberDBUtil.getInstance().updateMember(menager.groupId, menager);
                        }
                    }
                    for (long menagerId : group.menagerIdList) {
                        GroupMember groupMember = GroupMemberDBUtil.getInstance().getMember(group.gid, menagerId);
                        if (groupMember == null) {
                            groupMember = new GroupMember();
                            groupMember.friendId = menagerId;
                            groupMember.groupId = group.gid;
                            if (menagerId == group.ownerId) {
                                groupMember.identityType = 2;
                            } else {
                                groupMember.identityType = 1;
                            }
                            GroupMemberDBUtil.getInstance().insert(groupMember);
                        } else if (groupMember.identityType == 1 || groupMember.identityType == 2) {
                            //说明已经是管理员了，不用做处理
                        } else {
                            groupMember.identityType = 1;
                            GroupMemberDBUtil.getInstance().updateMember(groupMember.groupId, groupMember);
                        }
                    }

                    // 发送广播通知群组信息更新
                    Bundle data = new Bundle();
                    data.putLong("friend_id", group.gid);
                    data.putParcelable("value", group);
                    // Group info event 4113 carries the gid and the group, then 4122 is sent.
                    UIEvent.getInstance().dispatch(4113, 0, 0, null, data);
                    UIEvent.getInstance().send(4122);
                }
            } else if (response.code == 220) {
                // Code 220 sends only the gid with 4113 and changes nothing stored.
                Bundle data = new Bundle();
                data.putLong("friend_id", group.gid);
                UIEvent.getInstance().dispatch(4113, 0, 0, null, data);
            } else if (response.code == 401) {
                // On 401 the request is cast to GroupGetCommand to send 4165 with its gid.
                UIEvent.getInstance().dispatch(4165, 0, 0, ((GroupGetCommand) request).gid, null);
            }
        } else if (response instanceof GroupGetResponse) {
            // remove both tests whether the reply came from findGroupSeq and clears the entry.
            if (memberInfoSeqs.remove(response.seq)) {
                if (response.code == 200) {
                    final Group group = ((GroupGetResponse) response).group;

                    if (group != null) {
                        // 群成员数据更新，持久化
                        GroupDBUtil.getInstance().updateHead(group.gid, group.head);
                        // 发送广播通知群组信息更新
                        UIEvent.getInstance().sendObjectWithArg(12338, group, response.seq);
                    }
                }
            } else {
                // Replies that findGroupSeq did not start: on 200 the head is saved and 12328 sent
                // on a worker thread, and 131078 is dispatched with the group; any other code
                // sends 12329.
                final Group group = ((GroupGetResponse) response).group;
                if (response.code == 200) {
                    notifyGroupUpdated(group);
                    UIEvent.getInstance().dispatch(131078, 0, 0, group, null);
                } else {
                    LogUtil.d("GroupLogic", "send group::find received error ！" + response.code);
                    UIEvent.getInstance().send(12329);
                }
            }
        } else if (response instanceof ErrorResponse) {
            // Code 200 sends 66034 with 1. On 401 with both messages non-blank a toast replaces
            // the event; every other case sends 66034 with 0.
            ErrorResponse errorResponse = (ErrorResponse)response;
            if (errorResponse.code == 200) {
                UIEvent.getInstance().sendWithArg(66034, 1);
            } else if (errorResponse.code == 401) {
                if (StringUtil.hasNonBlankText(errorResponse.errorMsg) &&
                        StringUtil.hasNonBlankText(errorResponse.errorMsgEn)) {
                    Locale appLocale = HiApplication.getAppLocale();
                    // Locale.equals compares language and country, so only "zh" and "zh_CN" get
                    // the Chinese text; zh_TW, for example, gets the English one.
                    String toastMessage = (Locale.CHINESE.equals(appLocale) || Locale.CHINA.equals(appLocale))
                            ? errorResponse.errorMsg
                            : errorResponse.errorMsgEn;
                    CommonUtils.showToast(toastMessage);
                } else {
                    UIEvent.getInstance().sendWithArg(66034, 0);
                }
            } else {
                UIEvent.getInstance().sendWithArg(66034, 0);
            }
        } else if (response instanceof GroupSetInfoNotifyResponse) {
            long gid = ((GroupSetInfoNotifyResponse) response).gid;
            HashMap<String, String> attributeMap = ((GroupSetInfoNotifyResponse) response).attributeMap;
            // inner_group is checked first, so a notice that carries both keys applies only the
            // corp id change.
            if (attributeMap.containsKey("inner_group")) {
                int corpId = Integer.valueOf(attributeMap.get("inner_group"));
                updateInnerGroup(gid, corpId);
                // A corp id of 0 also stores a type 28 system message with peer id 0.
                if (corpId == 0) {
                    saveSystemMessage(gid, 0, 28,
                            HiApplication.context.getString(R.string.face_to_face_create_group_transfer_nocorp));
                }
                Bundle data = new Bundle();
                data.putLong("friend_id", gid);
                UIEvent.getInstance().sendBundle(4113, data);
            } else if (attributeMap.containsKey("water_mark")) {
                int watermark = Integer.valueOf(attributeMap.get("water_mark"));
                // The watermark path sends 4113 with no bundle, unlike the inner_group path.
                updateWaterMark(((GroupSetInfoNotifyResponse) response).gid, watermark);
                UIEvent.getInstance().send(4113);
            }

        } else if (response instanceof GroupCountResponse) {
            // Codes 200 and 251 both carry a count that is passed on with 66038; other codes are
            // dropped.
            if (response.code == 200 || response.code == 251) {
                int count = ((GroupCountResponse) response).getCount();
                UIEvent.getInstance().sendWithArg(66038, count);
            }
        } else if (response instanceof TextResponse) {
            TextResponse res = (TextResponse) response;
            // The reply code is passed on as the object of event 4126.
            UIEvent.getInstance().sendWithObject(4126, res.code);
        } else if (response instanceof GroupIdResponse) {
            // Creation result: it asks for the names of the stored invitees, inserts a placeholder
            // group (stored name and description, current user as owner) only when the database
            // has none, then sends 4124 with the gid. A failure or a gid of 0 or less sends 4125
            // with the code.
            if (response.code == 200 && ((GroupIdResponse) response).getGid() > 0) {
                GroupIdResponse gidResponse = (GroupIdResponse) response;
                GroupMemberLogic.getInstance().requestMemberNames(gidResponse.getGid(), inviteIds);
                if (GroupDBUtil.getInstance().get(gidResponse.getGid()) == null) {
                    Group group = new Group();
                    group.gid = gidResponse.getGid();
                    group.groupName = groupName;
                    group.ownerId = AccountUtil.getInstance().getImid();
                    group.desc = groupDesc;
                    GroupDBUtil.getInstance().insertGroupCache(group);
                }
                UIEvent.getInstance().sendWithObject(4124, gidResponse.getGid());
            } else {
                UIEvent.getInstance().sendWithObject(4125, response.code);
            }
        } else if (response instanceof GroupInnerInfoResponse) {
            GroupInnerInfoResponse groupInnerInfoResponse = (GroupInnerInfoResponse) response;
            // Handled only when the reply has a group with a positive gid.
            if (groupInnerInfoResponse.group != null && groupInnerInfoResponse.group.gid > 0) {
                if (groupInnerInfoResponse.type == 1) {
                    // Type 1 stores a type 26 system message holding the face-to-face code and
                    // active time, and only when the code is not blank.
                    String code = FaceToFaceCreateLogic.code;
                    int activeTime = PreferenceUtil.getF2fCreateActiveTime();
                    if (StringUtil.isNotBlank(code)) {
                        saveSystemMessage(groupInnerInfoResponse.group.gid, AccountUtil.getInstance().getImid(), 26,
                                HiApplication.context.getString(R.string.face_to_face_create_group_sys_msg, code, activeTime));
                    }
                }

                // A group not yet known locally is fetched through quitGroup, whose reply then
                // refreshes and notifies.
                if (GroupLogic.getInstance().getGroupCached(groupInnerInfoResponse.group.gid) == null) {
                    quitGroup(groupInnerInfoResponse.group.gid);
                }
            }
        } else if (response instanceof VerifyResponse) {
            // Needs a non-null request and code 200, and casts the request to VerifyCommand to
            // read which flow it belongs to. A create reply that already has a code sends the
            // create at once; otherwise the reply is kept and its image downloaded for the dialog,
            // and a download exception sends 4125 with 410.
            if (request != null && response.code == 200
                    && ((VerifyCommand) request).verifyType == VerifyCodeType.VerifyCodeCreateGroup) {
                VerifyResponse res = (VerifyResponse) response;
                if (!TextUtils.isEmpty(res.verifyCode)) {
                    verifyResponse = null;
                    sendCreateGroup(res);
                } else {
                    try {
                        verifyResponse = res;
                        VerifyCodeDownloader.getInstance().downloadVerifyCode(res.verifyUrl, false);
                    } catch (Exception e) {
                        UIEvent.getInstance().sendWithObject(4125, 410);
                    }
                }

            } else if (request != null && response.code == 200
                    && ((VerifyCommand) request).verifyType == VerifyCodeType.VerifyCodeTransferGroup) {
                // A transfer reply sends the transfer straight away, with no typed code.
                VerifyResponse res = (VerifyResponse) response;
                sendTransferGroup(res);
            }
        } else if (response instanceof AckResponse) {
            AckResponse res = (AckResponse) response;
            // Event 66035 carries 1 on code 200 and 0 on any other code.
            if (res.code == 200) {
                UIEvent.getInstance().sendWithArg(66035, 1);
            } else {
                UIEvent.getInstance().sendWithArg(66035, 0);
            }
        } else if (response instanceof GroupFinishResponse) {
            GroupFinishResponse res = (GroupFinishResponse) response;
            // Stores a type 30 system message with the exit notice under the reported group and
            // imid.
            saveSystemMessage(res.getGid(), res.getImid(), 30,
                    HiApplication.context.getString(R.string.system_exit_group_notify, res.getBaiduId()));
        }
    }

    /**
     * Runs on the thread pool, so callers return at once; the head is saved before 12328 is sent
     * so listeners read the new value, and a null group does nothing.
     */
    private void notifyGroupUpdated(final Group group) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (group != null) {
                    // 群成员数据更新，持久化
                    GroupDBUtil.getInstance().updateHead(group.gid, group.head);
                    UIEvent.getInstance().sendWithObject(12328, group);
                }
            }
        });
    }

    /**
     * 在数据库中保存系统消息
     *
     * @param groupId 群id
     * @param peerId  发送源id。如果是系统消息，指的是用户自己的id
     * @param type    消息type
     * @param message 要发送的消息具体内容
     */
    MessageChat saveSystemMessage(long groupId, long peerId, int type, String message) {
        // The message is built with fixed arguments apart from the peer, group, text and type.
        // Only when the insert returns a positive id is that id set and the conversation notified;
        // the message is returned either way, without an id when the insert fails.
        MessageChat messageChat = MessageChat.createGroupTextSimple(peerId, groupId, message, 1, 2, type, 23, 0);
        long msgId = GroupMessageDBUtil.getInstance().insert(messageChat);
        if (msgId > 0) {
            messageChat.setMsgId(msgId);
            // 更新会话
            MessageListState messageListState = new MessageListState();
            messageListState.setEventType(2);
            messageListState.appendMessage(messageChat);
            TransactionChannelLogic.getInstance().dispatchNotification(messageListState);
        }
        return messageChat;
    }

    /**
     * Falls back to scheme 1 when the group cannot be loaded; an unknown gid gives 1.
     */
    public static int getGroupScheme(long gid) {
        Group g = GroupCache.getInstance().loadGroup(gid, false);
        int scheme = 1;
        if (g != null) {
            scheme = g.scheme;
        }

        return scheme;
    }

    /**
     * Same fallback of 1, but it uses the getGroup lookup instead of loadGroup.
     */
    public static int getGroupSchemeCached(long gid) {
        Group g = GroupCache.getInstance().getGroup(gid, false);
        int scheme = 1;
        if (g != null) {
            scheme = g.scheme;
        }

        return scheme;
    }

    // 解散群时,更新显示状态,同时删除群应用,按参数决定删不删除消息
    void dismissGroup(long gid, boolean isRemoveMessage) {
        GroupDBUtil groupDbUtil = GroupDBUtil.getInstance();
        if (groupDbUtil != null) {
            // Setting validated=1 removes the group from every validated=0 query here, so
            // reloadGroupList and the corp id fetch leave it out.
            groupDbUtil.updateValidated(gid, 1);

            GroupAppLogic.getInstance().deleteGroupApps(gid);

            // 发送广播通知群组信息更新
            UIEvent.getInstance().send(4113);
        }
        // Runs even when the database helper is missing, unlike the steps above.
        groupNames.remove(gid);

        // 删除消息记录
        if (isRemoveMessage) {
            ConversationDBUtil util = ConversationDBUtil.getInstance();
            if (util != null) {
                // Deletes the group's conversation rows except those with msg_type 1.
                util.deleteWhere("gid = ? and msg_type <> ?",
                        new String[]{"" + gid, "1"});
            }
        }
    }

    // 删除群成员
    void updateGroupMembers(long gid, List<Long> ids) {
        // Removes the listed member ids from the group's member table, then sends 4113.
        GroupMemberDBUtil.getInstance().batchDeleteMembers(gid, ids);
        // 发送广播通知群组信息更新
        UIEvent.getInstance().send(4113);
    }

    /**
     * Cursor of groups with validated=0 ordered by order_name; the caller owns it and must close
     * it, as getUnvalidatedGroupIds does.
     */
    public Cursor queryUnvalidatedGroups() {
        return GroupDBUtil.getInstance().queryCursor(
                "validated=?",
                new String[]{Integer.toString(0)},
                "order_name"
        );
    }

    public List<Group> listUnvalidatedGroups() {
        return GroupDBUtil.getInstance().findListBy(
                "validated=?",
                new String[]{Integer.toString(0)},
                "order_name"
        );
    }

    /**
     * The scheme-first order is the order reloadGroupList puts into the cache.
     */
    public List<Group> listGroupsForSort() {
        return GroupDBUtil.getInstance().findListBy(
                "validated=?",
                new String[]{Integer.toString(0)},
                "scheme, order_name"
        );
    }

    void updateGroupValues(ContentValues cv, long gid) {
        // Updates only the row whose _id equals gid.
        GroupDBUtil.getInstance().updateWhere(
                cv,
                " _id = ? ",
                new String[]{String.valueOf(gid)}
        );
    }

    /**
     * Unlike dismissGroup, this always deletes the messages, sends 12397 instead of 4113 and does
     * not check the helpers for null.
     */
    void deleteGroup(long gid) {
        // 删除群组
        GroupAppLogic.getInstance().deleteGroupApps(gid);

        GroupDBUtil.getInstance().updateValidated(gid, 1);

        groupNames.remove(gid);

        // 删除消息记录
        ConversationDBUtil.getInstance().deleteWhere(
                "gid = ? and msg_type <> ?",
                new String[]{"" + gid, "1"});

        // 发送广播通知群组信息更新
        UIEvent.getInstance().send(12397);
    }

    void requestCreateGroupVerifyCode() {
        // The reply comes back through the VerifyResponse branch of onResponse, which goes on with
        // the create.
        VerifyCommand verifyCmd = new VerifyCommand(VerifyCodeType.VerifyCodeCreateGroup, AccountUtil.getInstance().getImid(),
                AccountUtil.getInstance().getNowUser().account, 0, 0);
        NetManager.getInstance().sendCommand(verifyCmd);
    }

    void sendCreateGroup(VerifyResponse response) {
        // Uses the fields stored by startCreateGroup plus the verify data, whose code came either
        // from the server or from the dialog.
        NetManager.getInstance().sendCommand(new GroupCreateCommand(groupName, groupDesc,
                response.verifyUrl, response.verifyTime, response.verifyPeriod, response.verifyCode, needVerify));
    }

    /**
     * Stores the request before asking for the verify code, so the fields are set when the verify
     * reply arrives.
     */
    public void startCreateGroup(String groupName, String groupDesc, boolean needVerify, List<Long> inviteIds) {
        this.groupName = groupName;
        this.groupDesc = groupDesc;
        this.inviteIds = inviteIds;
        this.needVerify = needVerify;
        requestCreateGroupVerifyCode();
    }

    /**
     * Works only while a verify reply waits for a typed code and a bitmap is given. The left
     * button puts the trimmed typed code into the stored reply and sends the create; the right
     * button just closes the dialog; confirm dismisses it and asks for a new verify code.
     */
    public void showVerifyCodeDialog(Activity activity, Bitmap verifyBitmap) {
        if (verifyResponse == null || verifyBitmap == null) {
            return;
        }
        vCDialog = DialogLogic.getInstance().buildPhotoDialog(activity, HiApplication.context.getString(R.string.dialog_verifycode_title),
                HiApplication.context.getString(R.string.dialog_verifycode_msg),
                null, null, new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        if (vCDialog != null) {
                            verifyResponse.verifyCode = vCDialog.verifyCodeEdit.getText().toString().trim();
                            sendCreateGroup(verifyResponse);
                        }
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        return true;
                    }
                }, new DialogLogic.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        if (vCDialog != null) {
                            if (vCDialog.isShowing()) {
                                vCDialog.dismiss();
                            }
                        }
                        requestCreateGroupVerifyCode();
                    }
                }, verifyBitmap);
    }

    /**
     * The ids are stored first, so sendTransferGroup can read them when the verify reply arrives;
     * dispatchCommand names this object as the receiver, and a timeout then sends 66041.
     */
    public void transferGroup(long gid, long userImId) {
        this.transferGroupId = gid;
        this.transferTargetId = userImId;
        VerifyCommand verifyCmd = new VerifyCommand(VerifyCodeType.VerifyCodeTransferGroup, AccountUtil.getInstance().getImid(),
                AccountUtil.getInstance().getNowUser().account, 0, 0);
        NetManager.getInstance().dispatchCommand(verifyCmd, this);
    }

    GroupTransferCommand sendTransferGroup(VerifyResponse response) {
        // A null reply sends nothing and returns null.
        if (response != null) {
            GroupTransferCommand transferCmd = new GroupTransferCommand(transferGroupId, transferTargetId, response.verifyUrl, response.verifyTime,
                    response.verifyPeriod, response.verifyCode);
            NetManager.getInstance().sendCommand(transferCmd);
            return transferCmd;
        }
        return null;
    }

    public void setInviteVerify(long gid, boolean isOpen) {
        // Key 7 takes "1" to turn the setting on and "0" to turn it off.
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 7, isOpen ? "1" : "0");
        NetManager.getInstance().sendCommand(command);
    }

    public GroupCommand updateGroupName(long gid, String groupName) {
        // Keys 1 to 3 (name, intro, notice) use a 5000 ms timeout and this receiver, so a timeout
        // posts PersonalDataEditTimeoutEvent.
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 1, groupName);
        command.setTimeout(5000);
        NetManager.getInstance().dispatchCommand(command, this);
        return command;
    }

    public GroupCommand updateGroupIntro(long gid, String intro) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 2, intro);
        command.setTimeout(5000);
        NetManager.getInstance().dispatchCommand(command, this);
        return command;
    }

    public GroupCommand updateGroupNotice(long gid, String notice) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 3, notice);
        command.setTimeout(5000);
        NetManager.getInstance().dispatchCommand(command, this);
        return command;
    }

    public GroupCommand setGroupSwitch(long gid, boolean auth) {
        // Key 6 is sent with no custom timeout and no receiver of its own.
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 6, auth ? "1" : "0");
        NetManager.getInstance().sendCommand(command);
        return command;
    }

    /**
     * 群有企业id时, 发送群类型更新命令.
     * @param gid long, 群id
     * @return GroupCommand, 返回一条发送的命令.
     */
    public GroupCommand setGroupCorpSetting(long gid) {
        Group group = getInstance().getGroup(gid);
        GroupSetInfoCommand command = null;
        // Sends key 5 with "0" only for a known group with a positive corp id; otherwise it sends
        // nothing and returns null.
        if (group != null && group.corpId > 0) {
            command = new GroupSetInfoCommand(gid, 5, "0");
            NetManager.getInstance().sendCommand(command);
        }
        return command;
    }

    public int countFiveSchemeGroups() {
        // Returns the seq of the query command.
        return NetManager.getInstance().sendCommand(new GroupQueryCreateCommand());
    }

    boolean saveGroups(List<Group> groups) {
        // Returns false when the database helper is unavailable, otherwise the result of
        // updateReadMarks.
        return GroupDBUtil.getInstance() == null ? false :
                GroupDBUtil.getInstance().updateReadMarks(groups);
    }

    /**
     * Counts groups with scheme 5 and validated=0 by selecting only _id; returns 0 when the cursor
     * is null and closes the cursor after counting.
     */
    int countFiveSchemeGroupsLocal() {
        int count = 0;
        String[] columns = {"_id"};
        String selection = "scheme=? and validated=?";
        String[] selectionArgs = {"5", Integer.toString(0)};
        Cursor cursor = GroupDBUtil.getInstance().queryColumns(columns, selection, selectionArgs);
        if (cursor != null) {
            count = cursor.getCount();
            BaseDao.closeCursor(cursor);
        }
        return count;
    }
}
