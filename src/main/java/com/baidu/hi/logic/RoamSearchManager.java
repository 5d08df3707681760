/*
 * Runs server-side searches over roamed chat history in two modes, a global search across all
 * chats and a search inside one chat, and turns the JSON replies into SparseArrays of string maps
 * for the UI. Each mode keeps its own next-page and total counters in the shared singleton. The
 * public search methods check these counters before sending a request, and the response callbacks
 * update them. Global requests run on the thread pool, are sent as GET, and record their URL so
 * they can be cancelled. Per-chat requests are form POSTs with the chat id in the body. Parsing,
 * building the result arrays and looking up local contacts happen in the callbacks, and results,
 * empty pages and errors go back through SearchCallback.
 */
package com.baidu.hi.logic;

import android.app.Activity;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.search.entity.SearchResponse;
import com.baidu.hi.search.entity.json.BaseMsgJsonEntity;
import com.baidu.hi.search.entity.json.MsgCollectionJsonEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoginOpt;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the paging state for both search modes, so any screen using it sees
 * the page and total left by the last response.
 */
public class RoamSearchManager {
    /**
     * Volatile so a reference written inside the lock is seen by threads that read it after
     * leaving getInstance.
     */
    private static volatile RoamSearchManager instance;

    /**
     * Next page to request for each mode. Both start at 1 and only move in the response
     * callbacks, so a failed or empty response leaves the page unchanged and the same page is
     * asked for again.
     */
    int globalPage = 1;
    int msgPage = 1;

    /**
     * Page size for both modes: global requests from searchGlobal and every per-chat request ask
     * for 15 items. The same number is used in the range checks, so changing it changes which page
     * counts as past the end.
     */
    private static final int GLOBAL_PAGE_SIZE = 15;
    /**
     * Sent as hl.fragsize on every request in both modes.
     */
    private static final int GLOBAL_FRAGSIZE = 14;

    /**
     * Integer.MAX_VALUE means no total is known yet, so the range check in searchGlobal or
     * searchMsg always passes for the first request. A non-error response replaces it with the
     * server's total, which can be zero.
     */
    int globalTotal = Integer.MAX_VALUE;
    int msgTotal = Integer.MAX_VALUE;

    /**
     * URL of the global request in flight, or null. It is written before the GET is sent and
     * cleared in both outcomes of the callback. Per-chat requests never set it, so
     * cancelPendingRequest only reaches global searches.
     */
    volatile String pendingUrl = null;

    /**
     * Locks on the class on every call, not only the first, so creation happens once even when
     * several threads call at the same time.
     */
    public static RoamSearchManager getInstance() {
        synchronized (RoamSearchManager.class) {
            if (instance == null) {
                instance = new RoamSearchManager();
            }
        }
        return instance;
    }

    public int getGlobalPage() {
        return globalPage;
    }

    /**
     * Returns global paging to its starting state so the next searchGlobal asks for page 1 with no
     * range limit. Call it before starting a search with a new query.
     */
    public void resetGlobalPaging() {
        globalTotal = Integer.MAX_VALUE;
        globalPage = 1;
    }

    public int getMsgTotal() {
        return msgTotal;
    }

    /**
     * Integer division plus one: a total of 20 gives 20 / 15 + 1 = 2, and a total of 30 gives 3.
     * While no total is known this is Integer.MAX_VALUE / 15 + 1.
     */
    public int getGlobalPageCount() {
        return globalTotal / GLOBAL_PAGE_SIZE + 1;
    }

    public int getCurrentGlobalPage() {
        return globalPage;
    }

    /**
     * Same reset as resetGlobalPaging, but for per-chat search. It is also called from
     * onActivityDestroyed.
     */
    public void resetMsgPaging() {
        msgTotal = Integer.MAX_VALUE;
        msgPage = 1;
    }

    /**
     * Only per-chat paging is reset here. The activity argument is not read, and global paging
     * keeps its values.
     */
    public void onActivityDestroyed(Activity activity) {
        resetMsgPaging();
    }

    /**
     * Requests globalPage, the next page after the last successful one. The reply arrives later on
     * the callback, not on the calling thread, and with pageSize 15 it is built by
     * buildMoreRoamMsgArray.
     */
    public void searchGlobal(String queryKey, SearchCallback callback) {
        if (NetworkUtil.isConnected()) {
            // The page starts past the end when its first item index, 15 * (page - 1), reaches the
            // total. For a total of 20, page 2 starts at 15 and is sent, while page 3 starts at 30
            // and gives onOutOfRange without a request.
            if (GLOBAL_PAGE_SIZE * (globalPage - 1) >= globalTotal) {
                LogUtil.i("RoamMsgSearchLogic",
                        "searchGlobalConversation::如果请求的page不存在 则不发送请求");
                callback.onOutOfRange(queryKey);
            } else {
                LogUtil.i("RoamMsgSearchLogic",
                        "searchGlobalConversation::如果请求的page不存在 则不发送请求");
                submitGlobalPage(queryKey, globalPage, GLOBAL_PAGE_SIZE, callback, LoginOpt.isEnabled());
            }
        } else {
            callback.onNetworkError();
        }
    }

    /**
     * Loads an explicit page without the range check. A non-empty success still sets
     * globalPage to the page after the one asked for.
     */
    public void searchGlobalPage(final String queryKey, final int page,
                                  final SearchCallback callback) {
        // The network is checked here and again inside loadGlobalPage, which runs later on a pool
        // thread.
        if (!NetworkUtil.isConnected()) {
            callback.onNetworkError();
        } else {
            submitGlobalPage(queryKey, page, GLOBAL_PAGE_SIZE, callback, LoginOpt.isEnabled());
        }
    }

    /**
     * Copies the volatile field into a local first, so a callback clearing it between the null
     * check and the cancel call cannot make the cancel receive null.
     */
    public void cancelPendingRequest() {
        String url = pendingUrl;
        if (url != null) {
            HttpClientManager.getInstance().cancelRequest(url);
            pendingUrl = null;
        }
    }

    /**
     * Searches one chat. A type of 0 selects the "double" mode, and any other value selects
     * "group". A from value above 0 is added as a start point. Results go to callback in the same
     * way as for global search.
     */
    public void searchMsg(final String chatId, final String queryKey,
                           final SearchCallback callback, final int type, final long from) {
        if (NetworkUtil.isConnected()) {
            // Same start-index check as searchGlobal, but past the end this mode reports onEmpty
            // rather than onOutOfRange.
            if (GLOBAL_PAGE_SIZE * (msgPage - 1) >= msgTotal) {
                callback.onEmpty(queryKey);
            } else {
                loadMsgPage(chatId, queryKey, msgPage, callback, type, from, LoginOpt.isEnabled());
            }
        } else {
            callback.onNetworkError();
        }
    }

    /**
     * Exactly one method is called per answered request. A reply that is empty or cannot be read
     * as JSON calls none of them.
     */
    public interface SearchCallback {
        /**
         * Keys in data are item positions. For the compact global layout they also include the
         * divider rows built in buildGlobalArray.
         */
        void onResult(String queryKey, SparseArray<HashMap<String, String>> data);

        /**
         * Called when the server reports a total of zero, or when a per-chat page lies past the
         * known total.
         */
        void onEmpty(String queryKey);

        void onOutOfRange(String queryKey);

        void onNetworkError();

        /**
         * Called for a failed HTTP request, a non-zero top-level or collection code, and, in
         * global mode, anything except a cancellation.
         */
        void onServerError();
    }

    /**
     * Builds the query string in call order. appendQuery adds "q=" with no leading "&" and must
     * come first. Every other appender starts with "&". When the query is empty, the string after
     * the "?" begins with "&".
     */
    private class SearchUrlBuilder {

        /**
         * The field initializer of url runs before this body, even though it is declared below, so
         * url is not null here.
         */
        SearchUrlBuilder() {
            url.append("https://search.im.example/search/message?");
        }

        private final StringBuilder url = new StringBuilder();

        SearchUrlBuilder appendSingleBody(String singleBody) {
            if (!TextUtils.isEmpty(singleBody)) {
                url.append("&").append("singleBody=").append(singleBody);
            }
            return this;
        }

        /**
         * Only the query text is URL-encoded as UTF-8; mode, sort and singleBody are appended as
         * they are. The UnsupportedEncodingException branch only prints the trace and leaves the
         * query out.
         */
        SearchUrlBuilder appendQuery(String query) {
            if (!TextUtils.isEmpty(query)) {
                try {
                    url.append("q=").append(URLEncoder.encode(query, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        SearchUrlBuilder appendMode(String mode) {
            if (!TextUtils.isEmpty(mode)) {
                url.append("&").append("mode=").append(mode);
            }
            return this;
        }

        SearchUrlBuilder appendFragSize(int fragSize) {
            url.append("&").append("hl.fragsize=").append(fragSize);
            return this;
        }

        SearchUrlBuilder appendPage(int page) {
            url.append("&").append("page=").append(page);
            return this;
        }

        SearchUrlBuilder appendPageSize(int pageSize) {
            url.append("&").append("pageSize=").append(pageSize);
            return this;
        }

        SearchUrlBuilder appendType(int type) {
            url.append("&").append("type=").append(type);
            return this;
        }

        SearchUrlBuilder appendSort(String sort) {
            if (!TextUtils.isEmpty(sort)) {
                url.append("&").append("sort=").append(sort);
            }
            return this;
        }

        /**
         * Zero or a negative value leaves the parameter out, so the server picks its own starting
         * point.
         */
        SearchUrlBuilder appendFrom(long from) {
            if (from > 0) {
                url.append("&").append("from=").append(from);
            }
            return this;
        }

        @Override
        public String toString() {
            return url.toString();
        }
    }

    /**
     * Moves the request off the calling thread, so the URL is built and pendingUrl is set later on
     * a pool thread. This is why a cancelPendingRequest made straight after a search may find no
     * URL yet.
     */
    private void submitGlobalPage(final String queryKey, final int page, final int pageSize,
                                   final SearchCallback callback, final boolean isPublic) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                loadGlobalPage(queryKey, page, pageSize, callback, isPublic);
            }
        });
    }

    /**
     * Synchronized on the singleton, so only one global request at a time builds its URL and
     * records pendingUrl. The HTTP call itself is asynchronous, so the lock is released before the
     * reply arrives. The isPublic argument is not read here.
     */
    public synchronized void loadGlobalPage(final String queryKey, final int page, final int pageSize,
                                             final SearchCallback callback, boolean isPublic) {
        if (!NetworkUtil.isConnected()) {
            callback.onNetworkError();
        } else {
            SearchUrlBuilder searchUrlBuilder = new SearchUrlBuilder();
            searchUrlBuilder
                    .appendQuery(queryKey)
                    .appendMode("global")
                    .appendFragSize(GLOBAL_FRAGSIZE)
                    .appendPage(page)
                    .appendPageSize(pageSize)
                    .appendSort("count")
                    .appendSingleBody("yes");
            String reqUrl = searchUrlBuilder.toString();
            LogUtil.i("RoamMsgSearchLogic", "searchGlobalConversation::reqUrl->" + reqUrl);
            LogUtil.i("RoamMsgSearchLogic", "searchGlobalConversation::queryKey->" + queryKey);
            // Recorded before the call so that cancelPendingRequest can cancel this request while
            // it is in flight. A later request overwrites it, so only the newest one can be
            // cancelled.
            pendingUrl = reqUrl;
            HttpClientManager.getInstance().getAsync(reqUrl, null, null, new HttpCallback() {

                @Override
                public void receive(String result) {
                    LogUtil.i("RoamMsgSearchLogic", "searchGlobalConversation::返回结果->" + result);
                    // Gives null for an empty body or invalid JSON. In that case no callback
                    // method runs, and only pendingUrl is cleared below.
                    SearchResponse searchResponse = parseGlobalResult(result);
                    if (searchResponse != null) {
                        switch (searchResponse.getCode()) {
                            case 0:
                                MsgCollectionJsonEntity msgCollection = searchResponse.getMsgCollection();
                                // Two levels of success are checked: the top-level code and the
                                // code of the msg collection. Either one being non-zero is
                                // reported as onServerError.
                                if (msgCollection.getCode() == 0) {
                                    // The total is stored even when it is 0, so the next
                                    // searchGlobal is out of range at once: 15 * (1 - 1) = 0 >= 0.
                                    globalTotal = msgCollection.getTotal();
                                    if (globalTotal > 0) {
                                        // Set from the page that was asked for, not incremented.
                                        // After a searchGlobalPage call for page 4, the next
                                        // searchGlobal asks for page 5.
                                        globalPage = page + 1;
                                        // A page size of 3 selects the compact global layout with
                                        // dividers. Any other size, including the 15 used by
                                        // searchGlobal, gives the position-keyed list built with
                                        // isPublic true.
                                        if (pageSize == 3) {
                                            SparseArray<HashMap<String, String>> data =
                                                    buildGlobalArray(queryKey, msgCollection);
                                            if (data != null) {
                                                callback.onResult(queryKey, data);
                                            }
                                        } else {
                                            SparseArray<HashMap<String, String>> data =
                                                    buildMoreRoamMsgArray(queryKey, msgCollection, true);
                                            if (data != null) {
                                                callback.onResult(queryKey, data);
                                            }
                                        }
                                    } else {
                                        callback.onEmpty(queryKey);
                                    }
                                } else {
                                    callback.onServerError();
                                }
                                break;
                            default:
                                callback.onServerError();
                                handleSearchError(searchResponse.getCode());
                                break;
                        }
                    }
                    // Cleared after every parsed or unparsed reply, so cancelPendingRequest does
                    // nothing once the request has ended.
                    pendingUrl = null;
                }

                @Override
                public void fail(int statusCode, String message) {
                    pendingUrl = null;
                    // A request cancelled for a newer search reports nothing.
                    if (statusCode != HttpClientManager.CODE_CANCELLED) {
                        callback.onServerError();
                    }
                }
            });
        }
    }

    /**
     * Builds the per-chat request. Its reply is handled like the global one, except that msgPage
     * is incremented, pendingUrl is not used, and every failure including cancellation reaches
     * onServerError.
     */
    private void loadMsgPage(final String chatId, final String queryKey, final int page,
                             final SearchCallback callback, final int type, final long from
            , final boolean isPublic) {
        SearchUrlBuilder searchUrlBuilder = new SearchUrlBuilder();
        searchUrlBuilder.appendQuery(queryKey);
        // The URL mode depends on whether type is 0. The exact type value goes only into the form
        // body below, while the URL type parameter is always 0.
        if (type == 0) {
            searchUrlBuilder.appendMode("double");
        } else {
            searchUrlBuilder.appendMode("group");
        }
        searchUrlBuilder
                .appendFragSize(GLOBAL_FRAGSIZE)
                .appendPage(page)
                .appendPageSize(GLOBAL_PAGE_SIZE)
                .appendType(0)
                .appendSort("time")
                .appendFrom(from);

        String reqUrl = searchUrlBuilder.toString();
        // The chat id and type are sent in the POST body, not in the query string.
        Map<String, String> param = new HashMap<>();
        param.put("chatid", chatId);
        param.put("type", Integer.toString(type));
        LogUtil.i("RoamMsgSearchLogic", "searchGlobalConversation::reqUrl->" + reqUrl);
        LogUtil.i("RoamMsgSearchLogic", "searchGlobalConversation::queryKey->" + queryKey);
        LogUtil.i("RoamMsgSearchLogic", "searchGlobalConversation::params->" + param);

        HttpClientManager.getInstance().postFormAsync(reqUrl, param, null, new HttpCallback() {

            @Override
            public void receive(String result) {
                LogUtil.i("RoamMsgSearchLogic", "searchGlobalConversation::result->" + result);
                // The type passed by the caller is used for every item, because these replies are
                // parsed without a per-item type.
                SearchResponse searchResponse = parseSearchResponse(result, type);
                if (searchResponse != null) {
                    switch (searchResponse.getCode()) {
                        case 0:
                            MsgCollectionJsonEntity msgCollection = searchResponse.getMsgCollection();
                            if (msgCollection.getCode() == 0) {
                                msgTotal = msgCollection.getTotal();
                                if (msgTotal > 0) {
                                    // Incremented rather than set from page, which gives the same
                                    // value here because loadMsgPage is only called with the
                                    // current msgPage.
                                    msgPage++;
                                    SparseArray<HashMap<String, String>> data =
                                            buildMoreRoamMsgArray(queryKey, msgCollection, false);
                                    // buildMoreRoamMsgArray always returns an array, so no null
                                    // check is needed here.
                                    callback.onResult(queryKey, data);
                                } else {
                                    callback.onEmpty(queryKey);
                                }
                            } else {
                                callback.onServerError();
                            }
                            break;
                        default:
                            callback.onServerError();
                            handleSearchError(searchResponse.getCode());
                            break;
                    }
                }
            }

            @Override
            public void fail(int statusCode, String message) {
                // Unlike the global callback, this does not check for a cancelled status.
                callback.onServerError();
            }
        });
    }

    /**
     * Turns one page of results into a SparseArray keyed by absolute position, so pages can be
     * merged without key clashes. When isPublic is true, group and discussion rows show the chat's
     * name and head. When it is false, they show the sender's name and head under the fromName and
     * fromHead keys. Missing contacts or groups trigger a fetch, and the row is still added
     * without a name.
     */
    SparseArray<HashMap<String, String>> buildMoreRoamMsgArray(String queryKey, MsgCollectionJsonEntity msgCollection, boolean isPublic) {
        LogUtil.i("RoamMsgSearchLogic", "getMoreRoamMsgSparseArray::适配结果");

        SparseArray<HashMap<String, String>> matchedInfos = new SparseArray<>();

        int limit = msgCollection.getPageSize();
        // For page 3 of size 15 this gives start 30, so items get keys 30 to 44. With page or
        // pageSize missing from the JSON (read as 0), start becomes (0 - 1) * 0 = 0.
        int start = (msgCollection.getPage() - 1) * limit;

        List<BaseMsgJsonEntity> msgs = msgCollection.getMsgList();
        int size = msgs == null ? 0 : msgs.size();
        for (int i = 0; i < size; i++) {
            BaseMsgJsonEntity msg = msgs.get(i);
            HashMap<String, String> matchedInfo = new HashMap<>();
            int count = msg.getCount();
            matchedInfo.put("count", String.valueOf(count));
            // Message fields are filled only for a single hit. A count above 1 means the row
            // stands for a chat with several hits and carries only the count.
            if (count == 1) {
                if (msg.getType() == 0) {
                    matchedInfo.put("to", String.valueOf(msg.getTo()));
                    matchedInfo.put("from", String.valueOf(msg.getFrom()));
                }
                matchedInfo.put("body", String.valueOf(msg.getBody()));
                matchedInfo.put("startTrimed", String.valueOf(msg.isStartTrimed()));
                matchedInfo.put("endTrimed", String.valueOf(msg.isEndTrimed()));
                long msgId = msg.getsBaseMsgId();
                // the message time is kept in the high bits of the base message id
                matchedInfo.put("msgTime", String.valueOf(msgId >> 20));
                matchedInfo.put("s_msgid2", String.valueOf(msg.getSMsgId()));
                matchedInfo.put("s_basemsgid", String.valueOf(msgId));
            }

            // Type 0 is a one-to-one chat, 1 a group and 2 a discussion. Other types get only the
            // count, message and query fields.
            switch (msg.getType()) {
                case 0:
                    matchedInfo.put("type", String.valueOf(0));
                    long suid = msg.getSuid();
                    matchedInfo.put("suid", String.valueOf(suid));
                    // Messages sent by the logged-in user take the current user's name and head
                    // instead of a contact lookup. The null check keeps getNowUser from being
                    // dereferenced when no user is loaded.
                    if (AccountUtil.getInstance().getNowUser() != null
                            && msg.getFrom() == AccountUtil.getInstance().getImid()) {
                        matchedInfo.put("name", AccountUtil.getInstance().getNowUser().getDisplayName());
                        matchedInfo.put("head", AccountUtil.getInstance().getNowUser().head);
                    } else {
                        // On a local miss, a fetch is started and the row is built without name or
                        // head. The fetch does not refresh this result.
                        Friend friend = ContactManager.getInstance().getLocalFriend(suid);
                        if (friend == null) {
                            ContactManager.getInstance().requestFriendInfo(suid);
                        }
                        if (friend != null) {
                            matchedInfo.put("name", friend.getShowName());
                            matchedInfo.put("head", friend.getHeadFileName());
                        } else {
                            LogUtil.i("RoamMsgSearchLogic",
                                    "getMoreRoamMsgSparseArray::搜到的不存在的好友 double suid->" + suid);
                        }
                    }
                    break;
                case 1:
                    long gid = msg.getGid();
                    matchedInfo.put("gid", String.valueOf(gid));
                    matchedInfo.put("type", String.valueOf(1));
                    // When isPublic is true the row describes the group itself. Otherwise it is
                    // filled from the sender's details further down.
                    if (isPublic) {
                        Group group = GroupLogic.getInstance().getGroup(gid);
                        if (group != null) {
                            matchedInfo.put("head", group.getHeadFileName());
                            matchedInfo.put("name", group.getDisplayName());
                            matchedInfo.put("corpId", String.valueOf(group.corpId));
                        } else {
                            LogUtil.i("RoamMsgSearchLogic", "getMoreRoamMsgSparseArray::搜到的不存在的群 gid->" + gid);
                            GroupLogic.getInstance().findGroup(gid);
                            LongSparseArray<Integer> groupInfos = new LongSparseArray<>();
                            groupInfos.put(gid, 0);
                            // The callback may arrive after this method has returned, and it
                            // changes nothing in matchedInfos. It only sends a UI event carrying a
                            // Group that holds just gid and corpId, and only when that corpId is
                            // not 0.
                            GroupLogic.getInstance().fetchCorpIdsFromNet(new GroupLogic.CorpIdsCallback() {
                                @Override
                                public void onCorpIds(LongSparseArray<List<Integer>> result) {
                                    Group mGroup = new Group();
                                    mGroup.gid = gid;
                                    // Reads the first corp id listed for this gid in the reply.
                                    int corpId = result.get(gid).get(0);
                                    if (corpId != 0) {
                                        mGroup.corpId = corpId;
                                        UIEvent.getInstance().dispatch(131078, 0, 0, mGroup, null);
                                    }
                                }
                            }, groupInfos);
                        }
                    } else {
                        // The from and fromName/fromHead keys are the same for group and
                        // discussion rows, and the self check comes first, as for type 0.
                        long fromId = msg.getFrom();
                        matchedInfo.put("from", String.valueOf(fromId));
                        if (AccountUtil.getInstance().getNowUser() != null
                                && msg.getFrom() == AccountUtil.getInstance().getImid()) {
                            matchedInfo.put("fromName", AccountUtil.getInstance().getNowUser().getDisplayName());
                            matchedInfo.put("fromHead", AccountUtil.getInstance().getNowUser().head);
                        } else {
                            Friend friend = ContactManager.getInstance().getLocalFriend(fromId);
                            if (friend == null) {
                                ContactManager.getInstance().requestFriendInfo(fromId);
                            }
                            if (friend != null) {
                                matchedInfo.put("fromName", friend.getShowName());
                                matchedInfo.put("fromHead", friend.getHeadFileName());
                            } else {
                                LogUtil.i("RoamMsgSearchLogic",
                                        "getMoreRoamMsgSparseArray::搜到的不存在的好友 group fromId->" + fromId);
                            }
                        }
                    }

                    break;
                case 2:
                    long discussionId = msg.getGid();
                    matchedInfo.put("gid", String.valueOf(discussionId));
                    matchedInfo.put("type", String.valueOf(2));
                    if (isPublic) {
                        // The name of this call suggests a fetch when the topic is not cached.
                        // This method does nothing more on a null result than log it.
                        Topic topic = TopicLogic.getInstance().getTopicOrFetch(discussionId);
                        if (topic != null) {
                            matchedInfo.put("head", topic.getHeadFileName());
                            matchedInfo.put("name", topic.getDisplayName());
                            matchedInfo.put("now_num", String.valueOf(topic.notifyFlag));
                        } else {
                            LogUtil.i("RoamMsgSearchLogic",
                                    "getMoreRoamMsgSparseArray::搜到的不存在的讨论组 gid->" + discussionId);
                        }
                    } else {
                        long fromId = msg.getFrom();
                        matchedInfo.put("from", String.valueOf(fromId));
                        if (AccountUtil.getInstance().getNowUser() != null
                                && msg.getFrom() == AccountUtil.getInstance().getImid()) {
                            matchedInfo.put("fromName", AccountUtil.getInstance().getNowUser().getDisplayName());
                            matchedInfo.put("fromHead", AccountUtil.getInstance().getNowUser().head);
                        } else {
                            Friend friend = ContactManager.getInstance().getLocalFriend(fromId);
                            if (friend == null) {
                                ContactManager.getInstance().requestFriendInfo(fromId);
                            }
                            if (friend != null) {
                                matchedInfo.put("fromName", friend.getShowName());
                                matchedInfo.put("fromHead", friend.getHeadFileName());
                            } else {
                                LogUtil.i("RoamMsgSearchLogic",
                                        "getMoreRoamMsgSparseArray::搜到的不存在的好友 topic fromId->" + fromId);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Added to every row, including rows of types the switch ignores.
            matchedInfo.put("query", queryKey);
            // A duplicate key would replace the earlier row, which can only happen when pageSize
            // is 0.
            matchedInfos.put(start + i, matchedInfo);
        }
        return matchedInfos;
    }

    /**
     * Builds the compact global block: a begin divider, at most three result rows, and an end
     * divider with load-more only when the total is more than the rows shown. The fixed keys keep
     * this block in a set position among other search sections that share the same key space.
     */
    SparseArray<HashMap<String, String>> buildGlobalArray(String queryKey,
                                                                   MsgCollectionJsonEntity msgCollection) {
        LogUtil.i("RoamMsgSearchLogic", "getGlobalSparseArray::适配结果");
        int total = msgCollection.getTotal();
        // Counts down once per shown row. With total 5 and three rows shown it ends at 2, so the
        // end divider is added. With total 2 it ends at 0, so it is not.
        int globalMsgCounter = total;
        SparseArray<HashMap<String, String>> matchedInfos = new SparseArray<>();
        List<BaseMsgJsonEntity> msgs = msgCollection.getMsgList();

        HashMap<String, String> chatDividerBeginInfo = new HashMap<>();
        chatDividerBeginInfo.put("match_TYPE", "type_roam_msg_divide_begin");
        // The begin divider is added even when no rows follow, for example when the message list
        // is missing.
        matchedInfos.put(41502, chatDividerBeginInfo);
        int i = 0, msgIndex;
        int size = msgs == null ? 0 : msgs.size();
        // at most three messages are shown in the global result list
        for (msgIndex = 41503; i < 3
                && i < total && i < size; i++, globalMsgCounter--) {
            BaseMsgJsonEntity msg = msgs.get(i);
            HashMap<String, String> matchedInfo = new HashMap<>();
            int count = msg.getCount();
            matchedInfo.put("count", String.valueOf(count));
            if (count == 1) {
                if (msg.getType() == 0) {
                    matchedInfo.put("to", String.valueOf(msg.getTo()));
                    matchedInfo.put("from", String.valueOf(msg.getFrom()));
                }
                matchedInfo.put("body", String.valueOf(msg.getBody()));
                matchedInfo.put("startTrimed", String.valueOf(msg.isStartTrimed()));
                matchedInfo.put("endTrimed", String.valueOf(msg.isEndTrimed()));
                long msgId = msg.getsBaseMsgId();
                matchedInfo.put("msgTime", String.valueOf(msgId >> 20));
                matchedInfo.put("s_msgid2", String.valueOf(msg.getSMsgId()));
                matchedInfo.put("s_basemsgid", String.valueOf(msgId));
            }
            switch (msg.getType()) {
                case 0:
                    matchedInfo.put("type", String.valueOf(0));
                    long suid = msg.getSuid();
                    // When the item has no chat id, the other party is chosen from the message
                    // itself. If the user sent it, that is the recipient; otherwise it is the
                    // sender.
                    if (suid == 0) {
                        if (msg.getFrom() == AccountUtil.getInstance().getImid()) {
                            suid = msg.getTo();
                        } else {
                            suid = msg.getFrom();
                        }
                    }
                    matchedInfo.put("suid", String.valueOf(suid));
                    // Looks in the contact list first and then in FriendCache. Unlike
                    // buildMoreRoamMsgArray, it starts no fetch on a miss.
                    Friend friend = ContactManager.getInstance().findFriend(suid);
                    if (friend == null) {
                        friend = FriendCache.getInstance().getFriend(suid);
                    }
                    if (friend != null) {
                        matchedInfo.put("name", friend.getShowName());
                        matchedInfo.put("head", friend.getHeadFileName());
                    } else {
                        LogUtil.i("RoamMsgSearchLogic",
                                "getGlobalSparseArray::搜到的不存在的好友 suid->" + suid);
                    }
                    break;
                case 1:
                    matchedInfo.put("type", String.valueOf(1));
                    long gid = msg.getGid();
                    matchedInfo.put("gid", String.valueOf(gid));
                    Group group = GroupLogic.getInstance().getGroup(gid);
                    if (group != null) {
                        matchedInfo.put("head", group.getHeadFileName());
                        matchedInfo.put("name", group.getDisplayName());
                        matchedInfo.put("corpId", String.valueOf(group.corpId));
                    } else {
                        LogUtil.i("RoamMsgSearchLogic", "getGlobalSparseArray::搜到的不存在的群 gid->" + gid);
                        GroupLogic.getInstance().findGroup(gid);
                        LongSparseArray<Integer> groupInfos = new LongSparseArray<>();
                        groupInfos.put(gid, 0);
                        GroupLogic.getInstance().fetchCorpIdsFromNet(new GroupLogic.CorpIdsCallback() {
                            @Override
                            public void onCorpIds(LongSparseArray<List<Integer>> result) {
                                Group mGroup = new Group();
                                mGroup.gid = gid;
                                int corpId = result.get(gid).get(0);
                                if (corpId != 0) {
                                    mGroup.corpId = corpId;
                                    UIEvent.getInstance().dispatch(131078, 0, 0, mGroup, null);
                                }
                            }
                        }, groupInfos);
                    }
                    break;
                case 2:
                    matchedInfo.put("type", String.valueOf(2));
                    long discussionId = msg.getGid();
                    matchedInfo.put("gid", String.valueOf(discussionId));
                    Topic topic = TopicLogic.getInstance().getTopicOrFetch(discussionId);
                    if (topic != null) {
                        matchedInfo.put("head", topic.getHeadFileName());
                        matchedInfo.put("name", topic.getDisplayName());
                        matchedInfo.put("now_num", String.valueOf(topic.notifyFlag));
                    } else {
                        LogUtil.i("RoamMsgSearchLogic", "getGlobalSparseArray::搜到的不存在的讨论组 gid->" + discussionId);
                    }
                    break;
                default:
                    break;
            }
            matchedInfo.put("query", queryKey);
            matchedInfo.put("match_TYPE", "type_roam_msg");
            matchedInfo.put("match_keywords", queryKey);
            matchedInfos.put(msgIndex, matchedInfo);
            msgIndex++;
        }

        // Also true when the loop stopped early because fewer items arrived than the total. For
        // example, total 4 with one item leaves 3.
        if (globalMsgCounter > 0) {
            HashMap<String, String> chatDividerEndInfo = new HashMap<>();
            chatDividerEndInfo.put("match_TYPE", "type_roam_msg_divide_end");
            chatDividerEndInfo.put("match_load_more_type", "roam_msg");
            matchedInfos.put(43002, chatDividerEndInfo);
        }
        return matchedInfos;
    }

    /**
     * Parses a per-chat reply. Each item is typed by the caller and counted as one hit. Blank
     * input gives null. A JSONException is logged, and whatever was set on searchResponse before
     * it is returned.
     */
    SearchResponse parseSearchResponse(String result, int type) {
        LogUtil.i("RoamMsgSearchLogic", "globalMsgSearchJsonParser::解析结果");
        SearchResponse searchResponse = null;
        // Null and empty strings both return null, which the callback treats as no reply.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                searchResponse = new SearchResponse();
                searchResponse.setCode(jsonObject.optInt("code"));
                searchResponse.setMessage(jsonObject.optString("message"));
                searchResponse.setQuery(jsonObject.optString("query"));
                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject != null) {
                    JSONObject msgObject = dataObject.optJSONObject("msg");
                    MsgCollectionJsonEntity msgCollection = new MsgCollectionJsonEntity();
                    msgCollection.setCode(msgObject.optInt("code"));
                    msgCollection.setMessage(msgObject.optString("message"));
                    msgCollection.setPage(msgObject.optInt("page"));
                    msgCollection.setPageSize(msgObject.optInt("pageSize"));
                    msgCollection.setQTime(msgObject.optLong("qTime"));
                    msgCollection.setElapsedTime(msgObject.optLong("elapsedTime"));
                    msgCollection.setTotal(msgObject.optInt("total"));
                    JSONArray jsonArray = msgObject.optJSONArray("items");
                    if (jsonArray != null) {
                        List<BaseMsgJsonEntity> msgs = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject itemObject = jsonArray.optJSONObject(i);

                            // A non-object entry ends the loop, so later items in the array are
                            // dropped.
                            if (itemObject == null) {
                                break;
                            }

                            BaseMsgJsonEntity msg = new BaseMsgJsonEntity();

                            // For type 0 the chat id goes into suid and "to" is read. For types 1
                            // and 2 it goes into gid. Other values set neither.
                            msg.setType(type);
                            switch (type) {
                                case 0:
                                    msg.setSuid(itemObject.optLong("chatid"));
                                    msg.setTo(itemObject.optLong("to"));
                                    break;
                                case 1:
                                    msg.setGid(itemObject.optLong("chatid"));
                                    break;
                                case 2:
                                    msg.setGid(itemObject.optLong("chatid"));
                                    break;
                                default:
                                    break;
                            }

                            msg.setFrom(itemObject.optLong("fm"));
                            msg.setSMsgId(itemObject.optLong("s_msgid2"));
                            msg.setsBaseMsgId(itemObject.optLong("s_basemsgid"));
                            msg.setBody(itemObject.optString("body"));
                            msg.setStartTrimed(itemObject.optBoolean("startTrimed"));
                            msg.setEndTrimed(itemObject.optBoolean("endTrimed"));
                            // Fixed at 1 so buildMoreRoamMsgArray fills the body and id fields for
                            // every per-chat hit.
                            msg.setCount(1);

                            msgs.add(msg);
                        }
                        msgCollection.setMsgList(msgs);
                    }

                    searchResponse.setMsgCollection(msgCollection);
                }
            } catch (JSONException e) {
                LogUtil.e("RoamMsgSearchLogic", "", e);
            }
        }
        return searchResponse;
    }

    /**
     * Parses a global reply in which each item has its own type and hit count. Message ids and
     * body are read only for single hits, with the ids nested in a messageId object. Bad JSON
     * prints a trace and returns null.
     */
    SearchResponse parseGlobalResult(String result) {
        LogUtil.i("RoamMsgSearchLogic", "globalMsgSearchJsonParser::解析结果");
        SearchResponse searchResponse = null;
        if (!TextUtils.isEmpty(result)) {
            JSONObject jsonObject = null;
            // Parsing is split from filling the response so a parse failure leaves jsonObject null
            // and the method returns null.
            try {
                jsonObject = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null) {
                searchResponse = new SearchResponse();
                searchResponse.setCode(jsonObject.optInt("code"));
                searchResponse.setMessage(jsonObject.optString("message"));
                searchResponse.setQuery(jsonObject.optString("query"));
                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject != null) {
                    JSONObject msgObject = dataObject.optJSONObject("msg");
                    MsgCollectionJsonEntity msgCollection = new MsgCollectionJsonEntity();
                    msgCollection.setCode(msgObject.optInt("code"));
                    msgCollection.setMessage(msgObject.optString("message"));
                    msgCollection.setPage(msgObject.optInt("page"));
                    msgCollection.setPageSize(msgObject.optInt("pageSize"));
                    msgCollection.setQTime(msgObject.optLong("qTime"));
                    msgCollection.setElapsedTime(msgObject.optLong("elapsedTime"));
                    msgCollection.setTotal(msgObject.optInt("total"));
                    JSONArray jsonArray = msgObject.optJSONArray("items");
                    if (jsonArray != null) {
                        List<BaseMsgJsonEntity> msgs = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject itemObject = jsonArray.optJSONObject(i);
                            if (itemObject == null) {
                                break;
                            }
                            BaseMsgJsonEntity msg = new BaseMsgJsonEntity();
                            // Each item gives its own type here, unlike parseSearchResponse. A
                            // missing "type" key reads as 0 and the item is treated as a
                            // one-to-one chat.
                            msg.setType(itemObject.optInt("type"));
                            switch (msg.getType()) {
                                case 0:
                                    msg.setSuid(itemObject.optLong("chatid"));
                                    break;
                                case 1:
                                    msg.setGid(itemObject.optLong("chatid"));
                                    break;
                                case 2:
                                    msg.setGid(itemObject.optLong("chatid"));
                                    break;
                                default:
                                    break;
                            }

                            int count = itemObject.optInt("count");
                            msg.setCount(count);
                            // Only single hits carry a messageId object and a body. Items with a
                            // count of 0 or above 1 keep only type, chat id, count and sender.
                            if (count == 1) {
                                JSONObject messageIdObject = itemObject.optJSONObject("messageId");
                                msg.setSMsgId(messageIdObject.optLong("s_msgid2"));
                                msg.setsBaseMsgId(messageIdObject.optLong("s_basemsgid"));
                                if (msg.getType() == 0) {
                                    msg.setTo(messageIdObject.optLong("to"));
                                    msg.setFrom(messageIdObject.optLong("fm"));
                                } else {
                                    msg.setGid(itemObject.optLong("chatid"));
                                }
                                msg.setBody(itemObject.optString("body"));
                                msg.setStartTrimed(itemObject.optBoolean("startTrimed"));
                                msg.setEndTrimed(itemObject.optBoolean("endTrimed"));
                            }
                            // Applied last for every item, so for type 0 single hits it replaces
                            // the fm value read from messageId with the item's own.
                            msg.setFrom(itemObject.optLong("fm"));
                            msgs.add(msg);
                        }
                        msgCollection.setMsgList(msgs);
                    }

                    searchResponse.setMsgCollection(msgCollection);
                }
            }
        }
        return searchResponse;
    }

    /**
     * Only logs. Each known server code has its own line, 18010 and 18011 share the same text, and
     * any other code gets a general line. Paging state and callbacks are left unchanged.
     */
    void handleSearchError(int code) {
        LogUtil.i("RoamMsgSearchLogic", "dealSearchError::出错::code->" + code);
        switch (code) {
            case 18000:
                LogUtil.i("RoamMsgSearchLogic", "dealSearchError::BDUSS错误");
                break;
            case 18001:
                LogUtil.i("RoamMsgSearchLogic", "dealSearchError::没有查询权限");
                break;
            case 18002:
                LogUtil.i("RoamMsgSearchLogic", "dealSearchError::参数错误");
                break;
            case 18010:
                LogUtil.i("RoamMsgSearchLogic", "dealSearchError::设备绑定认证失败");
                break;
            case 18011:
                LogUtil.i("RoamMsgSearchLogic", "dealSearchError::设备绑定认证失败");
                break;
            case 18050:
                LogUtil.i("RoamMsgSearchLogic", "dealSearchError::服务器错误");
                break;
            case 18100:
                LogUtil.i("RoamMsgSearchLogic", "dealSearchError::未知错误");
                break;
            default:
                LogUtil.i("RoamMsgSearchLogic", "dealSearchError::其他错误");
                break;
        }
    }

    /**
     * Maps 0 to 1, 1 to 2 and 2 to 6. Any other value, such as 5, is returned as it is.
     */
    public int switchType(int type) {
        switch (type) {
            case 0:
                type = 1;
                break;
            case 1:
                type = 2;
                break;
            case 2:
                type = 6;
                break;
        }
        return type;
    }
}
