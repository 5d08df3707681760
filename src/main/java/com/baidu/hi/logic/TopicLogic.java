/*
 * Manages topic state on the client. User actions such as creating, renaming, joining, quitting or
 * changing members of a topic become protocol commands sent through NetManager. As a
 * CommandReceiver for the keys listed in getKeys, this class takes replies and server notifies in
 * onResponse and hands each to a handler for its type. Handlers write topics through TopicDbUtil,
 * members through TopicFriendDBUtil and system messages through TopicMessageDBUtil, then announce
 * changes as numbered UIEvent events. Creating a topic takes two steps: a VerifyCommand goes out
 * first, its seq keys the pending contacts, and the CreateTopicCommand is sent once a verify code
 * is known. Member syncing keeps contact-lookup counters across calls, and three refresh listeners
 * send batch requests in pages of 50 topics.
 */
package com.baidu.hi.logic;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.command.AddMemberCommand;
import com.baidu.hi.bean.command.BatchGetCommand;
import com.baidu.hi.bean.command.BatchGetMembersCommand;
import com.baidu.hi.bean.command.BatchGetMsgSchemeCommand;
import com.baidu.hi.bean.command.CreateTopicCommand;
import com.baidu.hi.bean.command.DeleteMemberCommand;
import com.baidu.hi.bean.command.GetTopicCommand;
import com.baidu.hi.bean.command.GetLatestTopicsCommand;
import com.baidu.hi.bean.command.GetMemberCommand;
import com.baidu.hi.bean.command.GetMsgSchemeCommand;
import com.baidu.hi.bean.command.JoinTopicCommand;
import com.baidu.hi.bean.command.QuitTopicCommand;
import com.baidu.hi.bean.command.SetTopicInfoCommand;
import com.baidu.hi.bean.command.SetMsgSchemeCommand;
import com.baidu.hi.bean.command.TransferTopicCommand;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.event.PersonalDataEditTimeoutEvent;
import com.baidu.hi.bean.response.TopicBatchGetMsgSchemeResponse;
import com.baidu.hi.bean.response.TopicBatchGetResponse;
import com.baidu.hi.bean.response.TopicInfoNotifyResponse;
import com.baidu.hi.bean.response.TopicCreateResponse;
import com.baidu.hi.bean.response.TopicDeleteMemberNotifyResponse;
import com.baidu.hi.bean.response.TopicDeleteMemberResponse;
import com.baidu.hi.bean.response.TopicGetLatestResponse;
import com.baidu.hi.bean.response.TopicGetMemberResponse;
import com.baidu.hi.bean.response.TopicGetMsgSchemeResponse;
import com.baidu.hi.bean.response.TopicGetResponse;
import com.baidu.hi.bean.response.TopicAddTopicNotifyResponse;
import com.baidu.hi.bean.response.EmptyBodyResponse;
import com.baidu.hi.bean.response.TopicPersonalNotifyResponse;
import com.baidu.hi.bean.response.TopicMemberChangeNotifyResponse;
import com.baidu.hi.bean.response.RawBodyResponse;
import com.baidu.hi.bean.response.TopicServerModifyInfoNotifyResponse;
import com.baidu.hi.bean.response.TopicSetInfoNotifyResponse;
import com.baidu.hi.bean.response.TopicSetInfoResponse;
import com.baidu.hi.bean.response.TopicSetMsgSchemeResponse;
import com.baidu.hi.bean.response.TopicTransferNotifyResponse;
import com.baidu.hi.bean.response.TopicTransferResponse;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.bean.response.TopicAddMemberNotifyResponse;
import com.baidu.hi.bean.response.TopicAddTopicResponse;
import com.baidu.hi.bean.response.TopicBatchGetMemberResponse;
import com.baidu.hi.cache.TopicCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.message.MessageListState;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.TopicDbUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.debug.XPLoginlogger;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicCount;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.CustomDialogView;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Topic 逻辑接口
 */
public class TopicLogic implements CommandReceiver {
    /**
     * Singleton instance; it is volatile so the double-checked locking in getInstance never hands
     * out a half-built object to another thread.
     */
    private static volatile TopicLogic instance;
    /**
     * Contacts waiting for a topic to be created, keyed by the seq of the VerifyCommand sent for
     * them; entries are removed when the create command is built or a retry starts.
     */
    private final SparseArray<List<ContactsSelectSort>> pendingContactsMap = new SparseArray<>();
    /**
     * Verify responses that need a code typed by the user, keyed by verifyUrl;
     * showVerifyCodeDialog reads an entry and onVerifyCodeReady removes it.
     */
    private final Map<String, VerifyResponse> pendingVerifyCodeMap = new HashMap<>();
    /**
     * Maps the request id returned by NetManager.send for each ContactQueryCommand to its topic
     * id; handleContactQueryResponse acts only on responses whose seq is found here.
     */
    private final SparseArray<Long> contactQueryTopicMap = new SparseArray<>();
    /**
     * Number of contacts queued for lookup since the last resetQueryState; queryContactsForMembers
     * adds one per uncached id, across calls.
     */
    private int contactQueryTotal = 0;
    /**
     * Number of contact snapshots received since the last resetQueryState; when it reaches
     * contactQueryTotal, the topic's member status timestamp is written.
     */
    private int contactQueryLoaded = 0;
    /**
     * Member ids appended by syncMemberIds and the 220 branch of handleGetMemberResponse before
     * each contact query; cleared only by resetQueryState.
     */
    private final List<Long> pendingMemberIds = new ArrayList<>();
    /**
     * Seq of the first full 30-id contact query since the last reset, or 0;
     * handleContactQueryResponse uses it to mark the first batch in event 12375.
     */
    private int firstQuerySeq = 0;
    /**
     * Read by joinTopicByVerify; while it is null, a join verify response sends no
     * JoinTopicCommand.
     */
    private TopicMember joinTopicMember = null;
    /**
     * Set by addContacts and addContactsFromEntities and read later, when the verify response
     * arrives, in createTopicAfterVerify; the value used is the one from the most recent call.
     */
    private boolean isCorpTopic = false;
    /**
     * Verify-code dialog built in showVerifyCodeDialog; its button callback reads the typed code
     * from verifyCodeEdit.
     */
    CustomDialogView vCDialog;
    /**
     * The three refresh listeners are created lazily by their getters and reused, so CacheManager
     * gets the same listener object on every request.
     */
    private EntityRefreshListener entityRefreshListener;
    private TopicIdRefreshListener topicIdRefreshListener;
    private TopicRefreshListener topicRefreshListener;
    /**
     * Receives the topic-to-[corpId, waterMark] map parsed in requestCorpIds, stores it, reloads
     * the topic cache from the database, raises event 65540 and closes the login log.
     */
    private final CorpIdCallback corpIdCallback = new CorpIdCallback() {
        @Override
        public void onCorpIdsLoaded(LongSparseArray<List<Integer>> topicCorpIds) {
            LogUtil.d("TopicLogic", "eFlagFinishCallBack");
            TopicLogic.this.saveCorpIds(topicCorpIds);
            // Runs after saveCorpIds, so the cache is filled from rows that already hold the new
            // corp ids.
            TopicLogic.getInstance().saveTopicList();
            UIEvent.getInstance().send(65540);
            XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getTopicCorp, "end");
            XPLoginlogger.corpDone = true;
            XPLoginlogger.reportAndClear("xploginlog");
        }
    };

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both passed the first check from building two instances.
     */
    public static TopicLogic getInstance() {
        if (instance == null) {
            synchronized (TopicLogic.class) {
                if (instance == null) {
                    instance = new TopicLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the topics from getUnvalidatedTopics, or an empty immutable list when TopicDbUtil is
     * unavailable; saveTopicList feeds this list into TopicCache.
     */
    public List<Topic> getTopicList() {
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        return topicDbUtil != null ? topicDbUtil.getUnvalidatedTopics() : Collections.<Topic>emptyList();
    }

    /**
     * Starts topic creation for the chosen contacts. A null or empty list does nothing and leaves
     * isCorpTopic unchanged.
     */
    public void addContacts(List<ContactsSelectSort> contacts, boolean isCorpTopic) {
        if (contacts != null && !contacts.isEmpty()) {
            this.isCorpTopic = isCorpTopic;
            this.createTopic(contacts);
        }

    }

    /**
     * A corp topic is chosen only when every friend is a corp member; the first non-member clears
     * the flag and stops the scan. An empty list does nothing.
     */
    public void addContactsFromEntities(List<Friend> contacts) {
        if (!contacts.isEmpty()) {
            this.isCorpTopic = true;

            for (Friend friend : contacts) {
                if (!friend.isCorpMember()) {
                    this.isCorpTopic = false;
                    break;
                }
            }

            // Creation goes ahead only if the converted list is not empty.
            List<ContactsSelectSort> topicList = ContactsSelectLogic.toSortListWithCorp(contacts);
            if (!topicList.isEmpty()) {
                this.createTopic(topicList);
            }
        }

    }

    /**
     * Resumes creation once the user has typed a code: the pending verify response for this URL is
     * removed, given the code and used to build the create command. An unknown or already used URL
     * raises the verify-failed event.
     */
    void onVerifyCodeReady(String verifyUrl, String verifyCode) {
        VerifyResponse response = this.pendingVerifyCodeMap.remove(verifyUrl);
        if (response == null) {
            this.notifyVerifyFailed();
        } else {
            response.verifyCode = verifyCode;
            this.createTopicAfterVerify(response);
        }

    }

    /**
     * Shows the verify-code dialog for a pending create request. Nothing appears if the URL is not
     * pending or the code image cannot be decoded. The left button checks the code; the right
     * button cancels; the confirm callback restarts creation under a new verify seq.
     */
    public void showVerifyCodeDialog(Activity activity, final String verifyUrl) {
        if (this.pendingVerifyCodeMap.containsKey(verifyUrl)) {
            // The seq of the pending VerifyCommand is captured now, because the retry callback
            // needs it after the map entry may already have been removed.
            final int seq = this.pendingVerifyCodeMap.get(verifyUrl).seq;
            // Loads the code image from a fixed file path; if the file is missing or unreadable,
            // decodeFile returns null and no dialog is shown.
            Bitmap codeImage = BitmapFactory.decodeFile("/data/data/com.baidu.hi.duenergy/v_code.jpg");
            if (codeImage != null && !codeImage.isRecycled()) {
                // The activity is cast only when it is a ContactsSelect, so its command timer can
                // be updated; other activities just get the dialog.
                final ContactsSelect createTopicActivity = activity instanceof ContactsSelect ? (ContactsSelect) activity : null;
                this.vCDialog = DialogLogic.getInstance().buildPhotoDialog(activity, activity.getString(R.string.dialog_verifycode_title), activity.getString(R.string.dialog_verifycode_msg), null, null, new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        String code = TopicLogic.this.vCDialog.verifyCodeEdit.getText().toString().trim();
                        // Each failing check shows its own toast and overwrites errorState, so an
                        // empty code shows both the empty and the too-short toasts; any non-zero
                        // state counts as failure.
                        int errorState = 0;
                        if (code.isEmpty()) {
                            CommonUtils.showToast(R.string.verify_code_not_null);
                            errorState = 1;
                        }

                        // Codes shorter than 4 characters are rejected before any network check.
                        if (code.length() < 4) {
                            CommonUtils.showToast(R.string.verify_code_length_short);
                            errorState = 2;
                        }

                        // Both the device network and the NetManager connection must be up;
                        // otherwise the code is not sent.
                        if (!NetworkUtil.isConnected() || !NetManager.getInstance().isConnected()) {
                            CommonUtils.showToast(R.string.chat_net_fail);
                            errorState = 3;
                        }

                        // On success the typed code completes the pending verify response and the
                        // create command goes out; on failure the verify-failed event is raised
                        // instead.
                        if (errorState == 0) {
                            TopicLogic.this.onVerifyCodeReady(verifyUrl, code);
                            if (createTopicActivity != null) {
                                createTopicActivity.updateCommandTimer(1);
                            }
                        } else {
                            TopicLogic.this.notifyVerifyFailed();
                            if (createTopicActivity != null) {
                                createTopicActivity.updateCommandTimer(2);
                            }
                        }

                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        // Cancelling counts as a failed verification, so listeners of the
                        // verify-failed event run just as they do for a bad code.
                        TopicLogic.this.notifyVerifyFailed();
                        if (createTopicActivity != null) {
                            createTopicActivity.updateCommandTimer(2);
                        }

                        return true;
                    }
                }, new DialogLogic.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Sends a fresh VerifyCommand for the same contacts, moving them to the
                        // new seq.
                        TopicLogic.this.retryCreateTopic(seq);
                    }
                }, codeImage);
            }
        }

    }

    /**
     * Members stored for the topic, or an empty immutable list when TopicFriendDBUtil is
     * unavailable.
     */
    public List<TopicMember> getTopicMembers(long topicID) {
        TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
        return topicFriendDBUtil != null ? topicFriendDBUtil.listMembersByTopic(topicID) : Collections.<TopicMember>emptyList();
    }

    /**
     * Invites contacts to an existing topic by sending an AddMemberCommand that is not silent. A
     * zero tid, null list or empty list does nothing.
     */
    public void inviteContacts(long tid, List<ContactsSelectSort> contacts) {
        if (tid != 0L && contacts != null && !contacts.isEmpty()) {
            List<TopicMember> members = new ArrayList<>();
            this.convertContactsToMembers(members, contacts);
            // The stored topic name goes into the command so handleAddMembersResponse can put it
            // in the result bundle; an unknown topic sends an empty name.
            Topic topic = TopicLogic.getInstance().getTopicFromDb(tid);
            String topicName = "";
            if (topic != null) {
                topicName = topic.getNameOrEmpty();
            }

            this.addTopicMembers(tid, topicName, members, false);
        }

    }

    /**
     * Builds members the same way inviteContacts does and passes them, with the stored topic name,
     * to processAddMemNotifyAlt.
     */
    public void addMembersToTopic(long tid, List<ContactsSelectSort> contacts) {
        if (tid != 0L && contacts != null && !contacts.isEmpty()) {
            List<TopicMember> members = new ArrayList<>();
            this.convertContactsToMembers(members, contacts);
            Topic topic = TopicLogic.getInstance().getTopicFromDb(tid);
            String topicName = "";
            if (topic != null) {
                topicName = topic.getNameOrEmpty();
            }

            this.processAddMemNotifyAlt(tid, topicName, members);
        }

    }

    /**
     * Builds a selection record from the contact in ContactManager; returns null when the id is
     * not a known friend.
     */
    public ContactsSelectSort toContactsSort(long imId) {
        Friend member = ContactManager.getInstance().getFriend(imId);
        if (member == null) {
            return null;
        } else {
            ContactsSelectSort record = new ContactsSelectSort();
            record.setDisplayName(member.getDisplayName());
            record.setBaiduId(member.baiduId);
            record.setFriendId(member.imId);
            record.setHeadMd5(member.headMd5);
            return record;
        }
    }

    /**
     * Returns the topic from TopicCache; on a miss it returns null at once and sends a forced
     * GetTopicCommand, whose reply is stored by handleGetTopicResponse.
     */
    private Topic getOrFetchTopic(long tid, boolean updateActive, long commandId) {
        Topic topic = this.getTopicFromDb(tid);
        if (topic == null) {
            this.requestTopic(tid, 0, commandId);
        }

        return topic;
    }

    /**
     * Cache lookup that starts a network fetch with command id 0 when the topic is missing.
     */
    public Topic getTopicOrFetch(long tid) {
        return this.getOrFetchTopic(tid, false, 0L);
    }

    /**
     * Reads through TopicCache.getTopic; handlers use this before changing a topic and writing it
     * back with insertTopic.
     */
    public Topic getTopicFromDb(long tid) {
        return TopicCache.getInstance().getTopic(tid);
    }

    /**
     * Reads through TopicCache.peekTopic rather than getTopic.
     */
    public Topic getTopicFromCache(long tid) {
        return TopicCache.getInstance().peekTopic(tid);
    }

    /**
     * Reads the row directly from TopicDbUtil, skipping TopicCache; returns null when the database
     * helper is unavailable.
     */
    public Topic getTopicFromSession(long tid) {
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        return topicDbUtil != null ? topicDbUtil.get(tid) : null;
    }

    /**
     * Sends a GetTopicCommand with its fourth argument true; requestTopicNoForce differs only in
     * passing false.
     */
    public void requestTopic(long tid, int taskCount, long commandId) {
        GetTopicCommand getCommand = new GetTopicCommand(tid, taskCount, commandId, true);
        this.sendCommand(getCommand);
    }

    public void requestTopicNoForce(long tid, int taskCount, long commandId) {
        GetTopicCommand getCommand = new GetTopicCommand(tid, taskCount, commandId, false);
        this.sendCommand(getCommand);
    }

    /**
     * Asks for the topic's message scheme; the reply is handled by handleGetMsgSchemeResponse,
     * which stores it only when the topic ids match.
     */
    private void requestTopicRelation(long tid) {
        GetMsgSchemeCommand getCommand = new GetMsgSchemeCommand(tid);
        this.sendCommand(getCommand);
    }

    /**
     * Rename with a 5000 ms timeout; on timeout onTimeout posts PersonalDataEditTimeoutEvent, and
     * a reply goes to handleSetInfoResponse, which saves the new name as customName.
     */
    public void renameTopic(long tid, String topicName) {
        SetTopicInfoCommand requestCommand = new SetTopicInfoCommand(tid, topicName);
        requestCommand.setTimeout(5000L);
        this.sendCommandWithCallback(requestCommand, this);
    }

    /**
     * Sends a SetTopicInfoCommand built from the scheme, with no timeout set.
     */
    public void setTopicScheme(long topicID, int scheme) {
        SetTopicInfoCommand command = new SetTopicInfoCommand(topicID, scheme);
        this.sendCommand(command);
    }

    /**
     * Clears the contact-query counters first, so progress for the member load that follows is
     * counted from zero.
     */
    public void reloadTopicMembers(long tid, int scheme) {
        this.resetQueryState();
        this.requestTopicMembers(tid, scheme, 0, false);
    }

    /**
     * Clears the topic's need-refresh-members flag, then starts contact lookups for every stored
     * member except the current user. Counters are reset first so completion is judged for this
     * topic alone.
     */
    public void deleteTopicLocally(long tid) {
        this.resetQueryState();
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        if (topicDbUtil != null) {
            topicDbUtil.setNeedRefreshMembers(tid, false);
        }

        TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
        if (topicFriendDBUtil != null) {
            List<TopicMember> members = topicFriendDBUtil.listMembersByTopic(tid);
            List<Long> needRequestList = new ArrayList<>();

            for (TopicMember member : members) {
                needRequestList.add(Long.valueOf(member.imid));
            }

            // Removes the current user's id by value, once; only the first match is dropped.
            needRequestList.remove(Long.valueOf(AccountUtil.getInstance().getImid()));
            this.queryContactsForMembers(needRequestList, tid);
        }

    }

    /**
     * Resets all shared contact-query progress; call it before a new member load, otherwise totals
     * from an earlier load keep adding up.
     */
    private void resetQueryState() {
        this.firstQuerySeq = 0;
        this.contactQueryTotal = 0;
        this.contactQueryLoaded = 0;
        this.pendingMemberIds.clear();
    }

    /**
     * Fetches up to 100 topics changed since the saved latest timestamp, but only when
     * TimestampLogic reports topic changes; otherwise it reports the TOPIC data as received at
     * once with the given log id. The reply is handled in handleBatchGetPage.
     */
    void requestTopicFromNet(long timestamp) {
        LoginLogger.log(LoginLogger.LogTypeEnum.getTopic, "[START]begin getTopic " + timestamp);
        if (TimestampLogic.topicChanged) {
            long latestTimestamp = PreferenceUtil.getTimestampLatestTopic();
            GetLatestTopicsCommand command = new GetLatestTopicsCommand(latestTimestamp, 0L, 100);
            // The log id comes back through response.getLogId, so handleBatchGetPage can report
            // completion under the same id.
            command.setLogId(timestamp);
            NetManager.getInstance().send(command);
        } else {
            TimestampLogic.getInstance().onDataReceived(TimestampLogic.GetType.TOPIC, timestamp, true);
        }

    }

    /**
     * Writes corp ids to the topic table; a null or empty map is skipped, so no database call is
     * made.
     */
    void saveCorpIds(LongSparseArray<List<Integer>> topicCorpIds) {
        if (topicCorpIds != null && topicCorpIds.size() != 0) {
            TopicDbUtil.getInstance().updateCorpIds(topicCorpIds);
        }

    }

    /**
     * Resets corp ids on every topic, reloads the cache and refreshes the UI, then stamps cache
     * key 24, the same key requestCorpIds stamps after a reply.
     */
    void clearTopicCorpIds() {
        LogUtil.d("TopicLogic", "cleanTopicCordIds");
        TopicDbUtil.getInstance().resetCorpIds();
        this.saveTopicList();
        UIEvent.getInstance().send(65540);
        CacheManager.getInstance().updateTimestamp(24, XPLoginLogic.getInstance().getTopicCorpListener(), ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * Replaces TopicCache contents with the topic list read from the database; call it after
     * database writes that the cache must reflect.
     */
    void saveTopicList() {
        TopicCache.getInstance().putTopics(this.getTopicList());
    }

    /**
     * Requests corp info for every topic row found by loadActiveTopicIds.
     */
    void updateTopicCorpIds() {
        LogUtil.d("TopicLogic", "XPLogin::updateTopicCordIds");
        this.fetchTopicCorpIds(this.loadActiveTopicIds());
    }

    /**
     * Skipped when there are no topic rows (null map) or the device is offline.
     */
    private void fetchTopicCorpIds(LongSparseArray<Integer> activeTopicIds) {
        LogUtil.d("TopicLogic", "updateTopicGorpIds::" + activeTopicIds);
        if (activeTopicIds != null && NetworkUtil.isConnected()) {
            this.requestCorpIds(this.corpIdCallback, activeTopicIds);
        }

    }

    /**
     * Single-topic corp lookup, used after a topic is fetched; the result goes through the same
     * corpIdCallback as the full refresh.
     */
    private void fetchCorpIdFromNet(long topicId) {
        LogUtil.d("TopicLogic", "XPLogin::getCorpIdFromNet");
        LongSparseArray<Integer> activeTopicIds = new LongSparseArray<>();
        activeTopicIds.put(topicId, 0);
        this.requestCorpIds(this.corpIdCallback, activeTopicIds);
    }

    /**
     * Posts the topic ids as a JSON array under "topicids" to the corp-info service for the
     * current account. A reply with code 0 is parsed into a map from topic id to a two-element
     * list [corpId, waterMark] and passed to the callback.
     */
    private void requestCorpIds(final CorpIdCallback callback, LongSparseArray<Integer> activeTopicIds) {
        LogUtil.i("TopicLogic", "getCorpIdsFromNet");
        String url = "https://topic-service.example/corporate/get/topiccorpinfo?hi=" + AccountUtil.getInstance().getNowUser().account;
        JSONObject jsonParams = new JSONObject();
        JSONArray topicParams = new JSONArray();

        try {
            // Only the keys of the sparse array are sent; its values are always 0 here and are
            // ignored.
            for (int i = 0; i < activeTopicIds.size(); ++i) {
                long key = activeTopicIds.keyAt(i);
                topicParams.put(key);
            }

            jsonParams.put("topicids", topicParams);
        } catch (JSONException e) {
            LogUtil.e("TopicLogic", "", e);
        }

        LogUtil.d("TopicLogic", "request params: " + jsonParams.toString());
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void receive(String response) {
                try {
                    LogUtil.d("TopicLogic", "response: " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // Only code 0 reaches the callback; the listed error codes are just logged,
                    // and unknown codes are ignored.
                    switch (jsonObject.getInt("code")) {
                        case 0:
                            LongSparseArray<List<Integer>> topicCorpIds = new LongSparseArray<>();
                            JSONArray corpinfo = jsonObject.getJSONArray("corpinfo");

                            for (int i = 0; i < corpinfo.length(); ++i) {
                                // For example, an item {topicid: 12, corpid: 7, water_mark: 1}
                                // becomes the entry 12 -> [7, 1].
                                JSONObject o = (JSONObject) corpinfo.get(i);
                                long topicId = o.getLong("topicid");
                                int corpId = o.getInt("corpid");
                                int waterMark = o.getInt("water_mark");
                                List<Integer> list = new ArrayList<>();
                                list.add(corpId);
                                list.add(waterMark);
                                topicCorpIds.put(topicId, list);
                            }

                            // Runs on the HTTP callback; the callback writes the database and
                            // sends UI events from there.
                            callback.onCorpIdsLoaded(topicCorpIds);
                            break;
                        case 20000:
                            LogUtil.e("TopicLogic", "getCorpIdsFromNet::TOPIC_E_FLAG_RETURN_CODE_BDUSS_ERROR");
                            break;
                        case 20001:
                            LogUtil.e("TopicLogic", "getCorpIdsFromNet::TOPIC_E_FLAG_RETURN_CODE_PARA_AUTH");
                            break;
                        case 20002:
                            LogUtil.e("TopicLogic", "getCorpIdsFromNet::TOPIC_E_FLAG_RETURN_CODE_REDIS_ERROR");
                            break;
                        case 20010:
                            LogUtil.e("TopicLogic", "getCorpIdsFromNet::TOPIC_E_FLAG_RETURN_CODE_CORP_AUTH_FAIL ");
                            break;
                        case 20050:
                            LogUtil.e("TopicLogic", "getCorpIdsFromNet::TOPIC_E_FLAG_RETURN_CODE_SERVER_ERROR");
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    LogUtil.e("TopicLogic", "getCorpIdsFromNet", e);
                }

                // Cache key 24 is stamped after every received reply, even error codes or JSON
                // that cannot be parsed, but not when fail is called.
                CacheManager.getInstance().updateTimestamp(24, XPLoginLogic.getInstance().getTopicCorpListener(), ServerTimeLogic.getInstance().getServerTime());
            }

            @Override
            public void fail(int deapErr, String msg) {
                LogUtil.e("TopicLogic", "code: " + deapErr);
            }
        };
        HttpClientManager.getInstance().postJsonObject(url, jsonParams, null, httpCallback);
    }

    /**
     * Collects the _id of every topic row, ordered by last_active_time, into a sparse array with
     * value 0. Returns null when the cursor is null or has no rows.
     */
    private LongSparseArray<Integer> loadActiveTopicIds() {
        LongSparseArray<Integer> ids = new LongSparseArray<>();
        Cursor cursor = TopicDbUtil.getInstance().queryOrdered("last_active_time");
        if (cursor == null) {
            return null;
        }

        // The loop below reads the current row before moving, so the cursor must start on the
        // first row.
        cursor.moveToFirst();
        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }

        // Stops on the last row without reading it; the lines after the loop read that row. A
        // single-row cursor skips the loop and is handled there alone.
        while (!cursor.isLast()) {
            long id = BaseDao.getLong(cursor, "_id");
            ids.put(id, 0);
            cursor.moveToNext();
        }

        long id = BaseDao.getLong(cursor, "_id");
        ids.put(id, 0);
        cursor.close();
        return ids;
    }

    /**
     * A zero tid raises the quit-failed event 12379 without any request; otherwise the reply is
     * handled by handleQuitTopicResponse.
     */
    void quitTopic(long tid, String topicName) {
        if (tid == 0L) {
            UIEvent.getInstance().send(12379);
        } else {
            QuitTopicCommand command = new QuitTopicCommand(tid, topicName);
            this.sendCommand(command);
        }
    }

    /**
     * A zero topic id or zero scheme raises 12381 at once; when offline, a toast is shown and
     * 12382 is sent instead of the command.
     */
    public void changeTopicScheme(long topicId, int scheme) {
        if (topicId != 0L && scheme != 0) {
            if (!NetworkUtil.checkConnectedWithToast()) {
                UIEvent.getInstance().send(12382);
            } else {
                SetMsgSchemeCommand requestCommand = new SetMsgSchemeCommand(topicId, scheme);
                this.sendCommand(requestCommand);
            }
        } else {
            UIEvent.getInstance().send(12381);
        }

    }

    /**
     * The keys this receiver registers for: the verify and contact-query replies plus the reply
     * and notify keys of each topic command. A response type is delivered here only if its key is
     * listed.
     */
    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(VerifyCommand.getCommandName());
        keys.add(ContactQueryCommand.getCommandName());
        keys.add(CreateTopicCommand.getCommandKey());
        keys.add(CreateTopicCommand.getNotifyKey());
        keys.add(AddMemberCommand.getCommandKey());
        keys.add(AddMemberCommand.getNotifyKey());
        keys.add(DeleteMemberCommand.getCommandKey());
        keys.add(DeleteMemberCommand.getNotifyKey());
        keys.add(SetTopicInfoCommand.getCommandKey());
        keys.add(SetTopicInfoCommand.getNotifyKey());
        keys.add(SetTopicInfoCommand.getServerModifyNotifyKey());
        keys.add(GetTopicCommand.getCommandKey());
        keys.add(GetMemberCommand.getCommandKey());
        keys.add(BatchGetCommand.getCommandKey());
        keys.add(GetMsgSchemeCommand.getCommandKey());
        keys.add(SetMsgSchemeCommand.getCommandKey());
        keys.add(SetMsgSchemeCommand.getNotifyKey());
        keys.add(QuitTopicCommand.getCommandKey());
        keys.add(QuitTopicCommand.getNotifyKey());
        keys.add(BatchGetMsgSchemeCommand.getCommandKey());
        keys.add(GetLatestTopicsCommand.getCommandKey());
        keys.add(BatchGetMembersCommand.getCommandKey());
        keys.add(JoinTopicCommand.getCommandKey());
        keys.add(JoinTopicCommand.getNotifyKey());
        keys.add(TransferTopicCommand.getCommandKey());
        keys.add(TransferTopicCommand.getNotifyKey());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand timeoutCommand) {
        if (timeoutCommand instanceof TransferTopicCommand) {
            UIEvent.getInstance().send(12370);
        } else if (timeoutCommand instanceof SetTopicInfoCommand) {
            SetTopicInfoCommand setInfoCommand = (SetTopicInfoCommand) timeoutCommand;
            if (setInfoCommand.getTopicName() != null && setInfoCommand.getWaterMark() == -1) {
                HiApplication.getInstance().postBusEvent(new PersonalDataEditTimeoutEvent());
            }
        }

    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand commandPayload) {
        if (response instanceof VerifyResponse) {
            // Verify responses with no command attached are dropped, since the verify type must be
            // read from the command.
            if (commandPayload != null) {
                // For a 200 reply, a join-type verify goes straight to JoinTopicCommand. Otherwise
                // an immediate verifyCode creates the topic, a verifyUrl asks the user for a code,
                // and anything else counts as failure.
                if (response.code == 200) {
                    VerifyResponse verifyResponse = (VerifyResponse) response;
                    VerifyCommand command = (VerifyCommand) commandPayload;
                    if (command.verifyType == VerifyCodeType.VerifyCodeJoinTopic) {
                        this.joinTopicByVerify(verifyResponse);
                    } else if (StringUtil.isNotBlank(verifyResponse.verifyCode)) {
                        this.createTopicAfterVerify(verifyResponse);
                    } else if (StringUtil.isNotBlank(verifyResponse.verifyUrl)) {
                        this.saveVerifyCodeTopic(verifyResponse);
                    } else {
                        this.notifyVerifyFailed();
                    }
                } else {
                    this.notifyVerifyFailed();
                }
            }
        } else if (response instanceof ContactQueryResponse) {
            this.handleContactQueryResponse((ContactQueryResponse) response);
        } else if ("topic".equals(response.superCommand)) {
            if (response instanceof TopicCreateResponse) {
                this.handleCreateTopicResponse((TopicCreateResponse) response, (CreateTopicCommand) commandPayload);
            } else if (response instanceof TopicInfoNotifyResponse) {
                this.handleTopicInfoNotify((TopicInfoNotifyResponse) response);
            } else if (response instanceof TopicAddTopicResponse) {
                this.handleAddMembersResponse((TopicAddTopicResponse) response, (AddMemberCommand) commandPayload);
            } else if (response instanceof TopicAddMemberNotifyResponse) {
                this.handleAddMemberNotify((TopicAddMemberNotifyResponse) response);
            } else if (response instanceof TopicDeleteMemberResponse) {
                this.handleRemoveMembersResponse((TopicDeleteMemberResponse) response, (DeleteMemberCommand) commandPayload);
            } else if (response instanceof TopicDeleteMemberNotifyResponse) {
                this.handleDeleteMemberNotify((TopicDeleteMemberNotifyResponse) response);
            } else if (response instanceof TopicSetInfoResponse) {
                this.handleSetInfoResponse((TopicSetInfoResponse) response, (SetTopicInfoCommand) commandPayload);
            } else if (response instanceof TopicSetInfoNotifyResponse) {
                this.handleTopicNameNotify((TopicSetInfoNotifyResponse) response);
            } else if (response instanceof TopicServerModifyInfoNotifyResponse) {
                this.handleServerModifyInfoNotify((TopicServerModifyInfoNotifyResponse) response);
            } else if (response instanceof TopicGetResponse) {
                this.handleGetTopicResponse((TopicGetResponse) response, (GetTopicCommand) commandPayload);
            } else if (response instanceof TopicGetMemberResponse) {
                this.handleGetMemberResponse((TopicGetMemberResponse) response, (GetMemberCommand) commandPayload);
            } else if (response instanceof TopicBatchGetResponse) {
                this.handleBatchGetResponse((TopicBatchGetResponse) response, (BatchGetCommand) commandPayload);
            } else if (response instanceof TopicGetMsgSchemeResponse) {
                this.handleGetMsgSchemeResponse((TopicGetMsgSchemeResponse) response, (GetMsgSchemeCommand) commandPayload);
            } else if (response instanceof TopicSetMsgSchemeResponse) {
                this.handleSetSchemeResponse((TopicSetMsgSchemeResponse) response, (SetMsgSchemeCommand) commandPayload);
            } else if (response instanceof TopicPersonalNotifyResponse) {
                this.applyPersonalNotify((TopicPersonalNotifyResponse) response);
            } else if (response instanceof RawBodyResponse) {
                this.handleQuitTopicResponse((RawBodyResponse) response, (QuitTopicCommand) commandPayload);
            } else if (response instanceof TopicMemberChangeNotifyResponse) {
                this.handleMemberChangeNotify((TopicMemberChangeNotifyResponse) response);
            } else if (response instanceof TopicBatchGetMsgSchemeResponse) {
                this.handleBatchGetMsgSchemeResponse((TopicBatchGetMsgSchemeResponse) response, (BatchGetMsgSchemeCommand) commandPayload);
            } else if (response instanceof TopicGetLatestResponse) {
                this.handleBatchGetPage((TopicGetLatestResponse) response);
            } else if (response instanceof TopicBatchGetMemberResponse) {
                this.handleBatchGetMembersResponse((TopicBatchGetMemberResponse) response, (BatchGetMembersCommand) commandPayload);
            } else if (response instanceof EmptyBodyResponse) {
                this.handleJoinTopicResponse((EmptyBodyResponse) response, (JoinTopicCommand) commandPayload);
            } else if (response instanceof TopicAddTopicNotifyResponse) {
                this.handleJoinNotify((TopicAddTopicNotifyResponse) response);
            } else if (response instanceof TopicTransferResponse) {
                int code = response.code;
                if (code == 200) {
                    UIEvent.getInstance().send(12417);
                } else {
                    UIEvent.getInstance().send(12418);
                }
            } else if (response instanceof TopicTransferNotifyResponse) {
                this.handleTransferNotify((TopicTransferNotifyResponse) response);
            }
        }

    }

    /**
     * Fire-and-forget send; replies come back through onResponse because this object is a
     * registered receiver.
     */
    private void sendCommand(ProtocolCommand command) {
        NetManager.getInstance().send(command);
    }

    /**
     * Unlike sendCommand, this goes through NetManager.dispatchCommand with this instance as the
     * receiver.
     */
    private void sendCommandWithCallback(ProtocolCommand command, CommandReceiver callback) {
        NetManager.getInstance().dispatchCommand(command, this);
    }

    /**
     * Sends a TransferTopicCommand for the topic and member with a 10000 ms timeout. A reply sends
     * 12417 or 12418; a timeout sends 12370.
     */
    public void subscribeTopic(final long tid, final long changedImId) {
        TransferTopicCommand requestCommand = new TransferTopicCommand(tid, changedImId);
        requestCommand.setTimeout(10000L);
        this.sendCommand(requestCommand);
    }

    /**
     * Picks a display name in order: the friend's show name when the id is a known friend, then
     * moniker, then loginId, then the numeric imid. For example, an unknown member with a blank
     * moniker and loginId "abc" gives "abc".
     */
    private String getMemberName(TopicMember member) {
        String displayName = null;
        // A zero imid skips the contact lookup and goes straight to the member's own fields.
        if (member.imid != 0L) {
            Friend target = ContactManager.getInstance().getFriend(member.imid);
            if (target != null) {
                displayName = target.getShowName();
            }

            if (StringUtil.isNotBlank(displayName)) {
                return displayName;
            }
        }

        if (StringUtil.isNotBlank(member.moniker)) {
            displayName = member.moniker;
        } else if (StringUtil.isNotBlank(member.loginId)) {
            displayName = member.loginId;
        } else {
            displayName = Long.toString(member.imid);
        }

        return displayName;
    }

    /**
     * First step of creation: sends a create-type VerifyCommand for the current account and keeps
     * the contacts under its seq until onResponse sees the verify reply.
     */
    private void createTopic(List<ContactsSelectSort> contacts) {
        VerifyCommand command = new VerifyCommand(VerifyCodeType.VerifyCodeCreateTopic, AccountUtil.getInstance().getImid(), AccountUtil.getInstance().getNowUser().account, 0L, 0L);
        int seq = command.seq;
        this.pendingContactsMap.put(seq, contacts);
        this.sendCommand(command);
    }

    /**
     * The entry is removed before createTopic, so the contacts move from the old seq to the new
     * one instead of being listed under both.
     */
    void retryCreateTopic(int seq) {
        List<ContactsSelectSort> contacts = this.pendingContactsMap.get(seq);
        if (contacts != null && !contacts.isEmpty()) {
            this.pendingContactsMap.remove(seq);
            this.createTopic(contacts);
        }
    }

    /**
     * Builds a JoinTopicCommand from the verify fields and the topicId of joinTopicMember.
     */
    private void joinTopicByVerify(VerifyResponse verifyResponse) {
        TopicMember member = this.joinTopicMember;
        if (member != null) {
            JoinTopicCommand command = new JoinTopicCommand(verifyResponse.verifyUrl, verifyResponse.verifyTime, verifyResponse.verifyPeriod, verifyResponse.verifyCode, member.topicId);
            this.sendCommand(command);
        }

    }

    /**
     * Builds the CreateTopicCommand for the contacts pending under this verify seq. If none are
     * found, because they were already used or the seq is unknown, nothing is sent.
     */
    private void createTopicAfterVerify(VerifyResponse verifyResponse) {
        List<ContactsSelectSort> contacts = this.pendingContactsMap.get(verifyResponse.seq.intValue());
        if (contacts != null && !contacts.isEmpty()) {
            this.pendingContactsMap.remove(verifyResponse.seq);
            List<TopicMember> members = new ArrayList<>();
            // The current user is added only so joinMemberNames can include them in the default
            // topic name; it is then removed, so the command lists only the invitees.
            TopicMember self = new TopicMember();
            self.moniker = AccountUtil.getInstance().getNowUser().getDisplayName();
            self.imid = AccountUtil.getInstance().getImid();
            self.loginId = AccountUtil.getInstance().getImidString();
            members.add(self);
            this.convertContactsToMembers(members, contacts);
            String topic = Topic.joinMemberNames(members);
            members.remove(self);
            // The corp id is attached only when the last addContacts call marked the topic as
            // corp; otherwise 0 is sent.
            long corpId = this.isCorpTopic ? AccountUtil.getInstance().getCorpId() : 0L;
            CreateTopicCommand payload = new CreateTopicCommand(null, topic, corpId, verifyResponse.verifyUrl, verifyResponse.verifyTime, verifyResponse.verifyPeriod, verifyResponse.verifyCode, members);
            this.sendCommand(payload);
        }

    }

    private void addTopicMembers(long tid, String topicName, List<TopicMember> members, boolean isSilent) {
        AddMemberCommand command = new AddMemberCommand(tid, topicName, members, isSilent);
        this.sendCommand(command);
    }

    private void processAddMemNotifyAlt(long tid, String topicName, List<TopicMember> members) {
        DeleteMemberCommand command = new DeleteMemberCommand(tid, topicName, members);
        this.sendCommand(command);
    }

    /**
     * Appends one TopicMember per contact to the given list, leaving existing entries in place.
     * The contact's avatar URL goes into loginId and its timestamp and contact type into srcId and
     * srcType; convertMembersToContacts reverses the mapping.
     */
    private void convertContactsToMembers(List<TopicMember> members, List<ContactsSelectSort> contacts) {
        for (ContactsSelectSort contact : contacts) {
            TopicMember member = new TopicMember();
            member.imid = contact.getFriendId();
            member.loginId = contact.getAvatarUrl();
            member.display_name = contact.getDisplayName();
            member.srcId = contact.getTimestamp();
            member.srcType = contact.getContactType();
            members.add(member);
        }

    }

    /**
     * Appends a contact for each member except the current user. Members whose friend record
     * belongs to the current corp get contact type 4 and their corp id as timestamp, so corp
     * membership survives the conversion.
     */
    public void convertMembersToContacts(List<TopicMember> members, List<ContactsSelectSort> contacts) {
        for (TopicMember member : members) {
            if (member.imid != AccountUtil.getInstance().getImid()) {
                ContactsSelectSort contact = new ContactsSelectSort();
                contact.setFriendId(member.imid);
                contact.setAvatarUrl(member.loginId);
                contact.setDisplayName(member.display_name);
                Friend friend = ContactManager.getInstance().getFriend(member.imid);
                if (friend != null && CorpLogic.getInstance().isCurrentCorp(friend.getCorpId())) {
                    contact.setContactType(4);
                    contact.setTimestamp(friend.getCorpId());
                }

                contacts.add(contact);
            }
        }

    }

    /**
     * Handles the create reply. Codes 200, 281, 282 and 283 with a topic id and pending members
     * count as created; anything else raises the verify-failed event. Stored members and a result
     * bundle, with any failed members, are sent as 12354.
     */
    private void handleCreateTopicResponse(TopicCreateResponse response, CreateTopicCommand command) {
        long topicId = response.topicId;
        if ((response.code == 281 || response.code == 200 || response.code == 282 || response.code == 283) && command != null && command.members != null && !command.members.isEmpty() && topicId != 0L) {
            // For 281 and 283, members the server returned are removed from the command, so they
            // are neither stored nor counted; for 282 every invitee moves into the failed list and
            // command.members becomes empty.
            if (response.code == 281 || response.code == 283) {
                for (TopicMember failed : response.members) {
                    command.members.remove(failed);
                }
            } else if (response.code == 282) {
                response.members.addAll(command.members);
                command.members.clear();
            }

            // The creator is stored as a member too, since the command itself carries only
            // invitees.
            TopicMember self = new TopicMember();
            self.moniker = AccountUtil.getInstance().getNowUser().getDisplayName();
            self.imid = AccountUtil.getInstance().getImid();
            self.loginId = AccountUtil.getInstance().getImidString();
            List<TopicMember> members = new ArrayList<>();
            members.add(self);
            members.addAll(command.members);
            TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
            if (topicFriendDBUtil != null) {
                for (TopicMember member : members) {
                    member.topicId = topicId;
                    LogUtil.D("TopicLogic", "" + topicFriendDBUtil.saveMember(member));
                }
            }

            // Topic name order: the server's name, then the command's altName, then the joined
            // member names. For example, a blank server name and null altName give joinMemberNames
            // of the self-plus-members list.
            String topicName;
            if (StringUtil.isNotBlank(response.topicName)) {
                topicName = response.topicName;
            } else {
                topicName = command.altName;
                if (StringUtil.isNull(topicName)) {
                    topicName = Topic.joinMemberNames(members);
                }
            }

            Bundle bundle = new Bundle();
            bundle.putLong("topic_id", response.topicId);
            bundle.putString("topic_name", topicName);
            bundle.putInt("status_code", response.code);
            // failed_list is added only when the server reported failed members; receivers must
            // allow for it being absent.
            if (response.members.size() != 0) {
                TopicMember[] failedList = new TopicMember[response.members.size()];
                response.members.toArray(failedList);
                bundle.putParcelableArray("failed_list", failedList);
            }

            UIEvent.getInstance().sendBundle(12354, bundle);
        } else {
            this.notifyVerifyFailed();
        }

    }

    /**
     * Handles the add-member reply. Codes 200, 281 and 283 store the accepted members and report
     * through 12354 when silent or 12358 otherwise. A 401 with both messages shows a localized
     * toast and sends 12359 with 0; every other path sends 12359 with 1.
     */
    private void handleAddMembersResponse(TopicAddTopicResponse response, AddMemberCommand command) {
        if ((response.code == 281 || response.code == 200 || response.code == 283) && command != null && command.members != null && !command.members.isEmpty()) {
            // Members the server returned as failed are removed, so only accepted ones are written
            // to the member table.
            if (response.code == 281 || response.code == 283) {
                for (TopicMember failed : response.members) {
                    command.members.remove(failed);
                }
            }

            TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
            if (topicFriendDBUtil != null) {
                for (TopicMember member : command.members) {
                    member.topicId = command.topicId;
                    topicFriendDBUtil.saveMember(member);
                }
            }

            // If every invitee failed, the result is reported only for code 283; otherwise control
            // falls through to the failure event below.
            if (!command.members.isEmpty() || response.code == 283) {
                Bundle bundle = new Bundle();
                bundle.putLong("topic_id", command.topicId);
                bundle.putString("topic_name", command.topicName);
                bundle.putInt("status_code", response.code);
                if (response.members.size() != 0) {
                    TopicMember[] failedList = new TopicMember[response.members.size()];
                    response.members.toArray(failedList);
                    bundle.putParcelableArray("failed_list", failedList);
                }

                if (command.isSilent) {
                    UIEvent.getInstance().sendBundle(12354, bundle);
                } else {
                    UIEvent.getInstance().sendBundle(12358, bundle);
                }
                return;
            }
        } else if (response.code == 401 && StringUtil.hasNonBlankText(response.errorMsg) && StringUtil.hasNonBlankText(response.errorMsgEn)) {
            this.onVerifyCodeReadyLocalized(response.errorMsg, response.errorMsgEn);
            UIEvent.getInstance().sendWithArg(12359, 0);
            return;
        }

        UIEvent.getInstance().sendWithArg(12359, 1);
    }

    /**
     * A 200 reply deletes each listed member locally and sends 12360 once for each row actually
     * deleted; any other reply sends 12361.
     */
    private void handleRemoveMembersResponse(TopicDeleteMemberResponse response, DeleteMemberCommand command) {
        if (response.code == 200 && command != null && !command.members.isEmpty()) {
            TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();

            for (TopicMember member : command.members) {
                boolean deleteMember = topicFriendDBUtil != null && topicFriendDBUtil.deleteMember(command.topicId, member.imid);
                LogUtil.D("TopicLogic", "" + deleteMember);
                if (deleteMember) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("topic_id", command.topicId);
                    bundle.putLong("friend_id", member.imid);
                    UIEvent.getInstance().sendBundle(12360, bundle);
                }
            }
        } else {
            UIEvent.getInstance().send(12361);
        }

    }

    /**
     * Shared failure event 12355 for every step of creation and verification.
     */
    void notifyVerifyFailed() {
        UIEvent.getInstance().send(12355);
    }

    /**
     * The response waits under its verifyUrl until onVerifyCodeReady gets the typed code;
     * LoginLogic is asked to show the code.
     */
    private void saveVerifyCodeTopic(VerifyResponse response) {
        this.pendingVerifyCodeMap.put(response.verifyUrl, response);
        LoginLogic.getInstance().showVerifyCode(response.verifyUrl, false);
    }

    /**
     * Handles the topic info notify, ignored unless the topic id and owner id are non-zero.
     * notifyType 1 records a face-to-face creation message of type 23; other types record type 2,
     * or, with no members, only do the local part of saveSystemMessage.
     */
    private void handleTopicInfoNotify(TopicInfoNotifyResponse response) {
        if (response != null && response.topicId != 0L && response.ownerUid != 0L) {
            if (response.notifyType == 1) {
                if (!response.members.isEmpty()) {
                    this.buildTopicInfoSummary(response.topicId, response.ownerUid, response.ownerLid, response.ownerName, response.members, response.isAutoName, response.topicName, response.innerTopic);
                }

                // The message text is filled from FaceToFaceCreateLogic.code and the saved active
                // minutes.
                String deviceId = FaceToFaceCreateLogic.code;
                int validMinute = PreferenceUtil.getF2fCreateActiveTime();
                String key = HiApplication.context.getString(R.string.face_to_face_create_topic_sys_msg, deviceId, Integer.valueOf(validMinute));
                this.handleSystemMessage(response.topicId, response.ownerUid, response.ownerLid, 23, response.msgKeyOne, response.topicName, null, key);
            } else if (!response.members.isEmpty()) {
                // Owner name order: contact show name, then the notify's ownerName, then ownerLid,
                // then the numeric uid.
                String ownerName = this.getContactDisplayName(response.ownerUid);
                if (!StringUtil.isNotBlank(ownerName)) {
                    if (StringUtil.isNotBlank(response.ownerName)) {
                        ownerName = response.ownerName;
                    } else if (StringUtil.isNotBlank(response.ownerLid)) {
                        ownerName = response.ownerLid;
                    } else {
                        ownerName = Long.toString(response.ownerUid);
                    }
                }

                String key = this.buildTopicInfoSummary(response.topicId, response.ownerUid, response.ownerLid, response.ownerName, response.members, response.isAutoName, response.topicName, response.innerTopic);
                this.handleSystemMessage(response.topicId, response.ownerUid, response.ownerLid, 2, response.msgKeyOne, response.topicName, ownerName, key);
            } else {
                // localOnly is true here, so no message row is written; only the last-active time
                // may be updated.
                this.saveSystemMessage(response.topicId, response.ownerUid, null, 2, response.msgKeyOne, null, null, null, true);
            }

        }
    }

    /**
     * Handles an add-member notify whose notifyType is not 1, with non-zero topic and manager ids
     * and a non-empty list. It stores the new members and records a type 3 system message whose
     * text comes from buildAddMemberSummary.
     */
    private void handleAddMemberNotify(TopicAddMemberNotifyResponse response) {
        if ((response == null || response.notifyType != 1) && response != null && response.topicId != 0L && response.managerUid != 0L && !response.list.isEmpty()) {
            String ownerName = this.getContactDisplayName(response.managerUid);
            if (!StringUtil.isNotBlank(ownerName)) {
                if (StringUtil.isNotBlank(response.managerName)) {
                    ownerName = response.managerName;
                } else if (StringUtil.isNotBlank(response.managerLid)) {
                    ownerName = response.managerLid;
                } else {
                    ownerName = Long.toString(response.managerUid);
                }
            }

            String key = this.buildAddMemberSummary(response.topicId, response.msgKeyOne, response.list);
            this.handleSystemMessage(response.topicId, response.managerUid, response.managerLid, 3, response.msgKeyOne, response.topicName, ownerName, key);
        }
    }

    /**
     * Handles a delete-member notify: removes the members locally and records a type 4 system
     * message whose text comes from processDelMemNotify; incomplete notifies are ignored.
     */
    private void handleDeleteMemberNotify(TopicDeleteMemberNotifyResponse response) {
        if (response != null && response.topicId != 0L && response.managerUid != 0L && !response.list.isEmpty()) {
            String ownerName = this.getContactDisplayName(response.managerUid);
            if (!StringUtil.isNotBlank(ownerName)) {
                if (StringUtil.isNotBlank(response.managerName)) {
                    ownerName = response.managerName;
                } else if (StringUtil.isNotBlank(response.managerLid)) {
                    ownerName = response.managerLid;
                } else {
                    ownerName = Long.toString(response.managerUid);
                }
            }

            String deletedNames = this.processDelMemNotify(response.topicId, response.list);
            this.handleSystemMessage(response.topicId, response.managerUid, response.managerLid, 4, response.msgKeyOne, response.topicName, ownerName, deletedNames);
        }

    }

    /**
     * A set-info notify can carry several independent changes, each applied only when its field is
     * set. A non-negative waterMark updates the stored watermark, a non-negative innerTopic
     * updates corpId, and a setter with a name updates the name.
     */
    private void handleTopicNameNotify(TopicSetInfoNotifyResponse response) {
        if (response != null && response.topicId != 0L) {
            if (response.waterMark >= 0) {
                this.updateTopicOwnerLevel(response.topicId, response.waterMark);
                UIEvent.getInstance().sendWithObject(12368, response.topicId);
            }

            if (response.innerTopic >= 0) {
                Topic topic = this.getTopicFromDb(response.topicId);
                if (topic != null) {
                    topic.corpId = response.innerTopic;
                    TopicDbUtil.getInstance().insertTopic(topic, topic.tid);
                }

                // innerTopic 0 also records a type 25 system message with empty sender fields.
                if (response.innerTopic == 0) {
                    String key = HiApplication.context.getString(R.string.face_to_face_create_topic_transfer_nocorp);
                    this.handleSystemMessage(response.topicId, 0L, "", 25, response.msgKeyOne, null, null, key);
                }

                UIEvent.getInstance().send(65540);
            }

            if (response.setUid != 0L && StringUtil.isNotBlank(response.topicName)) {
                String ownerName = this.getContactDisplayName(response.setUid);
                if (!StringUtil.isNotBlank(ownerName)) {
                    if (StringUtil.isNotBlank(response.setName)) {
                        ownerName = response.setName;
                    } else if (StringUtil.isNotBlank(response.setLid)) {
                        ownerName = response.setLid;
                    } else {
                        ownerName = Long.toString(response.setUid);
                    }
                }

                this.addTopicNameNotify(response.topicId, response.topicName, response.isAutoName);
                // Only a manual name (isAutoName 0) produces a visible type 5 system message;
                // addTopicNameNotify also saves only manual names.
                if (response.isAutoName == 0) {
                    this.handleSystemMessage(response.topicId, response.setUid, response.setLid, 5, response.msgKeyOne, response.topicName, ownerName, response.topicName);
                }
            }

        }
    }

    /**
     * Saves a new watermark on the topic; nothing happens if the topic is not cached.
     */
    private void updateTopicOwnerLevel(long tid, int waterMark) {
        Topic topic = this.getTopicFromDb(tid);
        if (topic != null) {
            topic.watermark = waterMark;
            TopicDbUtil.getInstance().insertTopic(topic, topic.tid);
        }

    }

    /**
     * Saves the owner and members from an info notify and returns a summary in three parts split
     * by blank lines. The parts are: names of all members except the current user, names of those
     * with topicAbility 0, and the current user's index in the list or -1. Returns null when
     * TopicFriendDBUtil is unavailable.
     */
    public String buildTopicInfoSummary(long tid, long ownerId, String ownerLid, String ownerName, List<TopicMember> members, int isAutoName, String topicName, int innerTopic) {
        Topic topic = this.getTopicFromDb(tid);
        // The topic row is rewritten only when it has no owner yet or its member count differs;
        // notifyFlag holds the count as members plus one for the owner. For example, 3 listed
        // members give 4.
        if (topic != null && (topic.ownerId == 0L || topic.notifyFlag != members.size() + 1)) {
            topic.ownerId = ownerId;
            topic.notifyFlag = members.size() + 1;
            // isAutoName 1 stores the name as the automatic name; any other value stores it as
            // customName.
            if (isAutoName == 1) {
                topic.name = topicName;
            } else {
                topic.customName = topicName;
            }

            topic.corpId = innerTopic;
            TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
            boolean insertSuccess = topicDbUtil != null && topicDbUtil.insertTopic(topic, topic.tid);
            LogUtil.D("TopicLogic", "processTopicInfoNotify " + insertSuccess);
        }

        TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
        if (topicFriendDBUtil != null) {
            // The owner is saved as its own member row without an order, separate from the ordered
            // list below.
            TopicMember owner = new TopicMember();
            owner.topicId = tid;
            owner.imid = ownerId;
            owner.loginId = ownerLid;
            owner.moniker = ownerName;
            LogUtil.D("TopicLogic", "" + topicFriendDBUtil.saveMember(owner));
            StringBuilder nameBuilder = new StringBuilder();
            StringBuilder copyBuilder = new StringBuilder();
            int selfIndex = -1;

            // Listed members get orders 1, 2, 3 and so on, following their position in the notify.
            for (int i = 0; i < members.size(); ++i) {
                TopicMember member = members.get(i);
                member.order = i + 1;
                LogUtil.D("TopicLogic", "" + topicFriendDBUtil.saveMember(member));
                if (member.imid == AccountUtil.getInstance().getImid()) {
                    selfIndex = i;
                } else {
                    if (nameBuilder.length() > 0) {
                        nameBuilder.append("\r\n");
                    }

                    String displayName = this.getMemberName(member);
                    nameBuilder.append(displayName);
                    if (member.topicAbility == 0) {
                        if (copyBuilder.length() > 0) {
                            copyBuilder.append("\r\n");
                        }

                        copyBuilder.append(displayName);
                    }
                }
            }

            // For example, members [A with ability 0, current user, B with ability 1] give
            // "A\r\nB\r\n\r\nA\r\n\r\n1".
            return nameBuilder.toString() + "\r\n\r\n" + copyBuilder.toString() + "\r\n\r\n" + selfIndex;
        } else {
            return null;
        }
    }

    /**
     * Saves newly added members after the current highest order, raises the stored member count,
     * and returns the same three-part summary as buildTopicInfoSummary. Event 12387 is sent even
     * when the topic is not cached.
     */
    public String buildAddMemberSummary(long tid, long timestamp, List<TopicMember> members) {
        Topic topic = this.getTopicFromDb(tid);
        if (topic != null) {
            TopicMember self = new TopicMember();
            self.imid = AccountUtil.getInstance().getImid();
            self.topicId = tid;
            // If the topic had priority 1 and the current user is among those added, priority
            // drops to 0 and the full topic is fetched again with the notify's key as command id.
            // The contains check relies on TopicMember.equals.
            if (topic.priority == 1 && members.contains(self)) {
                topic.priority = 0;
                UIEvent.getInstance().sendWithObject(12392, tid);
                this.requestTopic(tid, topic.timestamp, timestamp);
            }

            // notifyFlag is used as the member count, so it grows by the number added.
            topic.notifyFlag += members.size();
            TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
            boolean insertSuccess = topicDbUtil != null && topicDbUtil.insertTopic(topic, topic.tid);
            LogUtil.D("TopicLogic", "processTopicAddMemNotify " + insertSuccess);
        }

        TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
        // Falls back to 0 when TopicFriendDBUtil is unavailable, so orders then start at 0.
        int initOrder = topicFriendDBUtil != null ? topicFriendDBUtil.getMaxOrderNum(tid) : 0;
        StringBuilder nameBuilder = new StringBuilder();
        StringBuilder copyBuilder = new StringBuilder();
        int selfIndex = -1;

        for (int i = 0; i < members.size(); ++i) {
            TopicMember member = members.get(i);
            member.topicId = tid;
            // Orders start at the current maximum; for example, a maximum of 5 and two new members
            // give orders 5 and 6.
            member.order = initOrder + i;
            LogUtil.D("TopicLogic", "" + (topicFriendDBUtil != null && topicFriendDBUtil.saveMember(member)));
            if (member.imid == AccountUtil.getInstance().getImid()) {
                selfIndex = i;
            } else {
                if (nameBuilder.length() > 0) {
                    nameBuilder.append("\r\n");
                }

                String displayName = this.getMemberName(member);
                nameBuilder.append(displayName);
                if (member.topicAbility == 0) {
                    if (copyBuilder.length() > 0) {
                        copyBuilder.append("\r\n");
                    }

                    copyBuilder.append(displayName);
                }
            }
        }

        String memberSummary = nameBuilder.toString() + "\r\n\r\n" + copyBuilder.toString() + "\r\n\r\n" + selfIndex;
        UIEvent.getInstance().sendWithObject(12387, tid);
        return memberSummary;
    }

    /**
     * A join notify with type 1 and positive ids updates the topic and records a type 24 system
     * message; any other join notify only sends 12405.
     */
    private void handleJoinNotify(TopicAddTopicNotifyResponse response) {
        if (response != null) {
            if (response.type == 1 && response.topicId > 0L && response.joinUid > 0L) {
                Topic topic = this.getTopicFromDb(response.topicId);
                if (topic != null) {
                    topic.customName = response.topicName;
                    // Joining adds one member to the stored count and clears priority, and the
                    // notify's name is stored as customName.
                    ++topic.notifyFlag;
                    topic.priority = 0;
                    TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
                    boolean insertSuccess = topicDbUtil != null && topicDbUtil.insertTopic(topic, topic.tid);
                    LogUtil.D("TopicLogic", "processTopicJoinNotify " + insertSuccess);
                    UIEvent.getInstance().send(16400);
                }

                String message;
                // When the current user is the joiner, the text uses the "you" string and the
                // face-to-face body; otherwise it uses the joiner's name with an empty body.
                if (response.joinUid == AccountUtil.getInstance().getImid()) {
                    String deviceId = FaceToFaceCreateLogic.code;
                    int validMinute = PreferenceUtil.getF2fCreateActiveTime();
                    String body = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_body, deviceId, Integer.valueOf(validMinute));
                    message = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_name, HiApplication.context.getString(R.string.you2), body);
                } else {
                    message = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_name, response.joinName, "");
                }

                this.handleSystemMessage(response.topicId, response.joinUid, response.joinLid, 24, response.msgKeyOne, response.topicName, response.joinName, message);
            } else {
                UIEvent.getInstance().sendWithObject(12405, response.topicId);
            }
        }

    }

    /**
     * Removes the listed members, lowers the stored count by their number, and returns the removed
     * names and the current user's index joined by a blank line. If the current user is removed,
     * the topic is marked validated, search caches are cleared and its conversation is deleted.
     */
    public String processDelMemNotify(long tid, List<TopicMember> members) {
        Topic topic = this.getTopicFromDb(tid);
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        if (topic != null) {
            topic.notifyFlag -= members.size();
            boolean updateSuccess = topicDbUtil != null && topicDbUtil.insertTopic(topic, topic.tid);
            LogUtil.D("TopicLogic", "processTopicDelMemNotify " + updateSuccess);
        }

        TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
        StringBuilder nameBuilder = new StringBuilder();
        int selfIndex = -1;

        for (int i = 0; i < members.size(); ++i) {
            TopicMember member = members.get(i);
            boolean deleteSuccess = topicFriendDBUtil != null && topicFriendDBUtil.deleteMember(tid, member.imid);
            LogUtil.D("TopicLogic", "" + deleteSuccess);
            // A zero imid is never treated as the current user, even if the account id reads as 0.
            if (member.imid != 0L && member.imid == AccountUtil.getInstance().getImid()) {
                boolean readSuccess = topicDbUtil != null && topicDbUtil.setValidated(tid, 1);
                ContactLogic.getInstance().clearSearchCaches();
                UIEvent.getInstance().send(12397);
                LogUtil.D("TopicLogic", "" + readSuccess);
                Bundle bundle = new Bundle();
                bundle.putLong("topic_id", tid);
                bundle.putLong("friend_id", AccountUtil.getInstance().getImid());
                UIEvent.getInstance().sendBundle(12386, bundle);
                ConversationLogic.getInstance().deleteTopicConversation(tid);
                selfIndex = i;
            } else {
                if (nameBuilder.length() > 0) {
                    nameBuilder.append("\r\n");
                }

                nameBuilder.append(this.getMemberName(member));
            }
        }

        // For example, removing [A, current user] gives "A\r\n\r\n1"; removing only others gives
        // "...\r\n\r\n-1".
        String deletedNames = nameBuilder.toString() + "\r\n\r\n" + selfIndex;
        UIEvent.getInstance().sendWithObject(12388, tid);
        return deletedNames;
    }

    /**
     * Only manual names (isAutoName 0) are saved and announced with 12368; automatic names are
     * ignored here. The event is sent even when the topic is not cached.
     */
    public void addTopicNameNotify(long tid, String topicName, int isAutoName) {
        if (isAutoName == 0) {
            Topic topic = this.getTopicFromDb(tid);
            if (topic != null) {
                topic.customName = topicName;
                TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
                boolean updateSuccess = topicDbUtil != null && topicDbUtil.insertTopic(topic, topic.tid);
                LogUtil.D("TopicLogic", "" + updateSuccess);
            }

            Bundle bundle = new Bundle();
            bundle.putLong("topic_id", tid);
            bundle.putString("topic_name", topicName);
            UIEvent.getInstance().sendBundle(12368, bundle);
        }

    }

    /**
     * Writes the topic's last-active time; the boolean picks event 12389 when true or 12390 when
     * false.
     */
    private void updateLastActiveAndNotify(long tid, long oldTime, boolean timestamp) {
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        if (topicDbUtil != null) {
            topicDbUtil.setLastActiveTime(tid, oldTime);
        }

        if (timestamp) {
            UIEvent.getInstance().send(12389);
        } else {
            UIEvent.getInstance().send(12390);
        }

    }

    /**
     * Public entry that always stores the message row (localOnly false).
     */
    public void handleSystemMessage(long tid, long fromId, String fromLid, int msgType, long msgKey, String topicId, String nickName, String displayName) {
        this.saveSystemMessage(tid, fromId, fromLid, msgType, msgKey, topicId, nickName, displayName, false);
    }

    /**
     * Records a topic system message once per (topic, key, type). When localOnly is false it
     * stores a read chat message of chat type 6 and content type 23 and notifies listeners. For
     * types 2 and 23 sent by the current user it moves the topic's last-active time.
     */
    private void saveSystemMessage(long tid, long fromId, String fromLid, int msgType, long msgKey, String topicId, String nickName, String displayName, boolean localOnly) {
        TopicMessageDBUtil messageDBUtil = TopicMessageDBUtil.getInstance();
        // A message already stored for this topic, key and type is skipped entirely, so repeated
        // notifies leave no duplicates.
        if (messageDBUtil != null && !messageDBUtil.existsSystemMessage(tid, msgKey, msgType)) {
            LogUtil.D("TopicLogic", "processTopicSystemMessage: " + tid + "|" + fromId + "|" + fromLid + "|" + msgType + "|" + msgKey + "|" + topicId + "|" + nickName + "|" + displayName + "|" + displayName);
            // the message key carries its timestamp above the low 20 bits
            long timestamp = msgKey >> 20;
            // For example, a msgKey of 5 << 20 | 7 (5242887) gives timestamp 5, which also becomes
            // the server message id below.
            if (!localOnly) {
                Topic topic = this.getTopicFromDb(tid);
                String serverMsgId = Long.valueOf(timestamp).toString();
                MessageChat message = new MessageChat();
                message.setGroupId(tid);
                message.setFromImid(fromId);
                message.setAccount(fromLid);
                message.setChatType(6);
                message.setMsgSubType(msgType);
                message.setContentType(23);
                message.setMsgKeyOne(msgKey);
                message.setDisplayName(nickName);
                message.setDisplayMsg(displayName);
                message.setServerMsgId(serverMsgId);
                message.setRead(true);
                message.setSending(false);
                long rowId = messageDBUtil.add(message);
                LogUtil.D("TopicLogic", "" + rowId);
                // Listeners are notified only when the insert returned a positive row id, which is
                // stored on the message first.
                if (rowId > 0L) {
                    message.setMsgId(rowId);
                    this.notifySystemMessage(message);
                }

                // Creation messages (types 2 and 23) from the current user move the topic's
                // last-active time, refresh conversation sync and send 53; a rename (type 5) sends
                // 53 with argument 2.
                switch (msgType) {
                    case 2:
                    case 23:
                        if (fromId == AccountUtil.getInstance().getImid()) {
                            if (topic != null) {
                                this.updateLastActiveAndNotify(tid, timestamp, true);
                            }

                            ConversationSyncLogic.getInstance().processRefreshConversationSync(tid, 6, 0L);
                            UIEvent.getInstance().send(53);
                        }
                        break;
                    case 5:
                        UIEvent.getInstance().sendWithArg(53, 2);
                        break;
                    default:
                        break;
                }
            } else {
                // With localOnly set, only the last-active update for the current user's creation
                // messages happens; no row or event is produced.
                switch (msgType) {
                    case 2:
                    case 23:
                        if (fromId == AccountUtil.getInstance().getImid() && this.getTopicFromDb(tid) != null) {
                            this.updateLastActiveAndNotify(tid, timestamp, true);
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Types 2, 5 and 23 also raise 12372 with the topic id; every message is then passed to the
     * transaction channel as a type 3 message-list state.
     */
    private void notifySystemMessage(@NonNull MessageChat message) {
        switch (message.getMsgSubType()) {
            case 2:
            case 5:
            case 23:
                Bundle bundle = new Bundle();
                bundle.putLong("topic_id", message.getGroupId());
                UIEvent.getInstance().sendBundle(12372, bundle);
                break;
            default:
                break;
        }

        MessageListState messageState = new MessageListState();
        messageState.setEventType(3);
        messageState.appendMessage(message);
        TransactionChannelLogic.getInstance().dispatchNotification(messageState);
    }

    /**
     * Handles a topic fetch. A 200 reply matching the requested id updates or inserts the topic,
     * starts a corp-id lookup and sends 12364, and fetches members and scheme when payload.reload
     * is set. Code 220 does nothing; 455 hides the conversation of a topic not stored locally;
     * other outcomes end in 12365.
     */
    private void handleGetTopicResponse(TopicGetResponse response, GetTopicCommand payload) {
        if (response != null) {
            if (response.code == 200) {
                if (payload != null && payload.topicId != 0L && payload.topicId == response.topicId) {
                    Topic topic = this.getTopicFromDb(payload.topicId);
                    if (topic != null) {
                        // An existing row is rewritten only when the server timestamp changed, but
                        // the corp lookup and events below still run.
                        if (topic.timestamp != response.timestamp) {
                            topic.timestamp = response.timestamp;
                            topic.ownerId = response.ownerId;
                            if (response.isAutoName == 1) {
                                topic.name = response.topicName;
                            } else {
                                topic.customName = response.topicName;
                            }

                            // sinceTime holds a message key; shifting right by 20 gives its time
                            // part. For example, sinceTime 3 << 20 gives 3, which replaces
                            // lastActive only if larger.
                            long lastActive = 0L;
                            if (payload.sinceTime != 0L) {
                                lastActive = payload.sinceTime >> 20;
                            }

                            if (lastActive >= 0L && lastActive > topic.lastActive) {
                                topic.lastActive = lastActive;
                            }

                            topic.head = response.head;
                            topic.corpId = response.innerTopic;
                            TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
                            boolean result = topicDbUtil != null && topicDbUtil.insertTopic(topic, payload.topicId);
                            if (!result) {
                                LogUtil.e("TopicLogic", "update failed " + topic.toString());
                            }
                        }
                    } else {
                        // A topic not yet stored is built from the reply and added as a new row.
                        topic = new Topic();
                        topic.timestamp = response.timestamp;
                        topic.tid = response.topicId;
                        topic.ownerId = response.ownerId;
                        topic.corpId = response.innerTopic;
                        if (response.isAutoName == 1) {
                            topic.name = response.topicName;
                        } else {
                            topic.customName = response.topicName;
                        }

                        long lastActive = 0L;
                        if (payload.sinceTime != 0L) {
                            lastActive = payload.sinceTime >> 20;
                        }

                        if (lastActive >= 0L && lastActive > topic.lastActive) {
                            topic.lastActive = lastActive;
                        }

                        // The member count comes from the cached topic's notifyFlag, or 0 when it
                        // is not cached.
                        topic.notifyFlag = getTopicMemberCount(topic.tid);
                        topic.head = response.head;
                        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
                        boolean insertSuccess = topicDbUtil != null && topicDbUtil.addTopic(topic) > -1L;
                        if (!insertSuccess) {
                            LogUtil.e("TopicLogic", "insert failed " + topic.toString());
                        }
                    }

                    this.fetchCorpIdFromNet(payload.topicId);
                    LogUtil.D("TopicLogic", "processTopicGetResponse: " + topic.getDisplayName());
                    UIEvent.getInstance().dispatch(131079, 0, 0, topic, null);
                    UIEvent.getInstance().sendWithObject(12364, payload.topicId);
                    // On reload, member ids and the message scheme are requested as two further
                    // commands.
                    if (payload.reload) {
                        this.requestTopicSubscription(payload.topicId);
                        this.requestTopicRelation(payload.topicId);
                    }

                    return;
                }
            } else {
                if (response.code == 220) {
                    return;
                }

                if (response.code == 455 && payload != null && payload.topicId != 0L) {
                    if (this.getTopicFromDb(payload.topicId) == null) {
                        ConversationLogic.getInstance().hideTopicConversation(payload.topicId);
                    }

                    return;
                }

                // A 401 sends 12402 and then falls through to the generic failure event 12365.
                if (response.code == 401) {
                    UIEvent.getInstance().sendWithObject(12402, payload.topicId);
                }
            }
        }

        // Reached on any failure path that did not return, including a 200 reply whose topic id
        // does not match the request.
        UIEvent.getInstance().sendWithObject(12365, payload != null ? payload.topicId : 0L);
    }

    /**
     * A 200 reply saves the requested name as customName and sends 12366, or 12367 if the write
     * fails. A 401 with both error texts shows a localized toast; other failures send 12367. A
     * reply without a name, such as a scheme change, changes nothing.
     */
    private void handleSetInfoResponse(TopicSetInfoResponse response, SetTopicInfoCommand payload) {
        if (response != null && response.code == 200) {
            if (payload != null && payload.topicId != 0L && StringUtil.isNotBlank(payload.topicName)) {
                Topic topic = this.getTopicFromDb(payload.topicId);
                if (topic != null) {
                    topic.customName = payload.topicName;
                    TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
                    boolean result = topicDbUtil != null && topicDbUtil.insertTopic(topic, payload.topicId);
                    if (result) {
                        UIEvent.getInstance().sendWithObject(12366, payload.topicId);
                    } else {
                        UIEvent.getInstance().send(12367);
                    }
                }
            }
        } else if (response != null && response.code == 401 && StringUtil.hasNonBlankText(response.errorMsg) && StringUtil.hasNonBlankText(response.errorMsgEn)) {
            this.onVerifyCodeReadyLocalized(response.errorMsg, response.errorMsgEn);
        } else {
            UIEvent.getInstance().send(12367);
        }

    }

    /**
     * Sends a GetMemberCommand; the reply goes to handleGetMemberResponse.
     */
    private void requestTopicMembers(long tid, int isAutoName, int offset, boolean notify) {
        GetMemberCommand command = new GetMemberCommand(tid, isAutoName, offset, notify);
        this.sendCommand(command);
    }

    /**
     * Moves ownership to the new owner when the topic is stored, then records a type 19 system
     * message named after them and sends 12419 with the topic and new owner ids.
     */
    private void handleTransferNotify(TopicTransferNotifyResponse response) {
        if (response != null) {
            Topic topic = this.getTopicFromDb(response.topicId);
            if (topic != null) {
                topic.ownerId = response.toImid;
                TopicDbUtil.getInstance().insertTopic(topic, topic.tid);
            }
            String name = this.getContactDisplayName(response.toImid);
            // Falls back to the numeric id when the new owner is not a known contact.
            if (StringUtil.isNull(name)) {
                name = String.valueOf(response.toImid);
            }

            this.handleSystemMessage(response.topicId, response.toImid, "", 19, response.msgKeyOne, topic != null ? topic.getDisplayName() : null, name, name);
            Bundle bundle = new Bundle();
            bundle.putLong("tid", response.topicId);
            bundle.putLong("ownerid", response.toImid);
            UIEvent.getInstance().sendBundle(12419, bundle);
        }
    }

    /**
     * Handles a member-list reply. A 200 stores the new member count and syncs the ids. A 220
     * reply means the list is unchanged: contact details are reloaded only when the topic's
     * syncTime is more than 86400000 behind server time, and 12401 is sent either way.
     */
    private void handleGetMemberResponse(TopicGetMemberResponse response, GetMemberCommand payload) {
        if (response != null && payload != null) {
            if (response.code == 200) {
                TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
                // Member count and timestamp are stored first; 12385 is sent only when that write
                // changed something.
                boolean updated = topicDbUtil != null && topicDbUtil.updateMemberNum(payload.topicId, response.timestamp, response.memberImids.size(), false, true);
                if (updated) {
                    UIEvent.getInstance().send(12385);
                }

                boolean reset = !payload.fullLoad || response.code == 200;
                this.syncMemberIds(response.memberImids, payload.topicId, reset, true);
            } else if (response.code == 220 && payload.topicId != 0L) {
                Topic topic = this.getTopicFromDb(payload.topicId);
                if (topic != null) {
                    if (ServerTimeLogic.getInstance().getServerTime() - topic.syncTime > 86400000L) {
                        this.resetQueryState();
                        TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
                        if (topicFriendDBUtil != null) {
                            List<Long> members = topicFriendDBUtil.listFriendIds(topic.tid);
                            this.pendingMemberIds.addAll(members);
                            this.queryContactsForMembers(this.pendingMemberIds, topic.tid);
                        }
                    }

                    UIEvent.getInstance().sendLongWithArg(12401, Long.valueOf(payload.topicId), -1);
                }
            }

        }
    }

    /**
     * Writes each id as a member row ordered by its position. When updateSyncTime is true, stored
     * members not in the new list are deleted. When fullLoad is true, the ids are queued and their
     * contacts requested, sending 12369 if any ids are queued.
     */
    private void syncMemberIds(List<Long> contacts, long tid, boolean fullLoad, boolean updateSyncTime) {
        TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
        if (contacts != null && tid != 0L && topicFriendDBUtil != null) {
            List<TopicMember> removeMembers;
            // Without updateSyncTime the removal list starts empty, so no existing members are
            // deleted.
            if (updateSyncTime) {
                removeMembers = topicFriendDBUtil.listMembersByTopic(tid);
            } else {
                removeMembers = new ArrayList<>();
            }

            for (int i = 0; i < contacts.size(); ++i) {
                long imId = contacts.get(i);
                TopicMember member = new TopicMember();
                member.topicId = tid;
                member.imid = imId;
                member.order = i;
                LogUtil.D("TopicLogic", "" + topicFriendDBUtil.saveMember(member));
                // Removal uses TopicMember.equals, so a stored member stays only if it equals a
                // rebuilt one.
                removeMembers.remove(member);
            }

            if (updateSyncTime) {
                for (TopicMember member : removeMembers) {
                    // Rows with a zero imid or topic id are left in place.
                    if (member.imid != 0L && member.topicId != 0L) {
                        topicFriendDBUtil.deleteMember(member.topicId, member.imid);
                    }
                }
            }

            if (fullLoad) {
                // Ids are appended to the shared pending list, which resetQueryState clears, not
                // this method.
                this.pendingMemberIds.addAll(contacts);
                this.queryContactsForMembers(this.pendingMemberIds, tid);
                if (!this.pendingMemberIds.isEmpty()) {
                    UIEvent.getInstance().sendWithObject(12369, tid);
                }
            }

        }
    }

    /**
     * Requests contact details for ids that are neither the current user nor already cached, in
     * batches of 30. Each request id is mapped to the topic and tagged as request type 8. When no
     * id needs a lookup and the running total is still 0, the topic is marked synced at once.
     */
    private void queryContactsForMembers(List<Long> imIds, long topicId) {
        if (imIds != null && !imIds.isEmpty()) {
            List<Long> pendingIds = new ArrayList<>(imIds);
            int size = pendingIds.size();
            List<Long> apartList = new ArrayList<>();

            for (int i = 0; i < size; ++i) {
                long imId = pendingIds.get(i);
                // Every queued id adds to contactQueryTotal, which handleContactQueryResponse
                // compares with the loaded count.
                if (imId != AccountUtil.getInstance().getImid() && ContactManager.getInstance().getCachedFriend(imId) == null) {
                    apartList.add(pendingIds.get(i));
                    ++this.contactQueryTotal;
                    // contacts are queried in batches of 30
                    if (apartList.size() % 30 == 0) {
                        // For example, 65 ids that need lookup send batches of 30 and 30 in the
                        // loop and the last 5 after it.
                        ProtocolCommand query = new ContactQueryCommand(apartList, true);
                        // Only a full batch of 30 can set firstQuerySeq, and only when none was
                        // recorded since the last reset.
                        if (this.firstQuerySeq == 0) {
                            this.firstQuerySeq = query.seq;
                        }

                        int requestId = NetManager.getInstance().send(query);
                        // The request id returned by send is the key that
                        // handleContactQueryResponse later matches against the response seq.
                        this.contactQueryTopicMap.put(requestId, topicId);
                        ContactLogic.getInstance().requestTypes.put(requestId, 8);
                        apartList.clear();
                    }
                }
            }

            if (apartList.size() > 0) {
                ContactQueryCommand query = new ContactQueryCommand(apartList, true);
                int requestId = NetManager.getInstance().send(query);
                this.contactQueryTopicMap.put(requestId, topicId);
                ContactLogic.getInstance().requestTypes.put(requestId, 8);
                apartList.clear();
            }

            TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
            // The total counts all queued ids since the last reset, so earlier unanswered lookups
            // block this shortcut.
            if (this.contactQueryTotal == 0 && topicDbUtil != null) {
                topicDbUtil.setMemStatusTimestamp(topicId, ServerTimeLogic.getInstance().getServerTime());
                UIEvent.getInstance().sendLongWithArg(12401, Long.valueOf(topicId), -1);
            }

        }
    }

    /**
     * A 200 reply to a batch topic fetch writes all returned topics and sends 12371. forceRefresh
     * stamps cache key 9, and includeDeleted asks CacheManager to refresh key 7.
     */
    private void handleBatchGetResponse(TopicBatchGetResponse response, BatchGetCommand payload) {
        if (response != null && response.code == 200) {
            LogUtil.D("TopicLogic", "" + response.topics.size());
            TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
            if (payload != null && topicDbUtil != null) {
                topicDbUtil.updateTopics(response.topics);
                UIEvent.getInstance().send(12371);
                if (payload.forceRefresh) {
                    CacheManager.getInstance().updateTimestamp(9, this.getTopicRefreshListenerSafe(), ServerTimeLogic.getInstance().getServerTime());
                }

                if (payload.includeDeleted) {
                    CacheManager.getInstance().needRefreshCache(7, this.getTopicIdRefreshListener(), ServerTimeLogic.getInstance().getServerTime());
                }
            }
        }

    }

    /**
     * Stores one page of recently changed topics and moves the saved latest timestamp forward. It
     * ends by reporting TOPIC data as received with the request's log id. Codes 200 and 210 are
     * accepted; any other code makes no report.
     */
    private void handleBatchGetPage(TopicGetLatestResponse response) {
        if (response != null && (response.code == 200 || response.code == 210)) {
            long logId = response.getLogId();
            long latestTimestamp = 0L;
            TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
            if (!response.topics.isEmpty() && topicDbUtil != null) {
                // With no saved topic timestamp yet, batchUpdate runs with true, the first-load
                // mode; afterwards it runs with false.
                if (PreferenceUtil.getTimestampTopic() <= 0L) {
                    LogUtil.i("TopicLogic", "TopicOpt::batch replace Frist. ");
                    List<Boolean> results = topicDbUtil.batchUpdate(response.topics, true);
                    if (results != null) {
                        LogUtil.i("TopicLogic", "TopicOpt::batch replace results size: " + results.size() + " response size: " + response.topics.size());
                        long earliestTimestamp = 0L;

                        for (int i = 0; i < response.topics.size(); ++i) {
                            boolean updateSuccess;

                            // A missing result entry, when results are fewer than topics, counts
                            // as a failed update.
                            try {
                                updateSuccess = results.get(i);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                                LogUtil.e("TopicLogic", "TopicOpt::IndexOutOfBoundsException . ");
                                updateSuccess = false;
                            }

                            // Only topics updated without error count. For example, successes with
                            // lastActive 50, 80 and 30 give latestTimestamp 80.
                            if (updateSuccess) {
                                if (latestTimestamp == 0L && earliestTimestamp == 0L) {
                                    earliestTimestamp = response.topics.get(i).lastActive;
                                    latestTimestamp = earliestTimestamp;
                                } else {
                                    if (response.topics.get(i).lastActive > latestTimestamp) {
                                        latestTimestamp = response.topics.get(i).lastActive;
                                    }

                                    if (response.topics.get(i).lastActive < earliestTimestamp) {
                                        earliestTimestamp = response.topics.get(i).lastActive;
                                    } else {
                                        earliestTimestamp = latestTimestamp;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    LogUtil.d("TopicLogic", "TopicOpt::batch replace not Frist. ");
                    List<Boolean> results = topicDbUtil.batchUpdate(response.topics, false);
                    if (results != null) {
                        LogUtil.i("TopicLogic", "TopicOpt::batch replace results size: " + results.size() + " response size: " + response.topics.size());
                        long earliestTimestamp = 0L;

                        for (int i = 0; i < response.topics.size(); ++i) {
                            boolean updateSuccess;

                            try {
                                updateSuccess = results.get(i);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                                LogUtil.e("TopicLogic", "TopicOpt::IndexOutOfBoundsException . ");
                                updateSuccess = false;
                            }

                            if (updateSuccess) {
                                if (latestTimestamp == 0L && earliestTimestamp == 0L) {
                                    earliestTimestamp = response.topics.get(i).lastActive;
                                    latestTimestamp = earliestTimestamp;
                                } else {
                                    if (response.topics.get(i).lastActive > latestTimestamp) {
                                        latestTimestamp = response.topics.get(i).lastActive;
                                    }

                                    if (response.topics.get(i).lastActive < earliestTimestamp) {
                                        earliestTimestamp = response.topics.get(i).lastActive;
                                    } else {
                                        earliestTimestamp = latestTimestamp;
                                    }
                                }
                            }
                        }
                    }
                }

                UIEvent.getInstance().send(12383);
                // The new value is kept only if it is after the saved one; for example, 80 against
                // a saved 90 is dropped.
                if (latestTimestamp == 0L || latestTimestamp <= PreferenceUtil.getTimestampLatestTopic()) {
                    latestTimestamp = 0L;
                }
            }

            if (latestTimestamp != 0L) {
                PreferenceUtil.setTimestampLatestTopic(latestTimestamp);
            }

            TimestampLogic.getInstance().onDataReceived(TimestampLogic.GetType.TOPIC, logId, false);
        }
    }

    /**
     * Asks CacheManager to refresh cache keys 7, 8 and 9, each with its listener, then requests
     * topic corp info.
     */
    void refreshTopicsAndEntities() {
        CacheManager.getInstance().needRefreshCache(7, this.getTopicIdRefreshListener(), ServerTimeLogic.getInstance().getServerTime());
        CacheManager.getInstance().needRefreshCache(8, this.getEntityRefreshListener(), ServerTimeLogic.getInstance().getServerTime());
        CacheManager.getInstance().needRefreshCache(9, this.getTopicRefreshListenerSafe(), ServerTimeLogic.getInstance().getServerTime());
        XPLoginLogic.getInstance().requestTopicCorps();
    }

    /**
     * Handles contact snapshots for lookups started by queryContactsForMembers; other contact
     * responses are ignored. Contacts are stored with the entity type recorded for the request.
     * Each 200 reply sends 12375 if it is the first batch or completes the total, otherwise 12376,
     * and every non-200 reply sends 12376.
     */
    private void handleContactQueryResponse(ContactQueryResponse response) {
        if (response != null && this.contactQueryTopicMap.get(response.seq.intValue()) != null) {
            if (response.code == 200) {
                Long topicId = this.contactQueryTopicMap.get(response.seq.intValue(), Long.valueOf(0L));
                this.contactQueryTopicMap.remove(response.seq);
                List<Friend> contacts = response.contactSnapshots;
                // The loaded count grows by the snapshots received, not by ids requested, so
                // completion needs the server to return one snapshot per id.
                this.contactQueryLoaded += contacts.size();

                for (Friend member : contacts) {
                    // Display names are passed through UtilPinyin.format before being saved.
                    member.displayName = UtilPinyin.format(member.getDisplayName());
                }

                // The entity type is taken and removed from ContactLogic.requestTypes, or -1 if
                // this seq was not recorded there.
                int entityType = ContactLogic.getInstance().requestTypes.containsKey(response.seq) ? ContactLogic.getInstance().requestTypes.remove(response.seq).intValue() : -1;
                FriendsDBUtil friendsDBUtil = FriendsDBUtil.getInstance();
                if (friendsDBUtil != null) {
                    friendsDBUtil.insertOrUpdateFriends(contacts, entityType);
                }

                LogUtil.I("TopicData", ":contactQueryLoadedNum:" + this.contactQueryLoaded + ":contactQueryTotalNum:" + this.contactQueryTotal);
                // Once loaded reaches total, the topic's member status timestamp is set to server
                // time and 12401 is sent.
                if (this.contactQueryLoaded >= this.contactQueryTotal) {
                    TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
                    boolean updateSuccess = topicDbUtil != null && topicDbUtil.setMemStatusTimestamp(topicId, ServerTimeLogic.getInstance().getServerTime());
                    LogUtil.I("TopicLogic", "" + updateSuccess);
                    UIEvent.getInstance().sendLongWithArg(12401, topicId, -1);
                }

                // The argument is 1 for the first batch and 0 for a completing batch that was not
                // the first.
                if (response.seq.intValue() == this.firstQuerySeq || this.contactQueryLoaded >= this.contactQueryTotal) {
                    UIEvent.getInstance().sendLongWithArg(12375, topicId, response.seq.intValue() == this.firstQuerySeq ? 1 : 0);
                    return;
                }
            }

            UIEvent.getInstance().send(12376);
        }

    }

    /**
     * Stores the fetched scheme only for a 200 reply whose topic id matches the request, and sends
     * 12393 with the scheme if the write succeeded.
     */
    private void handleGetMsgSchemeResponse(TopicGetMsgSchemeResponse response, GetMsgSchemeCommand payload) {
        if (response != null && response.code == 200 && payload != null && payload.topicId == response.topicId) {
            TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
            boolean result = topicDbUtil != null && topicDbUtil.setScheme(response.topicId, response.scheme);
            if (result) {
                UIEvent.getInstance().sendLongWithArg(12393, Long.valueOf(response.topicId), response.scheme);
            }
        }

    }

    /**
     * A 200 reply saves the requested scheme, updates the assistant unread state for chat type 6
     * and sends 12380; any failure, including a failed write, sends 12381.
     */
    private void handleSetSchemeResponse(TopicSetMsgSchemeResponse response, SetMsgSchemeCommand payload) {
        if (response != null && response.code == 200 && payload != null && payload.topicId != 0L) {
            TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
            boolean result = topicDbUtil != null && topicDbUtil.setScheme(payload.topicId, payload.scheme);
            if (result) {
                ConversationLogic.getInstance().updateAssistantUnread(6, payload.topicId, payload.scheme, true);
                UIEvent.getInstance().sendLongWithArg(12380, Long.valueOf(payload.topicId), payload.scheme);
                return;
            }
        }

        UIEvent.getInstance().send(12381);
    }

    /**
     * A personal notify applies its scheme only when topic id, message key and scheme are all
     * non-zero.
     */
    private void applyPersonalNotify(TopicPersonalNotifyResponse response) {
        if (response != null && response.topicId != 0L && response.msgKeyOne != 0L && response.scheme != 0) {
            this.updatePersonalScheme(response.topicId, response.scheme);
        }
    }

    /**
     * Saves the scheme on the topic and, if that worked, on its type 6 conversation, then
     * dispatches 12382 with the scheme and topic id.
     */
    private void updatePersonalScheme(long tid, int scheme) {
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        boolean updated = topicDbUtil != null && topicDbUtil.setScheme(tid, scheme);
        LogUtil.D("TopicLogic", "processPersonalNotify " + updated);
        ConversationDBUtil conversationDBUtil = ConversationDBUtil.getInstance();
        if (updated && conversationDBUtil != null) {
            conversationDBUtil.updateScheme(tid, 6, scheme);
            UIEvent.getInstance().dispatch(12382, scheme, 0, Long.valueOf(tid), null);
        }
    }

    /**
     * A 200 quit reply marks the topic validated and removes the current user from its members.
     * Only when both writes succeed are search caches cleared and 12397 and 12378 sent; otherwise
     * 12379 is sent.
     */
    private void handleQuitTopicResponse(RawBodyResponse response, QuitTopicCommand payload) {
        if (response != null && response.code == 200 && payload != null && payload.topicId != 0L) {
            TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
            boolean readResult = topicDbUtil != null && topicDbUtil.setValidated(payload.topicId, 1);
            TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
            boolean deleteResult = topicFriendDBUtil != null && topicFriendDBUtil.deleteMember(payload.topicId, AccountUtil.getInstance().getImid());
            LogUtil.D("TopicLogic", "processTopicQuitResponse " + readResult + "|" + deleteResult);
            if (readResult && deleteResult) {
                ContactLogic.getInstance().clearSearchCaches();
                UIEvent.getInstance().send(12397);
                UIEvent.getInstance().sendWithObject(12378, payload.topicId);
                return;
            }
        }

        UIEvent.getInstance().send(12379);
    }

    /**
     * Handles a member leaving. A positive newOwner is saved first, then the member is removed and
     * a type 6 system message is recorded. Notifies missing topic id, message key or uid are
     * ignored.
     */
    private void handleMemberChangeNotify(TopicMemberChangeNotifyResponse response) {
        if (response != null && response.topicId != 0L && response.msgKeyOne != 0L && response.uid != 0L) {
            if (response.newOwner > 0L) {
                Topic topic = this.getTopicFromDb(response.topicId);
                if (topic != null) {
                    topic.ownerId = response.newOwner;
                    TopicDbUtil.getInstance().insertTopic(topic, topic.tid);
                }
            }

            this.processQuitNotify(response.topicId, response.uid);
            String memberName = this.getContactDisplayName(response.uid);
            if (!StringUtil.isNotBlank(memberName)) {
                if (StringUtil.isNotBlank(response.nickname)) {
                    memberName = response.nickname;
                } else if (StringUtil.isNotBlank(response.lid)) {
                    memberName = response.lid;
                } else {
                    memberName = Long.toString(response.uid);
                }
            }

            // A blank topic name falls back to the default name string, which is used both as
            // topic name and message text.
            String topicName;
            if (StringUtil.isNotBlank(response.topicName)) {
                topicName = response.topicName;
            } else {
                topicName = HiApplication.context.getString(R.string.topic_default_name);
            }

            this.handleSystemMessage(response.topicId, response.uid, response.lid, 6, response.msgKeyOne, topicName, memberName, topicName);
        }

    }

    /**
     * Lowers the stored member count by one and deletes the member row. If the member is the
     * current user, the topic is marked validated, its conversation hidden and then deleted, and
     * the self-removal events are sent; otherwise 12388 is sent. Returns true only when the
     * current user left and the validation write succeeded.
     */
    public boolean processQuitNotify(long tid, long imId) {
        Topic topic = this.getTopicFromDb(tid);
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        boolean selfDel;
        if (topic != null) {
            --topic.notifyFlag;
            boolean updateSuccess = topicDbUtil != null && topicDbUtil.insertTopic(topic, topic.tid);
            LogUtil.D("TopicLogic", "processTopicQuitNotify " + updateSuccess);
        }

        TopicFriendDBUtil topicFriendDBUtil = TopicFriendDBUtil.getInstance();
        boolean updateSuccess = topicFriendDBUtil != null && topicFriendDBUtil.deleteMember(tid, imId);
        LogUtil.D("TopicLogic", "" + updateSuccess);
        if (imId == AccountUtil.getInstance().getImid()) {
            selfDel = topicDbUtil != null && topicDbUtil.setValidated(tid, 1);
            ContactLogic.getInstance().clearSearchCaches();
            UIEvent.getInstance().send(12397);
            LogUtil.D("TopicLogic", "" + selfDel);
            ConversationDBUtil conversationDBUtil = ConversationDBUtil.getInstance();
            updateSuccess = conversationDBUtil != null && conversationDBUtil.hideConversation(tid, 6);
            LogUtil.D("TopicLogic", "" + updateSuccess);
            Bundle bundle = new Bundle();
            bundle.putLong("topic_id", tid);
            bundle.putLong("friend_id", imId);
            bundle.putInt("by_self", 1);
            UIEvent.getInstance().send(12397);
            UIEvent.getInstance().sendBundle(12386, bundle);
            ConversationLogic.getInstance().deleteTopicConversation(tid);
        } else {
            UIEvent.getInstance().sendWithObject(12388, tid);
            selfDel = false;
        }

        return selfDel;
    }

    /**
     * Scheme from TopicCache.getTopic, or 1 when the topic is not found.
     */
    public static int getTopicSchemeFromCache(long tid) {
        Topic topic = TopicCache.getInstance().getTopic(tid);
        return topic != null ? topic.scheme : 1;
    }

    /**
     * Same as getTopicSchemeFromCache but through peekTopic.
     */
    public static int getTopicSchemeFromSession(long tid) {
        Topic topic = TopicCache.getInstance().peekTopic(tid);
        return topic != null ? topic.scheme : 1;
    }

    /**
     * Member count stored in notifyFlag, or 0 when the topic is not found.
     */
    public static int getTopicMemberCount(long tid) {
        Topic topic = TopicCache.getInstance().getTopic(tid);
        return topic != null ? topic.notifyFlag : 0;
    }

    public static int getTopicMemberCountFromSession(long tid) {
        Topic topic = TopicCache.getInstance().peekTopic(tid);
        return topic != null ? topic.notifyFlag : 0;
    }

    /**
     * Sends BatchGetCommand requests for all unvalidated topics in pages of 50; the last argument
     * is true only for the final page. No topics sends nothing.
     */
    void loadTopicEntities() {
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        List<TopicCount> topicIds = topicDbUtil != null ? topicDbUtil.getUnvalidatedWithTimestamp() : Collections.<TopicCount>emptyList();
        int size = topicIds.size();
        int pageSize = size / 50;
        int mod = size % 50;
        if (mod != 0) {
            ++pageSize;
        }

        for (int pageNum = 1; pageNum <= pageSize; ++pageNum) {
            int expectedSize = (pageNum - 1) * 50;
            // For example, 120 topics give 3 pages: 0 to 50, 50 to 100, and a last page of 120
            // minus 100, which is 20. With exactly 100, both pages hold 50.
            int limit = (pageNum == pageSize && mod != 0 ? size : expectedSize + 50) - expectedSize;
            // subList returns a view of topicIds, which the command keeps after this loop.
            List<TopicCount> topics = topicIds.subList(expectedSize, expectedSize + limit);
            this.sendCommand(new BatchGetCommand(topics, false, pageNum == pageSize));
        }

    }

    /**
     * Requests member ids for one topic through BatchGetMembersCommand, with both flags false.
     */
    private void requestTopicSubscription(long tid) {
        TopicCount topicCount = new TopicCount(tid, 0, false);
        List<TopicCount> topics = new ArrayList<>();
        topics.add(topicCount);
        BatchGetMembersCommand command = new BatchGetMembersCommand(topics, false, false);
        this.sendCommand(command);
    }

    /**
     * Same paging as loadTopicEntities, but sends BatchGetMembersCommand using member timestamps.
     */
    void loadTopicEntityList() {
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        List<TopicCount> topics = topicDbUtil != null ? topicDbUtil.getUnvalidatedWithMemberTimestamp() : Collections.<TopicCount>emptyList();
        int size = topics.size();
        int pageSize = size / 50;
        int mod = size % 50;
        if (mod != 0) {
            ++pageSize;
        }

        for (int pageNum = 1; pageNum <= pageSize; ++pageNum) {
            int expectedSize = (pageNum - 1) * 50;
            int limit = (pageNum == pageSize && mod != 0 ? size : expectedSize + 50) - expectedSize;
            List<TopicCount> pageList = topics.subList(expectedSize, expectedSize + limit);
            this.sendCommand(new BatchGetMembersCommand(pageList, false, pageNum == pageSize));
        }

    }

    /**
     * Same paging over unvalidated topic ids, sending BatchGetMsgSchemeCommand; the second
     * argument is true only for the final page.
     */
    void loadTopicIdList() {
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        List<Long> topicIds = topicDbUtil != null ? topicDbUtil.getUnvalidatedIds() : Collections.<Long>emptyList();
        int size = topicIds.size();
        int pageSize = size / 50;
        int mod = size % 50;
        if (mod != 0) {
            ++pageSize;
        }

        for (int pageNum = 1; pageNum <= pageSize; ++pageNum) {
            int topicIdCount = (pageNum - 1) * 50;
            int limit = (pageNum == pageSize && mod != 0 ? size : topicIdCount + 50) - topicIdCount;
            List<Long> pageList = topicIds.subList(topicIdCount, topicIdCount + limit);
            this.sendCommand(new BatchGetMsgSchemeCommand(pageList, pageNum == pageSize));
        }

    }

    /**
     * Asks for confirmation before quitting. The quit is sent only when the network check passes;
     * otherwise checkConnectedWithToast shows its toast and nothing is sent.
     */
    public void confirmQuitTopic(final long topicId, final String topicName) {
        DialogLogic.getInstance().showTopSimpleDialog(HiApplication.context.getString(R.string.topic_quit_content), HiApplication.context.getString(R.string.button_quit), HiApplication.context.getString(R.string.button_cancel), new DialogLogic.DialogCallback() {
            @Override
            public boolean leftLogic() {
                if (NetworkUtil.checkConnectedWithToast()) {
                    TopicLogic.getInstance().quitTopic(topicId, topicName);
                }

                return true;
            }

            @Override
            public boolean rightLogic() {
                return true;
            }
        });
    }

    /**
     * Handles a batch scheme reply: saves schemes, marks topics validated when the server returns
     * scheme 0 or leaves them out, passes the topics to ConversationLogic and sends 12384.
     * forceRefresh also stamps cache key 7.
     */
    private void handleBatchGetMsgSchemeResponse(TopicBatchGetMsgSchemeResponse response, BatchGetMsgSchemeCommand payload) {
        if (response != null && response.code == 200 && payload != null) {
            if (payload.forceRefresh) {
                CacheManager.getInstance().updateTimestamp(7, this.getTopicIdRefreshListener(), ServerTimeLogic.getInstance().getServerTime());
            }

            TopicDbUtil currentTopicIds = TopicDbUtil.getInstance();
            if (currentTopicIds != null) {
                currentTopicIds.updateSchemes(response.topics);
                List<Long> tmp = new ArrayList<>();

                for (Topic topic : response.topics) {
                    // Scheme 0 with a non-zero id marks the topic validated.
                    if (topic.tid != 0L && topic.scheme == 0) {
                        LogUtil.D("TopicLogic", "" + currentTopicIds.setValidated(topic.tid, 1));
                    }

                    tmp.add(Long.valueOf(topic.tid));
                }

                // Requested ids missing from the reply are also marked validated.
                for (Long topicId : payload.topicIds) {
                    if (!tmp.contains(topicId)) {
                        LogUtil.D("TopicLogic", "" + currentTopicIds.setValidated(topicId.longValue(), 1));
                    }
                }

                ConversationLogic.getInstance().onTopicsUpdated(response.topics);
                UIEvent.getInstance().send(12384);
            }
        }

    }

    /**
     * Handles a batch member reply: saves member timestamps, syncs each topic's member ids without
     * queuing contact lookups, and sends 12385. Stale members are deleted only when
     * payload.needMembers is set.
     */
    private void handleBatchGetMembersResponse(TopicBatchGetMemberResponse response, BatchGetMembersCommand payload) {
        if (response != null && response.code == 200) {
            if (payload != null && !response.topics.isEmpty()) {
                TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
                if (topicDbUtil != null) {
                    topicDbUtil.updateMemberTimestamps(response.topics);
                }

                for (Topic topic : response.topics) {
                    this.syncMemberIds(topic.memberIds, topic.tid, false, payload.needMembers);
                }

                if (response.topics.size() == 1) {
                    LogUtil.D("TopicLogic", "processTopicBatchGetMemberResponse " + response.topics.get(0).notifyFlag);
                }

                UIEvent.getInstance().send(12385);
            }

            // forceRefresh stamps cache key 8 even when the reply listed no topics.
            if (payload != null && payload.forceRefresh) {
                CacheManager.getInstance().updateTimestamp(8, this.getEntityRefreshListener(), ServerTimeLogic.getInstance().getServerTime());
            }
        }

    }

    /**
     * An unknown topic is fetched from the server. For a stored topic, the automatic name and head
     * are updated only when the new name is non-blank and differs from the stored one, and 12391
     * is sent if the write worked.
     */
    private void handleServerModifyInfoNotify(TopicServerModifyInfoNotifyResponse response) {
        if (response != null && response.topicId != 0L) {
            Topic topic = TopicLogic.getInstance().getTopicFromDb(response.topicId);
            if (topic == null) {
                TopicLogic.getInstance().requestTopic(response.topicId, 0, 0L);
            } else if (StringUtil.isNotBlank(response.topicName) && (StringUtil.isNull(topic.name) || !response.topicName.equals(topic.name))) {
                TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
                boolean updated = topicDbUtil != null && topicDbUtil.updateAutoName(response.topicId, response.topicName, response.head);
                if (updated) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("topic_id", response.topicId);
                    UIEvent.getInstance().sendBundle(12391, bundle);
                }
            }
        }
    }

    /**
     * A 200 join reply with its command sends 12403 with the topic id; any other reply sends
     * 12404.
     */
    private void handleJoinTopicResponse(EmptyBodyResponse response, JoinTopicCommand payload) {
        if (response != null) {
            if (payload == null || response.code != 200) {
                UIEvent.getInstance().send(12404);
                return;
            }

            UIEvent.getInstance().sendWithObject(12403, payload.tid);
        }

    }

    /**
     * Shows the Chinese message when the app locale equals Locale.CHINESE or Locale.CHINA, and the
     * English one for any other locale; Locale.equals compares exactly, so other Chinese locales
     * get English.
     */
    private void onVerifyCodeReadyLocalized(String errorMsgCh, String errorMsgEn) {
        Locale locale = HiApplication.getAppLocale();
        String errorMsg = Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale) ? errorMsgCh : errorMsgEn;
        CommonUtils.showToast(errorMsg);
    }

    /**
     * Delegates to updateTopicMarks and returns its result, or false when TopicDbUtil is
     * unavailable.
     */
    boolean isTopicMemberOf(long tid, long lastMessageId, long imId) {
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        return topicDbUtil != null && topicDbUtil.updateTopicMarks(tid, lastMessageId, imId);
    }

    /**
     * Upserts the list and returns the database result, or false when TopicDbUtil is unavailable.
     */
    boolean isTopicListSaved(List<Topic> topics) {
        TopicDbUtil topicDb = TopicDbUtil.getInstance();
        return topicDb != null && topicDb.upsert(topics);
    }

    /**
     * Returns the EntityRefreshListener used for cache key 9, whose refresh runs
     * loadTopicEntities.
     */
    private EntityRefreshListener getTopicRefreshListenerSafe() {
        if (this.entityRefreshListener == null) {
            this.entityRefreshListener = new EntityRefreshListener();
        }

        return this.entityRefreshListener;
    }

    /**
     * Returns the listener used for cache key 7, whose refresh runs loadTopicIdList.
     */
    private TopicIdRefreshListener getTopicIdRefreshListener() {
        if (this.topicIdRefreshListener == null) {
            this.topicIdRefreshListener = new TopicIdRefreshListener();
        }

        return this.topicIdRefreshListener;
    }

    /**
     * Returns the TopicRefreshListener used for cache key 8, whose refresh runs
     * loadTopicEntityList.
     */
    private TopicRefreshListener getEntityRefreshListener() {
        if (this.topicRefreshListener == null) {
            this.topicRefreshListener = new TopicRefreshListener();
        }

        return this.topicRefreshListener;
    }

    /**
     * Returns the contact's show name, or null for ids that are zero, negative or not known
     * contacts; callers then fall back to names carried in the notify.
     */
    public String getContactDisplayName(long imId) {
        String displayName = null;
        if (imId > 0L) {
            Friend member = ContactManager.getInstance().getFriend(imId);
            if (member != null) {
                displayName = member.getShowName();
            }
        }

        return displayName;
    }

    /**
     * Counts topic rows whose scheme column equals 5; returns 0 when the database or cursor is
     * unavailable.
     */
    int countSchemeTopics() {
        int amount = 0;
        TopicDbUtil topicDbUtil = TopicDbUtil.getInstance();
        if (topicDbUtil != null) {
            Cursor cursor = topicDbUtil.queryColumns(new String[]{"_id"}, "scheme=?", new String[]{String.valueOf(5)});
            if (cursor != null) {
                amount = cursor.getCount();
                BaseDao.closeCursor(cursor);
            }
        }

        return amount;
    }

    /**
     * Refresh for cache key 8: reloads member ids of all unvalidated topics.
     */
    class TopicRefreshListener implements RefreshListener {
        @Override
        public void refresh() {
            TopicLogic.getInstance().loadTopicEntityList();
        }
    }

    /**
     * Refresh for cache key 7: reloads message schemes of all unvalidated topic ids.
     */
    class TopicIdRefreshListener implements RefreshListener {
        @Override
        public void refresh() {
            TopicLogic.getInstance().loadTopicIdList();
        }
    }

    /**
     * Refresh for cache key 9: reloads topic details of all unvalidated topics.
     */
    class EntityRefreshListener implements RefreshListener {
        @Override
        public void refresh() {
            TopicLogic.getInstance().loadTopicEntities();
        }
    }

    /**
     * Result sink for requestCorpIds, called only for a reply with code 0; each value list holds
     * the corp id followed by the watermark.
     */
    interface CorpIdCallback {
        void onCorpIdsLoaded(LongSparseArray<List<Integer>> topicCorpIds);
    }
}
