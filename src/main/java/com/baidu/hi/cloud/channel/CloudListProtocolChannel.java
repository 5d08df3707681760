/*
 * Sends cloud list requests and handles their replies, keeping a local database copy of each list
 * type in step with the server. Each send method reads a per-type flag from user preferences,
 * builds a request, and records it in pendingCommands under the sequence number the network layer
 * returns. When the matching reply reaches onResponse, the recorded request is looked up and
 * removed by that number. The request supplies the item data or order that the reply needs, and
 * the database is then updated. Each successful reply saves the server's flag (and, for sync, a
 * timestamp) back to preferences for the next request. Every reply and change notice is forwarded
 * to all registered listeners.
 */
package com.baidu.hi.cloud.channel;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.cloud.command.error.ListAppendRequest;
import com.baidu.hi.cloud.command.error.ListItemDeleteRequest;
import com.baidu.hi.cloud.command.error.ListItemModifyRequest;
import com.baidu.hi.cloud.command.error.ListRequest;
import com.baidu.hi.cloud.command.error.ListSeqModifyRequest;
import com.baidu.hi.cloud.command.error.ListSyncRequest;
import com.baidu.hi.cloud.command.response.ListAppendResponse;
import com.baidu.hi.cloud.command.response.ListChangeNotifyResponse;
import com.baidu.hi.cloud.command.response.ListItemDeleteResponse;
import com.baidu.hi.cloud.command.response.ListItemModifyResponse;
import com.baidu.hi.cloud.command.response.ListSeqModifyResponse;
import com.baidu.hi.cloud.command.response.ListSyncResponse;
import com.baidu.hi.cloud.db.CloudStorageDBUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.PatternSyntaxException;

/**
 * 同步列表的数据同步模块
 */
public class CloudListProtocolChannel implements CloudListProtocol, CommandReceiver {
    private static final String TAG = "CloudListProtocolChannel";

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private static volatile CloudListProtocolChannel instance = null;

    /**
     * Static and shared by all callers; one listener is kept per key, and each one receives every
     * response.
     */
    private static final Map<String, CloudSyncListener> listeners = new ConcurrentHashMap<>();
    /**
     * Holds requests in flight, keyed by the seq from NetManager; onResponse removes an entry when
     * its reply arrives, so each entry is used at most once.
     */
    private final Map<Integer, ListRequest> pendingCommands = new Hashtable<>();

    private CloudListProtocolChannel() {

    }

    /**
     * Lazy singleton: the unlocked null check keeps the common path fast, and the second check
     * inside the lock stops two threads from each creating an instance.
     */
    public static CloudListProtocolChannel getInstance() {
        if(instance == null) {
            synchronized (CloudListProtocolChannel.class) {
                if(instance == null) {
                    instance = new CloudListProtocolChannel();
                }
            }
        }

        return instance;
    }

    // 要接收的指令以及返回该指令的key
    @Override
    public List<String> getKeys() {
        // The five request command keys plus the "user:list_change" push key, so this receiver
        // gets both replies to its own requests and server change notices.
        List<String> keys = new ArrayList<>();
        // 接收逻辑请求
        keys.add(ListSyncRequest.getCommandKey());
        keys.add(ListAppendRequest.getCommandKey());
        keys.add(ListItemModifyRequest.getCommandKey());
        keys.add(ListItemDeleteRequest.getCommandKey());
        keys.add(ListSeqModifyRequest.getCommandKey());
        // 接收变化通知
        keys.add("user:list_change");
        return keys;
    }

    // 指令超时
    @Override
    public void onTimeout(ProtocolCommand command) {

    }

    /**
     * Dispatches on command name and type: "A" replies to the five request kinds and "N"
     * list_change notices. Any other combination is ignored after its pending entry has been
     * removed.
     */
    @Override
    public void onResponse(BaseResponse baseResponse, ProtocolCommand command) {
        // Replies whose super command is not "user" return before the pending table is touched, so
        // their entries stay recorded.
        if(!baseResponse.superCommand.equals("user")) return;
        ListRequest request = null;
        // The request is removed whether or not the reply succeeds, so a later reply with the same
        // seq finds nothing and request stays null.
        if (pendingCommands.containsKey(baseResponse.seq)) {
            request = pendingCommands.get(baseResponse.seq);
            pendingCommands.remove(baseResponse.seq);
        }

        // Both SUCCESS and EXIST_MORE count as success; EXIST_MORE also means the server holds
        // more data than this reply carried.
        if(baseResponse.command.equals("list_sync")
                && baseResponse.type.equals("A")) {
            ListSyncResponse response = (ListSyncResponse) baseResponse;
            if (response.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS
                    || response.statusCode == Command.StatusCode.USER_LIST_RESULT_EXIST_MORE) {
                handleListSync(response);
                notifyListeners(baseResponse);
                // 保存同步进度, 如果还有更多的数据, 则继续请求
                saveListTimestamp(response.listType, response.timestamp);
                saveListFlag(response.listType, response.localFlag);
                // The timestamp was saved on the line above, so this follow-up sync reads the new
                // value through getListTimestamp. This chains paging requests until a reply
                // arrives with plain SUCCESS.
                if(response.statusCode == Command.StatusCode.USER_LIST_RESULT_EXIST_MORE) {
                    sendListSync(response.listType);
                }
            } else {
                // Failed replies get their listType from the recorded request, or "-1" when none
                // matched, so listeners can tell which list failed.
                response.listType = (request != null) ? request.listType : "-1";
                LogUtil.e(TAG, "LIST_SYNC FAIL. " + baseResponse.code + "|" + response.statusCode);
                notifyListeners(baseResponse);
            }
        } else if(baseResponse.command.equals("list_append")
                && baseResponse.type.equals("A")) {
            ListAppendResponse response = (ListAppendResponse) baseResponse;
            if (response.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS
                    || response.statusCode == Command.StatusCode.USER_LIST_RESULT_EXIST_MORE) {
                // The recorded request goes in as well, because the stored item data is taken from
                // the request items.
                handleListAppend(request, response);
                // 通知UI
                notifyListeners(baseResponse);
                // The flag comes from the successful reply and is read back by getListFlag into
                // the next append, modify, delete or sequence request.
                saveListFlag(response.listType, response.localFlag);
            } else {
                response.listType = (request != null) ? request.listType : "-1";
                LogUtil.e(TAG, "LIST_APPEND FAIL. " + baseResponse.code + "|" + response.statusCode);
                notifyListeners(baseResponse);
            }
        } else if(baseResponse.command.equals("list_item_modify")
                && baseResponse.type.equals("A")) {
            ListItemModifyResponse response = (ListItemModifyResponse) baseResponse;
            if (response.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS
                    || response.statusCode == Command.StatusCode.USER_LIST_RESULT_EXIST_MORE) {
                // The stored rows are rewritten from the request's items, not from the reply.
                handleListItemModify(request, response);
                // 通知UI
                notifyListeners(baseResponse);
                saveListFlag(response.listType, response.localFlag);
            } else {
                response.listType = (request != null) ? request.listType : "-1";
                LogUtil.e(TAG, "LIST_ITEM_MODIFY FAIL. " + baseResponse.code + "|" + response.statusCode);
                notifyListeners(baseResponse);
            }
        } else if(baseResponse.command.equals("list_item_delete")
                && baseResponse.type.equals("A")) {
            ListItemDeleteResponse response = (ListItemDeleteResponse) baseResponse;
            if (response.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS
                    || response.statusCode == Command.StatusCode.USER_LIST_RESULT_EXIST_MORE) {
                // Deletion uses the items from the request; the reply's listType selects which
                // stored list they are removed from.
                handleListItemDelete(request, response);
                // 通知UI
                notifyListeners(baseResponse);
                saveListFlag(response.listType, response.localFlag);
            } else {
                response.listType = (request != null) ? request.listType : "-1";
                LogUtil.e(TAG, "LIST_ITEM_DELETE FAIL. " + baseResponse.code + "|" + response.statusCode);
                notifyListeners(baseResponse);
            }
        } else if(baseResponse.command.equals("list_seq_modify")
                && baseResponse.type.equals("A")) {
            ListSeqModifyResponse response = (ListSeqModifyResponse) baseResponse;
            if (response.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS
                    || response.statusCode == Command.StatusCode.USER_LIST_RESULT_EXIST_MORE) {
                // Positions are taken from the sequence string in the request.
                handleListSeqModify(request, response);
                // 通知UI
                notifyListeners(baseResponse);
                saveListFlag(response.listType, response.localFlag);
            } else {
                response.listType = (request != null) ? request.listType : "-1";
                LogUtil.e(TAG, "LIST_SEQ_MODIFY FAIL. " + baseResponse.code + "|" + response.statusCode);
                notifyListeners(baseResponse);
            }
        } else if(baseResponse.command.equals("list_change")
                && baseResponse.type.equals("N")) {
            // A change notice only logs and goes to listeners; it starts no sync and saves no
            // timestamp or flag.
            ListChangeNotifyResponse response = (ListChangeNotifyResponse) baseResponse;
            onListChangeNotify(response.listType);
            notifyListeners(baseResponse);
        }
    }

    // 将处理后的命令告诉上层UI
    private void notifyListeners(BaseResponse baseResponse) {
        // Every non-null listener receives the response whatever key it was added under, so each
        // listener must filter by listType itself.
        if(listeners == null || listeners.size() == 0) return;
        for (CloudSyncListener item : listeners.values()) {
            if(item != null) {
                item.onListResponse(baseResponse);
            }
        }
    }

    // 添加监听者
    @Override
    public void addListener(String listType, CloudSyncListener listener) {
        // Putting a second listener under the same key replaces the first one.
        listeners.put(listType, listener);
    }

    /**
     * Sends the saved timestamp for this list type: "0" before any sync, or null when the type
     * cannot be parsed. The request is recorded under the returned seq even though this method
     * does no validation.
     */
    @Override
    public int sendListSync(String listType) {
        String lastSyncTime = getListTimestamp(listType);
        LogUtil.d(TAG, "sendListSync:" + listType + "|" + lastSyncTime);
        ListSyncRequest command = new ListSyncRequest(listType, lastSyncTime);
        int seq = NetManager.getInstance().sendCommand(command);
        pendingCommands.put(seq, command);
        return seq;
    }

    @Override
    public int sendListAppend(String listType, List<CloudListItem> items) {
        // -1 is returned when nothing was sent, here because items is null or empty.
        int seq = -1;
        if(items != null && items.size() != 0) {
            String localFlag = getListFlag(listType);
            LogUtil.d(TAG, "sendListAppend:" + listType + "|" + localFlag);
            ListAppendRequest command = new ListAppendRequest(listType, localFlag, items);
            seq = NetManager.getInstance().sendCommand(command);
            pendingCommands.put(seq, command);
        } else
            LogUtil.w(TAG, "list append data is null.");
        return seq;
    }

    @Override
    public int sendListAppendWithCallback(String listType, List<CloudListItem> items, CommandReceiver responseListener, long timeout) {
        int seq = -1;
        if(items != null && items.size() != 0) {
            String localFlag = getListFlag(listType);
            LogUtil.d(TAG, "sendListAppend:" + listType + "|" + localFlag);
            ListAppendRequest command = new ListAppendRequest(listType, localFlag, items);
            command.setTimeout(timeout);
            // The command goes through dispatchCommand with the caller's receiver, and its timeout
            // is set first; it is still recorded in pendingCommands under the returned seq.
            seq = NetManager.getInstance().dispatchCommand(command, responseListener);
            pendingCommands.put(seq, command);
        } else
            LogUtil.w(TAG, "list append data is null.");
        return seq;
    }

    public int sendListItemModify(String listType, List<CloudListItem> items) {
        int seq = -1;
        if(items != null && items.size() != 0) {
            String localFlag = getListFlag(listType);
            LogUtil.d(TAG, "sendListItemModify:" + listType + "|" + localFlag);
            ListItemModifyRequest command = new ListItemModifyRequest(listType, localFlag, items);
            seq = NetManager.getInstance().sendCommand(command);
            pendingCommands.put(seq, command);
        } else
            LogUtil.w(TAG, "list modify data is null.");
        return seq;
    }

    @Override
    public int sendListItemModifyWithCallback(String listType, List<CloudListItem> items, CommandReceiver responseListener, long timeout) {
        int seq = -1;
        if(items != null && items.size() != 0) {
            String localFlag = getListFlag(listType);
            LogUtil.d(TAG, "sendListItemModify:" + listType + "|" + localFlag);
            ListItemModifyRequest command = new ListItemModifyRequest(listType, localFlag, items);
            command.setTimeout(timeout);
            seq = NetManager.getInstance().dispatchCommand(command, responseListener);
            pendingCommands.put(seq, command);
        } else
            LogUtil.w(TAG, "list modify data is null.");
        return seq;
    }

    @Override
    public int sendListItemDelete(String listType, List<CloudListItem> items) {
        int seq = -1;
        if(items != null && items.size() != 0) {
            String localFlag = getListFlag(listType);
            LogUtil.d(TAG, "sendListItemDelete:" + listType + "|" + localFlag);
            ListItemDeleteRequest command = new ListItemDeleteRequest(listType, localFlag, items);
            seq = NetManager.getInstance().sendCommand(command);
            pendingCommands.put(seq, command);
        } else {
            LogUtil.w(TAG, "list delete data is null.");
        }
        return seq;
    }

    @Override
    public int sendListItemDeleteWithCallback(String listType, List<CloudListItem> items, CommandReceiver responseListener, long timeout) {
        int seq = -1;
        if(items != null && items.size() != 0) {
            String localFlag = getListFlag(listType);
            LogUtil.d(TAG, "sendListItemDelete:" + listType + "|" + localFlag);
            ListItemDeleteRequest command = new ListItemDeleteRequest(listType, localFlag, items);
            command.setTimeout(timeout);
            seq = NetManager.getInstance().dispatchCommand(command, responseListener);
            pendingCommands.put(seq, command);
        } else {
            LogUtil.w(TAG, "list delete data is null.");
        }
        return seq;
    }

    @Override
    public int sendListSeqModify(String listType, String sequence) {
        int seq = -1;
        // TextUtils.isEmpty is true for both null and "", so neither sends a request, and the
        // method returns -1.
        if(TextUtils.isEmpty(sequence)) {
            LogUtil.w(TAG, "list seq data is null.");
        } else {
            String localFlag = getListFlag(listType);
            LogUtil.d(TAG, "sendListSeqModify:" + listType + "|" + localFlag);
            ListSeqModifyRequest command = new ListSeqModifyRequest(listType, localFlag, sequence);
            seq = NetManager.getInstance().sendCommand(command);
            pendingCommands.put(seq, command);
        }
        return seq;
    }

    /**
     * The preference key is built from the parsed ListType's name, so a listType string that does
     * not parse saves nothing.
     */
    private void saveListTimestamp(String listType, String timestamp) {
        Command.ListType type = Command.ListType.parse(listType);
        if(type != null)
            PreferenceUtil.putUserString("CLOUD_LIST_TIMESTAMP_" + type.name(), timestamp);
    }

    /**
     * Returns "0" when no timestamp has been saved yet, and null when the type cannot be parsed.
     */
    private String getListTimestamp(String listType) {
        Command.ListType type = Command.ListType.parse(listType);
        return (type != null) ? PreferenceUtil.getUserString("CLOUD_LIST_TIMESTAMP_" + type.name(), "0") : null;
    }

    private void saveListFlag(String listType, String flag) {
        Command.ListType type = Command.ListType.parse(listType);
        if(type != null)
            PreferenceUtil.putUserString("CLOUD_LIST_FLAG_" + type.name(), flag);
    }

    /**
     * Same rule as the timestamp: "0" when nothing has been saved, null for a type that does not
     * parse.
     */
    private String getListFlag(String listType) {
        Command.ListType type = Command.ListType.parse(listType);
        return (type != null) ? PreferenceUtil.getUserString("CLOUD_LIST_FLAG_" + type.name(), "0") : null;
    }

    /**
     * Merges a sync reply into the database. With a sequence, the sequence decides which items
     * stay and in what order. Without one, the reply's items are upserted and keep the stored
     * status and position. An empty, non-null sequence with no items clears the list. Removed
     * items are reported in response.pendingItems.
     */
    private void handleListSync(ListSyncResponse response) {
        LogUtil.d(TAG, "receivedListSync");
        // 返回的数据
        String listType = response.listType;
        String sequence = response.sequence;
        List<CloudListItem> items = response.items;
        List<CloudListItem> itemsSorted = new ArrayList<>();
        if(!TextUtils.isEmpty(sequence)) {
            // Loads the stored items of this type keyed by cid, so they can be looked up and
            // removed as the sequence is walked.
            LongSparseArray<CloudListItem> mapCache = CloudStorageDBUtil.getInstance().queryMapByListType(listType);
            // 将顺序信息顺序解析出来
            String[] sequenceSplitted = null;
            try {
                sequenceSplitted = sequence.split(",");
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }
            if (sequenceSplitted != null) {
                // 合并增量数据到缓存
                if(items.size() > 0) {
                    // Reply items overwrite stored items with the same cid, so the server's
                    // version wins before the items are ordered.
                    for (CloudListItem item : items) {
                        mapCache.put(item.getCid(), item);
                    }
                }

                if (mapCache != null && mapCache.size() > 0) {
                    // 添加有序的Cloud List
                    for (String item : sequenceSplitted) {
                        // Each comma-separated element must parse as a long. Removing the cid as
                        // it is taken leaves only the items that the sequence does not mention.
                        long cid = Long.valueOf(item);
                        CloudListItem listItem = mapCache.get(cid);
                        mapCache.remove(cid);
                        if (listItem != null)
                            itemsSorted.add(listItem);
                    }
                }

                // 当MapCache中还有不在sequence中的CloudListItem时, 将其删除
                if (mapCache != null && mapCache.size() > 0) {
                    // Cids still in the map are absent from the sequence. They are deleted from
                    // the database and added to response.pendingItems, so listeners see which
                    // items were dropped.
                    List<CloudListItem> toDelete = new ArrayList<>();
                    for (int i = 0; i < mapCache.size(); i++) {
                        CloudListItem cloudListItem = mapCache.valueAt(i);
                        toDelete.add(cloudListItem);
                        response.pendingItems.add(cloudListItem);
                    }
                    if(toDelete.size() > 0) {
                        CloudStorageDBUtil.getInstance().deleteByListTypeAndCids(listType, toDelete);
                    }
                }

                // 根据其中的sequence将其中的SequenceOrder顺序设定好
                if(itemsSorted.size() > 0) {
                    // Position counts down from the sequence length. For "5,9,2", cid 5 gets 3,
                    // cid 9 gets 2 and cid 2 gets 1, so the first cid has the largest value.
                    for (int i = 0; i < sequenceSplitted.length; i++) {
                        long cid = Long.valueOf(sequenceSplitted[i]);
                        for (CloudListItem item : itemsSorted) {
                            if (item != null && item.getCid() == cid)
                                item.setPosition(sequenceSplitted.length - i);
                        }
                    }
                }
            }
        } else {
            // 没有sequence信息, 使用标准方式更新数据
            // 同步所有的数据到缓存数据库
            if(items.size() > 0) {
                // With no sequence, each reply item is upserted; status and position are copied
                // from the stored row of the same cid, if one exists.
                LongSparseArray<CloudListItem> mapCache = CloudStorageDBUtil.getInstance().queryMapByListType(listType);
                for (CloudListItem item : items) {
                    CloudListItem currentItem = mapCache.get(item.getCid());
                    if(currentItem != null) {
                        item.setStatus(currentItem.getStatus());
                        item.setPosition(currentItem.getPosition());
                    }
                    itemsSorted.add(item);
                }
            } else if(sequence != null && sequence.isEmpty()) {
                // 当sequence为空的时候，为了清空之前的数据
                LongSparseArray<CloudListItem> mapCache = CloudStorageDBUtil.getInstance().queryMapByListType(listType);
                // Reached only when sequence is "" rather than null and no items came back. Every
                // stored item of the type is deleted first, and the old rows are kept in
                // pendingItems for listeners.
                CloudStorageDBUtil.getInstance().deleteAllByListType(listType);
                if(mapCache != null && mapCache.size() > 0) {
                    for (int i = 0; i < mapCache.size(); i++) {
                        response.pendingItems.add(mapCache.valueAt(i));
                    }
                }
            }
        }

        if(itemsSorted.size() > 0) {
            // Only the items from the ordered or merged list are written; rows deleted above are
            // not rewritten.
            CloudStorageDBUtil.getInstance().replaceAll(itemsSorted);
        }
    }

    /**
     * Writes appended items only when the recorded request is a ListAppendRequest. Reply items
     * with code 200 or 401 and a non-empty uniqueId are matched to request items by uniqueId,
     * ignoring case. Each match takes the request item's data before it is saved.
     */
    private void handleListAppend(ListRequest request, ListAppendResponse response) {
        LogUtil.d(TAG, "receivedListAppend");
        List<CloudListItem> items = response.items;
        // 用请求中的数据补全返回的列表项
        if(request instanceof ListAppendRequest) {
            List<CloudListItem> requestItems = ((ListAppendRequest) request).getItems();
            if(items.size() > 0 && requestItems != null && requestItems.size() > 0) {
                List<CloudListItem> saveItems = new ArrayList<>();
                for (CloudListItem itemAppended : items) {
                    if(itemAppended == null) continue;
                    // 只处理返回码为200或401的数据
                    if ((itemAppended.getCode() == 200
                            || itemAppended.getCode() == 401)
                            && !TextUtils.isEmpty(itemAppended.getUniqueId())) {
                        // If several request items share a uniqueId, the reply item is added once
                        // per match and ends up with the data of the last match.
                        for (CloudListItem item : requestItems) {
                            if (itemAppended.getUniqueId().equalsIgnoreCase(item.getUniqueId())) {
                                itemAppended.setData(item.getData());
                                saveItems.add(itemAppended);
                            }
                        }
                    }
                }
                // 进行保存
                if(saveItems.size() > 0)
                    CloudStorageDBUtil.getInstance().replaceAll(saveItems);
            }
        }
    }

    /**
     * Updates the database from the request's own items; the reply's content is not read here.
     */
    private void handleListItemModify(ListRequest request, ListItemModifyResponse response) {
        LogUtil.d(TAG, "receivedListModified");
        // 使用请求中的数据更新本地
        if(request instanceof ListItemModifyRequest) {
            List<CloudListItem> requestItems = ((ListItemModifyRequest) request).getItems();
            if(requestItems != null && requestItems.size() > 0)
                CloudStorageDBUtil.getInstance().updateData(requestItems);
        }

    }

    /**
     * Removes the request's items from the list type named in the reply; nothing happens when no
     * ListItemDeleteRequest was recorded.
     */
    private void handleListItemDelete(ListRequest request, ListItemDeleteResponse response) {
        LogUtil.d(TAG, "receivedListDeleted");
        // 返回的数据
        String listType = response.listType;

        // 删除请求中的列表项
        if(request instanceof ListItemDeleteRequest) {
            List<CloudListItem> requestItems = ((ListItemDeleteRequest) request).getItems();
            if(requestItems != null && requestItems.size() > 0)
                CloudStorageDBUtil.getInstance().deleteByListTypeAndCids(listType, requestItems);
        }
    }
    /**
     * Applies the sequence sent in the request to every stored item of the type, using the same
     * countdown as sync. For "4,7", cid 4 gets 2 and cid 7 gets 1. Stored items not named in the
     * sequence keep their old position.
     */
    private void handleListSeqModify(ListRequest request, ListSeqModifyResponse response) {
        LogUtil.d(TAG, "receivedListSeqChanged");
        // 返回的数据
        String listType = response.listType;

        // 使用请求中的sequence
        if(request instanceof ListSeqModifyRequest) {
            String sequence = ((ListSeqModifyRequest) request).getSequence();
            if(!TextUtils.isEmpty(sequence)) {
                // 根据其中的sequence将其中的SequenceOrder顺序设定好
                String[] sequenceSplitted = null;
                try {
                    sequenceSplitted = sequence.split(",");
                } catch (PatternSyntaxException e) {
                    e.printStackTrace();
                }
                if (sequenceSplitted != null) {
                    // 查询元数据并且替换
                    List<CloudListItem> currrentItems = CloudStorageDBUtil.getInstance().queryByListType(listType);
                    if(currrentItems.size() > 0) {
                        for (int i = 0; i < sequenceSplitted.length; i++) {
                            long cid = Long.valueOf(sequenceSplitted[i]);
                            for (CloudListItem item : currrentItems) {
                                if (item != null && item.getCid() == cid)
                                    item.setPosition(sequenceSplitted.length - i);
                            }
                        }
                        // All stored items of the type are written back, including those whose
                        // position did not change.
                        CloudStorageDBUtil.getInstance().replaceAll(currrentItems);
                    }
                }
            }
        }
    }

    /**
     * Only logs the list type; forwarding the notice to listeners is done in onResponse.
     */
    private void onListChangeNotify(String listType) {
        LogUtil.d(TAG, "receivedListChangeNotify: " + listType);
    }
}
