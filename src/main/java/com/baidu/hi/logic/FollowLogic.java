/*
 * Keeps local caches of three cloud lists: persons the user follows, groups the user does not
 * follow, and topics the user does not follow. submitListChange turns following off and
 * cancelListChange turns it back on. Each sends an append or item-delete request through
 * CloudListProtocolChannel and records its sequence number in pendingRequests. onListResponse
 * matches the reply by that number, updates the cache and posts a per-list UIEvent with status 0
 * for success, -1 for failure, or -2 for the too-many-items result. Sync replies and change
 * notices reload whole caches from CloudStorageDBUtil. The query methods and shouldShowFollowStar
 * read only the caches, and onResponse relays QueryBothListCommand results to the UI.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.QueryBothListCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.QueryBothListResponse;
import com.baidu.hi.cloud.command.Command.ListType;
import com.baidu.hi.cloud.command.Command.StatusCode;
import com.baidu.hi.cloud.command.error.ListAppendRequest;
import com.baidu.hi.cloud.command.error.ListItemDeleteRequest;
import com.baidu.hi.cloud.command.response.ListAppendResponse;
import com.baidu.hi.cloud.command.response.ListChangeNotifyResponse;
import com.baidu.hi.cloud.command.response.ListItemDeleteResponse;
import com.baidu.hi.cloud.command.response.ListResponse;
import com.baidu.hi.cloud.command.response.ListSyncResponse;
import com.baidu.hi.cloud.db.CloudStorageDBUtil;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.cloud.channel.CloudListProtocol;
import com.baidu.hi.cloud.channel.CloudListProtocolChannel;
import com.baidu.hi.cloud.channel.CloudSyncListener;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.luckymoney.channel.callback.FriendCallback;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FollowLogic implements CloudSyncListener, CommandReceiver {

    private static final String TAG = "FollowLogic";

    private static transient FollowLogic instance;
    private final CloudListProtocol listManager;


    /**
     * Each map is keyed by the numeric id found in an item's JSON data (tid, gid or uid) and keeps
     * the stored CloudListItem, because a delete must send that existing item back. Concurrent
     * maps are used since loadCache is marked for worker threads while the query methods read the
     * same maps.
     */
    private final Map<Long, CloudListItem> unfollowTopicCache;
    private final Map<Long, CloudListItem> unfollowGroupCache;
    private final Map<Long, CloudListItem> followPersonCache;
    /**
     * Maps a request sequence number to the id it concerns; an entry is added only when a send
     * returns a positive sequence number, and is removed when its reply arrives.
     */
    private final Map<Integer, Long> pendingRequests;

    private Drawable followStarDrawable;
    private Drawable followStarGreyDrawable;

    /**
     * The channel is a shared singleton; registering under TAG routes its list replies to
     * onListResponse.
     */
    private FollowLogic() {
        listManager = CloudListProtocolChannel.getInstance();
        listManager.addListener(TAG, this);
        followPersonCache = new ConcurrentHashMap<>();
        unfollowGroupCache = new ConcurrentHashMap<>();
        unfollowTopicCache = new ConcurrentHashMap<>();
        pendingRequests = new ConcurrentHashMap<>();
    }

    public static FollowLogic getInstance() {
        if (instance == null) {
            synchronized (FollowLogic.class) {
                if (instance == null) {
                    instance = new FollowLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Only requests a sync of all three lists; the caches change later, when each ListSyncResponse
     * reaches refreshCache.
     */
    public void clearLists() {
        listManager.sendListSync(ListType.FOLLOW_PERSON.getType());
        listManager.sendListSync(ListType.UN_FOLLOW_GROUP.getType());
        listManager.sendListSync(ListType.UN_FOLLOW_TOPIC.getType());
    }

    /**
     * Turns following off. For a person, the cached item is deleted from the follow list. For a
     * group or topic, a new item is appended to the matching unfollow list. Every send passes 5 *
     * 1000 as the timeout argument.
     */
    public void submitListChange(ListType type, long code) {
        List<CloudListItem> items = new ArrayList<>();
        int seq = 0;
        CloudListItem item;
        boolean success = true;
        switch (type) {
            case FOLLOW_PERSON:
                // The delete must carry the cached item, so a uid not in the cache sets success to
                // false and nothing is sent.
                item = followPersonCache.get(code);
                if (item != null) {
                    items.add(item);
                    seq = listManager.sendListItemDeleteWithCallback(type.getType(), items, this,
                            5 * 1000);
                } else {
                    success = false;
                }
                break;
            case UN_FOLLOW_GROUP:
                // New items use the id as unique id and {"gid": id} as data, the key loadCache
                // reads back; id 123 gives {"gid":123}.
                item = new CloudListItem();
                item.setUniqueId(String.valueOf(code));
                JSONObject obj = new JSONObject();
                obj.put("gid", code);
                item.setData(obj.toString());
                items.add(item);
                seq = listManager.sendListAppendWithCallback(type.getType(), items, this, 5 * 1000);
                break;
            case UN_FOLLOW_TOPIC:
                item = new CloudListItem();
                item.setUniqueId(String.valueOf(code));
                JSONObject obj1 = new JSONObject();
                obj1.put("tid", code);
                item.setData(obj1.toString());
                items.add(item);
                seq = listManager.sendListAppendWithCallback(type.getType(), items, this, 5 * 1000);
                break;
            default:
                success = false;
                break;
        }
        // A non-positive seq is not recorded, so onListResponse would drop any reply carrying it.
        if (success && seq > 0) {
            pendingRequests.put(seq, code);
        }
    }

    /**
     * Mirror of submitListChange that turns following back on. Cached group or topic items are
     * deleted from the unfollow lists, and a new {"uid": id} item is appended to the follow list.
     */
    public void cancelListChange(ListType type, long code) {
        List<CloudListItem> items = new ArrayList<>();
        int seq = 0;
        boolean success = true;
        CloudListItem item;
        switch (type) {
            case UN_FOLLOW_GROUP:
                item = unfollowGroupCache.get(code);
                if (item != null) {
                    items.add(item);
                    seq = listManager.sendListItemDeleteWithCallback(type.getType(), items, this,
                            5 * 1000);
                } else {
                    success = false;
                }
                break;
            case UN_FOLLOW_TOPIC:
                item = unfollowTopicCache.get(code);
                if (item != null) {
                    items.add(item);
                    seq = listManager.sendListItemDeleteWithCallback(type.getType(), items, this,
                            5 * 1000);
                } else {
                    success = false;
                }
                break;
            case FOLLOW_PERSON:
                item = new CloudListItem();
                item.setUniqueId(String.valueOf(code));
                JSONObject obj = new JSONObject();
                obj.put("uid", code);
                item.setData(obj.toString());
                items.add(item);
                seq = listManager.sendListAppendWithCallback(type.getType(), items, this, 5 * 1000);
                break;
            default:
                success = false;
                break;
        }
        if (success && seq > 0) {
            pendingRequests.put(seq, code);
        }
    }

    @Override
    public void onListResponse(BaseResponse response) {
        // Only the three follow-related lists are handled; replies for other list types are
        // ignored here.
        if (!(response instanceof ListResponse)) {
            return;
        }
        ListResponse resp = (ListResponse) response;
        if (!resp.listType.equals(ListType.UN_FOLLOW_GROUP.getType())
                && !resp.listType.equals(ListType.UN_FOLLOW_TOPIC.getType())
                && !resp.listType.equals(ListType.FOLLOW_PERSON.getType())) {
            return;
        }
        LogUtil.d(TAG, resp.listType + "#" + resp.statusCode + "#"
                + resp.getClass().getSimpleName() + "\n" + response.toString());
        if (response instanceof ListSyncResponse) {
            // A sync reporting more pages is skipped, and the cache is rebuilt once the final page
            // arrives; success tells loadCache whether to replace a non-empty cache.
            if (resp.statusCode != StatusCode.USER_LIST_RESULT_EXIST_MORE) {
                boolean success = resp.statusCode == StatusCode.USER_LIST_RESULT_SUCCESS;
                refreshCache(success, resp.listType);
            }
        } else if (response instanceof ListItemDeleteResponse) {
            // remove both looks up and clears the pending entry, so a second reply with the same
            // seq finds null and is dropped.
            Long code = pendingRequests.remove(resp.seq);
            if (code == null || code <= 0) {
                return;
            }
            if (resp.statusCode == StatusCode.USER_LIST_RESULT_SUCCESS) {

                if (ListType.FOLLOW_PERSON.getType().equals(resp.listType)) {
                    followPersonCache.remove(code);
                } else if (ListType.UN_FOLLOW_GROUP.getType().equals(resp.listType)) {
                    unfollowGroupCache.remove(code);
                } else if (ListType.UN_FOLLOW_TOPIC.getType().equals(resp.listType)) {
                    unfollowTopicCache.remove(code);
                }
                notifyStatus(resp.listType, code, 0);
                // reportSetFollow receives true for deletes and false for appends.
                BusinessReport.reportSetFollow(resp.listType, code, true);
            } else {
                notifyStatus(resp.listType, code, -1);
            }
        } else if (response instanceof ListAppendResponse) {
            Long code = pendingRequests.remove(resp.seq);
            if (code != null && code > 0) {
                switch (resp.statusCode) {
                    case USER_LIST_RESULT_SUCCESS:
                        // The appended item is read back from local storage by list type and id.
                        // If it is not found, the cache is unchanged and no status event is sent,
                        // though the report is still made.
                        CloudListItem item = CloudStorageDBUtil.getInstance()
                                .querySingle("list_type=? and _id=?", new String[]{resp.listType,
                                        String.valueOf(code)});
                        if (item != null) {
                            if (ListType.FOLLOW_PERSON.getType().equals(resp.listType)) {
                                followPersonCache.put(code, item);
                            } else if (ListType.UN_FOLLOW_GROUP.getType().equals(resp.listType)) {
                                unfollowGroupCache.put(code, item);
                            } else if (ListType.UN_FOLLOW_TOPIC.getType().equals(resp.listType)) {
                                unfollowTopicCache.put(code, item);
                            }
                            notifyStatus(resp.listType, code, 0);
                        }
                        BusinessReport.reportSetFollow(resp.listType, code, false);
                        break;
                    case USER_LIST_RESULT_ITEM_TOO_MORE:
                        notifyStatus(resp.listType, code, -2);
                        break;
                    default:
                        notifyStatus(resp.listType, code, -1);
                        break;
                }
            }
        } else if (response instanceof ListChangeNotifyResponse) {
            ListChangeNotifyResponse resp1 = (ListChangeNotifyResponse) response;
            // A server change notice triggers a sync of that list, whose ListSyncResponse then
            // reloads the cache.
            listManager.sendListSync(resp1.listType);
        }
        LogUtil.d(TAG, "Cache Size change: " + followPersonCache.size() + ","
                + unfollowGroupCache.size() + "," + unfollowTopicCache.size());
    }

    /**
     * Picks the cache and JSON key matching the list type; any other type is ignored.
     */
    @WorkerThread
    private void refreshCache(boolean success, String listType) {
        if (ListType.FOLLOW_PERSON.getType().equals(listType)) {
            loadCache(success, listType, followPersonCache, "uid");
        } else if (ListType.UN_FOLLOW_GROUP.getType().equals(listType)) {
            loadCache(success, listType, unfollowGroupCache, "gid");
        } else if (ListType.UN_FOLLOW_TOPIC.getType().equals(listType)) {
            loadCache(success, listType, unfollowTopicCache, "tid");
        }
    }

    @WorkerThread
    private void loadCache(boolean success, String listType, Map<Long, CloudListItem> cache,
            String keyName) {
        // A failed sync leaves a non-empty cache as it was and sends no event; a successful sync,
        // or any sync into an empty cache, replaces it with every stored row of that list. A
        // failed sync over 3 cached entries leaves 3, while a successful sync with 2 stored rows
        // leaves exactly 2.
        if (success || cache.isEmpty()) {
            cache.clear();
            List<CloudListItem> items = CloudStorageDBUtil.getInstance().queryByListType(listType);
            if (items != null) {
                for (CloudListItem item : items) {
                    JSONObject obj = JSON.parseObject(item.getData());
                    // Rows whose data lacks the key are skipped; data {"uid":42} is stored under
                    // key 42.
                    if (obj.containsKey(keyName)) {
                        cache.put(obj.getLong(keyName), item);
                    }
                }
            }
            // Code 0 marks a whole-list reload rather than a change to one id.
            notifyStatus(listType, 0, 0);
        }
    }

    public boolean isFollowingPerson(long uid) {
        return followPersonCache.containsKey(uid);
    }

    /**
     * Groups and topics count as followed unless their id is in the unfollow cache, so an id never
     * seen reads as followed.
     */
    public boolean isGroupFollowed(long groupId) {
        return !unfollowGroupCache.containsKey(groupId);
    }

    public boolean isTopicFollowed(long topicId) {
        return !unfollowTopicCache.containsKey(topicId);
    }

    /**
     * Returns the cache's key-set view, which reflects later changes to the cache.
     */
    public Collection<Long> getFollowedPersonIds() {
        return followPersonCache.keySet();
    }

    /**
     * 已关注的人员列表，按拼音排序
     */
    @WorkerThread
    public List<Friend> getFollowedPersons() {
        List<Friend> result = new ArrayList<>();
        final List<Long> unknownUids = new ArrayList<>();
        long imid;
        Friend target;
        // Only contacts ContactManager already knows are added; the rest are fetched in the
        // background and are missing from this result.
        for (Long uid : getFollowedPersonIds()) {
            imid = uid;
            target = ContactManager.getInstance().getFriend(imid);
            if (target != null) {
                result.add(target);
            } else {
                unknownUids.add(imid);
            }
        }
        if (!unknownUids.isEmpty()) {
            ContactLogic.getInstance().queryLuckyMoneyUsers(new FriendCallback() {

                @Override
                public void onResponse(Friend entity) {
                    // When the fetch responds, a FOLLOW_PERSON event with code 0 is posted so the
                    // UI can ask again and pick up the newly known contacts.
                    notifyStatus(ListType.FOLLOW_PERSON.getType(), 0, 0);
                }
            }, unknownUids);
        }
        // Orders the list by the pinyin form of each display name.
        Collections.sort(result, new Comparator<Object>() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFriends((Friend) lhs, (Friend) rhs);
            }

            public int compareFriends(Friend lhs, Friend rhs) {
                return (UtilPinyin.toPinyin(lhs.getDisplayName()))
                        .compareTo(UtilPinyin.toPinyin(
                                        rhs.getDisplayName()));
            }
        });
        return result;
    }

    void notifyStatus(String listType, long code, int status) {
        if (ListType.FOLLOW_PERSON.getType().equals(listType)) {
            UIEvent.getInstance().sendLongWithArg(10496, code,
                    status);
        } else if (ListType.UN_FOLLOW_GROUP.getType().equals(listType)) {
            UIEvent.getInstance().sendLongWithArg(10497, code,
                    status);
        } else if (ListType.UN_FOLLOW_TOPIC.getType().equals(listType)) {
            UIEvent.getInstance().sendLongWithArg(10498, code,
                    status);
        }
    }

    /**
     * Loaded once, with bounds set to the intrinsic size as setCompoundDrawables requires; later
     * calls return the same object whatever Context is passed.
     */
    public Drawable getFollowStarDrawable(Context context) {
        if (followStarDrawable == null) {
            followStarDrawable = context.getResources().getDrawable(R.drawable.ic_follow_star);
            followStarDrawable.setBounds(0, 0, followStarDrawable.getIntrinsicWidth(),
                    followStarDrawable.getIntrinsicHeight());
        }
        return followStarDrawable;
    }

    public Drawable getFollowStarGreyDrawable(Context context) {
        if (followStarGreyDrawable == null) {
            followStarGreyDrawable = context.getResources().getDrawable(
                    R.drawable.ic_follow_star_grey);
            followStarGreyDrawable.setBounds(0, 0, followStarGreyDrawable.getIntrinsicWidth(),
                    followStarGreyDrawable.getIntrinsicHeight());
        }
        return followStarGreyDrawable;
    }

    public boolean shouldShowFollowStar(MessageChat message) {
        boolean follow = false;
        if (message != null && !message.isSelfSent()) {
            if (TextUtils.isEmpty(message.getMsgKey())) {
                return false;
            }
            // 2: 群消息，6: 讨论组消息
            switch (message.getChatType()) {
                case 2:
                    if (message.isAtMe() || message.isAtAll()) {
                        follow = true;
                    } else {
                        follow = isGroupFollowed(message.getGroupId());
                    }

                    break;
                case 6:
                    if (message.isAtMe() || message.isAtAll()) {
                        follow = true;
                    } else {
                        follow = isTopicFollowed(message.getGroupId());
                    }
                    break;
            }
        }
        return follow;
    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        if (response instanceof QueryBothListResponse
                && command instanceof QueryBothListCommand) {
            int type = ((QueryBothListCommand) command).type;
            List<Long> data = ((QueryBothListResponse) response).getData();
            UIEvent.getInstance().sendObjectWithArg(10499, data, type);
        }
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
        if (command instanceof ListAppendRequest
                || command instanceof ListItemDeleteRequest) {
            CommonUtils.showToast(R.string.time_out);
        }
    }

    @Override
    public List<String> getKeys() {
        // Only QueryBothListCommand responses are routed to onResponse(BaseResponse,
        // ProtocolCommand).
        List<String> key = new ArrayList<String>();
        key.add(QueryBothListCommand.getCommandName());
        return key;
    }
}
