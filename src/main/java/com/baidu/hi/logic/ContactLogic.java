/*
 * Keeps the local contact data in step with the server and runs local searches over it. Each
 * outgoing ContactQueryCommand is recorded under its seq in a map, list or set for its purpose,
 * and requestTypes maps that seq to the level it asked for. onResponse tests each
 * ContactQueryResponse against every tracker, and the handler that claims it removes the seq,
 * stores the contacts through FriendsDBUtil and fires UIEvent codes. At login, when every
 * first-level batch is answered the code calls requestOnlineStatus, and the online-status answer
 * then calls requestFriends. For search, the keyword becomes a zero-terminated code-point array
 * and each candidate's fields are tried in a fixed order through NetRequestUtils. Hits become
 * SearchSortEntity objects that addSortedResults places into a SparseArray whose keys keep the
 * sections in order, and each search kind remembers its last keyword and hits so that a keyword
 * extending it is matched against the old hits only.
 */
package com.baidu.hi.logic;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.FriendBlockCommand;
import com.baidu.hi.bean.command.FriendFindCommand;
import com.baidu.hi.bean.command.FriendGetBlockCommand;
import com.baidu.hi.bean.command.FriendGetTeamCommand;
import com.baidu.hi.bean.command.FriendListChangeCommand;
import com.baidu.hi.bean.event.GetFriendeeRelation;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.bean.response.FriendGetBlockResponse;
import com.baidu.hi.bean.response.FriendGetTeamResponse;
import com.baidu.hi.bean.response.ImIdResponse;
import com.baidu.hi.bean.response.FriendBlockResponse;
import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.BlockFriendsDBUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.SysMessageDBUtil;
import com.baidu.hi.database.TeamDBUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.TeamData;
import com.baidu.hi.entity.TeamInfo;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.listener.SearchListener;
import com.baidu.hi.luckymoney.channel.callback.ResponseCallback;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetRequestUtils;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.UnifiedSearchReport;
import com.baidu.hi.voice.utils.PhoneContacts;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as a CommandReceiver: getKeys names the commands whose answers it wants, and
 * onResponse receives them. The constructor is private and getInstance hands out one instance, so
 * every field here is shared by the whole process.
 */
public class ContactLogic implements CommandReceiver {
    /**
     * volatile so the double-checked locking in getInstance never publishes a reference before the
     * constructor has finished.
     */
    private static volatile ContactLogic instance = null;
    /**
     * Static and read by isUnknownFriend. It starts as the immutable empty list, and loadFriendIds
     * replaces the whole list with the rows of the blocked-friends table.
     */
    private static List<Long> friendIds = Collections.emptyList();
    /**
     * Created on first use and then reused. getFriendsSyncRefresher overwrites its logId on every
     * call, so the most recent caller's logId is the one sent.
     */
    private FriendsSyncRefresher friendsSyncRefresher;
    /**
     * Follows the same reuse rule as friendsSyncRefresher, but its getter is synchronized.
     */
    private OnlineStatusRefresher onlineStatusRefresher;
    /**
     * Callbacks keyed by imId and filled by the lucky-money queries. Each is removed in onResponse
     * when a contact with that imId arrives in an answer whose seq is in unknownQuerySeqs. A
     * second query for the same imId before the answer replaces the earlier callback.
     */
    private final LongSparseArray<ResponseCallback> luckyMoneyCallbacks = new LongSparseArray<>();
    /**
     * handleFriendsList compares this with fetchedContactCount to decide that the friend list is
     * complete; reset() puts it back to zero.
     */
    private int expectedFriendCount = 0;
    /**
     * Only logged by handleFriendsList and zeroed by reset().
     */
    private int friendListCount = 0;
    /**
     * Running total of contacts that handleFriendsList has stored since the last reset().
     */
    private int fetchedContactCount = 0;
    /**
     * Contacts that handleFirstFriends has stored in the current round. requestFirstFriends zeroes
     * it, and the batch that ends the round passes the total to
     * IncrementalUpdateLogic.onFriendPageDone.
     */
    private int fetchedFriendCount = 0;
    /**
     * Online-member count per teamId, written by getGroupedContacts. A team that drops out of the
     * team table keeps its old entry until clearGroupCounts runs.
     */
    final public LongSparseArray<Integer> groupOnlineCounts = new LongSparseArray<>();
    /**
     * Member count per teamId after any VIP filter, written and cleared together with
     * groupOnlineCounts.
     */
    final public LongSparseArray<Integer> groupTotalCounts = new LongSparseArray<>();

    // 用途分类
    final Map<Integer, List<Friend>> cacheFriendBatches = new Hashtable<Integer, List<Friend>>();
    /**
     * Seqs of the online-status queries sent by OnlineStatusRefresher.refresh. synchronizedList
     * makes each single add, contains and remove atomic, and handleOnlineStatus removes entries by
     * value.
     */
    final List<Integer> onlineStatusSeqs = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> todoAttendentSeqs = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * First-level batches keyed by seq. The answer whose removal leaves the map empty ends the
     * round. Hashtable locks each call, which matters because handleFirstFriends is not
     * synchronized.
     */
    private final Map<Integer, List<Friend>> firstFriendBatches = new Hashtable<Integer, List<Friend>>();
    /**
     * Second-level queries keyed by seq. requestSecondFriends adds to it only while
     * secondFriendsPaused is false.
     */
    private final Map<Integer, List<Friend>> secondFriendBatches = new Hashtable<Integer, List<Friend>>();
    /**
     * Third-level queries keyed by seq, with the same rules as secondFriendBatches but gated by
     * thirdFriendsPaused.
     */
    private final Map<Integer, List<Friend>> thirdFriendBatches = new Hashtable<Integer, List<Friend>>();
    /**
     * Relation queries keyed by seq. handleFriendRelations removes the entry even when the answer
     * has no contacts, and reset() does not clear this map.
     */
    private final Map<Integer, List<Friend>> friendRelationBatches = new Hashtable<Integer, List<Friend>>();
    /**
     * Seqs of the lucky-money queries. onResponse removes a seq by value, which both tests and
     * consumes it, so each answer is handled once.
     */
    private final List<Integer> unknownQuerySeqs = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Seqs whose answers go to handleSingleContact. onResponse removes the seq the first time it
     * sees it, so a repeated answer is ignored.
     */
    final HashSet<Integer> friendQuerySeqs = new HashSet<Integer>();
    /**
     * Seqs added by requestStrangerDetail; their answers go to handleSearchAddedContact and are
     * consumed once, like friendQuerySeqs.
     */
    final HashSet<Integer> findFriendSeqs = new HashSet<Integer>();
    /**
     * Seqs of the unblock commands sent by removeBlockedContact, so that only their
     * FriendBlockResponse raises the result event.
     */
    private final HashSet<Integer> blockRemoveSeqs = new HashSet<Integer>();

    /**
     * 所有seq的请求类型
     */
    public final Map<Integer, Integer> requestTypes = new Hashtable<Integer, Integer>();

    /**
     * While this is true, requestSecondFriends drops the request. Nothing is queued to send later,
     * so calls made while paused are never sent.
     */
    private final AtomicBoolean secondFriendsPaused = new AtomicBoolean(false);
    /**
     * The same gate for requestThirdFriends.
     */
    private final AtomicBoolean thirdFriendsPaused = new AtomicBoolean(false);

    /**
     * When set, the next handleTeamList reports the team step with false instead of true and
     * clears the flag. clearTeamResyncFlag clears it without sending anything.
     */
    private boolean teamResyncPending = false;
    /**
     * 保存上一次好友搜索的关键字
     */
    private String lastFriendKeyword = "";
    /**
     * 保存上一次群组搜索的关键字
     */
    private String lastGroupKeyword = "";
    /**
     * 保存上一次Hi手机通讯录搜索的关键字
     */
    private String lastHiPhoneKeyword = "";
    /**
     * 保存上一次本地通讯录搜索的关键字
     */
    private String lastLocalPhoneKeyword = "";
    /**
     * 保存上一次讨论组搜索的关键字
     */
    private String lastTopicKeyword = "";
    /**
     * 保存上一次公众号搜索的关键字
     */
    private String lastPublicKeyword = "";


    /**
     * 个人用户搜索的结果<Friend></Friend>
     */
    private final List<Friend> friendSearchResults = new ArrayList<>();

    /**
     * 群组 好友列表 搜索 保存结果用
     */
    private final List<GroupMember> friendRelationResults = new ArrayList<>();

    /**
     * 讨论组 好友列表 搜索 保存结果用
     */
    private final List<TopicMember> topicMemberResults = new ArrayList<>();

    /**
     * 个人用户搜索的结果<Group></Group>
     */
    private final List<Group> groupSearchResults = new ArrayList<>();
    /**
     * 个人用户搜索的结果<HiPhoneContact></HiPhoneContact>
     */
    private final List<Contact> hiPhoneSearchResults = new ArrayList<>();
    /**
     * 个人用户搜索的结果<LocalPhoneContact></LocalPhoneContact>
     */
    private final List<Contact> localPhoneSearchResults = new ArrayList<>();
    /**
     * 个人用户搜索的结果<Topic></Topic>
     */
    private final List<Topic> topicSearchResults = Collections.synchronizedList(new ArrayList<Topic>());

    /**
     * 普通账号搜索的结果<PublicAccount></PublicAccount>
     */
    final List<PublicAccount> publicSearchResults = new ArrayList<>();

    /**
     * matchFriendsInList and matchFriendRelations reuse their cached hits only when the requested
     * list id equals this value, and each of them writes it when it reloads.
     */
    private long friendSearchId = 0;

    /**
     * Topic id whose members the topicMemberResults hits belong to; matchTopicMembers reuses those
     * hits only for the same id.
     */
    private long topicMemberSearchId = 0;

    /**
     * Incremented by each globalSearch call. A running search compares its own copy with this
     * value after every stage and stops once a newer call has incremented it.
     */
    private long globalSearchSeq = 0;

    /**
     * Rebuilt by every searchFriendsMatch call: cleared at the start, then given the imId of every
     * friend that matched. It is filled before maxItems limits the rows shown, so it can hold more
     * ids than the UI displays.
     */
    public static Set<Long> searchedFriendIds;


    /**
     * Double-checked locking. The first, unlocked test avoids taking the class lock once the
     * instance exists. The second test, inside the lock, stops two threads that both saw null from
     * each creating an instance.
     */
    public static ContactLogic getInstance() {
        if (instance == null) {
            synchronized (ContactLogic.class) {
                if (instance == null) {
                    instance = new ContactLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private ContactLogic() {
    }

    /**
     * Builds a new list on every call, holding the five command names whose responses are
     * delivered to this receiver.
     */
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<>();
        list.add(FriendGetTeamCommand.getCommandName());
        list.add(FriendGetBlockCommand.getCommandName());
        list.add(FriendBlockCommand.getCommandName());
        list.add(ContactQueryCommand.getCommandName());
        list.add(FriendFindCommand.getCommandName());

        return list;
    }

    /**
     * Nothing is done when a command times out. The trackers are cleared only by answers and, for
     * the batch maps and requestTypes, by reset().
     */
    @Override
    public void onTimeout(ProtocolCommand data) {
    }

    /**
     * Routes an answer by its type. Team lists, block lists and unblock results form one if-else
     * chain. A ContactQueryResponse is then tested against every tracker in turn, so a seq found
     * in several trackers runs each of their handlers. An ImIdResponse is handled in the last
     * branch.
     */
    @Override
    public void onResponse(BaseResponse response, ProtocolCommand data) {
        if (response instanceof FriendGetTeamResponse) {
            // Any code other than 200 drops the team answer, so TimestampLogic hears nothing about
            // the team step from this answer.
            if (response.code == 200) {
                FriendGetTeamResponse resp = (FriendGetTeamResponse) response;
                handleTeamList(resp.teamList, resp.getLogId());
            }
        } else if (response instanceof FriendGetBlockResponse) {
            FriendGetBlockResponse blockResponse = (FriendGetBlockResponse) response;
            // The block list arrives in pages: code 210 means more pages are waiting and 200 ends
            // the list. Any other code is ignored and no further request is made.
            switch (blockResponse.code) {
                case 200:
                    // Reset so the next block-list round starts its page counter from zero.
                    retryCount = 0;
                    handleBlockList(blockResponse);
                    // Runs after handleBlockList so that friendIds reads the table that was just
                    // written.
                    loadFriendIds();
                    // The block timestamp is saved only after the last page is in, so a round that
                    // is cut short keeps the old timestamp.
                    if (TimestampLogic.timestamp != null) {
                        PreferenceUtil.putUserLong("timestamp_block", TimestampLogic.timestamp.blockTime);
                    }
                    break;

                case 210:
                    // Counts pages. requestBlockList sends the new value inside the next
                    // FriendGetBlockCommand; for example, after two 210 answers the third request
                    // carries 2.
                    retryCount++;
                    handleBlockList(blockResponse);
                    requestBlockList(blockResponse.getLogId());
                    break;
                default:
                    break;
            }
        } else if (response instanceof FriendBlockResponse) {
            FriendBlockResponse resultResponse = (FriendBlockResponse) response;
            // HashSet.remove both checks and consumes the seq, so answers to block commands sent
            // from elsewhere raise no event here.
            if (blockRemoveSeqs.remove(resultResponse.seq)) {
                int isOk;
                switch (resultResponse.code) {
                    case 200:
                    // 431 is treated as done, the same as 200, so the UI receives 1 for either
                    // code.
                    case 431:
                        // 1表示成功 2失败
                        isOk = 1;
                        break;
                    default:
                        // 1表示成功 2失败
                        isOk = 2;
                        break;
                }
                // The event argument is 1 for codes 200 and 431 and 2 for any other code.
                UIEvent.getInstance().sendWithArg(12562, isOk);
            }

        }

        // A separate if rather than part of the chain above; the ImIdResponse branch belongs to
        // this test.
        if (response instanceof ContactQueryResponse) {
            LogUtil.d("ContactLogic", "received contact::query code: " + response.code);
            ContactQueryResponse queryResponse = (ContactQueryResponse) response;
            // Integer.valueOf selects List.remove(Object), which removes the seq by value; passing
            // a bare int would call remove(int index) instead.
            if (unknownQuerySeqs.remove(Integer.valueOf(response.seq))) {
                switch (queryResponse.code) {
                    case 200:
                        LogUtil.d("ContactLogic", "query:contact::asynLoadFriendIds");
                        List<Friend> contacts = ((ContactQueryResponse) response).contacts;
                        int friendLevel = -1;
                        // The level entry is removed here, so any later handler in this method
                        // that matches the same seq reads -1 as its level.
                        if (requestTypes.containsKey(response.seq)) {
                            friendLevel = requestTypes.remove(response.seq);
                        }
                        // An empty or missing contact list stores nothing and leaves every
                        // lucky-money callback waiting.
                        if (contacts != null && !contacts.isEmpty()) {
                            FriendsDBUtil.getInstance().insertOrUpdateFriends(contacts, friendLevel);
                            FriendCache.getInstance().putFriends(contacts);
                            for (Friend friend : contacts) {
                                // indexOfKey distinguishes a missing key from a stored null. The
                                // callback is removed before it runs, so it fires at most once.
                                if (friend != null && luckyMoneyCallbacks.indexOfKey(friend.imId) >= 0) {
                                    ResponseCallback callback = luckyMoneyCallbacks.get(friend.imId);
                                    luckyMoneyCallbacks.remove(friend.imId);

                                    if (callback != null) {
                                        callback.onResponse(friend);
                                    }

                                    // At most one contact with a waiting callback is served per
                                    // answer; the rest of the answer's contacts are not checked.
                                    break;
                                }
                            }
                        }
                        break;
                }
            }

            // A non-200 answer leaves the batch and its requestTypes entry in place, because only
            // the handler removes them.
            if (friendRelationBatches.containsKey(response.seq)) {
                switch (queryResponse.code) {
                    case 200:
                        LogUtil.d("ContactLogic", "query:contact::cacheFriendsRelation");
                        handleFriendRelations(queryResponse);
                        break;
                }
            }

            // contains does not consume the seq; handleOnlineStatus removes it.
            if (onlineStatusSeqs.contains(response.seq)) {
                switch (queryResponse.code) {
                    case 200:
                        LogUtil.d("ContactLogic", "query:contact::onLineFriendsStatus");
                        handleOnlineStatus(queryResponse);
                        break;
                }
            }

            // Likewise, handleTodoAttendents removes the seq after storing the batch.
            if (todoAttendentSeqs.contains(response.seq)) {
                switch (queryResponse.code) {
                    case 200:
                        LogUtil.d("ContactLogic", "query:contact::cacheTodoAttendents");
                        handleTodoAttendents(queryResponse);
                        break;
                }
            }

            // handleFirstFriends removes the batch itself and decides whether the round has ended.
            if (firstFriendBatches.containsKey(response.seq)) {
                switch (queryResponse.code) {
                    case 200:
                        LogUtil.d("ContactLogic", "query:contact::cacheFirstFriends");
                        handleFirstFriends(queryResponse);
                        break;
                }
            }
            if (secondFriendBatches.containsKey(response.seq)) {
                switch (queryResponse.code) {
                    case 200:
                        LogUtil.d("ContactLogic", "query:contact::cacheSecondFriends");
                        handleSecondFriends(queryResponse);
                        break;
                }
            }
            if (thirdFriendBatches.containsKey(response.seq)) {
                switch (queryResponse.code) {
                    case 200:
                        LogUtil.d("ContactLogic", "query:contact::cacheThirdFriends");
                        handleThirdFriends(queryResponse);
                        break;
                }
            }

            // Answers for the friend list itself. handleFriendsList removes the batch, counts the
            // contacts and may call reset().
            if (cacheFriendBatches.containsKey(response.seq)) {
                LogUtil.d("ContactLogic", "cacheFriends.containsKey(data.seq)");
                switch (queryResponse.code) {
                    case 200:
                        handleFriendsList(queryResponse);
                        break;
                }

            }

            // The seq is consumed even when the code is not 200, so a failed answer is not handled
            // again here.
            if (friendQuerySeqs.remove(response.seq)) {
                LogUtil.d("ContactLogic", "friendHashSet.remove(data.seq)");
                switch (queryResponse.code) {
                    case 200:
                        handleSingleContact(queryResponse);
                        break;
                }
            }

            // The same one-shot rule as friendQuerySeqs. A successful answer reaches the screen
            // through event 89.
            if (findFriendSeqs.remove(response.seq)) {
                LogUtil.d("ContactLogic", "findFriendhashSet.remove(data.seq)");
                switch (queryResponse.code) {
                    case 200:
                        LogUtil.d("ContactLogic", "query:contact::findFriendhashSet");
                        handleSearchAddedContact(queryResponse);
                        break;
                }
            }

        } else if (response instanceof ImIdResponse) {
            // Codes 401 and 210 are handled as if the id had been found. Any other code except 200
            // only raises event 96.
            if (response.code != 200 && response.code != 401 && response.code != 210) {
                UIEvent.getInstance().send(96);
            } else {
                long imid = ((ImIdResponse) response).imid;
                // The user's own id raises event 99 with argument 1 and does no lookup.
                if (imid == AccountUtil.getInstance().getImid()) {
                    UIEvent.getInstance().sendWithArg(99, 1);
                } else {
                    // If a validated friend row exists for the id, event 89 with argument 2
                    // answers at once. Otherwise requestStrangerDetail asks the server, and
                    // handleSearchAddedContact later sends event 89 with argument 0.
                    Friend friend = FriendsDBUtil.getInstance()
                            .queryFirstFriend("_id =? and validated =? ", new String[]{String.valueOf(imid), String.valueOf(1)}, "");
                    if (friend != null) {
                        UIEvent.getInstance().dispatch(89, 2, 0, friend, null);
                    } else {
                        requestStrangerDetail(imid);
                    }
                }
            }
        }
    }

    /**
     * 加载好友的ID列表
     */
    void loadFriendIds() {
        // Replaces the shared static list in one assignment; a reader that already holds the old
        // list keeps using it.
        friendIds = BlockFriendsDBUtil.getInstance().findList(null);
    }

    /**
     * Static page counter for the block list. onResponse increments it on 210 and clears it on
     * 200, and each new request carries it.
     */
    static int retryCount = 0;

    /**
     * Splits the list into batches of 50 and records each batch under its command's seq before
     * sending it. Example: 120 friends give 3 batches, [0,50), [50,100) and [100,120). Batches are subList
     * views of the caller's list, so that list must not change size until every batch has
     * answered. An empty list sends nothing and leaves no batch tracked. fetchedFriendCount
     * restarts so the final count covers this round only.
     */
    synchronized void requestFirstFriends(List<Friend> friends, long logId) {
        fetchedFriendCount = 0;
        int batchCount = friends.size() / 50;
        if (friends.size() % 50 > 0) {
            batchCount++;
        }

        for (int i = 0; i < batchCount; i++) {
            List<Friend> batchFriends = friends.subList(i * 50, (i + 1) * 50 >= friends.size()
                    ? friends.size() : (i + 1) * 50);
            // The second argument, 1, is the level. The same 1 goes into requestTypes so that
            // handleFirstFriends stores the contacts at that level.
            ContactQueryCommand command = new ContactQueryCommand(batchFriends, 1);
            command.setLogId(logId);
            // The seq is kept before the query goes out: the core answers on its own thread, and
            // an answer with a seq not yet kept is dropped.
            int seq = command.seq;
            firstFriendBatches.put(seq, batchFriends);
            requestTypes.put(seq, 1);
            NetManager.getInstance().send(command);
        }
    }

    /**
     * Uses the same 50-per-batch split as requestFirstFriends, with type 5, but keeps only the
     * seq, not the batch, and sets no logId. Each batch's answer raises its own event, so 51
     * friends give 2 queries and 2 events 524290.
     */
    public synchronized void requestTodoAttendents(List<Friend> friends) {
        int batchCount = friends.size() / 50;
        if (friends.size() % 50 > 0) {
            batchCount++;

        }

        for (int i = 0; i < batchCount; i++) {
            List<Friend> batchFriends = friends.subList(i * 50, (i + 1) * 50 >= friends.size()
                    ? friends.size() : (i + 1) * 50);
            ContactQueryCommand command = new ContactQueryCommand(batchFriends, 5);
            int seq = command.seq;
            // Recorded before the send, as with the other query kinds, so an answer that comes
            // back quickly still finds its seq.
            todoAttendentSeqs.add(seq);
            requestTypes.put(seq, 5);
            NetManager.getInstance().send(command);
        }
    }

    /**
     * Asks the server for the full data of a user who is no friend (found by a search); the answer
     * comes back through findFriendSeqs and is dispatched as event 89 (handleSearchAddedContact).
     */
    public void requestStrangerDetail(long imid) {
        Friend tempFriend = new Friend();
        tempFriend.imId = imid;
        List<Friend> friends = new ArrayList<>();
        friends.add(tempFriend);
        // recorded before it is sent: an answer that comes back at once finds its seq
        ContactQueryCommand query = new ContactQueryCommand(friends);
        findFriendSeqs.add(query.seq);
        // handleSearchAddedContact reads type 11 back as the level it passes to
        // insertOrUpdateFriends.
        requestTypes.put(query.seq, 11);
        NetManager.getInstance().send(query);
    }

    /**
     * Runs a full one-batch round through requestFirstFriends with logId 0, and fetchedFriendCount
     * restarts. If no other first-level batch is pending, the answer also runs
     * removeAllOldFriends, ends the login stage and calls requestOnlineStatus(0).
     */
    public void requestFirstFriendById(long id) {
        Friend tempFriend = new Friend();
        tempFriend.imId = id;
        // A new list, so the subList views made inside requestFirstFriends rest on a list nothing
        // else changes.
        List<Friend> friends = new ArrayList<>();
        friends.add(tempFriend);
        requestFirstFriends(friends, 0L);
    }

    /**
     * Sets the gate that requestSecondFriends reads; queries already sent are still handled when
     * they are answered.
     */
    public void pauseSecondFriends() {
        secondFriendsPaused.set(true);
    }

    /**
     * Opens the gate again. Requests dropped while paused are not sent again.
     */
    public void resumeSecondFriends() {
        secondFriendsPaused.set(false);
    }

    /**
     * Sends the whole list as one query of type 2, without the 50-per-batch split used for the
     * first level.
     */
    private synchronized void requestSecondFriends(List<Friend> friends) {
        if (!secondFriendsPaused.get()) {
            // recorded before it is sent: an answer that comes back at once finds its batch
            ContactQueryCommand query = new ContactQueryCommand(friends, 2);
            secondFriendBatches.put(query.seq, friends);
            requestTypes.put(query.seq, 2);
            NetManager.getInstance().send(query);
        }
    }

    /**
     * Second-level query for one friend; it is dropped while the second level is paused.
     */
    public void requestSecondFriendById(long id) {
        Friend tempFriend = new Friend();
        tempFriend.imId = id;
        List<Friend> friends = new ArrayList<>();
        friends.add(tempFriend);
        requestSecondFriends(friends);
    }

    /**
     * The type-3 counterpart of requestSecondFriends, gated by thirdFriendsPaused.
     */
    private synchronized void requestThirdFriends(List<Friend> friends) {
        if (!thirdFriendsPaused.get()) {
            // recorded before it is sent: an answer that comes back at once finds its batch
            ContactQueryCommand query = new ContactQueryCommand(friends, 3);
            thirdFriendBatches.put(query.seq, friends);
            requestTypes.put(query.seq, 3);
            NetManager.getInstance().send(query);
        }
    }

    /**
     * Third-level query for one friend.
     */
    public void requestThirdFriendById(long id) {
        Friend tempFriend = new Friend();
        tempFriend.imId = id;
        List<Friend> friends = new ArrayList<>();
        friends.add(tempFriend);
        requestThirdFriends(friends);
    }

    /**
     * Type-7 query. Its answer goes to handleFriendRelations, which posts one bus event per
     * returned contact.
     */
    private synchronized void requestFriendRelations(List<Friend> friends) {
        ContactQueryCommand command = new ContactQueryCommand(friends, 7);
        int seq = command.seq;
        friendRelationBatches.put(seq, friends);
        requestTypes.put(seq, 7);
        NetManager.getInstance().send(command);
    }

    /**
     * Relation query for one friend.
     */
    public void requestFriendRelationById(long id) {
        Friend tempFriend = new Friend();
        tempFriend.imId = id;
        List<Friend> friends = new ArrayList<>();
        friends.add(tempFriend);
        requestFriendRelations(friends);
    }

    /**
     * Reads the level and drops the tracking before anything else, so an empty answer still clears
     * the seq. The contacts are stored before the bus events are posted, so a listener that reads
     * the database finds the new rows.
     */
    private void handleFriendRelations(ContactQueryResponse data) {
        List<Friend> contacts = data.contacts;
        int friendLevel = -1;
        if (friendRelationBatches.containsKey(data.seq)) {
            Integer level = requestTypes.remove(data.seq);
            if (level != null) {
                friendLevel = level;
            }
            friendRelationBatches.remove(data.seq);
        }
        if (contacts == null || contacts.size() <= 0) {
            return;
        }
        FriendsDBUtil friendsDB = FriendsDBUtil.getInstance();
        friendsDB.insertOrUpdateFriends(contacts, friendLevel);
        for (Friend tempFriend : contacts) {
            // Null entries are skipped for the bus event, although they were already passed to
            // insertOrUpdateFriends with the rest of the list.
            if (tempFriend == null) {
                continue;
            }
            GetFriendeeRelation relation = new GetFriendeeRelation();
            relation.setImid(tempFriend.imId);
            relation.setFriendeeRelation(tempFriend.getFriendeeRelation());
            relation.setCorpRelation(tempFriend.getCorpRelation());
            HiApplication.getInstance().postBusEvent(relation);
        }
    }

    /**
     * Asks the server only when TimestampLogic.teamChanged is set. Otherwise it reports the team
     * step as done with true straight away, with no network round.
     */
    void requestTeamInfo(long logId) {
        LoginLogger.log(
                LoginLogger.LogTypeEnum.getTeam,
                "[START]begin get team " + logId);
        if (TimestampLogic.teamChanged) {
            FriendGetTeamCommand cmd = new FriendGetTeamCommand();
            cmd.setLogId(logId);
            NetManager.getInstance().send(cmd);
        } else {
            TimestampLogic.getInstance().onDataReceived(
                    TimestampLogic.GetType.TEAM, logId, true);
        }
    }

    /**
     * Cancels a pending resync without sending anything.
     */
    void clearTeamResyncFlag() {
        teamResyncPending = false;
    }


    /**
     * Public entry point for the friend sync; handleOnlineStatus calls it with logId 0.
     */
    public void requestFriends(long logId) {
        requestFriendsSync(logId);
    }

    /**
     * 同步好友列表
     */
    private void requestFriendsSync(long logId) {
        LoginLogger.log(
                LoginLogger.LogTypeEnum.getFriend,
                "[START]begin getFriends " + logId);
        if (!CacheManager.getInstance().needRefreshCache(5, getFriendsSyncRefresher(logId), ServerTimeLogic.getInstance().getServerTime())) {
            TimestampLogic.getInstance().onDataReceived(
                    TimestampLogic.GetType.FRIEND, logId, true);
            LoginLogger.stageConnect = true;
            LoginLogger.stageTimestamp = true;
            LoginLogger.endLogin(logId);

        }
    }

    /**
     * The single refresher is reused, and the last logId set is the one that is sent.
     */
    FriendsSyncRefresher getFriendsSyncRefresher(long logId) {
        if (friendsSyncRefresher == null) {
            friendsSyncRefresher = new FriendsSyncRefresher();
        }
        friendsSyncRefresher.setLogId(logId);
        return friendsSyncRefresher;
    }

    /**
     * Listener handed to CacheManager for cache key 5; its refresh asks the server for friend-list
     * changes.
     */
    class FriendsSyncRefresher implements RefreshListener {
        private long logId;

        void setLogId(long logId) {
            this.logId = logId;
        }

        /**
         * Sends a FriendListChangeCommand tagged with the stored logId. It then requests details
         * for account 2248282820L when ContactManager has no cached entry for it;
         * searchFriendsMatch adds this same id to its candidates when needScare is set.
         */
        @Override
        public void refresh() {

            FriendListChangeCommand command = new FriendListChangeCommand();
            command.setLogId(logId);
            NetManager.getInstance().send(command);

            if (ContactManager.getInstance().findCachedFriend(2248282820L) == null)
                ContactManager.getInstance().requestFriendDetail(2248282820L);
        }

    }

    /**
     * 取消屏蔽联系人
     *
     * @param imId
     */
    public void removeBlockedContact(long imId) {
        LogUtil.d("ContactLogic", "AddBlacked::removeBlockContacts: " + imId);
        // The seq is kept so that only the matching FriendBlockResponse is reported to the UI.
        int seq = NetManager.getInstance().send(new FriendBlockCommand(imId, 2));
        blockRemoveSeqs.add(seq);
    }

    /**
     * 获得屏蔽联系人列表
     */
    void requestBlockList(long logId) {
        BlockFriendsDBUtil.getInstance().deleteAll();
        FriendGetBlockCommand command = new FriendGetBlockCommand(0, retryCount);
        command.setLogId(logId);
        NetManager.getInstance().send(command);
    }

    /**
     * 处理屏蔽的联系人列表
     */
    private void handleBlockList(FriendGetBlockResponse data) {
        LogUtil.i("ContactLogic", "-----------\u83b7\u53d6\u88ab\u963b\u6b62\u7684\u8054\u7cfb\u4eba\u4fe1\u606f");
        BlockFriendsDBUtil.getInstance().replaceAll(data.blockedImIds);
        LogUtil.i("ContactLogic", "-----------\u963b\u6b62\u597d\u53cb\u5217\u8868\u5927\u5c0f:" + data.blockedImIds.size());
        UIEvent.getInstance().send(26);
    }

    /**
     * 处理获取单个联系人信息
     */
    private void handleSingleContact(ContactQueryResponse data) {
        FriendsDBUtil friendsDB = FriendsDBUtil.getInstance();
        int friendLevel = -1;
        if (requestTypes.containsKey(data.seq)) {
            friendLevel = requestTypes.remove(data.seq);
        }
        List<Friend> contacts = data.contacts;
        for (Friend tempFriend : contacts) {
            // 更新系统消息中该好友的名称和账号
            String baiduId = tempFriend.baiduId;
            SysMessageDBUtil sysmsgDB = SysMessageDBUtil.getInstance();
            ContentValues values = new ContentValues();
            values.put("from_name",
                    tempFriend.getShowName());
            values.put("from_account", baiduId);
            sysmsgDB.updateField(values, "from_uid",
                    tempFriend.imId);
            UIEvent.getInstance().send(87);
        }
        LogUtil.i("ContactLogic", "-----------\u83b7\u53d6\u5355\u4e2a\u8054\u7cfb\u4eba");
        friendsDB.insertOrUpdateFriends(contacts, friendLevel);
        LogUtil.i("ContactLogic", "-----------\u597d\u53cb\u5217\u8868\u5927\u5c0f:" + contacts.size());
        // the screens that asked for the contact's info hear that it is there
        for (Friend tempFriend : contacts) {
            UIEvent.getInstance().sendFriendId(36886, tempFriend.imId);
        }
    }

    /**
     * 处理通过搜索添加联系人，需要的用户信息
     */
    private void handleSearchAddedContact(ContactQueryResponse data) {
        FriendsDBUtil friendsDB = FriendsDBUtil.getInstance();
        List<Friend> contacts = data.contacts;
        int friendLevel = -1;
        if (requestTypes.containsKey(data.seq)) {
            friendLevel = requestTypes.remove(data.seq);
        }

        for (Friend tempFriend : contacts) {
            UIEvent.getInstance().dispatch(89, 0, 0, tempFriend, null);
        }
        LogUtil.i("ContactLogic", "-----------\u641c\u7d22\u6dfb\u52a0\u8054\u7cfb\u4eba\uff0c\u9700\u8981\u7684\u7528\u6237\u4fe1\u606f");
        friendsDB.insertOrUpdateFriends(contacts, friendLevel);
        LogUtil.i("ContactLogic", "-----------\u597d\u53cb\u5217\u8868\u5927\u5c0f:" + contacts.size());
    }

    /**
     * 处理好友在线状态
     */
    private void handleOnlineStatus(ContactQueryResponse data) {
        List<Friend> contacts = new ArrayList<>();
        if (data.contacts != null && data.contacts.size() > 0) {
            contacts.addAll(data.contacts);
        }

        // Tracking is cleared before the work below, so a repeated answer with the same seq is
        // ignored by onResponse.
        onlineStatusSeqs.remove(Integer.valueOf(data.seq));
        requestTypes.remove(data.seq);

        if (contacts.size() > 0) {
            // Seconds since the epoch, the same unit that handleFirstFriends writes into
            // updateTime.
            int currentTime = (int) (System.currentTimeMillis() / 1000);
            Iterator<Friend> iterator = contacts.iterator();
            while (iterator.hasNext()) {
                Friend tempFriend = iterator.next();
                tempFriend.updateTime = currentTime;
            }
            LogUtil.i("ContactLogic",
                    "-----------getOnlineContactsStatusSuccess--1--");
            FriendsDBUtil.getInstance().updateOnlineState(contacts);


        } else {
            // An empty answer is taken to mean nobody is online: every stored friend gets status
            // 5, or status 6 when it is not validated.
            List<Friend> oldFriends = ContactManager.getInstance().queryAllFriends(null, null, null);
            Iterator<Friend> iterator = oldFriends.iterator();
            while (iterator.hasNext()) {
                Friend tempOldFriend = iterator.next();
                tempOldFriend.status = 5;
                if (tempOldFriend.validated == 0) {
                    tempOldFriend.status = 6;
                }
            }

            contacts.clear();
            LogUtil.i("ContactLogic",
                    "-----------getOnlineContactsStatusSuccess--2--");
            FriendsDBUtil.getInstance().updateFriendStatuses(oldFriends);

            LogUtil.i("ContactLogic", "-----------oldFriends\u5217\u8868\u5927\u5c0f:"
                    + oldFriends.size());
        }
        // Next, the cache time for key 31 is updated and the login stage ends. The final call
        // starts the friend sync, so in this chain online status always comes before
        // requestFriends.
        UIEvent.getInstance().send(4377);
        final long logId = data.getLogId();
        CacheManager.getInstance().updateTimestamp(31, getOnlineStatusRefresher(logId), ServerTimeLogic.getInstance().getServerTime());
        LoginLogger.log(
                LoginLogger.LogTypeEnum.queryOnlineStatus,
                "[END]query_online_status end");
        LoginLogger.stageTimestamp = true;
        LoginLogger.endLogin(logId);

        // Passes logId 0 to the friend sync, not the logId of the answer.
        getInstance().requestFriends(0L);
    }

    /**
     * 处理群组中的状态的人员
     */
    private void handleTodoAttendents(ContactQueryResponse data) {
        List<Friend> contacts = new ArrayList<>();
        if (data.contacts != null && data.contacts.size() > 0) {
            contacts.addAll(data.contacts);
        }

        int friendLevel = -1;
        if (requestTypes.containsKey(data.seq)) {
            friendLevel = requestTypes.remove(data.seq);
        }

        LogUtil.i("ContactLogic", "-----------getTodoAttendentsSuccess");
        FriendsDBUtil.getInstance().insertOrUpdateFriends(contacts, friendLevel);

        LogUtil.i("ContactLogic", "-----------todoAttendentsList\u5217\u8868\u5927\u5c0f:"
                + contacts.size());
        LogUtil.i("ContactLogic", "");
        todoAttendentSeqs.remove(Integer.valueOf(data.seq));

        UIEvent.getInstance().send(524290);
    }

    /**
     * 获取第一级联系列表
     */
    private void handleFirstFriends(ContactQueryResponse data) {
        int friendLevel = -1;
        if (requestTypes.containsKey(data.seq)) {
            friendLevel = requestTypes.remove(data.seq);
        }

        List<Friend> friends = null;
        boolean allBatchesReceived = false;
        // Once reset() has cleared the map, a late answer finds it empty, friends stays null and
        // the answer is dropped.
        if (!firstFriendBatches.isEmpty()) {
            friends = firstFriendBatches.remove(data.seq);
            if (firstFriendBatches.isEmpty()) {
                FriendsDBUtil.getInstance().removeAllOldFriends();
                allBatchesReceived = true;
            }
        }
        if (friends != null) {
            List<Friend> contacts = data.contacts;
            int currentTime = (int) (System.currentTimeMillis() / 1000);
            Iterator<Friend> iterator = contacts.iterator();
            while (iterator.hasNext()) {
                Friend tempFriend = iterator.next();
                // displayName is set to the pinyin of getShowName() before the contacts are
                // stored.
                tempFriend.displayName = UtilPinyin
                        .toPinyin(tempFriend.getShowName());
                tempFriend.updateTime = currentTime;
            }

            LogUtil.i("ContactLogic", "-----------getFirstContactSuccess");
            FriendsDBUtil.getInstance().insertOrUpdateFriends(contacts, friendLevel);

            // Example: 120 friends sent in three batches, each answered in full, leave 50, then
            // 100, then 120 here; 120 is passed on when the third answer ends the round.
            fetchedFriendCount += contacts.size();
            LogUtil.d("ContactLogic", "contactQuery friend " + fetchedFriendCount);
            LoginLogger.log(LoginLogger.LogTypeEnum.queryUnknownList, "query friend " + fetchedFriendCount);

            if (firstFriendBatches.size() == 0) {
                // When the map is empty after this batch and the answer holds a single validated
                // contact, as after requestFirstFriendById for a friend, event 26 carries that
                // imId in a Bundle under friend_id. Otherwise event 26 is sent with no argument.
                if (contacts.size() == 1 && contacts.get(0).validated == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("friend_id", contacts.get(0).imId);
                    UIEvent.getInstance().dispatch(26, 0, 0, null, bundle);
                } else {
                    UIEvent.getInstance().send(26);
                }

            }

            if (allBatchesReceived) {
                LogUtil.d("ContactLogic", "contactQuery friend finish " + fetchedFriendCount);
                LoginLogger.log(LoginLogger.LogTypeEnum.queryUnknownList, "[END]query_unknown_list end");
                LoginLogger.stageConnect = true;
                LoginLogger.endLogin(data.getLogId());
                IncrementalUpdateLogic.getInstance().onFriendPageDone(fetchedFriendCount);

                getInstance().requestOnlineStatus(data.getLogId());
                UIEvent.getInstance().send(4377);
            }
        }
    }

    /**
     * 获取第二级联系人列表
     */
    private void handleSecondFriends(ContactQueryResponse data) {
        int friendLevel = -1;
        if (requestTypes.containsKey(data.seq)) {
            friendLevel = requestTypes.remove(data.seq);
        }
        List<Friend> friends = null;
        boolean allBatchesReceived = false;
        if (!secondFriendBatches.isEmpty()) {
            friends = secondFriendBatches.remove(data.seq);
            if (secondFriendBatches.isEmpty()) {
                allBatchesReceived = true;
            }
        }
        if (friends != null) {
            List<Friend> contacts = data.contacts;
            FriendsDBUtil.getInstance().insertOrUpdateFriends(contacts, friendLevel);
            StringBuilder sbIds = new StringBuilder();
            if (contacts != null) {
                for (Friend friend : contacts) {
                    sbIds.append(friend.imId);
                }
            }
            if (sbIds.length() > 0) {
                sbIds = new StringBuilder(sbIds.substring(0, sbIds.length() - 1));
            }
            if (allBatchesReceived) {
                UIEvent.getInstance().sendWithString(4374, sbIds.toString());

            }
        }
    }

    /**
     * 获取第三级联系人列表
     */
    private void handleThirdFriends(ContactQueryResponse data) {
        int friendLevel = -1;
        if (requestTypes.containsKey(data.seq)) {
            friendLevel = requestTypes.remove(data.seq);
        }
        List<Friend> friends = null;
        boolean allBatchesReceived = false;
        if (!thirdFriendBatches.isEmpty()) {
            friends = thirdFriendBatches.remove(data.seq);
            if (thirdFriendBatches.isEmpty()) {
                allBatchesReceived = true;
            }
        }
        if (friends != null) {
            List<Friend> contacts = data.contacts;
            FriendsDBUtil.getInstance().insertOrUpdateFriends(contacts, friendLevel);
            if (allBatchesReceived) {
                UIEvent.getInstance().send(4375);
            }
        }
    }

    /**
     * 处理联系人列表
     */
    private void handleFriendsList(ContactQueryResponse data) {
        int friendLevel = -1;
        if (requestTypes.containsKey(data.seq)) {
            friendLevel = requestTypes.remove(data.seq);
        }
        LogUtil.d("ContactLogic", "getContactSuccess::level" + friendLevel);

        List<Friend> friends = null;
        boolean allBatchesReceived = false;
        if (!cacheFriendBatches.isEmpty()) {
            friends = cacheFriendBatches.remove(data.seq);
            if (cacheFriendBatches.isEmpty()) {
                allBatchesReceived = true;
            }
        }

        if (friends != null) {
            List<Friend> contacts = data.contacts;
            // Counted before the store, and summed across every batch since the last reset().
            fetchedContactCount += contacts.size();

            Iterator<Friend> iterator = contacts.iterator();
            while (iterator.hasNext()) {
                Friend tempFriend = iterator.next();
                tempFriend.displayName = UtilPinyin
                        .toPinyin(tempFriend.getShowName());
            }

            LogUtil.i(
                    "ContactLogic",
                    "\u6210\u529f\u83b7\u53d6{\u83b7\u53d6\u7684infor count \uff1a"
                            + fetchedContactCount
                            + ",\u597d\u53cb\u5217\u8868"
                            + friendListCount
                            + "}["
                            + contacts.size()
                            + "]\u8054\u7cfb\u4eba\u7684\u4fe1\u606f\u3002\u5165\u5e93");
            LogUtil.i("ContactLogic", "-----------getContactSuccess");
            FriendsDBUtil.getInstance().insertOrUpdateFriends(contacts, friendLevel);

            LogUtil.i("ContactLogic",
                    "===cacheFriends=" + cacheFriendBatches.size());

            // Applies the same single-validated-contact rule for event 26 as handleFirstFriends.
            if (cacheFriendBatches.size() == 0) {
                if (contacts.size() == 1 && contacts.get(0).validated == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("friend_id", contacts.get(0).imId);
                    UIEvent.getInstance().dispatch(26, 0, 0, null, bundle);
                } else {
                    UIEvent.getInstance().send(26);
                }
            }

            if (fetchedContactCount == expectedFriendCount) {
                FriendsDBUtil.getInstance().removeAllOldFriends();
                // reset() clears every batch map and all of requestTypes. First-, second- and
                // third-level answers still in flight are then dropped, and any handler for a seq
                // tracked in a list reads level -1.
                reset();
                if (TimestampLogic.timestamp != null) {
                    PreferenceUtil.putUserLong("timestamp_friend", TimestampLogic.timestamp.friendTime);
                }
            }
            // allBatchesReceived was decided before reset() ran, so event 4377 is still sent for
            // the last batch.
            if (allBatchesReceived) {
                UIEvent.getInstance().send(4377);
            }
        }
    }

    /**
     * 重置
     */
    public void reset() {
        expectedFriendCount = 0;
        fetchedContactCount = 0;
        friendListCount = 0;
        fetchedFriendCount = 0;
        cacheFriendBatches.clear();
        firstFriendBatches.clear();
        secondFriendBatches.clear();
        thirdFriendBatches.clear();
        requestTypes.clear();

    }

    /**
     * synchronized so that two callers cannot both create a refresher; the last logId set is the
     * one that is sent.
     */
    public synchronized OnlineStatusRefresher getOnlineStatusRefresher(long logId) {
        if (onlineStatusRefresher == null) {
            onlineStatusRefresher = new OnlineStatusRefresher();
        }
        onlineStatusRefresher.setLogId(logId);
        return onlineStatusRefresher;
    }

    /**
     * Listener handed to CacheManager for cache key 31; its refresh sends the online-status query.
     */
    public class OnlineStatusRefresher implements RefreshListener {
        private long logId;

        OnlineStatusRefresher() {
        }

        void setLogId(long logId) {
            this.logId = logId;
        }

        /**
         * Sends a query with no contact list and type 0. The seq goes into onlineStatusSeqs and
         * requestTypes before the send, so handleOnlineStatus can claim the answer.
         */
        @Override
        public void refresh() {
            ContactQueryCommand command = new ContactQueryCommand(null, 0);
            command.setLogId(logId);
            int seq = command.seq;
            onlineStatusSeqs.add(seq);
            requestTypes.put(seq, 0);
            NetManager.getInstance().send(command);
        }

    }

    /**
     * When cache key 31 needs no refresh, the online-status stage is logged as ended and the login
     * stage closes without a query. Otherwise this method leaves the stage open.
     */
    public void requestOnlineStatus(long logId) {
        LoginLogger.log(LoginLogger.LogTypeEnum.queryOnlineStatus, "[START]begin query online status " + logId);
        if (!CacheManager.getInstance().needRefreshCache(31, getOnlineStatusRefresher(logId), ServerTimeLogic.getInstance().getServerTime())) {
            LoginLogger.log(LoginLogger.LogTypeEnum.queryOnlineStatus, "[END]query_online_status end " + logId);
            LoginLogger.stageTimestamp = true;
            LoginLogger.endLogin(logId);
        }
    }

    /**
     * 处理分组列表
     *
     * @param teams 分组列表
     */
    private void handleTeamList(List<TeamInfo> teams, long logId) {
        TeamDBUtil.getInstance().replaceAllTeams(teams);

        if (teamResyncPending) {
            teamResyncPending = false;
            TimestampLogic.getInstance().onDataReceived(TimestampLogic.GetType.TEAM, logId, false);
        } else {
            TimestampLogic.getInstance().onDataReceived(TimestampLogic.GetType.TEAM, logId, true);
        }
    }


    /**
     * 获取全局搜索的结果
     *
     * @param options               需要排除的结果
     * @param searchText            搜索的关键字
     * @param listener              响应回调
     * @param unifiedSearchIterator 搜索统计
     */
    public void globalSearch(HashMap<String, List<String>> options, String searchText, SearchListener listener, UnifiedSearchReport unifiedSearchIterator) {
        // A null listener means nothing runs and globalSearchSeq is not incremented.
        if (listener == null) {
            return;
        }
        /* 把搜索的关键字回调回来做对比用 */
        listener.onSearchError(searchText);
        // concurrent protection
        globalSearchSeq = globalSearchSeq + 1;
        // This run's own number. After each stage, localSeq < globalSearchSeq means a newer call
        // has begun; this run then marks the stage aborted and stops.
        long localSeq = globalSearchSeq;
        /* 搜索结果的集合 类似于 freqUsedMapFields */
        SparseArray<HashMap<String, String>> fields = new SparseArray<>(60);
        long time0 = System.currentTimeMillis();
        UnifiedSearchReport.SearchProcess currentProcess = unifiedSearchIterator.getCurrentProcess();

        /* 获取最近聊过的人/群组的匹配结果 */
        UnifiedSearchReport.ShowRecord recentRecentChatsHandle = currentProcess.getOrCreateShow(17);
        recentRecentChatsHandle.markStart();
        GlobalSearchLogic.getInstance().collectRecentMatches(options, fields, searchText);
        listener.onSearchResult(searchText, fields, currentProcess);
        long timeRecent = System.currentTimeMillis();
        LogUtil.D("getGlobalSearchResult", "getGlobalSearchResult->recent=" + (timeRecent - time0));
        if (localSeq < globalSearchSeq) {
            //老的搜索，被废弃
            recentRecentChatsHandle.finishAborted();
            return;
        } else {
            recentRecentChatsHandle.finishOk(fields.size());
        }
        int count0 = fields.size();
        UnifiedSearchReport.ShowRecord recentFriendsHandle = currentProcess.getOrCreateShow(11);
        recentFriendsHandle.markStart();
        // Friends are limited to 5 rows, ids excluded through options are skipped, and there is no
        // VIP filter.
        searchFriendsMatch(options, searchText, fields, null, null, false, 5, false);
        listener.onSearchResult(searchText, fields, currentProcess);
        long timeFriends = System.currentTimeMillis();
        LogUtil.D("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchFriends=" + (timeFriends - timeRecent));
        if (localSeq < globalSearchSeq) {
            //老的搜索，被废弃
            recentFriendsHandle.finishAborted();
            return;
        } else {
            recentFriendsHandle.finishOk(fields.size() - count0);
        }

        UnifiedSearchReport.ShowRecord groupsHandle = currentProcess.getOrCreateShow(12);
        groupsHandle.markStart();
        // Groups, phone contacts and public accounts are each limited to 3 rows.
        matchGroups(options, searchText, fields, 3);
        listener.onSearchResult(searchText, fields, currentProcess);
        long timeGroups = System.currentTimeMillis();
        LogUtil.D("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchGroups = " + (timeGroups - timeFriends));
        if (localSeq < globalSearchSeq) {
            //老的搜索，被废弃
            groupsHandle.finishAborted();
            return;
        } else {
            groupsHandle.finishOk(fields.size() - count0);
        }

        UnifiedSearchReport.ShowRecord hiPhoneContactsHandle = currentProcess.getOrCreateShow(18);
        hiPhoneContactsHandle.markStart();
        matchHiPhoneContacts(options, searchText, fields, 3);
        listener.onSearchResult(searchText, fields, currentProcess);
        long timeHiPhone = System.currentTimeMillis();
        LogUtil.D("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchHiPhoneContact = " + (timeHiPhone - timeGroups));
        if (localSeq < globalSearchSeq) {
            //老的搜索，被废弃
            hiPhoneContactsHandle.finishAborted();
            return;
        } else {
            hiPhoneContactsHandle.finishOk(fields.size() - count0);
        }

        UnifiedSearchReport.ShowRecord publicAccountsHandle = currentProcess.getOrCreateShow(14);
        publicAccountsHandle.markStart();
        // Unlike the earlier stages, the listener is not called between this stage and its check,
        // so a run that is superseded here delivers nothing more.
        matchPublics(options, searchText, fields, 3);
        long timePublics = System.currentTimeMillis();
        LogUtil.D("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchPublics = " + (timePublics - timeFriends));
        if (localSeq < globalSearchSeq) {
            publicAccountsHandle.finishAborted();
            //老的搜索，被废弃
            return;
        } else {
            publicAccountsHandle.finishOk(fields.size() - count0);
        }

        // Final delivery, holding all five stages.
        listener.onSearchResult(searchText, fields, currentProcess);
    }

    /**
     * 搜索
     *
     * @param selectParameters
     * @param searchText
     * @param listener
     * @param useAlwaysThread
     */
    public void searchByParameters(final SelectParameters selectParameters, final String searchText, final SearchListener listener, boolean useAlwaysThread) {
        // Built as a Runnable so the same work can run on the thread pool or on the caller's
        // thread.
        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                // Emptying the public hits makes both public searches below reload from the
                // database instead of matching against an older keyword's hits.
                publicSearchResults.clear();

                SparseArray<HashMap<String, String>> fields = new SparseArray<>(60);

                // getSearchTypes is a bit set read from the lowest bit up, and idx is the bit's
                // position counting from 1. Example: 6 (binary 110) skips idx 1, runs friends for
                // idx 2 and groups for idx 3; 256 alone runs the phone-contact search at idx 9.
                int types = selectParameters.getSearchTypes();
                int idx = 0;
                while (types != 0) {
                    ++idx;
                    if (types % 2 == 1) {
                        switch (idx) {
                            case 2:
                                // Both branches add the fixed account, since needScare is true.
                                // The VIP branch also sets matchScare, which keeps only isVip
                                // friends, that account included only if it is a VIP.
                                if (selectParameters.isVipOnly()) {
                                    ContactLogic.this.searchFriendsMatch(null, searchText, fields, null, null, true, -1, true);
                                } else {
                                    ContactLogic.this.searchFriendsBySqlFiltered(searchText, fields, null, null, true);
                                }
                                break;
                            case 3:
                                searchGroups(searchText, fields);
                                break;
                            case 4:
                                searchTopics(searchText, fields);
                                break;
                            case 5:
                                searchPublicsFromEapp(searchText, fields);
                                break;
                            case 6:
                                searchPublics(searchText, fields);
                                break;
                            case 9:
                                searchHiPhoneContacts(searchText, fields);
                                break;
                        }
                    }
                    types = types / 2;
                }
                // Results from all chosen kinds share one array and reach the listener in a single
                // call. Without a listener the search only updates the caches.
                if (listener != null) {
                    listener.onSearchUpdate(searchText, fields);
                }
            }
        };
        if (useAlwaysThread) {
            ThreadPoolManager.getInstance().addTask(connectTask);
        } else {
            connectTask.run();
        }
    }

    /**
     * Searches only rows with validated=1 and identity=1, with no row limit.
     */
    public void searchValidatedFriends(final String searchText, final SearchListener searchListener, boolean useAlwaysThread) {
        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                SparseArray<HashMap<String, String>> fields = new SparseArray<>(60);
                String[] friendSelectedArgs = {String.valueOf(1), String.valueOf(1)};
                ContactLogic.this.searchFriendsBySql(searchText, fields, "validated=? and identity=? ", friendSelectedArgs);
                if (searchListener != null) {
                    searchListener.onSearchUpdate(searchText, fields);
                }
            }
        };

        if (useAlwaysThread) {
            ThreadPoolManager.getInstance().addTask(connectTask);
        } else {
            connectTask.run();
        }
    }

    /**
     * Searches friends with validated=1 and identity=1, then up to 500 matchHiPhoneContacts rows.
     * The device address book is added only for an official corp, and only when the user is not a
     * top manager or voipTopmgrShowPhoneBook is 1.
     */
    public void searchContacts(final String searchText, final SearchListener searchListener, boolean useAlwaysThread) {
        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                SparseArray<HashMap<String, String>> fields = new SparseArray<>(60);
                String[] friendSelectedArgs = {String.valueOf(1), String.valueOf(1)};
                ContactLogic.this.searchFriendsBySql(searchText, fields, "validated=? and identity=? ", friendSelectedArgs);
                ContactLogic.this.matchHiPhoneContacts(null, searchText, fields, 500);
                if (CorpLogic.getInstance().isOfficialCorp() && (!CorpLogic.getInstance().isTopManager() || VoipConfig.voipTopmgrShowPhoneBook == 1L)) {
                    ContactLogic.this.matchLocalPhoneContacts(null, searchText, fields, 500);
                }
                if (searchListener != null) {
                    searchListener.onSearchUpdate(searchText, fields);
                }
            }
        };
        if (useAlwaysThread) {
            ThreadPoolManager.getInstance().addTask(connectTask);
        } else {
            connectTask.run();
        }
    }

    /**
     * 获取 Hi通讯录 联系人的缩小的集合
     *
     * @param searchString 关键字
     * @param freqUsedMapFields
     */
    void searchHiPhoneContacts(String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields) {
        // -1 means no row limit.
        matchHiPhoneContacts(null, searchString, freqUsedMapFields, -1);
    }

    /**
     * Keywords longer than 50 chars are cut to 50 to fit the 51-slot code-point array. A keyword
     * that starts with the last successful one is matched against the last hits only; otherwise
     * every contact comes from PhoneContactLogic.
     */
    void matchHiPhoneContacts(@Nullable HashMap<String, List<String>> options, String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields, int maxItems) {
        int strLength = searchString.length();
        if (strLength == 0) {
            return;
        }
        if (strLength > 50) {
            searchString = searchString.substring(0, 50);
        }
        // 从缓存中取
        List<Contact> hiPhoneContacts = null;
        if (lastHiPhoneKeyword.length() > 0
                && searchString.startsWith(lastHiPhoneKeyword)
                && hiPhoneSearchResults.size() > 0) {
            hiPhoneContacts = new ArrayList<Contact>(hiPhoneSearchResults);
        } else {
            hiPhoneContacts = PhoneContactLogic.getInstance().getAllContacts();
        }
        // The old hits are cleared only after the copy above, because that copy is the list being
        // searched.
        if (hiPhoneContacts.size() > 0) {
            hiPhoneSearchResults.clear();
        }
        if (hiPhoneContacts.size() > 0) {
            // 需要计算匹配度以进行排序
            ArrayList<SearchSortEntity> tmpSearchSortResults = new ArrayList<>();
            int iSearchDetailsIndex = 0;
            for (int i = 0; i < hiPhoneContacts.size(); ++i) {
                Contact tmpContact = hiPhoneContacts.get(i);
                // With the type_hi_phone_contact option present, a contact without a cellphone is
                // skipped outright, and one whose first number is in the option list is excluded.
                if (options != null && options.containsKey("type_hi_phone_contact")) {
                    List<String> phoneNumbers = options.get("type_hi_phone_contact");
                    if (tmpContact.getCellphone() == null || tmpContact.getCellphone().length <= 0) {
                        continue;
                    }
                    if (phoneNumbers.contains(String.valueOf(tmpContact.getCellphone()[0]))) {
                        continue;
                    }
                }
                // iSearchDetailsIndex counts hits, so each hit gets its own weight and its own key
                // in addSortedResults.
                SearchSortEntity entity = matchPhoneContact(tmpContact, searchString, iSearchDetailsIndex);
                if (entity != null) {
                    tmpSearchSortResults.add(entity);
                    hiPhoneSearchResults.add(tmpContact);
                    iSearchDetailsIndex++;
                }
            }
            // 添加结果
            addSortedResults(tmpSearchSortResults, freqUsedMapFields, maxItems);

            // The header row goes to key 29002 only when something matched. The keyword is
            // remembered only in that case, so a miss forces a full reload next time.
            if (tmpSearchSortResults.size() > 0) {
                HashMap<String, String> subTitleField = new HashMap<>();
                subTitleField.put("match_TYPE",
                        "type_hi_phone_contact_divide");
                freqUsedMapFields.put(29002, subTitleField);
                lastHiPhoneKeyword = searchString;
            } else {
                lastHiPhoneKeyword = "";
                hiPhoneSearchResults.clear();
            }
        } else {
            lastHiPhoneKeyword = "";
            hiPhoneSearchResults.clear();
        }
    }

    /**
     * 获取 通讯录 联系人的缩小的集合
     *
     * @param searchString 关键字
     * @param freqUsedMapFields
     */
    void matchLocalPhoneContacts(@Nullable HashMap<String, List<String>> options, String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields, int maxItems) {
        int strLength = searchString.length();
        if (strLength == 0) {
            return;
        }
        if (strLength > 50) {
            searchString = searchString.substring(0, 50);
        }
        // 从缓存中取
        List<Contact> localPhoneContacts = null;
        if (lastLocalPhoneKeyword.length() > 0
                && searchString.startsWith(lastLocalPhoneKeyword)
                && localPhoneSearchResults.size() > 0) {
            localPhoneContacts = new ArrayList<Contact>(localPhoneSearchResults);
        } else {
            // 从手机通讯录中取
            localPhoneContacts = PhoneContacts.readPhoneContacts(HiApplication.getInstance());
        }
        if (localPhoneContacts.size() > 0) {
            localPhoneSearchResults.clear();
        }
        if (localPhoneContacts.size() > 0) {
            // 需要计算匹配度以进行排序
            ArrayList<SearchSortEntity> tmpSearchSortResults = new ArrayList<>();
            int iSearchDetailsIndex = 0;
            for (int i = 0; i < localPhoneContacts.size(); ++i) {
                Contact tmpContact = localPhoneContacts.get(i);
                if (options != null && options.containsKey("type_local_phone_contact")) {
                    List<String> phoneNumbers = options.get("type_local_phone_contact");
                    if (tmpContact.getCellphone() == null || tmpContact.getCellphone().length <= 0) {
                        continue;
                    }
                    if (phoneNumbers.contains(String.valueOf(tmpContact.getCellphone()[0]))) {
                        continue;
                    }
                }
                SearchSortEntity entity = matchPhoneContact(tmpContact, searchString, iSearchDetailsIndex);
                if (entity != null) {
                    tmpSearchSortResults.add(entity);
                    localPhoneSearchResults.add(tmpContact);
                    iSearchDetailsIndex++;
                }
            }
            // 添加结果
            addSortedResults(tmpSearchSortResults, freqUsedMapFields, maxItems);

            if (tmpSearchSortResults.size() > 0) {
                HashMap<String, String> subTitleField = new HashMap<>();
                subTitleField.put("match_TYPE",
                        "type_local_phone_contact_divide");
                freqUsedMapFields.put(31002, subTitleField);
                lastLocalPhoneKeyword = searchString;
            } else {
                lastLocalPhoneKeyword = "";
                localPhoneSearchResults.clear();
            }
        } else {
            lastLocalPhoneKeyword = "";
            localPhoneSearchResults.clear();
        }
    }

    /**
     * 在给定的好友列表中搜索
     *
     * @param searchText
     * @param iLogId
     * @param friends
     * @param searchListener
     * @param useAlwaysThread
     */
    public void searchFriendRelations(String searchText, long iLogId,
                                      List<Friend> friends, SearchListener searchListener,
                                      boolean useAlwaysThread) {
        // final copies so the Runnable can capture them.
        final String searchTxt = searchText;
        final long logId = iLogId;
        final List<Friend> fList = friends;
        final SearchListener searchListenerCopy = searchListener;

        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                SparseArray<HashMap<String, String>> fields = new SparseArray<>(60);
                // The given friends are searched with logId as the cache key. A later call with
                // the same id and a keyword that extends this one reuses these hits rather than
                // the list passed in.
                matchFriendsInList(searchTxt, logId, fList, fields);
                if (searchListenerCopy != null) {
                    searchListenerCopy.onSearchUpdate(searchTxt, fields);
                }

            }
        };
        if (useAlwaysThread) {
            ThreadPoolManager.getInstance().addTask(connectTask);
        } else {
            connectTask.run();
        }
    }

    /**
     * 清除搜索到的缓存
     */
    public void clearSearchCaches() {
        friendSearchResults.clear();
        groupSearchResults.clear();
        if (topicSearchResults != null) {
            topicSearchResults.clear();
        }
        publicSearchResults.clear();
    }

    /**
     * Matches each friend on monickername, staff_detail, nickname and baiduid, in that order. The
     * first field that matches decides the reported field and its band (1002, 3502, 6002, 8502),
     * and the user's own id is skipped.
     */
    void matchFriendsInList(String searchString, long listId, List<Friend> friends, SparseArray<HashMap<String, String>> freqUsedMapFields) {
        if (TextUtils.isEmpty(searchString)) {
            return;
        }
        if (searchString.length() > 50) {
            searchString = searchString.substring(0, 50);
        }
        List<Friend> sourceFriends = friends;

        // A cache hit needs the same list id, a remembered keyword that the new keyword extends,
        // and at least one stored hit.
        if (friendSearchId == listId
                && lastFriendKeyword.length() > 0
                && searchString.startsWith(lastFriendKeyword)
                && friendSearchResults.size() > 0) {
            sourceFriends = new ArrayList<Friend>(friendSearchResults);
        } else {
            friendSearchId = listId;
        }

        // The keyword as code points followed by a 0, the form the NetRequestUtils matchers read;
        // 50 chars plus the terminator fill the 51 slots.
        int[] keyWordThesaurus = new int[51];
        // The matcher fills this for the field that matched, and buildMatchIndexes turns it into
        // match_indexs.
        byte[] matchIndexes = new byte[50];
        int matchSorting = 0;
        // transfer keyword to Unicode
        int strLen = searchString.length();
        int iPos;
        for (iPos = 0; iPos < strLen; iPos++) {
            keyWordThesaurus[iPos] = searchString.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;

        if (sourceFriends != null && sourceFriends.size() > 0) {
            // 需要计算匹配度以进行排序
            ArrayList<SearchSortEntity> sortedFriends = new ArrayList<SearchSortEntity>();

            int friendsNums = sourceFriends.size();
            int firstSize = freqUsedMapFields.size();
            friendSearchResults.clear();
            int iSearchDetailsIndex = 0;
            for (int iFriend = 0; iFriend < friendsNums; iFriend++) {
                Friend tmpFriend = sourceFriends.get(iFriend);
                if (tmpFriend.imId == AccountUtil.getInstance().getImid()) {
                    continue;
                }
                String monickname = tmpFriend.monickerName;
                String nickname = tmpFriend.nickname;
                String baiduid = tmpFriend.baiduId;
                String staff_detail = tmpFriend.getStaffDetail();
                String AndroidField = "";// C++的逻辑，需要SDK配合
                int matchLen = 0;
                if (StringUtil.isNotBlank(monickname)) {
                    matchSorting = 1002;
                    int[] transformedStrPoint = toCodePoints(monickname);
                    AndroidField = "monickername";
                    matchLen = NetRequestUtils.sendPacketSimple(
                            transformedStrPoint, keyWordThesaurus, matchIndexes);
                }
                if (matchLen == 0 && StringUtil.isNotBlank(staff_detail)) {
                    matchSorting = 3502;
                    int[] transformedStrPoint = toCodePoints(staff_detail);
                    AndroidField = "staff_detail";
                    matchLen = NetRequestUtils.sendPacketSimple(
                            transformedStrPoint, keyWordThesaurus, matchIndexes);
                }
                if (matchLen == 0 && StringUtil.isNotBlank(nickname)) {
                    matchSorting = 6002;
                    int[] transformedStrPoint = toCodePoints(nickname);
                    AndroidField = "nickname";
                    matchLen = NetRequestUtils.sendPacketSimple(
                            transformedStrPoint, keyWordThesaurus, matchIndexes);
                }
                if (matchLen == 0 && StringUtil.isNotBlank(baiduid)) {
                    matchSorting = 8502;
                    matchLen = NetRequestUtils.sendPacketSimple(
                            toCodePoints(baiduid), keyWordThesaurus, matchIndexes);
                    AndroidField = "baiduid";
                }
                if (matchLen != 0) {
                    // Adds the hit's running index to the band so that no two hits share a weight.
                    // Example: a nickname hit with two hits before it gets 6002 + 2 = 6004.
                    matchSorting = matchSorting + iSearchDetailsIndex;
                    iSearchDetailsIndex++;
                    HashMap<String, String> freqUsedMapField = new HashMap<>();
                    freqUsedMapField.put("match_TYPE", "type_friends");
                    freqUsedMapField.put("match_keywords", searchString);
                    freqUsedMapField.put("match_fields", AndroidField);
                    freqUsedMapField.put("match_indexs", buildMatchIndexes(matchIndexes));
                    freqUsedMapField.put("_id", String.valueOf(tmpFriend.imId));// 这里统一为imid
                    freqUsedMapField.put("head_md5", tmpFriend.headMd5);
                    freqUsedMapField.put("monickername", tmpFriend.monickerName);
                    freqUsedMapField.put("staff_detail", tmpFriend.getStaffDetail());
                    freqUsedMapField.put("nickname", tmpFriend.nickname);
                    freqUsedMapField.put("baiduid", tmpFriend.baiduId);
                    freqUsedMapField.put("personal_comment", tmpFriend.personalComment);
                    freqUsedMapField.put("status", String.valueOf(tmpFriend.status));
                    freqUsedMapField.put("terminal_type",
                            String.valueOf(tmpFriend.terminalType));
                    sortedFriends.add(new SearchSortEntity(matchLen, freqUsedMapField, matchSorting));
                    friendSearchResults.add(tmpFriend);
                }

            }
            // 添加结果
            sortAndAddResults(sortedFriends, freqUsedMapFields);

            // The keyword is remembered only when rows were added; this search writes no header
            // row.
            if (freqUsedMapFields.size() > firstSize) {
                lastFriendKeyword = searchString;
            } else {
                lastFriendKeyword = "";
                friendSearchResults.clear();
            }
        } else {
            lastFriendKeyword = "";
            friendSearchResults.clear();
        }
    }

    /**
     * 获取 个人用户 搜索的缩小的集合
     *
     * @param searchString 关键字
     * @param freqUsedMapFields
     */
    void searchFriendsBySql(String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields, String selection, String[] selectionArgs) {
        // Full friend search with the given SQL filter, without the fixed account and without a
        // row limit.
        searchFriendsBySqlFiltered(searchString, freqUsedMapFields, selection, selectionArgs, false);
    }

    /**
     * needScare decides whether account 2248282820L is added to the candidates; there is no row
     * limit.
     */
    void searchFriendsBySqlFiltered(String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields, String selection, String[] selectionArgs, boolean needScare) {
        searchFriendsMatch(null, searchString, freqUsedMapFields, selection, selectionArgs, needScare, -1, false);
    }

    /**
     * The same as searchFriendsBySqlFiltered, plus a row limit passed through as maxItems.
     */
    public void searchFriendsBySqlLimited(String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields, String selection, String[] selectionArgs, boolean needScare, int maxItems) {
        searchFriendsMatch(null, searchString, freqUsedMapFields, selection, selectionArgs, needScare, maxItems, false);
    }

    /**
     * 获取 个人用户 搜索的缩小的集合
     * @param options 需要排除的结果
     * @param searchString 关键字
     * @param freqUsedMapFields
     * @param selection where 语句字符
     * @param selectionArgs where 语句的动态参数
     * @param needScare 是否加入助手账号
     * @param maxItems 最大Items数目
     * @param matchScare 是否只保留满足 isVip 的好友
     */
    void searchFriendsMatch(@Nullable HashMap<String, List<String>> options, String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields, String selection, String[] selectionArgs, boolean needScare, int maxItems, boolean matchScare) {
        int strLength = searchString.length();
        if (strLength == 0) {
            return;
        }
        if (strLength > 50) {
            searchString = searchString.substring(0, 50);
        }
        // 从缓存中取
        List<Friend> friends = null;
        // Reset on every call, even on a cache hit, so it always holds only this call's matches.
        if (null == searchedFriendIds) {
            searchedFriendIds = new HashSet<>();
        } else {
            searchedFriendIds.clear();
        }
        // The cache path skips the database, the fixed account and the enterprise contacts; if
        // those matched before, they are already among the old hits.
        if (lastFriendKeyword.length() > 0
                && searchString.startsWith(lastFriendKeyword)
                && friendSearchResults.size() > 0) {
            friends = new ArrayList<Friend>(friendSearchResults);
        } else {
            // 从数据库中取
            long time11 = System.currentTimeMillis();
            friends = ContactManager.getInstance().queryFriends(selection, selectionArgs, null);
            if (needScare) {
                // Added only when the list does not already contain it, as decided by
                // Friend.equals.
                Friend me = ContactManager.getInstance().getFriendById(2248282820L);
                if (friends == null) {
                    friends = new ArrayList<Friend>();
                }

                if (!friends.contains(me)) {
                    friends.add(me);
                }
            }
            // Contacts from ConversationLogic are appended after the query, skipping any already
            // present.
            List<Friend> enterpriseContacts = ConversationLogic.getInstance()
                    .getEnterpriseContacts();
            if (enterpriseContacts != null && enterpriseContacts.size() > 0) {
                if (friends == null) {
                    friends = new ArrayList<Friend>();
                }
                for (Friend enterpriseContact : enterpriseContacts) {
                    if (!friends.contains(enterpriseContact)) {
                        friends.add(enterpriseContact);
                    }
                }
            }
            long time12 = System.currentTimeMillis();
            LogUtil.D("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchFriends getSQL= " + (time12 - time11));
        }
        long time11 = System.currentTimeMillis();
        if (friends != null && friends.size() > 0) {
            // 需要计算匹配度以进行排序
            ArrayList<SearchSortEntity> tmpSearchSortResults = new ArrayList<SearchSortEntity>();
            int friendsNums = friends.size();
            int firstSize = freqUsedMapFields.size();
            friendSearchResults.clear();
            int iSearchDetailsIndex = 0;
            for (int iFriend = 0; iFriend < friendsNums; ++iFriend) {
                Friend tmpFriend = friends.get(iFriend);

                if (tmpFriend.imId == AccountUtil.getInstance().getImid()) {
                    continue;
                }
                // matchScare drops friends that are not VIP; the type_friends option drops the
                // listed imIds.
                if ((matchScare && !tmpFriend.isVip())
                        || (options != null && options.containsKey("type_friends") && options.get("type_friends").contains(String.valueOf(tmpFriend.imId)))) {
                    continue;
                }
                // The running hit count is passed as the weight, so hits in one band keep distinct
                // keys.
                SearchSortEntity sortEntity = matchFriend(tmpFriend, searchString, iSearchDetailsIndex);
                if (sortEntity != null) {
                    tmpSearchSortResults.add(sortEntity);
                    friendSearchResults.add(tmpFriend);
                    if (searchedFriendIds != null) {
                        searchedFriendIds.add(tmpFriend.getImid());
                    }
                    iSearchDetailsIndex++;
                }
            }
            // 添加结果
            int lastInsertIndex = addSortedResults(tmpSearchSortResults, freqUsedMapFields, maxItems);
            long time12 = System.currentTimeMillis();
            LogUtil.D("getGlobalSearchResult", "getGlobalSearchResult->getGlobalSearchFriends match= " + (time12 - time11));
            // The header row goes to key 1001, below every friend band, when rows were added.
            if (freqUsedMapFields.size() > firstSize) {
                HashMap<String, String> titleField = new HashMap<>();
                titleField.put("match_TYPE", "type_friends_divide");
                freqUsedMapFields.put(1001, titleField);
                //如果条件大于5条说明还有更多，所以需要添加查看更多的文本
                if (maxItems > 0 && tmpSearchSortResults.size() > 5) {
                    HashMap<String, String> loadMoreField = new HashMap<>();
                    loadMoreField.put("match_TYPE", "type_roam_msg_divide_end");
                    loadMoreField.put("match_load_more_type", "friends");
                    lastInsertIndex += 1;
                    freqUsedMapFields.put(lastInsertIndex, loadMoreField);
                }
                lastFriendKeyword = searchString;
            } else {
                lastFriendKeyword = "";
                friendSearchResults.clear();
            }
        } else {
            lastFriendKeyword = "";
            friendSearchResults.clear();
        }
    }


    /**
     * match 好友和关键字
     * @param friend 好友
     * @param searchString 关键字
     * @param weight   权重
     * @return SearchSortEntity searchs对比和读取后类
     */
    @Nullable
    public static SearchSortEntity matchFriend(Friend friend, String searchString, int weight) {
        // New arrays on every call, since this static method keeps no state.
        byte[] matchIndexes = new byte[50];
        int[] keyWordThesaurus = new int[51];
        int iPos;
        for (iPos = 0; iPos < searchString.length(); iPos++) {
            keyWordThesaurus[iPos] = searchString.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;

        int matchLen = 0;
        int matchSorting = 0;
        String AndroidField = "";// C++的逻辑，需要SDK配合
        String monickname = friend.monickerName;
        String nickname = friend.nickname;
        String baiduid = friend.baiduId;
        String staff_detail = friend.getStaffDetail();
        String email = friend.getEmail();
        String phone = friend.getPhone();
        String tel = friend.getStaffTel();

        // Fields are tried in a fixed order and the first that matches wins. Its band sets where
        // the row sorts: monickername 1002, staff_detail 3502, nickname 6002, baiduid 8502, email
        // 11002, phone 13502, staff_tel 16002. matchSorting is set even on a miss but is used only
        // after a hit.
        if (StringUtil.isNotBlank(monickname)) {
            int[] transformedStrPoint = toCodePoints(monickname);
            AndroidField = "monickername";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 1002;
        }
        if (matchLen == 0 && StringUtil.isNotBlank(staff_detail)) {
            int[] transformedStrPoint = toCodePoints(staff_detail);
            AndroidField = "staff_detail";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 3502;
        }
        if (matchLen == 0 && StringUtil.isNotBlank(nickname)) {
            int[] transformedStrPoint = toCodePoints(nickname);
            AndroidField = "nickname";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 6002;
        }
        if (matchLen == 0 && StringUtil.isNotBlank(baiduid)) {
            int[] transformedStrPoint = toCodePoints(baiduid);
            AndroidField = "baiduid";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 8502;
        }
        if (matchLen == 0 && StringUtil.isNotBlank(email)) {
            int[] transformedStrPoint = toCodePoints(email);
            AndroidField = "email";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 11002;
        }
        if (matchLen == 0 && StringUtil.isNotBlank(phone)) {
            int[] transformedStrPoint = toCodePoints(phone);
            AndroidField = "phone";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 13502;
        }
        if (matchLen == 0 && StringUtil.isNotBlank(tel)) {
            int[] transformedStrPoint = toCodePoints(tel);
            AndroidField = "staff_tel";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 16002;
        }
        if (matchLen != 0) {
            HashMap<String, String> freqUsedMapField = new HashMap<>();
            freqUsedMapField.put("match_TYPE", "type_friends");
            freqUsedMapField.put("match_keywords", searchString);
            freqUsedMapField.put("match_fields", AndroidField);
            String match_indexes = buildMatchIndexes(matchIndexes);
            freqUsedMapField.put("match_indexs", match_indexes);
            fillFriendFields(freqUsedMapField, friend);
            // sortKey is the match length, and the weight is the band plus the caller's count.
            // Example: a nickname hit of length 3 with weight argument 3 gives sortKey 3 and
            // weight 6005.
            SearchSortEntity entity = new SearchSortEntity(matchLen, freqUsedMapField, matchSorting + weight);
            return entity;
        } else {
            return null;
        }
    }

    /**
     * Fills the keys a friend row needs. Status 6 is shown as 5 for a corp member while getNowUser
     * is set and a current corp exists.
     */
    public static void fillFriendFields(@NonNull HashMap<String, String> freqUsedMapField, @NonNull Friend friend) {
        freqUsedMapField.put("_id", String.valueOf(friend.imId));// 这里统一为imid
        freqUsedMapField.put("head_md5", friend.headMd5);
        freqUsedMapField.put("monickername", friend.monickerName);
        freqUsedMapField.put("staff_detail", friend.getStaffDetail());
        freqUsedMapField.put("staff_mobile", friend.getPhone());
        freqUsedMapField.put("staff_tel", friend.getStaffTel());
        freqUsedMapField.put("email", friend.getEmail());// 邮箱
        freqUsedMapField.put("nickname", friend.nickname);
        freqUsedMapField.put("baiduid", friend.baiduId);
        freqUsedMapField.put("personal_comment", friend.personalComment);

        int nStatus = friend.status;
        if (nStatus == 6
                && friend.corpMember
                && AccountUtil.getInstance().getNowUser() != null
                && CorpLogic.getInstance().hasCurrentCorp()) {
            nStatus = 5;
        }
        freqUsedMapField.put("status", String.valueOf(nStatus));
        freqUsedMapField.put("terminal_type", String.valueOf(friend.terminalType));
    }

    /**
     * 获取 群组总和 搜索的缩小的集合
     *
     * @param searchString 关键字
     * @param freqUsedMapFields
     */
    void searchGroups(String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields) {
        // -1 means no row limit.
        matchGroups(null, searchString, freqUsedMapFields, -1);
    }

    /**
     * 获取 群组总和 搜索的缩小的集合
     *
     * @param searchString 关键字
     * @param freqUsedMapFields
     */
    public void matchGroups(@Nullable HashMap<String, List<String>> options, String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields, int maxItems) {
        int strLength = searchString.length();
        if (strLength == 0) {
            return;
        }
        if (strLength > 50) {
            searchString = searchString.substring(0, 50);
        }
        // 从缓存中取
        List<Group> groups = null;
        // The same cache rule as the other searches: the keyword must extend the last successful
        // one and old hits must exist.
        if (lastGroupKeyword.length() > 0
                && searchString.startsWith(lastGroupKeyword)
                && groupSearchResults.size() > 0) {
            groups = new ArrayList<Group>(groupSearchResults);
        } else {
            // 从数据库中取
            groups = GroupDBUtil.getInstance().queryUnvalidated(null);
            if (ConfigLogic.getInstance().getConfig().groupAssistantEnabled) {
                Group group = new Group();
                group.gid = 1001L;
                group.groupName = HiApplication.context.getString(R.string.group_assistant_title);
                groups.add(group);
            }
        }
        if (groups.size() > 0) {
            groupSearchResults.clear();
        }
        if (groups.size() > 0) {
            // 需要计算匹配度以进行排序
            ArrayList<SearchSortEntity> tmpSearchSortResults = new ArrayList<SearchSortEntity>();
            int iSearchDetailsIndex = 0;
            for (int i = 0; i < groups.size(); ++i) {
                Group tmpGroup = groups.get(i);
                // The type_groups option excludes the listed gids.
                if (options != null && options.containsKey("type_groups") && options.get("type_groups").contains(String.valueOf(tmpGroup.gid))) {
                    continue;
                }
                SearchSortEntity entity = matchGroup(tmpGroup, searchString, iSearchDetailsIndex);
                if (entity != null) {
                    tmpSearchSortResults.add(entity);
                    groupSearchResults.add(tmpGroup);
                    iSearchDetailsIndex++;
                }
            }
            // 添加结果
            int lastInsertIndex = addSortedResults(tmpSearchSortResults, freqUsedMapFields, maxItems);

            if (tmpSearchSortResults.size() > 0) {
                HashMap<String, String> subTitleField = new HashMap<>();
                subTitleField.put("match_TYPE", "type_groups_divide");
                // Group header at key 20002, below the group bands.
                freqUsedMapFields.put(20002, subTitleField);
                // A more-row is added when a limit is set and more than 3 groups matched.
                if (maxItems > 0 && tmpSearchSortResults.size() > 3) {
                    HashMap<String, String> loadMoreField = new HashMap<>();
                    loadMoreField.put("match_TYPE", "type_roam_msg_divide_end");
                    loadMoreField.put("match_load_more_type", "groups");
                    lastInsertIndex += 1;
                    freqUsedMapFields.put(lastInsertIndex, loadMoreField);
                }
                lastGroupKeyword = searchString;
            } else {
                lastGroupKeyword = "";
                groupSearchResults.clear();
            }
        } else {
            lastGroupKeyword = "";
            groupSearchResults.clear();
        }
    }

    /**
     * match 群组和关键字
     * @param group 群组
     * @param searchString 关键字
     * @param weight   权重
     * @return SearchSortEntity searchs对比和读取后类
     */
    @Nullable
    public static SearchSortEntity matchGroup(Group group, String searchString, int weight) {
        int[] keyWordThesaurus = new int[51];
        int iPos;
        for (iPos = 0; iPos < searchString.length(); iPos++) {
            keyWordThesaurus[iPos] = searchString.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;
        byte[] matchIndexes = new byte[50];

        int matchLen = 0;
        int matchSorting = 0;
        String AndroidField = "";// C++的逻辑，需要SDK配合
        // Tries remark (21502), then groupName (23002), then the gid as text (24502). The gid text
        // is never blank, so a group with no name match is still tried on its id.
        if (StringUtil.isNotBlank(group.remark)) {
            int[] transformedStrPoint = toCodePoints(group.remark);
            AndroidField = "remark";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 21502;
        }
        if (matchLen == 0 && StringUtil.isNotBlank(group.groupName)) {
            int[] transformedStrPoint = toCodePoints(group.groupName);
            AndroidField = "group_name";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 23002;
        }
        if (matchLen == 0 && StringUtil.isNotBlank(String.valueOf(group.gid))) {
            int[] transformedStrPoint = toCodePoints(String.valueOf(group.gid));
            AndroidField = "_id";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 24502;
        }
        if (matchLen != 0) {
            HashMap<String, String> freqUsedMapField = new HashMap<>();
            freqUsedMapField.put("match_TYPE", "type_groups");
            freqUsedMapField.put("match_keywords", searchString);
            freqUsedMapField.put("match_fields", AndroidField);
            String match_indexes = buildMatchIndexes(matchIndexes);
            freqUsedMapField.put("match_indexs", match_indexes);
            fillGroupFields(freqUsedMapField, group);
            SearchSortEntity entity = new SearchSortEntity(matchLen, freqUsedMapField, matchSorting + weight);
            return entity;
        } else {
            return null;
        }
    }

    /**
     * Copies the group's id, remark, name, head and bulletin into the row.
     */
    public static void fillGroupFields(HashMap<String, String> freqUsedMapField, Group group) {
        freqUsedMapField.put("_id", String.valueOf(group.gid));
        freqUsedMapField.put("remark", group.remark);
        freqUsedMapField.put("group_name", group.groupName);
        freqUsedMapField.put("head", group.head);
        freqUsedMapField.put("bulletin", group.bulletin);
    }

    /**
     * 获取 讨论组 搜索的缩小的集合
     *
     * @param searchString 关键字
     * @param freqUsedMapFields
     */
    void searchTopics(String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields) {
        // -1 means no row limit.
        matchTopics(null, searchString, freqUsedMapFields, -1);
    }

    /**
     * 获取 讨论组 搜索的缩小的集合
     *
     * @param searchString 关键字
     * @param freqUsedMapFields
     */
    public void matchTopics(@Nullable HashMap<String, List<String>> options, String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields, int maxItems) {

        // Unlike the other matchers, a null keyword also returns here.
        if (searchString == null || searchString.length() == 0) {
            return;
        }
        if (searchString.length() > 50) {
            searchString = searchString.substring(0, 50);
        }
        // 从缓存中取
        List<Topic> topics = null;
        if (lastTopicKeyword.length() > 0
                && searchString.startsWith(lastTopicKeyword)
                && topicSearchResults.size() > 0) {
            topics = new ArrayList<Topic>(topicSearchResults);
        } else {
            topics = TopicLogic.getInstance().getTopicList();
        }

        // All topic members are read once here and passed to matchTopic, so it does not query the
        // database for each topic.
        List<TopicMember> topicMemberList = TopicFriendDBUtil.getInstance().findList(null);

        int[] keyWordThesaurus = new int[51];
        int strLen = searchString.length();
        int iPos;
        for (iPos = 0; iPos < strLen; iPos++) {
            keyWordThesaurus[iPos] = searchString.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;

        if (topics == null || topics.size() <= 0) {
            lastTopicKeyword = "";
            topicSearchResults.clear();
            return;
        }
        // 需要计算匹配度以进行排序
        ArrayList<SearchSortEntity> tmpSearchSortResults = new ArrayList<SearchSortEntity>();
        int topicsNums = topics.size();
        topicSearchResults.clear();

        // A one-slot array so that matchTopic can advance the hit count shared across topics.
        int[] iSearchDetailsIndex = {0};

        // Size of the per-keyword status array, worked out once and passed in so every matchTopic
        // call sizes its array the same way.
        int maxLength = NetRequestUtils.queryStatus(keyWordThesaurus);
        for (int iTopic = 0; iTopic < topicsNums; ++iTopic) {
            Topic tmpTopic = topics.get(iTopic);
            if (options != null && options.containsKey("type_topics") && options.get("type_topics").contains(String.valueOf(tmpTopic.tid))) {
                continue;
            }
            SearchSortEntity entity = matchTopic(tmpTopic, searchString, iSearchDetailsIndex, topicMemberList, maxLength);
            if (entity != null) {
                tmpSearchSortResults.add(entity);
                topicSearchResults.add(tmpTopic);
            }
        }
        // 添加结果
        int lastInsertIndex = addSortedResults(tmpSearchSortResults, freqUsedMapFields, maxItems);

        if (tmpSearchSortResults.size() > 0) {
            HashMap<String, String> titleField = new HashMap<>();
            titleField.put("match_TYPE", "type_topics_divide");
            // Topic header at key 26002, below the topic band 27502.
            freqUsedMapFields.put(26002, titleField);
            if (maxItems > 0 && tmpSearchSortResults.size() > 3) {
                HashMap<String, String> loadMoreField = new HashMap<>();
                loadMoreField.put("match_TYPE", "type_roam_msg_divide_end");
                loadMoreField.put("match_load_more_type", "topics");
                lastInsertIndex += 1;
                freqUsedMapFields.put(lastInsertIndex, loadMoreField);
            }

            lastTopicKeyword = searchString;
        } else {
            lastTopicKeyword = "";
            topicSearchResults.clear();
        }
    }

    /**
     * match 讨论组和关键字
     * @param topic 讨论组
     * @param searchString 关键字
     * @param weight   权重（匹配后自增）
     * @param topicMemberList 讨论组成员列表，为null时从数据库读取
     * @param maxLength 为-1时根据关键字计算
     * @return SearchSortEntity searchs对比和读取后类
     */
    @Nullable
    public static SearchSortEntity matchTopic(Topic topic, String searchString, int[] weight, @Nullable List<TopicMember> topicMemberList, int maxLength) {
        if (topicMemberList == null) {
            topicMemberList = TopicFriendDBUtil.getInstance().findList(null);
        }

        int[] keyWordThesaurus = new int[51];
        int iPos;
        for (iPos = 0; iPos < searchString.length(); iPos++) {
            keyWordThesaurus[iPos] = searchString.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;
        byte[] matchIndexes = new byte[50];
        for (int i = 0; i < matchIndexes.length; i++) {
            matchIndexes[i] = 0;
        }
        int matchSorting = 0;
        String name = topic.customName;
        String autoName = topic.name;
        String AndroidField = "";// C++的逻辑，需要SDK配合(此处与群组类似，不考虑)
        int matchLen = 0;
        // 记录关键字各字符的匹配情况
        byte[] matchMembersIndexes = new byte[maxLength == -1 ? NetRequestUtils.queryStatus(keyWordThesaurus) : maxLength];
        int[] memberMatchLen = new int[1];

        // Tries customName first, then name; both use band 27502.
        if (StringUtil.isNotBlank(name)) {
            matchLen = NetRequestUtils.sendPacket(toCodePoints(name), keyWordThesaurus, matchIndexes, matchMembersIndexes, memberMatchLen, 1);
            AndroidField = "name";
            matchSorting = 27502;
        }
        if (matchLen == 0 && StringUtil.isNotBlank(autoName)) {
            matchLen = NetRequestUtils.sendPacket(toCodePoints(autoName), keyWordThesaurus, matchIndexes, matchMembersIndexes, memberMatchLen, 1);
            AndroidField = "auto_name";
            matchSorting = 27502;
        }
        HashMap<String, String> freqUsedMapField = new HashMap<>();
        // A topic-name hit counts only when the status array shows every keyword position matched.
        boolean needTopic = matchLen != 0 && allBytesMatched(matchMembersIndexes);
        if (needTopic) {
            matchSorting += weight[0];
            weight[0]++;
            freqUsedMapField.put("match_TYPE", "type_topics");
            freqUsedMapField.put("match_keywords", searchString);
            freqUsedMapField.put("match_fields", AndroidField);
            freqUsedMapField.put("match_indexs", buildMatchIndexes(matchIndexes));
            freqUsedMapField.put("_id", String.valueOf(topic.tid));
            if ("name".equals(AndroidField)) {
                freqUsedMapField.put("name", topic.customName);
            } else {
                freqUsedMapField.put("name", topic.name);
            }
            freqUsedMapField.put("head", topic.head);
        }

        boolean matchMembers = false;
        // 从缓存中取
        List<TopicMember> topicMembers = new ArrayList<>();
        // Picks this topic's members out of the full list by topicId.
        for (TopicMember item : topicMemberList) {
            if (item.topicId == topic.tid) {
                topicMembers.add(item);
            }
        }

        // 暂存所有的成员名称匹配情况
        if (matchMembersIndexes.length > 0) {
            // Zeroes the status array so that the member pass starts fresh.
            for (int i = 0; i < matchMembersIndexes.length; i++) {
                matchMembersIndexes[i] = 0;
            }
        }
        // 暂存所有名称
        StringBuilder sbMembers = new StringBuilder();
        // 记录范围，用于生成match_indexs
        List<Byte> tmpMatchIndexes = new ArrayList<>();
        int membersNums = topicMembers.size();
        for (int iMember = 0; iMember < membersNums; iMember++) {
            String tmpMember = topicMembers.get(iMember).getShowName();
            // Members are matched with sendPacketOptional, which shares the status array, so the
            // keyword can be covered across several names.
            if (NetRequestUtils.sendPacketOptional(toCodePoints(tmpMember), keyWordThesaurus, matchIndexes, matchMembersIndexes, memberMatchLen) != 0) {
                // 只要有一个人匹配就认为获取成员匹配
                matchMembers = true;
                // Example: hits on "Ann" then "Bob" give "Ann,Bob", with index bytes for Ann's 3
                // letters, a 1 for the comma, Bob's 3 bytes, and a closing 0 added later for
                // buildMatchIndexes.
                if (sbMembers.length() == 0) {
                    sbMembers = new StringBuilder(tmpMember);
                    for (int i = 0; i < tmpMember.length(); i++) {
                        tmpMatchIndexes.add(matchIndexes[i]);
                    }
                } else {
                    // A later name is appended only while the joined text stays under 50 chars,
                    // and the loop stops at the first name that does not fit; the first name is
                    // taken whatever its length.
                    if (sbMembers.length() + tmpMember.length() + 1 >= 50) {
                        break;
                    }
                    sbMembers.append(",").append(tmpMember);
                    tmpMatchIndexes.add((byte) 1);
                    for (int i = 0; i < tmpMember.length(); i++) {
                        tmpMatchIndexes.add(matchIndexes[i]);
                    }
                }
            }
        }
        boolean needMembers = matchMembers && allBytesMatched(matchMembersIndexes);
        // The member match length replaces the name's match length when it is longer, so strong
        // member hits sort higher.
        if (memberMatchLen[0] > 0 && memberMatchLen[0] > matchLen) {
            matchLen = memberMatchLen[0];
        }
        if (tmpMatchIndexes.size() > 0) {
            tmpMatchIndexes.add((byte) 0);
        }
        byte[] matchCameOnIndexes = new byte[tmpMatchIndexes.size()];
        for (int i = 0; i < tmpMatchIndexes.size(); i++) {
            matchCameOnIndexes[i] = tmpMatchIndexes.get(i);
        }
        if (needTopic) {
            if (needMembers) {
                freqUsedMapField.put("topic_member_display_name",
                        sbMembers.toString());
                freqUsedMapField.put("topic_member_match_indexs", buildMatchIndexes(matchCameOnIndexes));
            }
            // Topic-name hit; the member text is attached only when the members also covered the
            // whole keyword.
            return new SearchSortEntity(matchLen, freqUsedMapField, matchSorting);
        } else if (needMembers) {
            // 仅依赖成员名称匹配
            int tmpSorting = weight[0] + 27502;
            weight[0] += 1;
            freqUsedMapField.put("match_TYPE", "type_topics");
            freqUsedMapField.put("_id", String.valueOf(topic.tid));
            freqUsedMapField.put("name", topic.getDisplayName());
            freqUsedMapField.put("head", topic.head);
            // 存储 自动匹配的成员字符串
            freqUsedMapField.put("topic_member_display_name", sbMembers.toString());
            // 存储成员匹配索引（两个成员间以1分割）
            freqUsedMapField.put("topic_member_match_indexs", buildMatchIndexes(matchCameOnIndexes));
            return new SearchSortEntity(matchLen, freqUsedMapField, tmpSorting);
        } else {
            return null;
        }
    }

    /**
     * 获取 普通账号 搜索的缩小的集合
     *
     * @param searchString 关键字
     * @param freqUsedMapFields
     */
    void searchPublics(String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields) {
        // -1 means no row limit.
        matchPublics(null, searchString, freqUsedMapFields, -1);
    }

    /**
     * 获取 普通账号 搜索的缩小的集合
     *
     * @param options          需要排除的结果
     * @param searchString
     * @param freqUsedMapFields
     * @param maxItems
     */
    public void matchPublics(@Nullable HashMap<String, List<String>> options, String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields, int maxItems) {
        int strLength = searchString.length();
        if (searchString.length() == 0) {
            return;
        }
        // Public-account keywords are cut to 30 chars, matching the 31-slot arrays in matchPublic.
        if (strLength > 30) {
            searchString = searchString.substring(0, 30);
        }
        // 从缓存中取
        List<PublicAccount> publics = null;

        // Reuses cached hits only when the keyword is strictly longer than the last one, so
        // retyping the same keyword reloads from the database.
        if (lastPublicKeyword != null && lastPublicKeyword.length() > 0
                && searchString.startsWith(lastPublicKeyword)
                && searchString.length() != lastPublicKeyword.length()
                && publicSearchResults.size() > 0) {
            publics = new ArrayList<PublicAccount>(publicSearchResults);
        } else {
            publics = PublicAccountDBUtil.getInstance().findList(null);
        }
        if (publics != null && publics.size() > 0) {
            // 需要计算匹配度以进行排序
            ArrayList<SearchSortEntity> tmp_search_sort_results = new ArrayList<SearchSortEntity>();
            int publicsNums = publics.size();
            int firstSize = freqUsedMapFields.size();
            publicSearchResults.clear();
            int iSearchDetailsIndex = 0;
            for (int iPublic = 0; iPublic < publicsNums; ++iPublic) {
                PublicAccount tmpPublic = publics.get(iPublic);
                if (options != null && options.containsKey("type_public") && options.get("type_public").contains(String.valueOf(tmpPublic.getId()))) {
                    continue;
                }
                SearchSortEntity entity = matchPublic(tmpPublic, searchString, iSearchDetailsIndex);
                if (entity != null) {
                    tmp_search_sort_results.add(entity);
                    publicSearchResults.add(tmpPublic);
                    iSearchDetailsIndex++;
                }
            }

            // 添加结果
            int lastInsertIndex = addSortedResults(tmp_search_sort_results, freqUsedMapFields, maxItems);

            // Header at key 37002 when rows were added; a more-row follows when a limit is set and
            // more than 3 accounts matched.
            if (freqUsedMapFields.size() > firstSize) {
                HashMap<String, String> subTitleField = new HashMap<>();
                subTitleField.put("match_TYPE", "type_public_divide");
                freqUsedMapFields.put(37002, subTitleField);
                if (maxItems > 0 && tmp_search_sort_results.size() > 3) {
                    HashMap<String, String> loadMoreField = new HashMap<>();
                    loadMoreField.put("match_TYPE", "type_roam_msg_divide_end");
                    loadMoreField.put("match_load_more_type", "public");// 普通公众号
                    lastInsertIndex += 1;
                    freqUsedMapFields.put(lastInsertIndex, loadMoreField);
                }
                lastPublicKeyword = searchString;
            } else {
                lastPublicKeyword = "";
                publicSearchResults.clear();
            }
        } else {
            lastPublicKeyword = "";
            publicSearchResults.clear();
        }
    }

    /**
     * match 公众号和关键字
     * @param publicAccount 普通账号
     * @param searchString 关键字
     * @param weight   权重
     * @return SearchSortEntity searchs对比和读取后类
     */
    @Nullable
    public static SearchSortEntity matchPublic(PublicAccount publicAccount, String searchString, int weight) {
        // Sized for the 30-char limit that matchPublics applies to the keyword.
        byte[] matchIndexes = new byte[30];
        int[] keyWordThesaurus = new int[30 + 1];
        int iPos;
        for (iPos = 0; iPos < searchString.length(); iPos++) {
            keyWordThesaurus[iPos] = searchString.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;

        int matchLen = 0;
        int matchSorting = 0;
        String AndroidField = "";// C++的逻辑，需要SDK配合
        String name = publicAccount.getName();

        // Only the name is tried, in band 38502.
        if (StringUtil.isNotBlank(name)) {
            int[] transformedStrPoint = toCodePoints(name);
            AndroidField = "name";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            matchSorting = 38502;
        }
        if (matchLen != 0) {
            HashMap<String, String> freqUsedMapField = new HashMap<>();
            freqUsedMapField.put("match_TYPE", "type_public");
            freqUsedMapField.put("match_keywords", searchString);
            freqUsedMapField.put("match_fields", AndroidField);
            String match_indexes = buildMatchIndexes(matchIndexes);
            freqUsedMapField.put("match_indexs", match_indexes);
            fillPublicFields(freqUsedMapField, publicAccount);
            SearchSortEntity entity = new SearchSortEntity(matchLen, freqUsedMapField, matchSorting + weight);
            return entity;
        } else {
            return null;
        }
    }

    /**
     * head_url is filled from getStatusText().
     */
    public static void fillPublicFields(HashMap<String, String> freqUsedMapField, PublicAccount publicAccount) {
        freqUsedMapField.put("_id", String.valueOf(publicAccount.getId()));
        freqUsedMapField.put("name", publicAccount.getName());
        freqUsedMapField.put("head_url", publicAccount.getStatusText());
        freqUsedMapField.put("corp_id", String.valueOf(publicAccount.getCorpId()));
    }

    /**
     * 获取 普通账号 搜索的缩小的集合(本地搜索)
     *
     * @param searchString 关键字
     * @param freqUsedMapFields
     */
    void searchPublicsFromEapp(String searchString, SparseArray<HashMap<String, String>> freqUsedMapFields) {
        // On a cache miss it reads followed accounts with corp_id 0, sorted by sort_pinyin. It has
        // no row limit and no more-row, and it shares lastPublicKeyword and publicSearchResults
        // with matchPublics.
        if (TextUtils.isEmpty(searchString)) {
            return;
        }
        int strLength = searchString.length();
        if (!(CommonUtils.containsCjk(searchString)) && searchString.length() < 1) {
            lastPublicKeyword = "";
            publicSearchResults.clear();// 必须得清除
            return;
        }
        if (strLength > 30) {
            searchString = searchString.substring(0, 30);
        }
        // 从缓存中取
        List<PublicAccount> publics = null;

        if (lastPublicKeyword != null && lastPublicKeyword.length() > 0
                && searchString.startsWith(lastPublicKeyword)
                && searchString.length() != lastPublicKeyword.length()
                && publicSearchResults.size() > 0) {
            publics = new ArrayList<PublicAccount>(publicSearchResults);
        } else {
            // 从数据库中取已关注的(followed=1)、corp_id=0 的公众号
            publics = PublicAccountDBUtil.getInstance()
                    .findListBy(" corp_id=? and followed=?",
                            new String[]{"0", "1"}, "sort_pinyin");
        }
        int[] keyWordThesaurus = new int[30 + 1];
        byte[] matchIndexes = new byte[30];
        int matchSorting = 0;

        // transfer keyword to Unicode
        int strLen = searchString.length();
        int iPos;
        for (iPos = 0; iPos < strLen; ++iPos) {
            keyWordThesaurus[iPos] = searchString.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;
        if (publics != null && publics.size() > 0) {
            // 需要计算匹配度以进行排序
            ArrayList<SearchSortEntity> tmp_search_sort_results = new ArrayList<>();
            int publicsNums = publics.size();
            int firstSize = freqUsedMapFields.size();
            publicSearchResults.clear();
            int iSearchDetailsIndex = 0;
            for (int iPublic = 0; iPublic < publicsNums; ++iPublic) {
                PublicAccount tmpPublic = publics.get(iPublic);
                String monickname = tmpPublic.getName();
                String AndroidField;// C++的逻辑，需要SDK配合
                int matchLen;
                if (StringUtil.isNotBlank(monickname)) {
                    matchLen = NetRequestUtils.sendPacketSimple(
                            toCodePoints(monickname), keyWordThesaurus, matchIndexes);
                    matchSorting = 38502;
                    AndroidField = "name";
                } else {
                    AndroidField = "";
                    matchLen = 0;
                }
                if (matchLen != 0) {
                    // The same band-plus-index weight as the other searches, so hits keep distinct
                    // keys.
                    matchSorting = matchSorting + iSearchDetailsIndex;
                    iSearchDetailsIndex++;
                    HashMap<String, String> freqUsedMapField = new HashMap<>();
                    freqUsedMapField.put("match_TYPE", "type_public");
                    freqUsedMapField.put("match_keywords", searchString);
                    freqUsedMapField.put("match_fields", AndroidField);
                    String match_indexes = buildMatchIndexes(matchIndexes);
                    freqUsedMapField.put("match_indexs", match_indexes);
                    freqUsedMapField.put("_id", String.valueOf(tmpPublic.getId()));
                    freqUsedMapField.put("name", tmpPublic.getName());
                    freqUsedMapField.put("head_url", tmpPublic.getStatusText());
                    freqUsedMapField.put("corp_id", String.valueOf(tmpPublic.getCorpId()));
                    SearchSortEntity search = new SearchSortEntity(matchLen,
                            freqUsedMapField, matchSorting);
                    tmp_search_sort_results.add(search);
                    publicSearchResults.add(tmpPublic);
                }
            }

            // 添加结果
            sortAndAddResults(tmp_search_sort_results, freqUsedMapFields);

            if (freqUsedMapFields.size() > firstSize) {
                HashMap<String, String> subTitleField = new HashMap<>();
                subTitleField.put("match_TYPE",
                        "type_public_divide");
                freqUsedMapFields.put(37002, subTitleField);

                lastPublicKeyword = searchString;
            } else {
                lastPublicKeyword = "";
                publicSearchResults.clear();
            }
        } else {
            lastPublicKeyword = "";
            publicSearchResults.clear();
        }
    }

    /**
     * 获取unicode的码值
     * @param str 字符串
     * @return int[]
     */
    public static int[] toCodePoints(String str) {
        // Converts at most 50 chars and ends with a 0, which the 51 slots leave room for; "ab"
        // gives 97, 98, 0.
        int[] strPoint = new int[51];
        int strLen = str.length();
        if (strLen > 50) {
            strLen = 50;
        }
        int iPos;
        for (iPos = 0; iPos < strLen; ++iPos) {
            strPoint[iPos] = str.codePointAt(iPos);
        }
        strPoint[iPos] = 0;
        return strPoint;
    }

    /**
     * 添加结果colum
     * @param searchSortResults
     * @param freqUsedMapFields
     * @return 最后插入的位置
     */

    private int sortAndAddResults(
            ArrayList<SearchSortEntity> searchSortResults,
            SparseArray<HashMap<String, String>> freqUsedMapFields) {
        // -1 places every hit, with no limit.
        return addSortedResults(searchSortResults, freqUsedMapFields, -1);
    }

    /**
     * 添加结果colum
     *
     * @param searchSortResults
     * @param freqUsedMapFields
     * @param maxItems          0无效，大于0有效
     * @return 最后插入的位置
     */
    public int addSortedResults(
            ArrayList<SearchSortEntity> searchSortResults,
            SparseArray<HashMap<String, String>> freqUsedMapFields, int maxItems) {
        // 按匹配度降序排序
        Collections.sort(searchSortResults, new Comparator() {
            @Override
            public int compare(Object _lhs, Object _rhs) {
                return compareEntries((SearchSortEntity) _lhs, (SearchSortEntity) _rhs);
            }

            // Orders by sortKey, the match length, largest first, with null entries first.
            // Collections.sort is stable, so equal lengths keep the order in which the caller
            // added them.
            public int compareEntries(SearchSortEntity _lhs, SearchSortEntity _rhs) {
                int iReturn = 0;

                // 第一步：先比较null
                if (_lhs == null && _rhs != null) {
                    iReturn = -1;
                } else if (_lhs != null && _rhs == null) {
                    iReturn = 1;
                } else if (_lhs == null && _rhs == null) {
                    iReturn = 0;
                } else if (_lhs.sortKey > _rhs.sortKey) {
                    iReturn = -1;
                } else if (_lhs.sortKey < _rhs.sortKey) {
                    iReturn = 1;
                } else {
                    iReturn = 0;
                }
                return iReturn;
            }
        });

        //转换成SparseArray<HashMap<String, String>> searchSortedResults
        SparseArray<HashMap<String, String>> searchSortedResults = new SparseArray<>();
        // Key = running offset + weight, where the offset grows by the list size per rank.
        // Example: three monickername hits with weights 1002, 1003, 1004 and lengths 3, 5, 4 sort
        // to 5, 4, 3 and get keys 1+1003=1004, 4+1004=1008, 7+1002=1009, so rank order holds
        // within a band.
        int i = 1;// 从1开始，因为第0个未用
        for (SearchSortEntity entity : searchSortResults) {
            searchSortedResults.put(i + entity.weight, entity.fields);
            i += searchSortResults.size();
        }

        // Size before insertion; the limit counts only the growth, so rows already placed by
        // earlier stages do not count against it.
        int firstInsertIndex = freqUsedMapFields.size();
        // maxItems of zero or less means no limit. Example: a limit of 3 with 7 hits places the 3
        // lowest keys.
        int arrange = maxItems > 0 ? Math.min(maxItems, searchSortResults.size()) : searchSortResults.size();
        int lastInsertIndex = 0;
        for (int j = 0; j < searchSortedResults.size(); ++j) {
            HashMap<String, String> insertField = searchSortedResults.valueAt(j);
            int index = searchSortedResults.keyAt(j);
            // Skips non-positive keys and null rows.
            if (index > 0 && insertField != null) {
                freqUsedMapFields.put(index, insertField);
                int count = freqUsedMapFields.size() - firstInsertIndex;
                lastInsertIndex = index;
                if (count >= arrange) {
                    break;
                }
            }
        }
        // The key of the last row placed, so callers can put a more-row at the next key; 0 when
        // nothing was placed.
        return lastInsertIndex;
    }

    /**
     * 把byte索引的数组构建为 match_indexs 格式形如： “9-10:12-17”
     *
     * @param idx_arr
     * @return
     */

    public static String buildMatchIndexes(byte[] idx_arr) {
        StringBuilder match_indexes = new StringBuilder();
        int length = idx_arr.length;
        boolean flag = false;
        int begin = 0;
        for (int i = 0; i < length; i++) {
            // Runs of byte value 2 become begin-end pairs, with end exclusive, joined by ':';
            // scanning stops after the first 0 byte. Example: [1,2,2,1,2,0] gives "1-3:4-5".
            if (!flag && idx_arr[i] == 2) {
                flag = true;
                begin = i;
            } else if (flag && idx_arr[i] != 2) {
                match_indexes.append(begin).append("-").append(i)
                        .append(":");
                flag = false;
            } else if (flag && i == length - 1) {
                match_indexes.append(begin).append("-").append(i + 1).append(":");
            }
            if (idx_arr[i] == 0) {
                break;
            }
        }

        // Drops the trailing ':'. An empty result is logged and returned as "".
        if (StringUtil.isNotBlank(match_indexes.toString())) {
            match_indexes = new StringBuilder(match_indexes.substring(0, match_indexes.length() - 1));
        } else {
            LogUtil.e("ContactLogic",
                    "getGlobalSearchFriends match_indexes is null");
        }
        return match_indexes.toString();
    }

    /**
     * 讨论组成员 好友列表 搜索
     *
     * @param searchText
     * @param topicId
     * @param isNeedMe 为true时排除“我”
     * @param searchListener
     * @param useAlwaysThread
     */
    public void searchFriendsInList(String searchText, long topicId, boolean isNeedMe,
                                    SearchListener searchListener, boolean useAlwaysThread) {
        // final copies so the Runnable can capture them.
        final String searchTxt = searchText;
        final long topicTmpId = topicId;
        final SearchListener searchListenerCopy = searchListener;

        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                SparseArray<HashMap<String, String>> fields = new SparseArray<>(60);
                // The rows reach the listener even when empty, so an empty keyword gives an empty
                // update.
                matchTopicMembers(searchTxt, topicTmpId, isNeedMe, fields);
                searchListenerCopy.onSearchUpdate(searchTxt, fields);
            }
        };
        if (useAlwaysThread) {
            ThreadPoolManager.getInstance().addTask(connectTask);
        } else {
            connectTask.run();
        }
    }

    /**
     * Candidates come from TopicFriendDBUtil.listOtherMembers(listId, 0L) and are matched on the
     * member's friend fields with the same bands as matchFriendsInList.
     */
    void matchTopicMembers(String searchString, long listId, boolean isNeedMe,
                           SparseArray<HashMap<String, String>> fields) {
        if (TextUtils.isEmpty(searchString)) {
            return;
        }
        int strLength = searchString.length();
        if (!(CommonUtils.containsCjk(searchString))
                && searchString.length() < 1) {
            lastFriendKeyword = "";
            topicMemberResults.clear();// 必须清零
            return;
        }
        if (strLength > 50) {
            searchString = searchString.substring(0, 50);
        }
        List<TopicMember> friends = null;

        // Needs the same topic id. lastFriendKeyword is shared with the friend and group-member
        // searches, so any of them can change whether this cache applies.
        if (topicMemberSearchId == listId && lastFriendKeyword.length() > 0
                && searchString.startsWith(lastFriendKeyword)
                && topicMemberResults.size() > 0) {
            friends = new ArrayList<>(topicMemberResults);
        } else {
            friends = TopicFriendDBUtil.getInstance().listOtherMembers(listId, 0L);
            topicMemberSearchId = listId;
        }

        int[] keyWordThesaurus = new int[51];
        byte[] matchIndexes = new byte[50];
        int matchSorting = 0;
        // transfer keyword to Unicode
        int strLen = searchString.length();
        int iPos;
        for (iPos = 0; iPos < strLen; iPos++) {
            keyWordThesaurus[iPos] = searchString.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;

        if (friends == null || friends.size() <= 0) {
            lastFriendKeyword = "";
            topicMemberResults.clear();// 把以前保存的数据清零
            return;
        }
        // 需要计算匹配度以进行排序
        ArrayList<SearchSortEntity> tmpSearchSortResults = new ArrayList<SearchSortEntity>();
        int friendsNums = friends.size();
        int firstSize = fields.size();
        topicMemberResults.clear();
        int iSearchDetailsIndex = 0;
        for (int iFriend = 0; iFriend < friendsNums; ++iFriend) {
            TopicMember member = friends.get(iFriend);
            Friend tmpFriend = member.friends;
            if (member == null || tmpFriend == null) {
                continue;
            }

            // With isNeedMe true the user's own id is dropped; with false every member is kept.
            if (!isNeedMe || member.friendId != AccountUtil.getInstance().getImid()) {
                int matchLen = 0;
                String AndroidField = "";// C++的逻辑，需要SDK配合
                if (tmpFriend != null) {
                    String monickname = tmpFriend.monickerName;
                    String nickname = tmpFriend.nickname;
                    String baiduid = tmpFriend.baiduId;
                    String staff_detail = tmpFriend.getStaffDetail();

                    if (StringUtil.isNotBlank(monickname)) {
                        matchSorting = 1002;
                        int[] transformedStrPoint = toCodePoints(monickname);
                        AndroidField = "monickername";
                        matchLen = NetRequestUtils.sendPacketSimple(
                                transformedStrPoint, keyWordThesaurus, matchIndexes);
                    } else {
                        matchLen = 0;
                        AndroidField = "";
                    }
                    if (matchLen == 0 && StringUtil.isNotBlank(staff_detail)) {
                        matchSorting = 3502;
                        int[] transformedStrPoint = toCodePoints(staff_detail);
                        AndroidField = "staff_detail";
                        matchLen = NetRequestUtils.sendPacketSimple(
                                transformedStrPoint, keyWordThesaurus, matchIndexes);
                    }
                    if (matchLen == 0 && StringUtil.isNotBlank(nickname)) {
                        matchSorting = 6002;
                        int[] transformedStrPoint = toCodePoints(nickname);
                        AndroidField = "nickname";
                        matchLen = NetRequestUtils.sendPacketSimple(
                                transformedStrPoint, keyWordThesaurus, matchIndexes);
                    }
                    if (matchLen == 0 && StringUtil.isNotBlank(baiduid)) {
                        matchLen = NetRequestUtils.sendPacketSimple(
                                toCodePoints(baiduid), keyWordThesaurus, matchIndexes);
                        matchSorting = 8502;
                        AndroidField = "baiduid";
                    }
                }

                if (matchLen != 0 && tmpFriend != null) {
                    matchSorting = matchSorting + iSearchDetailsIndex;
                    iSearchDetailsIndex++;
                    HashMap<String, String> freqUsedMapField = new HashMap<>();
                    freqUsedMapField.put("match_TYPE", "type_friends");
                    freqUsedMapField.put("match_keywords", searchString);
                    freqUsedMapField.put("match_fields", AndroidField);
                    freqUsedMapField.put("match_indexs", buildMatchIndexes(matchIndexes));
                    freqUsedMapField.put("_id", String.valueOf(tmpFriend.imId));// 这里统一为imid
                    freqUsedMapField.put("head_md5", tmpFriend.headMd5);
                    freqUsedMapField.put("monickername", tmpFriend.monickerName);
                    freqUsedMapField.put("staff_detail", tmpFriend.getStaffDetail());
                    freqUsedMapField.put("nickname", tmpFriend.nickname);
                    freqUsedMapField.put("baiduid", tmpFriend.baiduId);
                    freqUsedMapField.put("personal_comment", tmpFriend.personalComment);
                    freqUsedMapField.put("status", String.valueOf(tmpFriend.status));
                    freqUsedMapField.put("terminal_type", String.valueOf(tmpFriend.terminalType));
                    tmpSearchSortResults.add(new SearchSortEntity(matchLen, freqUsedMapField, matchSorting));
                    topicMemberResults.add(member);
                }
            }
        }
        // 添加结果
        sortAndAddResults(tmpSearchSortResults, fields);

        if (fields.size() > firstSize) {
            lastFriendKeyword = searchString;
        } else {
            lastFriendKeyword = "";
            topicMemberResults.clear();
        }
    }

    /**
     * 群组 好友列表 搜索
     *
     * @param searchString 搜索内容
     * @param listId 群组ID
     * @param isNeedMe 为true时排除“我”
     * @param searchListener 搜索回调
     * @param useAlwaysThread 是否开启了线程
     */
    public void searchGroupMembers(String searchString, long listId, boolean isNeedMe,
                                   SearchListener searchListener, boolean useAlwaysThread) {
        final String searchTxt = searchString;
        final long groupId = listId;

        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                SparseArray<HashMap<String, String>> fields = new SparseArray<>(60);
                // Results go to the listener in one call after the match.
                matchFriendRelations(searchTxt, groupId, fields, isNeedMe);
                searchListener.onSearchUpdate(searchTxt, fields);
            }
        };
        if (useAlwaysThread) {
            ThreadPoolManager.getInstance().addTask(connectTask);
        } else {
            connectTask.run();
        }
    }

    /**
     * Tries the member's group nickname first in band 1002, then the friend's own fields with the
     * usual bands.
     */
    void matchFriendRelations(String searchString, long listId, SparseArray<HashMap<String, String>> fields, boolean isNeedMe) {

        if (TextUtils.isEmpty(searchString)) {
            return;
        }
        int strLength = searchString.length();
        if (!(CommonUtils.containsCjk(searchString))
                && searchString.length() < 1) {
            lastFriendKeyword = "";
            friendRelationResults.clear();// 必须清零
            return;
        }
        if (strLength > 50) {
            searchString = searchString.substring(0, 50);
        }
        List<GroupMember> friends = null;

        // Shares friendSearchId with matchFriendsInList as its cache key.
        if (friendSearchId == listId && lastFriendKeyword.length() > 0
                && searchString.startsWith(lastFriendKeyword)
                && friendRelationResults.size() > 0) {
            friends = new ArrayList<>(friendRelationResults);
        } else {
            // Loads the group's members through getGroupMembers(listId, null) on a cache miss.
            friends = GroupMemberDBUtil.getInstance().getGroupMembers(listId, null);
            friendSearchId = listId;
        }

        int[] keyWordThesaurus = new int[51];
        byte[] matchIndexes = new byte[50];
        int matchSorting = 0;
        // transfer keyword to Unicode
        int strLen = searchString.length();
        int iPos;
        for (iPos = 0; iPos < strLen; iPos++) {
            keyWordThesaurus[iPos] = searchString.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;

        if (friends == null || friends.size() <= 0) {
            lastFriendKeyword = "";
            friendRelationResults.clear();// 把以前保存的数据清零
            return;
        }
        // 需要计算匹配度以进行排序
        ArrayList<SearchSortEntity> tmpSearchSortResults = new ArrayList<SearchSortEntity>();
        int friendsNums = friends.size();
        int firstSize = fields.size();
        friendRelationResults.clear();
        int iSearchDetailsIndex = 0;
        for (int iFriend = 0; iFriend < friendsNums; ++iFriend) {
            GroupMember member = friends.get(iFriend);

            Friend tmpFriend = member.friends;
            if (member == null || tmpFriend == null) {
                continue;
            }

            if (!isNeedMe || member.friendId != AccountUtil.getInstance().getImid()) {
                boolean isGroupName;//是否匹配群备注名
                int matchLen;
                String AndroidField;// C++的逻辑，需要SDK配合
                if (StringUtil.isNotBlank(member.groupNickname)) {
                    int[] transformedStrPoint = toCodePoints(member.groupNickname);
                    AndroidField = "monickername";
                    matchLen = NetRequestUtils.sendPacketSimple(
                            transformedStrPoint, keyWordThesaurus, matchIndexes);
                    matchSorting = 1002;
                    // True only when the group nickname itself matched, so the row shows it as
                    // monickername.
                    isGroupName = matchLen > 0;
                } else {
                    isGroupName = false;
                    AndroidField = "";
                    matchLen = 0;
                }

                if (matchLen == 0 && tmpFriend != null) {
                    String monickname = tmpFriend.monickerName;
                    String nickname = tmpFriend.nickname;
                    String baiduid = tmpFriend.baiduId;
                    String staff_detail = tmpFriend.getStaffDetail();

                    if (StringUtil.isNotBlank(monickname)) {
                        matchSorting = 1002;
                        int[] transformedStrPoint = toCodePoints(monickname);
                        AndroidField = "monickername";
                        matchLen = NetRequestUtils.sendPacketSimple(
                                transformedStrPoint, keyWordThesaurus, matchIndexes);
                    }
                    if (matchLen == 0 && StringUtil.isNotBlank(staff_detail)) {
                        matchSorting = 3502;
                        int[] transformedStrPoint = toCodePoints(staff_detail);
                        AndroidField = "staff_detail";
                        matchLen = NetRequestUtils.sendPacketSimple(
                                transformedStrPoint, keyWordThesaurus, matchIndexes);
                    }
                    if (matchLen == 0 && StringUtil.isNotBlank(nickname)) {
                        matchSorting = 6002;
                        int[] transformedStrPoint = toCodePoints(nickname);
                        AndroidField = "nickname";
                        matchLen = NetRequestUtils.sendPacketSimple(
                                transformedStrPoint, keyWordThesaurus, matchIndexes);
                    }
                    if (matchLen == 0 && StringUtil.isNotBlank(baiduid)) {
                        matchLen = NetRequestUtils.sendPacketSimple(
                                toCodePoints(baiduid), keyWordThesaurus, matchIndexes);
                        matchSorting = 8502;
                        AndroidField = "baiduid";
                    }
                }

                if (matchLen != 0 && tmpFriend != null) {
                    matchSorting = matchSorting + iSearchDetailsIndex;
                    iSearchDetailsIndex++;
                    HashMap<String, String> freqUsedMapField = new HashMap<String, String>();
                    freqUsedMapField.put("match_TYPE", "type_friends");
                    freqUsedMapField.put("match_keywords", searchString);
                    freqUsedMapField.put("match_fields", AndroidField);
                    freqUsedMapField.put("match_indexs", buildMatchIndexes(matchIndexes));
                    freqUsedMapField.put("_id", String.valueOf(tmpFriend.imId));// 这里统一为imid
                    freqUsedMapField.put("head_md5", tmpFriend.headMd5);
                    freqUsedMapField.put("monickername", isGroupName ? member.groupNickname : tmpFriend.monickerName);
                    freqUsedMapField.put("staff_detail", tmpFriend.getStaffDetail());
                    freqUsedMapField.put("nickname", tmpFriend.nickname);
                    freqUsedMapField.put("baiduid", tmpFriend.baiduId);
                    freqUsedMapField.put("personal_comment", tmpFriend.personalComment);
                    freqUsedMapField.put("status", String.valueOf(tmpFriend.status));
                    freqUsedMapField.put("terminal_type",
                            String.valueOf(tmpFriend.terminalType));
                    SearchSortEntity search = new SearchSortEntity(matchLen,
                            freqUsedMapField, matchSorting);
                    tmpSearchSortResults.add(search);
                    friendRelationResults.add(member);
                }
            }
        }
        // 添加结果
        sortAndAddResults(tmpSearchSortResults, fields);

        if (fields.size() > firstSize) {
            lastFriendKeyword = searchString;
        } else {
            lastFriendKeyword = "";
            friendRelationResults.clear();
        }
    }

    /**
     * Hi电话簿 联系人搜索
     *
     * @param searchText 搜索文字
     * @param searchListener 搜索回调
     * @param useAlwaysThread 是否开启了线程
     */
    public void searchHiPhoneContactsAsync(String searchText,
                                           SearchListener searchListener, boolean useAlwaysThread) {
        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                SparseArray<HashMap<String, String>> fields = new SparseArray<HashMap<String, String>>(
                        60);
                // Limited to 500 rows.
                matchHiPhoneContacts(null, searchText, fields, 500);
                searchListener.onSearchUpdate(searchText, fields);
            }
        };
        if (useAlwaysThread) {
            ThreadPoolManager.getInstance().addTask(connectTask);
        } else {
            connectTask.run();
        }
    }

    /**
     * 通讯录 联系人搜索
     *
     * @param searchText 搜索文字
     * @param searchListener 搜索回调
     * @param useAlwaysThread 是否开启了线程
     */
    public void searchLocalPhoneContactsAsync(String searchText,
                                              SearchListener searchListener, boolean useAlwaysThread) {
        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                SparseArray<HashMap<String, String>> fields = new SparseArray<HashMap<String, String>>(
                        60);
                // Limited to 500 rows; the device address book is read again on a cache miss.
                matchLocalPhoneContacts(null, searchText, fields, 500);
                searchListener.onSearchUpdate(searchText, fields);
            }
        };
        if (useAlwaysThread) {
            ThreadPoolManager.getInstance().addTask(connectTask);
        } else {
            connectTask.run();
        }
    }

    /**
     * 判断imid是否在已加载的ID列表中
     *
     * @param imid IM ID
     * @return boolean
     */
    public static boolean isUnknownFriend(final long imid) {
        // True when imid is in friendIds, which holds the blocked-friends table; false before
        // loadFriendIds has run. The long is boxed to a Long for contains.
        return friendIds.contains(imid);
    }

    /**
     * 检查是否有未知的好友
     *
     * @param logId
     * @return 没有未知好友时返回true
     */
    boolean checkUnknownQueryDone(long logId) {
        boolean result = true;
        LoginLogger.log(
                LoginLogger.LogTypeEnum.queryUnknownList,
                "[START]begin query_unknown_list " + logId);
        // processPendingFriends returns the count of pending friends. Zero closes the stage here
        // and returns true; any other count returns false and leaves the stage open.
        int count = IncrementalUpdateLogic.getInstance().processPendingFriends(
                logId);
        LogUtil.d("ContactLogic", "unknown set :" + count);
        LoginLogger.log(
                LoginLogger.LogTypeEnum.queryUnknownList,
                "unknown set size:" + count);
        if (count == 0) {
            LoginLogger.log(
                    LoginLogger.LogTypeEnum.queryUnknownList,
                    "[END]query_unknown_list end " + logId);
            LoginLogger.stageConnect = true;
            LoginLogger.endLogin(logId);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 查询红包上的细节
     *
     * @param callback
     * @param imId
     */
    public void queryLuckyMoneyUser(ResponseCallback callback, long imId) {
        List<Friend> friends = new ArrayList<>();
        Friend tempFriend = new Friend();
        tempFriend.imId = imId;
        friends.add(tempFriend);

        ContactQueryCommand command = new ContactQueryCommand(friends);
        int seq = command.seq;
        // The seq goes into unknownQuerySeqs with type 11, and the callback is stored under imId,
        // all before the send.
        unknownQuerySeqs.add(seq);
        getInstance().requestTypes.put(seq, 11);
        luckyMoneyCallbacks.put(imId, callback);
        NetManager.getInstance().send(command);
    }
    /**
     * 查询多个红包上的细节
     *
     * @param callback
     * @param imIds
     */
    public void queryLuckyMoneyUsers(ResponseCallback callback, List<Long> imIds) {
        if (imIds == null || imIds.isEmpty()) {
            return;
        }
        List<Friend> friends = new ArrayList<>();
        for (Long imId : imIds) {
            Friend tempFriend = new Friend();
            tempFriend.imId = imId;
            friends.add(tempFriend);
        }

        ContactQueryCommand command = new ContactQueryCommand(friends);
        // The seq and the callback are kept before the query goes out: the core answers on its own
        // thread, and an answer with a seq not yet kept is dropped.
        int seq = command.seq;
        unknownQuerySeqs.add(seq);
        getInstance().requestTypes.put(seq, 11);
        // The callback is stored under the first id only. It fires once, with that id's Friend,
        // when that id appears in the answer; the other ids are only stored.
        luckyMoneyCallbacks.put(imIds.get(0), callback);
        NetManager.getInstance().send(command);
    }


    public List<TeamData> getGroupedContacts(SelectParameters selectParameters) {
        List<TeamData> result = new ArrayList<>();

        List<TeamInfo> teams = TeamDBUtil.getInstance().listAll();
        if (teams != null) {
            for (TeamInfo team : teams) {
                if (team != null) {
                    TeamData teamData = new TeamData();
                    List<Friend> friends = FriendsDBUtil.getInstance().getTeamFriends(team.teamId);
                    // VIP-only builds a new list of isVip friends; otherwise the database list is
                    // used as it is.
                    if (selectParameters != null && selectParameters.isVipOnly()) {
                        if (teamData.members == null) {
                            teamData.members = new ArrayList<>();
                        }
                        for (int i = 0; i < friends.size(); ++i) {
                            Friend tmp = friends.get(i);
                            if (tmp.isVip()) {
                                teamData.members.add(tmp);
                            }
                        }
                    } else {
                        teamData.members = friends;
                    }
                    // Counts online friends among the members that were kept.
                    int onlineCount = 0;
                    for (Friend friend : teamData.members) {
                        if (friend != null && friend.isOnline()) {
                            onlineCount++;
                        }
                    }

                    teamData.teamInfo = team;
                    result.add(teamData);
                    int totalCount = teamData.members.size();
                    // The counts are stored by teamId for readers of groupOnlineCounts and
                    // groupTotalCounts.
                    groupOnlineCounts.put(team.teamId, onlineCount);
                    groupTotalCounts.put(team.teamId, totalCount);
                }
            }
        }

        return result;
    }

    void clearGroupCounts() {
        // Clears both per-team count arrays.
        groupOnlineCounts.clear();
        groupTotalCounts.clear();
    }

    /**
     * Shows the cached show name, or, when there is none, the given name plus a detail request.
     * This method does not update the TextView when the detail arrives.
     */
    public void showDisplayName(long imId, String username, TextView textView) {
        LogUtil.I("ContactLogic", "showDisplayName:: imid->" + imId + " defaultName->" + username);
        Friend contact = ContactManager.getInstance().getDisplayFriend(imId);
        if (contact != null) {
            LogUtil.I("ContactLogic", "showDisplayName:: getShowName->" + contact.getShowName());
            textView.setText(contact.getShowName());
        } else {
            textView.setText(username);
            ContactManager.getInstance().requestFriendDetail(imId);
        }
    }

    /**
     * The same as showDisplayName, but looks the friend up within the given group.
     */
    public void showGroupDisplayName(long imId, long gimId, String username, TextView textView) {
        LogUtil.I("ContactLogic", "showGroupDisplayName:: imid->" + imId + " defaultName->" + username);
        Friend contact = ContactManager.getInstance().getGroupFriend(imId, gimId);
        if (contact != null) {
            LogUtil.I("ContactLogic", "showGroupDisplayName:: getShowName->" + contact.getShowName());
            textView.setText(contact.getShowName());
        } else {
            textView.setText(username);
            ContactManager.getInstance().requestFriendDetail(imId);
        }
    }

    /**
     * True only for a non-empty array whose bytes are all 2; null or empty gives false.
     */
    private static boolean allBytesMatched(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return false;
        }

        for (byte b : bytes) {
            if (b != 2) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches a phone contact on its name, then on its first cellphone.
     */
    @Nullable
    private static SearchSortEntity matchPhoneContact(Contact contact, String searchText, int weight) {
        int[] keyWordThesaurus = new int[51];
        int iPos;
        for (iPos = 0; iPos < searchText.length(); iPos++) {
            keyWordThesaurus[iPos] = searchText.codePointAt(iPos);
        }
        keyWordThesaurus[iPos] = 0;
        byte[] matchIndexes = new byte[50];

        int matchLen = 0;
        int matchSorting = 0;
        String AndroidField = "";
        // Type 2 uses the hi-phone band 30002 and match type; any other type uses the local band
        // 32502.
        boolean isHiPhone = contact.getType() == 2;
        // 先按名称匹配，再按手机号匹配
        if (StringUtil.isNotBlank(contact.getName())) {
            matchSorting = isHiPhone ? 30002 : 32502;
            int[] transformedStrPoint = toCodePoints(contact.getName());
            AndroidField = "name";
            matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
        }
        // The first cellphone is tried only when the name missed, and only if it is not blank.
        if (matchLen == 0) {
            if (null != contact.getCellphone() && contact.getCellphone().length > 0
                    && StringUtil.isNotBlank(contact.getCellphone()[0])) {
                matchSorting = isHiPhone ? 30002 : 32502;
                int[] transformedStrPoint = toCodePoints(contact.getCellphone()[0]);
                AndroidField = "phone_num";
                matchLen = NetRequestUtils.sendPacketSimple(transformedStrPoint, keyWordThesaurus, matchIndexes);
            }
        }
        if (matchLen != 0) {
            matchSorting = matchSorting + weight;
            HashMap<String, String> freqUsedMapField = new HashMap<>();
            freqUsedMapField.put("match_TYPE", isHiPhone ? "type_hi_phone_contact"
                    : "type_local_phone_contact");
            freqUsedMapField.put("match_keywords", searchText);
            freqUsedMapField.put("match_fields", AndroidField);
            String match_indexes = buildMatchIndexes(matchIndexes);
            freqUsedMapField.put("match_indexs", match_indexes);
            fillPhoneContactFields(freqUsedMapField, contact);
            return new SearchSortEntity(matchLen, freqUsedMapField, matchSorting);
        } else {
            return null;
        }
    }

    /**
     * The name is always written; phone_num is written only when a first number exists.
     */
    static void fillPhoneContactFields(@NonNull HashMap<String, String> freqUsedMapField, @NonNull Contact contact) {
        freqUsedMapField.put("name", contact.getName());
        if (null != contact.getCellphone() && contact.getCellphone().length > 0) {
            freqUsedMapField.put("phone_num", contact.getCellphone()[0]);
        }
    }

    /**
     * One search hit: sortKey is the match length used for ranking, weight is the band plus the
     * hit count used for the key, and fields is the row handed to the UI.
     */
    public static final class SearchSortEntity {
        final int sortKey;
        public final HashMap<String, String> fields;
        final int weight;

        SearchSortEntity(int sortKey, HashMap<String, String> fields, int weight) {
            this.sortKey = sortKey;
            this.fields = fields;
            this.weight = weight;
        }

        @Override
        public String toString() {
            return "SearchSortEntity{" +
                    "sortKey=" + sortKey +
                    ", value=" + fields +
                    ", weight=" + weight +
                    '}';
        }
    }
}
