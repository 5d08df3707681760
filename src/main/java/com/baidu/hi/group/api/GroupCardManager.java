/*
 * Fetches group cards from the server, stores them through GroupCardDb, and raises a UI event when
 * a single card changes. fetchCards registers a RequestState per group and sends page 0. Each page
 * response is stored, and while the server answers 210 and the state is active with a callback,
 * the next page is requested. A 200 page saves the server timestamp and removes the state.
 * requestCards and change notifications each upsert one card.
 */
package com.baidu.hi.group.api;

import android.support.v4.util.LongSparseArray;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.group.card.GroupCard;
import com.baidu.hi.group.card.GroupFriendCache;
import com.baidu.hi.group.cards.GroupCardPageRequest;
import com.baidu.hi.group.cards.GroupCardRequest;
import com.baidu.hi.group.response.GroupCardChangeNotifyResponse;
import com.baidu.hi.group.response.GroupGetCard2Response;
import com.baidu.hi.group.response.GroupGetCardResponse;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;

public class GroupCardManager implements CommandReceiver {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile GroupCardManager instance = null;

    /**
     * One RequestState per group id with a paged fetch in progress; fetchCards adds entries and
     * any response code other than 210 removes them.
     */
    final LongSparseArray<RequestState> pendingRequests = new LongSparseArray<>();

    public interface GroupCardCallback {
        void onSuccess(List<GroupCard> pendingCards);
    }

    /**
     * Tracks one paged fetch. page is the next page index, and requestTimestamp is the client's
     * sync point sent with every page. serverTimestamp is the first timestamp recorded from the
     * server. active is cleared by cancelPendingRequests to stop further paging.
     */
    class RequestState {
        int page;
        long requestTimestamp;
        long serverTimestamp;
        GroupCardCallback callback;
        boolean active = true;
    }

    /**
     * 单例
     *
     * @return GroupCardManager
     */
    public static GroupCardManager getInstance() {
        if (null == instance) {
            synchronized (GroupCardManager.class) {
                if (null == instance) {
                    instance = new GroupCardManager();
                }
            }
        }
        return instance;
    }

    private GroupCardManager() {

    }

    @Override
    public List<String> getKeys() {
        List<String> commandList = new ArrayList<>();
        commandList.add("group:card_change_notify");
        commandList.add("group:get_card");
        commandList.add("group:get_card2");
        return commandList;
    }

    /**
     * Timeouts are ignored, so a page that never answers leaves its RequestState in place until a
     * later fetchCards for the same group replaces it.
     */
    @Override
    public void onTimeout(final ProtocolCommand request) {

    }

    @Override
    public void onResponse(BaseResponse dcResponse, ProtocolCommand commandRequest) {
        // Each branch casts the request to the type paired with that response, while the notify
        // branch uses no request.
        if (dcResponse instanceof com.baidu.hi.group.response.GroupGetCardResponse) {
            handleCardResponse((com.baidu.hi.group.response.GroupGetCardResponse) dcResponse, (com.baidu.hi.group.cards.GroupCardRequest) commandRequest);
        } else if (dcResponse instanceof com.baidu.hi.group.response.GroupGetCard2Response) {
            handleCardsResponse((com.baidu.hi.group.response.GroupGetCard2Response) dcResponse, (com.baidu.hi.group.cards.GroupCardPageRequest) commandRequest);
        } else if (dcResponse instanceof com.baidu.hi.group.response.GroupCardChangeNotifyResponse) {
            handleCardNotify((com.baidu.hi.group.response.GroupCardChangeNotifyResponse) dcResponse);
        }
    }

    private void handleCardResponse(final GroupGetCardResponse response, final com.baidu.hi.group.cards.GroupCardRequest request) {
        // Without the originating request the gid and uid are unknown, so the response is dropped.
        if (request == null) {
            return;
        }
        switch (response.code) {
            case 200: {
                // 好友存在群名片
                LogUtil.I("GroupCard", "Receive get card response. "
                    + "User " + request.uid + " in Group " + request.gid + " have GroupCard.");
                if (null != response.card) {
                    // gid and uid come from the request and are set before the upsert, which
                    // writes nothing unless both are positive.
                    response.card.gid = request.gid;
                    response.card.uid = request.uid;
                    LogUtil.I("GroupCard", "Card Content: " + response.card);
                    final boolean update = GroupCardDb.upsertCard(response.card);
                    LogUtil.I("GroupCard", "Receive Notify update group card db " + response.card.gid + "|" + response.card.uid + update);
                    if (update) {
                        // 发送获取群名片成功通知
                        postCardChangedEvent(0);
                    }
                }
                break;
            }
            // The user has no card in this group, and nothing is stored or removed.
            case 281: {
                // 好友不存在群名片
                LogUtil.I("GroupCard", "Receive get card response. "
                    + "User " + request.uid + " in Group " + request.gid + " do not have GroupCard.");
                break;
            }
            default: {
                LogUtil.E("GroupCard", "Receive get card response. But server error about unexpected response code.");
                break;
            }
        }
    }

    private void handleCardsResponse(final GroupGetCard2Response response, GroupCardPageRequest request) {
        if (request == null) {
            return;
        }
        switch (response.code) {
            case 200: {
                // 最后一页
                LogUtil.I("GroupCard", "Receive get cards response. "
                        + "Timestamp " + response.timestamp);
                LogUtil.I("GroupCard", "Receive get cards response. "
                        + "Group " + request.gid + " have GroupCards " + response.list.size());

                // Each page is stored before the state is checked, so cards are saved even when
                // the fetch was cancelled or has no state.
                storeCards(request.gid, response.list);

                final RequestState state = pendingRequests.get(request.gid);
                if (state != null) {
                    // Keeps the earliest timestamp recorded during paging, and the final page's
                    // value is used only when none was recorded.
                    if (0 == state.serverTimestamp) {
                        state.serverTimestamp = response.timestamp;
                    }
                    // 本地时间戳更新
                    if (state.serverTimestamp > state.requestTimestamp) {
                        LogUtil.I("GroupCard", "Receive get cards response. " +
                                "Save timestamp " + state.serverTimestamp);
                        GroupCardDb.updateCardTimestamp(request.gid, state.serverTimestamp);
                    }

                    // Unlike the 210 branch, the final page reaches the callback even when the
                    // state has been cancelled.
                    if (null != state.callback && !response.list.isEmpty()) {
                        state.callback.onSuccess(response.list);
                    }

                    // Removing the state ends the fetch, and a later response for this gid only
                    // stores its cards.
                    pendingRequests.remove(request.gid);
                }
                break;
            }
            case 210: {
                // 非最后一页，获取下一页，直到最后一页
                LogUtil.I("GroupCard", "Receive get cards response. "
                        + "Timestamp " + response.timestamp);
                LogUtil.I("GroupCard", "Receive get cards response. "
                        + "Group " + request.gid + " have GroupCards. " + response.list.size() + ". And gona get more ...");

                storeCards(request.gid, response.list);

                final RequestState state = pendingRequests.get(request.gid);
                if (state != null) {
                    // A cancelled or callback-less fetch stops paging here, but its state stays in
                    // pendingRequests because this branch never removes it.
                    if (null != state.callback && state.active) {
                        if (!response.list.isEmpty()) {
                            state.callback.onSuccess(response.list);
                        }

                        // Pages start at 0 in fetchCards, so after pages 0 and 1 return 210 the
                        // next request asks for page 2.
                        state.page += 1;

                        if (0 == state.serverTimestamp) {
                            state.serverTimestamp = response.timestamp;
                        }
                        // Every page carries the original requestTimestamp rather than the
                        // server's timestamp.
                        sendGetCardsRequest(request.gid, state.page, state.requestTimestamp);

                    } else {
                        LogUtil.I("GroupCard", "Receive get cards response. "
                                + "Stop retrieving group cards since Callback is not existed or request has been cancelled.");
                    }
                }
                break;
            }
            // This case, 281 and any unexpected code all end the fetch by removing its state,
            // without saving a timestamp or calling the callback.
            case 220: {
                // 群名片暂无更新
                pendingRequests.remove(request.gid);

                LogUtil.I("GroupCard", "Receive get cards response. " +
                        "Timestamp " + response.timestamp);
                LogUtil.I("GroupCard", "Receive get cards response. " +
                        "Group " + request.gid + " do not have any new GroupCards.");
                break;
            }
            case 281: {
                // 群名片不存在
                pendingRequests.remove(request.gid);

                LogUtil.I("GroupCard", "Receive get cards response. "
                        + "Group " + request.gid + " do not have GroupCards.");
                break;
            }
            default: {
                pendingRequests.remove(request.gid);

                LogUtil.E("GroupCard", "Receive get cards response. " +
                        "But server error about unexpected response code. " + response.code);
                break;
            }
        }
    }

    private void handleCardNotify(final GroupCardChangeNotifyResponse response) {
        // A notify without a card does nothing, and the card's own gid and uid are used as
        // received.
        LogUtil.I("GroupCard", "Receive Notify about about group card changed." + response.toString());
        if (response.card != null) {
            final boolean update = GroupCardDb.upsertCard(response.card);
            LogUtil.I("GroupCard", "Receive Notify update group card db " + response.card.gid + "|" + response.card.uid + update);
            if (update) {
                // 发送获取群名片成功通知
                if (MessageLogic.getInstance().getCurrentChatId() > 0L && MessageLogic.getInstance().getCurrentChatType() == 2
                        && MessageLogic.getInstance().getCurrentChatId() == response.card.gid) {
                    postCardChangedEvent(1);
                } else {
                    postCardChangedEvent(0);
                }
            }
        }
    }

    private void postCardChangedEvent(int type) {
        UIEvent.getInstance().sendWithArg(12410, type);
    }

    private void storeCards(long gid, List<GroupCard> list) {
        if (null != list && !list.isEmpty()) {
            for (final GroupCard card : list) {
                // Stamps the group id on each card because saveGroupCards copies card.gid into any
                // new member row.
                card.gid = gid;
                LogUtil.I("GroupCard", "Card content: " + card.toString());
            }
            GroupCardDb.saveGroupCards(gid, list);
        }
    }

    public void fetchCards(final long groupId, final long requestTimestamp, final GroupCardCallback callback) {
        // State setup and the first request run on a pool thread, so the caller returns at once.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                RequestState state = new RequestState();
                state.page = 0;
                state.requestTimestamp = requestTimestamp;
                state.serverTimestamp = 0;
                state.callback = callback;

                // 取消其他请求
                cancelPendingRequests();

                // A fetch already pending for the same group is replaced, and that group's later
                // responses then use this new state.
                pendingRequests.put(groupId, state);

                // 发送首页群名片请求
                sendGetCardsRequest(groupId, state.page, state.requestTimestamp);
            }
        });
    }

    public void requestCards(final List<GroupCard> groupCards) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (null != groupCards && !groupCards.isEmpty()) {
                    for (final GroupCard card : groupCards) {
                        // Cards without a positive gid and uid are skipped, matching the check in
                        // GroupCardDb.upsertCard.
                        if (card != null && card.gid > 0 && card.uid > 0) {
                            sendGetCardRequest(card);
                        }
                    }
                }
            }
        });
    }

    void sendGetCardRequest(GroupCard card) {
        LogUtil.I("GroupCard", "Send Get card request. User " + card.uid + " in Group " + card.gid);
        GroupCardRequest request = new GroupCardRequest(card.gid, card.uid);
        NetManager.getInstance().sendCommand(request);
    }

    void sendGetCardsRequest(long gid, int page, long timestamp) {
        LogUtil.I("GroupCard", "Send Get card request. Group " + gid + " page " + page + " timestamp " + timestamp);
        GroupCardPageRequest request = new GroupCardPageRequest(gid, page, 300, timestamp);
        NetManager.getInstance().sendCommand(request);
    }

    void cancelPendingRequests() {
        // The size is read once and each access is guarded, so an index that becomes invalid
        // during the loop is logged instead of stopping the cancel.
        int count = pendingRequests.size();
        for (int i = 0; i < count; ++i) {
            try {
                RequestState state = pendingRequests.valueAt(i);
                if (null != state) {
                    state.active = false;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                LogUtil.E("GroupCard", "Cancel request error.", e);
            }
        }
    }

    public GroupCard getCard(long groupId, long uid) {
        // Reads only from GroupFriendCache and sends no request.
        return GroupFriendCache.getInstance().getCard(groupId, uid);
    }

    void storeCard(GroupCard card){
        GroupFriendCache.getInstance().cacheCard(card);
    }

    void storeCardList(List<GroupCard> groupCardList){
        // Called by GroupCardDb.saveGroupCards with the whole batch after its database writes.
        GroupFriendCache.getInstance().cacheCards(groupCardList);
    }

    public void removeCards(long gid, List<Long> uids){
        GroupFriendCache.getInstance().removeCards(gid, uids);
    }

    public void saveCard(GroupCard card){
        GroupFriendCache.getInstance().addPendingCard(card);
    }

    public List<GroupCard> getAllCards(){
        // Returns the cache's pending cards, which saveCard adds to.
        return GroupFriendCache.getInstance().drainPendingCards();
    }
}
