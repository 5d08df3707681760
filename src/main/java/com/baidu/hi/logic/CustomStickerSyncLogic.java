/*
 * Keeps the local custom-sticker table in step with a cloud sticker list. It registers itself as a
 * listener on the list protocol channel, sends sync, append, delete and reorder requests, and runs
 * file uploads and downloads through the transfer service, which reports back through
 * onStatusChange. List responses arrive in onListResponse and are routed by response type. Append,
 * delete and sort callbacks are stored under the request id that the send call returned, so the
 * later response can find its caller. A status number on each sticker drives the flow: stickers at
 * 0 are uploaded, those at 2 are appended to the cloud list in batches, those at 1 are downloaded,
 * and a sticker reaches 3 once it is appended or downloaded. A sync response merges server
 * additions and deletions into the database and then, on Wi-Fi only, starts batch download and
 * batch upload; the end of all batch uploads starts batch append, and a new sync runs once every
 * append batch is answered.
 */
package com.baidu.hi.logic;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.cloud.channel.CloudListProtocol;
import com.baidu.hi.cloud.channel.CloudListProtocolChannel;
import com.baidu.hi.cloud.channel.CloudSyncListener;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.cloud.command.response.ListAppendResponse;
import com.baidu.hi.cloud.command.response.ListChangeNotifyResponse;
import com.baidu.hi.cloud.command.response.ListItemDeleteResponse;
import com.baidu.hi.cloud.command.response.ListItemModifyResponse;
import com.baidu.hi.cloud.command.response.ListResponse;
import com.baidu.hi.cloud.command.response.ListSeqModifyResponse;
import com.baidu.hi.cloud.command.response.ListSyncResponse;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.cloud.model.CloudTransferTask;
import com.baidu.hi.cloud.transfer.CloudTransferListener;
import com.baidu.hi.cloud.transfer.CloudTransferManager;
import com.baidu.hi.cloud.transfer.CloudTransferService;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.EmotionDBUtil;
import com.baidu.hi.entity.CustomEmotion;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

/**
 * 自定义表情云端同步业务Logic
 */
public class CustomStickerSyncLogic implements CloudTransferListener,
        CloudSyncListener {
    /**
     * Also used as the listener key when this object registers with the list channel in the
     * constructor.
     */
    private static final String TAG = "CustomStickerSyncLogic";
    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to an
     * object whose constructor has not finished.
     */
    private static volatile CustomStickerSyncLogic instance;
    /**
     * 云服务端列表协议管理者
     */
    private final CloudListProtocol cloudListManager;
    /**
     * 云端传输协议管理者
     */
    private final CloudTransferService cloudTransferManager;
    /**
     * 自定义表情下载中Map
     */
    private final Map<String, ImageCallback> downloadingMap;
    /**
     * 自定义表情上传中md5List
     */
    private final List<String> uploadingMd5s;
    /**
     * 自定义表情上传成功待向服务端追加的请求seq集合
     */
    private final List<Integer> appendingIds;
    /**
     * key: 自定义表情md5
     */
    private final Map<String, ExpressionLogic.CustomFaceCallback> appendCallbacks;
    /**
     * key: append请求seq value: CustomEmotion
     */
    private final SparseArray<CustomEmotion> appendStickers;
    /**
     * 自定义表情重新排序所对应的callback集合
     */
    private final SparseArray<ExpressionLogic.CustomFaceCallback> sortCallbacks;
    /**
     * 自定义表情删除所对应的callback集合
     */
    private final SparseArray<ExpressionLogic.CustomFaceCallback> deleteCallbacks;

    /**
     * Private so that only getInstance creates it; building the singleton also subscribes it to
     * list responses.
     */
    private CustomStickerSyncLogic() {
        // The download map, the upload md5 list and the batch append id list are wrapped so that
        // each single call on them is synchronized; the callback maps and SparseArrays below are
        // plain collections.
        downloadingMap = Collections.synchronizedMap(new HashMap<String, ImageCallback>());
        uploadingMd5s = Collections.synchronizedList(new ArrayList<String>());
        appendingIds = Collections.synchronizedList(new ArrayList<Integer>());
        // appendCallbacks is keyed by md5 while appendStickers is keyed by request id; a
        // single-append response is resolved by going from request id to sticker, from sticker to
        // md5, and from md5 to callback.
        appendCallbacks = new HashMap<>();
        appendStickers = new SparseArray<>();
        sortCallbacks = new SparseArray<>();
        deleteCallbacks = new SparseArray<>();
        cloudListManager = CloudListProtocolChannel.getInstance();
        // Registration happens here, so every list response on the shared channel reaches
        // onListResponse; that method then filters by list type.
        cloudListManager.addListener(TAG, this);
        // Transfer tasks built by toCloudTransferTask set this object as their listener, so
        // transfer results come back through onStatusChange.
        cloudTransferManager = CloudTransferManager.getInstance();
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two threads from both constructing it.
     */
    public static CustomStickerSyncLogic getInstance() {
        if (instance == null) {
            synchronized (CustomStickerSyncLogic.class) {
                if (instance == null) {
                    instance = new CustomStickerSyncLogic();
                }
            }
        }
        return instance;
    }

    @Override
    public void onListResponse(BaseResponse bResponse) {
        // The cast comes before the null check; a null reference casts without error and then
        // returns here.
        ListResponse response = (ListResponse) bResponse;
        if (null == response) {
            return;
        }
        // The channel is shared by several list types, so responses for any other list type are
        // ignored.
        if (Command.ListType.STICKER.getType().equals(response.listType)) {
            LogUtil.d(TAG, "StickerSync::receivedMessage: " + response.command);
            // Each response subtype goes to its own handler; a response of some other subtype is
            // only logged.
            if (response instanceof ListSyncResponse) {
                handleListSync((ListSyncResponse) response);
            } else if (response instanceof ListAppendResponse) {
                handleListAppend((ListAppendResponse) bResponse);
            } else if (response instanceof ListItemModifyResponse) {
                handleListItemModified((ListItemModifyResponse) bResponse);
            } else if (response instanceof ListItemDeleteResponse) {
                handleListItemDeleted((ListItemDeleteResponse) bResponse);
            } else if (response instanceof ListSeqModifyResponse) {
                handleListSeqModified((ListSeqModifyResponse) bResponse);
            } else if (response instanceof ListChangeNotifyResponse) {
                handleListChanged((ListChangeNotifyResponse) bResponse);
            }
        }
    }

    /**
     * 处理云端自定义列表改变通知(如：多端登录)
     */
    private void handleListChanged(ListChangeNotifyResponse bResponse) {
        // The notice carries nothing used here beyond logging; the whole local list is rebuilt
        // from the sync response that the new request produces.
        LogUtil.d(TAG, "StickerSync::receivedListChangedNotify " + (null == bResponse ? "" : bResponse.localFlag));
        startListSync();
    }

    /**
     * 处理云端自定义列表排序后的响应
     */
    private void handleListSeqModified(ListSeqModifyResponse bResponse) {
        LogUtil.d(TAG, "StickerSync::receivedListSeqModified");
        // Only requests registered by sortCustomStickerToCloud are handled; a seq with no stored
        // callback is ignored. The entry is removed only when the stored callback is non-null.
        if (sortCallbacks.indexOfKey(bResponse.seq) >= 0) {
            ExpressionLogic.CustomFaceCallback callback = sortCallbacks.get(bResponse.seq);
            if (null != callback) {
                // On any non-success status the caller gets the raw status value, and
                // checkListFlagValidity starts a resync if the status is the invalid-flag code.
                if (bResponse.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(bResponse.statusCode.getValue());
                    checkListFlagValidity(bResponse);
                }
                sortCallbacks.remove(bResponse.seq);
            }
        }
    }

    /**
     * 处理云端自定义列表中删除后的响应
     */
    private void handleListItemDeleted(ListItemDeleteResponse bResponse) {
        LogUtil.d(TAG, "StickerSync::receivedListItemDeleted");
        if (deleteCallbacks.indexOfKey(bResponse.seq) >= 0) {
            ExpressionLogic.CustomFaceCallback callback = deleteCallbacks.get(bResponse.seq);
            if (null != callback) {
                // An invalid item id counts as success, so deleting an item that the server no
                // longer holds still reports success to the caller.
                if (bResponse.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS
                        || bResponse.statusCode
                        == Command.StatusCode.USER_LIST_RESULT_INVALID_ITEM_ID) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(bResponse.statusCode.getValue());
                    checkListFlagValidity(bResponse);
                }
                deleteCallbacks.remove(bResponse.seq);
            }
        }
    }

    /**
     * 处理云端自定义列表中修改了元素后的响应
     */
    private void handleListItemModified(ListItemModifyResponse bResponse) {
        // Item-modify responses are only logged; they do not change local data.
        LogUtil.d(TAG, "StickerSync::receivedListItemModified");
    }

    /**
     * 处理云端自定义列表中添加后的响应
     */
    private void handleListAppend(ListAppendResponse bResponse) {
        // Three paths: an empty item list with a failure status reports a single-append failure;
        // items whose seq is in appendingIds are a batch from batchAppendStickers; any other seq
        // found in appendStickers is a single append started by onTransferSuccess.
        LogUtil.d(TAG, "StickerSync::receivedListAppend");

        Integer seq = bResponse.seq;
        List<CloudListItem> items = bResponse.items;
        // An empty item list with a success status falls through both branches and changes
        // nothing.
        if (items.size() == 0) {
            if (bResponse.statusCode != Command.StatusCode.USER_LIST_RESULT_SUCCESS) {
                if (appendStickers.indexOfKey(bResponse.seq) >= 0) {
                    // The stored sticker supplies the md5 that keys the caller's callback; both
                    // the callback entry and the seq entry are dropped, so a second response with
                    // this seq is ignored.
                    CustomEmotion sticker = appendStickers.get(seq);
                    String key = sticker.getMd5();
                    ExpressionLogic.CustomFaceCallback callback = appendCallbacks.get(key);
                    if (null != callback) {
                        LogUtil.e(TAG, "StickerSync::list append fail. "
                                        + "response header code: " + bResponse.code
                        );
                        // 704 is the same code the single path below reports for a rejected item.
                        callback.onFailure(704);
                    }
                    appendCallbacks.remove(key);
                    appendStickers.remove(seq);
                }
                // Runs whether or not the seq belonged to a pending single append, so an
                // invalid-flag failure on a batch also starts a resync.
                checkListFlagValidity(bResponse);
            }
        } else {
            //同步append表情响应
            if (appendingIds.contains(seq)) {
                //有可能分多次,一次最多50个
                appendingIds.remove(seq);
                // Collects the accepted items of this batch as status-3 stickers carrying the cid
                // assigned by the server.
                List<CustomEmotion> customEmotions = new ArrayList<>();
                for (CloudListItem item : items) {
                    if (null == item) {
                        LogUtil.w(TAG, "StickerSync::1. the obj of list append response is null.");
                        continue;
                    }

                    String key = item.getUniqueId();
                    int code = item.getCode();
                    // Item codes 200 and 401 are both taken as accepted; any other code is only
                    // logged, and that sticker stays at status 2 in the database.
                    if (code == 200 || code == 401) {
                        customEmotions.add(toLocalSticker(item, 3));
                    } else {
                        LogUtil.e(TAG, "StickerSync::1. list append fail. " + key + " | " + code);
                    }
                }

                if (customEmotions.size() > 0) {
                    LogUtil.d(TAG, "StickerSync::received append batch update size: "
                            + customEmotions.size());
                    // Writes the cids and statuses in one call, rebuilds the in-memory sticker
                    // data, then sends UI event 458756 so views refresh.
                    EmotionDBUtil.getInstance().updateCidAndStatus(customEmotions);
                    ExpressionLogic.getInstance().buildCustomEmotionsData();
                    UIEvent.getInstance().send(458756);
                }

                // Batches are answered one by one; with 120 stickers, batchAppendStickers sends
                // batches of 50, 50 and 20, and only the response that removes the third id starts
                // the sync.
                if (appendingIds.size() == 0) {
                    /**所有的append均响应了cid，开始list同步吧**/
                    startListSync();
                }
            } else {
                /**单个自定义表情追加响应**/
                if (appendStickers.indexOfKey(bResponse.seq) >= 0) {
                    // The sticker object here is the one onTransferSuccess stored after its
                    // upload, already holding the fid and size.
                    CustomEmotion sticker = appendStickers.get(seq);
                    for (CloudListItem item : items) {
                        if (null == item) {
                            LogUtil.w(TAG, "StickerSync::2. the obj of list append response is null.");
                            continue;
                        }

                        String key = item.getUniqueId();
                        long cid = item.getCid();
                        ExpressionLogic.CustomFaceCallback callback
                                = appendCallbacks.get(key);
                        int code = item.getCode();
                        // On acceptance the sticker becomes status 3 with its server cid and is
                        // written with replaceOne; only a successful write rebuilds the data,
                        // calls onSuccess and refreshes the UI.
                        if (code == 200 || code == 401) {
                            sticker.setStatus(3);
                            sticker.setCid(cid);
                            EmotionDBUtil dbUtil = EmotionDBUtil.getInstance();
                            boolean updateResult = dbUtil.replaceOne(sticker);
                            // A failed database write maps to 706 and is reported without changing
                            // the in-memory data.
                            int errCode = updateResult ? 0 : 1000;
                            if (errCode == 0) {
                                ExpressionLogic.getInstance().buildCustomEmotionsData();

                                if (null != callback) {
                                    callback.onSuccess();
                                }
                                UIEvent.getInstance().send(458756);
                            } else {
                                if (null != callback) {
                                    callback.onFailure(706);
                                }
                            }

                        } else {
                            // On a rejected item the callback is removed right away, and continue
                            // skips the removal at the end of the loop body.
                            LogUtil.e(TAG, "StickerSync::2. list append fail. " + key + " | " + code);

                            /**处理失败**/
                            if (null != callback) {
                                callback.onFailure(704);
                                appendCallbacks.remove(key);
                            }
                            continue;
                        }
                        // Reached after both the success and the database-failure cases, so each
                        // accepted item's callback is used at most once.
                        appendCallbacks.remove(key);
                    }
                    // Removed after all items are processed, so the sticker stays reachable for
                    // every item of the same response.
                    appendStickers.remove(seq);
                }
            }

        }
    }

    /**
     * 处理云端自定义列表同步响应
     */
    private void handleListSync(ListSyncResponse bResponse) {
        // sequence is a comma-separated list of cids in cloud order, items are additions or
        // updates, and pendingItems are deletions keyed by unique id.
        String sequence = bResponse.sequence;
        List<CloudListItem> items = bResponse.items;
        List<CloudListItem> pendingItems = bResponse.pendingItems;

        //1.无变化
        if (TextUtils.isEmpty(sequence) && items.size() == 0 && pendingItems.size() == 0) {
            LogUtil.d(TAG, "StickerSync::receivedListSync no items changed.");
            if (NetworkUtil.isWifiConnected()) {
                batchDownloadStickers();
                batchUploadStickers();
            }
            return;
        }

        // Local stickers keyed by md5 form the merge base; entries later in this method overwrite,
        // remove or keep them.
        Map<String, CustomEmotion> stickers
                = EmotionDBUtil.getInstance().getDefaultEmotionsByMd5();
        LogUtil.d(TAG, "StickerSync::receivedListSync local size: " + stickers.size());

        //2.有新增
        if (items.size() > 0) {
            LogUtil.d(TAG, "StickerSync::receivedListSync new size: " + items.size());
            for (CloudListItem obj : items) {
                // Items with empty data have no url to download from and are skipped.
                if (null != obj && !TextUtils.isEmpty(obj.getData())) {
                    // A server item enters as status 1, to be downloaded, but keeps the local id,
                    // name and order when the md5 already exists. Example: a local sticker at
                    // status 3 with id 7 merged with a server item carrying cid 55 becomes id 7,
                    // status 3, cid 55, so it is not downloaded again.
                    CustomEmotion sticker = toLocalSticker(obj, 1);
                    CustomEmotion existSticker = stickers.get(sticker.getMd5());
                    if (null != existSticker) {
                        sticker.setId(existSticker.getId());
                        sticker.setName(existSticker.getName());
                        sticker.setOrder(existSticker.getOrder());
                        if (existSticker.getStatus() == 3) {
                            sticker.setStatus(3);
                        }
                    }
                    stickers.put(sticker.getMd5(), sticker);
                }
            }
        }

        //3.删除
        if (pendingItems.size() > 0) {
            LogUtil.d(TAG, "StickerSync::receivedListSync delete size: " + pendingItems.size());
            List<CustomEmotion> useless = new ArrayList<>();
            for (CloudListItem obj : pendingItems) {
                // Deletions remove the map entry by md5, so a deleted sticker is not saved back
                // below; only stickers that were actually present are deleted from the database.
                CustomEmotion sticker = stickers.remove(obj.getUniqueId());
                if (null != sticker) {
                    useless.add(sticker);
                }
            }
            if (useless.size() > 0) {
                // Deletion is limited to package 0, the package toLocalSticker assigns to custom
                // stickers.
                EmotionDBUtil.getInstance().deleteByMd5AndPackage(useless, 0);
            }
        }

        //4.合并
        List<CustomEmotion> customEmotions = new ArrayList<>();
        if (stickers.size() > 0) {
            Set<Map.Entry<String, CustomEmotion>> entrySet = stickers.entrySet();
            for (Map.Entry<String, CustomEmotion> entry : entrySet) {
                customEmotions.add(entry.getValue());
            }
        }

        LogUtil.d(TAG, "StickerSync::receivedListSync merge size: " + customEmotions.size());

        //5.按云端cid序列设置位置
        if (!TextUtils.isEmpty(sequence)) {
            // If splitting throws, divs stays null and no positions are changed.
            String[] divs = null;

            try {
                divs = sequence.split(",");
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }

            if (null != divs && customEmotions.size() > 0) {
                // Earlier cids get higher positions: for "30,10,20" the sticker with cid 30 gets
                // position 3, cid 10 gets 2 and cid 20 gets 1. Each part must parse as a long, and
                // stickers with cid 0, which are not yet in the cloud list, are never matched.
                int orderSequence = divs.length;
                for (int i = 0; i < divs.length; i++) {
                    long cid = Long.valueOf(divs[i]);
                    for (CustomEmotion sticker : customEmotions) {
                        if (null != sticker && sticker.getCid() != 0 && sticker.getCid() == cid) {
                            sticker.setPosition(orderSequence - i);
                        }
                    }
                }
            }
        }

        if (customEmotions.size() > 0) {
            // The database write, data rebuild and UI event come before the transfers, so the UI
            // shows the merged list before any downloads finish.
            EmotionDBUtil.getInstance().saveEmotions(customEmotions);
        }
        ExpressionLogic.getInstance().buildCustomEmotionsData();
        // Unlike the append path, this UI event carries the argument 1.
        UIEvent.getInstance().sendWithArg(458756, 1);

        // Downloads are for status-1 stickers from the merge and uploads for local status-0
        // stickers; neither runs off Wi-Fi.
        if (NetworkUtil.isWifiConnected()) {
            batchDownloadStickers();
            batchUploadStickers();
        }
    }

    /**
     * 转换成本地自定义表情对象
     *
     * @param obj    自定义表情实体
     * @param status 自定义表情状态
     */
    private CustomEmotion toLocalSticker(CloudListItem obj, int status) {
        // Fields not set here, such as id, name and order, are left at their defaults;
        // handleListSync copies them from a matching local sticker.
        String md5 = obj.getUniqueId();
        String url = obj.getData();
        int position = obj.getPosition();
        long cid = obj.getCid();
        CustomEmotion sticker = new CustomEmotion();
        sticker.setPackageId(0);
        sticker.setStatus(status);
        sticker.setMd5(md5);
        sticker.setPosition(position);
        sticker.setCid(cid);
        sticker.setUrl(url);
        return sticker;
    }

    /**
     * 转换成云端自定义表情列表对象
     *
     * @param sticker 自定义表情
     */
    private CloudListItem toCloudListItem(CustomEmotion sticker) {
        // No cid is set; an append item is identified by the md5 as unique id and carries the
        // uploaded url as data.
        CloudListItem target = new CloudListItem();
        target.setUniqueId(sticker.getMd5());
        target.setPosition(sticker.getPosition());
        target.setData(sticker.getUrl());
        return target;
    }

    /**
     * Only the invalid-flag status triggers a full resync; other failure codes are logged and left
     * to the caller's callback.
     */
    private void checkListFlagValidity(ListResponse response) {
        if (null != response) {
            LogUtil.d(TAG, "StickerSync::checkListFlagValidity code: " + response.statusCode);
            if (response.statusCode == Command.StatusCode.USER_LIST_RESULT_INVALID_FLAG) {
                LogUtil.e(TAG, "StickerSync::flag error.");
                startListSync();
            }
        }
    }

    //region 云列表接口

    /**
     * sync操作，从云端下拉自定义表情数据
     *
     * @return requestId sync请求所返回的id，类似seq，相应、请求对应校验
     */
    public int startListSync() {
        // The returned id is not stored; the sync response is handled in handleListSync whatever
        // its id.
        LogUtil.d(TAG, "StickerSync::startListSync");
        return cloudListManager.sendListSync(Command.ListType.STICKER.getType());
    }

    /**
     * append自定义表情到自定义表情云列表
     *
     * @return requestId append请求所返回的id，类似seq，响应、请求对应校验
     */
    private int appendToCloud(List<CloudListItem> list) {
        LogUtil.d(TAG, "StickerSync::append: " + list.size());
        // The returned id becomes the key in appendingIds for batches or in appendStickers for
        // single appends.
        return cloudListManager.sendListAppend(Command.ListType.STICKER.getType(), list);
    }

    /**
     * 从自定义表情云列表删除自定义表情
     *
     * @return requestId delete请求所返回的id，类似seq，响应、请求对应校验
     */
    private int deleteFromCloud(List<CloudListItem> list) {
        LogUtil.d(TAG, "StickerSync::delete: " + list.size());
        // Delete items carry only the cid, so the server identifies them by cid alone.
        return cloudListManager.sendListItemDelete(Command.ListType.STICKER.getType(), list);
    }

    /**
     * 对自定义云列表进行排序
     *
     * @return requestId 排序请求所返回的id，类似seq，响应、请求对应校验
     */
    private int sortCloudList(String sequence) {
        LogUtil.d(TAG, "StickerSync::sort: " + sequence);
        // The sequence is a comma-separated list of cids, as built by sortCustomStickerToCloud.
        return cloudListManager.sendListSeqModify(Command.ListType.STICKER.getType(), sequence);
    }
    //endregion


    //region 文件传输业务

    /**
     * 下载自定义表情
     *
     * @param list 自定义表情相关对象列表
     */
    private void downloadStickers(List<CloudTransferTask> list) {
        // Empty or null lists are logged and skipped, so no empty request reaches the transfer
        // service.
        if (null == list || list.size() == 0) {
            LogUtil.w(TAG, "StickerSync::download list is null.");
            return;
        }
        LogUtil.d(TAG, "StickerSync::download " + list.size());
        cloudTransferManager.startDownload(list);
    }

    /**
     * 上传自定义表情
     *
     * @param list 自定义表情相关对象列表
     */
    private void uploadStickers(List<CloudTransferTask> list) {
        // Same guard as for downloads.
        if (null == list || list.size() == 0) {
            LogUtil.w(TAG, "StickerSync::upload list is null.");
            return;
        }

        LogUtil.d(TAG, "StickerSync::upload " + list.size());
        cloudTransferManager.startUpload(list);
    }

    /**
     * Only stickers whose status is neither 0 nor 2 are sent, the statuses that handleListSync and
     * handleListAppend give to stickers holding a cloud cid. deleteFromCloud is called even if
     * none qualifies, and the callback is stored under its request id for handleListItemDeleted.
     */
    synchronized void deleteCustomStickerToCloud(List<CustomEmotion> emotions,
                                                 ExpressionLogic.CustomFaceCallback callback) {
        // emotions must be non-null, since its size is read before any check.
        LogUtil.d(TAG, "StickerSync::deleteCustomSickerToCloud: " + emotions.size());
        List<CloudListItem> list = new ArrayList<>();
        for (CustomEmotion emotion : emotions) {
            if (emotion.getStatus() != 0
                    && emotion.getStatus() != 2) {
                CloudListItem listItem = new CloudListItem();
                listItem.setCid(emotion.getCid());
                list.add(listItem);
            }
        }
        int requestId = deleteFromCloud(list);
        deleteCallbacks.put(requestId, callback);
    }

    synchronized void sortCustomStickerToCloud(List<CustomEmotion> newSequence,
                                               ExpressionLogic.CustomFaceCallback callback) {
        // The sequence is built one of two ways. With equal counts the new order's cids are joined
        // directly. Otherwise the new order's cids come first, followed by the old cids missing
        // from it; for old cids {1,2,3} and a new order of [3,1] the result is "3,1,2", and
        // several leftovers follow in HashSet order.
        List<CustomEmotion> oldSequence = EmotionDBUtil.getInstance().getDefaultEmotions();
        // A null list counts as zero entries, so a null new sequence against a non-empty table
        // takes the merge path.
        final int oldCount = null != oldSequence ? oldSequence.size() : 0;
        final int newCount = null != newSequence ? newSequence.size() : 0;
        LogUtil.d(TAG, "StickerSync::sortCustomSickerToCloud: " + newCount + "|" + oldCount);
        final StringBuilder builder = new StringBuilder();
        if (oldCount == newCount) {
            for (int i = 0; i < newCount; i++) {
                CustomEmotion sticker = newSequence.get(i);
                // Stickers at status 0 or 2 have no cloud cid yet, so they are left out of the
                // sequence.
                if (null != sticker && (sticker.getStatus() != 0)
                        && (sticker.getStatus() != 2)) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(sticker.getCid());
                }
            }
        } else {
            List<Long> mSequence = new ArrayList<>();
            Set<Long> fSequence = new HashSet<>();

            //1. 获取旧的CID序列
            for (int i = 0; i < oldCount; i++) {
                CustomEmotion sticker = oldSequence.get(i);
                if (null != sticker) {
                    if (sticker.getStatus() != 0
                            && sticker.getStatus() != 2) {
                        fSequence.add(sticker.getCid());
                    }
                }
            }

            //2. 减去新的CID序列
            for (int i = 0; i < newCount; i++) {
                CustomEmotion sticker = newSequence.get(i);
                if (null != sticker) {
                    if (sticker.getStatus() != 0
                            && sticker.getStatus() != 2) {
                        // Removing each new cid from the old set leaves exactly the cids that the
                        // new order dropped.
                        fSequence.remove(sticker.getCid());
                        mSequence.add(sticker.getCid());
                    }
                }
            }

            //3. mSequence add fSequence.
            if (fSequence.size() > 0) {
                mSequence.addAll(fSequence);
            }

            //4. mSequence输出inflate
            for (int i = 0; i < mSequence.size(); i++) {
                builder.append(mSequence.get(i));
                if (i < mSequence.size() - 1) {
                    builder.append(',');
                }
            }
        }

        String sequence = builder.toString();
        LogUtil.d(TAG, "StickerSync::sequence: " + sequence);
        // With no cloud stickers the sequence is empty, no request is sent and the callback is
        // never called.
        if (!TextUtils.isEmpty(sequence)) {
            int requestId = sortCloudList(builder.toString());
            sortCallbacks.put(requestId, callback);
        }
    }

    /**
     * 根据MD5下载自定义表情
     *
     * @param md5      自定义表情的md5
     * @param callback 自定义表情回调接口
     */
    public synchronized void downloadSticker(String md5, ImageCallback callback) {
        // Returns without calling the callback when md5 is empty, off Wi-Fi, already being
        // downloaded with a callback, unknown in the database, or missing a fid.
        if (TextUtils.isEmpty(md5)) {
            LogUtil.w(TAG, "StickerSync::download md5 is null.");
            return;
        }

        //只在WIFI下下载表情
        if (!NetworkUtil.isWifiConnected()) {
            return;
        }

        // A name such as "abc.gif" is cut to "abc" so it matches the md5 stored in the database.
        int index = md5.indexOf(".");
        if (index != -1) {
            md5 = md5.substring(0, index);
        }

        // Skips md5s already mapped to a waiting callback, so one image request does not start two
        // downloads.
        if (downloadingMap.get(md5) != null) {
            LogUtil.d(TAG, "StickerSync::duplicate downloading....");
            return;
        }

        CustomEmotion sticker = EmotionDBUtil.getInstance().getCustomStickerByMd5(md5);
        if (null == sticker) {
            LogUtil.e(TAG, "StickerSync::download query not found.");
            return;
        }

        // Without a fid the transfer service has nothing to fetch, so the download is not started.
        if (TextUtils.isEmpty(sticker.getFid())) {
            LogUtil.e(TAG, "StickerSync::download fid is null.");
            return;
        }


        CloudTransferTask task = toCloudTransferTask(sticker, 0);
        LogUtil.d(TAG, "StickerSync::download: " + md5);
        List<CloudTransferTask> list = new ArrayList<>();
        list.add(task);
        downloadStickers(list);
        // The callback is stored under the stripped md5; onTransferSuccess finds it by the sticker
        // md5 and hands it the decoded png.
        downloadingMap.put(md5, callback);
    }

    /**
     * 添加自定义表情到表情列表中，landing到云服务端
     *
     * @param emotion  待追加自定义表情
     * @param callback 自定义表情回调接口
     */
    synchronized void addCustomStickerToCloud(CustomEmotion emotion,
                                              final ExpressionLogic.CustomFaceCallback callback) {
        // Starts the single-sticker path: upload the file; onTransferSuccess then appends it to
        // the cloud list, and handleListAppend reports the result. Failures before upload report
        // 700 for a null sticker and 701 for a missing source file.
        LogUtil.d(TAG, "StickerSync::addCustomSickerToCloud");
        if (null == emotion) {
            // callback must be non-null, since it is called on every failure path.
            callback.onFailure(700);
            return;
        }
        emotion.setProgress(-1);
        final String key = emotion.getMd5();
        String md5_key = key + "." + emotion.getType();
        CloudTransferTask task = toCloudTransferTask(emotion, 1);
        if (null == task) {
            LogUtil.e(TAG, "StickerSync::append custom sticker fail "
                    + "because src file missing. " + md5_key);
            callback.onFailure(701);
            return;
        }

        List<CloudTransferTask> tasks = new ArrayList<>();
        tasks.add(task);
        // Registering the callback before the upload makes onTransferSuccess and onTransferFailure
        // take the single-sticker branch for this md5 rather than the batch one.
        appendCallbacks.put(key, callback);
        LogUtil.d(TAG, "StickerSync::append custom sticker "
                + "to upload queue: " + md5_key);

        if (tasks.size() > 0) {
            uploadStickers(tasks);
        }
    }

    /**
     * 批量下载云端表情(WIFI下执行)
     */
    private void batchDownloadStickers() {

        //wifi下首次执行时清理脏数据，并置标记
        if (NetworkUtil.isWifiConnected()) {
            // On Wi-Fi this calls updateStatusByPackage(3, 1) once per user and then sets the
            // preference flag, so later runs skip it.
            boolean hasClearLocalStickerFiles080 = PreferenceUtil
                    .getUserBoolean("clearDirtySticker_6_2_0_0", false);
            if (!hasClearLocalStickerFiles080) {
                EmotionDBUtil.getInstance().updateStatusByPackage(3, 1);
                PreferenceUtil.putUserBoolean("clearDirtySticker_6_2_0_0", true);
            }
        }

        LogUtil.d(TAG, "StickerSync::batchDownloadCloudSticker");
        // Status-1 stickers are the ones handleListSync took from the server and has not yet
        // downloaded.
        List<CustomEmotion> stickers = EmotionDBUtil.getInstance().getEmotionsByStatus(1);
        if (null != stickers && stickers.size() > 0) {
            LogUtil.d(TAG, "StickerSync::have some sticker need download: " + stickers.size());
            List<CloudTransferTask> array = new ArrayList<CloudTransferTask>();

            for (CustomEmotion sticker : stickers) {
                if (null != sticker) {
                    String key = sticker.getMd5();
                    if (TextUtils.isEmpty(key)) {
                        LogUtil.w(TAG, "StickerSync::2. download md5 is null.");
                        continue;
                    }

                    // Keys are cut at the first dot to match the keys that downloadSticker uses.
                    int index = key.indexOf(".");
                    if (index != -1) {
                        key = key.substring(0, index);
                    }

                    if (downloadingMap.get(key) != null) {
                        LogUtil.d(TAG, "StickerSync::2. duplicate downloading....");
                        continue;
                    }

                    if (TextUtils.isEmpty(sticker.getFid())) {
                        LogUtil.e(TAG, "StickerSync::2. download fid is null.");
                        continue;
                    }

                    CloudTransferTask task = toCloudTransferTask(sticker, 0);
                    LogUtil.d(TAG, "StickerSync::2. download: " + key);
                    array.add(task);
                    // A null value marks a batch download; onTransferSuccess then clears the entry
                    // without a callback.
                    downloadingMap.put(key, null);
                }
            }

            //只下载WIFI表情
            if (NetworkUtil.isWifiConnected()) {
                if (array.size() > 0) {
                    downloadStickers(array);
                }
            }
        } else {
            LogUtil.i(TAG, "StickerSync::all sticker downloaded.");
        }
    }

    /**
     * 批量上传本地表情到云端(WIFI下执行)
     */
    private void batchUploadStickers() {
        LogUtil.d(TAG, "StickerSync::batchUploadLocalSticker");
        // Status-0 stickers exist only locally and have not been uploaded yet.
        List<CustomEmotion> stickers = EmotionDBUtil.getInstance().getEmotionsByStatus(0);
        if (null != stickers && stickers.size() > 0) {
            LogUtil.d(TAG, "StickerSync::have some sticker need upload: " + stickers.size());
            // Clearing first restarts tracking for this batch; only md5s that actually get a task
            // are added, so a missing file cannot keep the list from emptying and starting batch
            // append.
            uploadingMd5s.clear();
            List<CloudTransferTask> array = new ArrayList<CloudTransferTask>();
            for (CustomEmotion sticker : stickers) {
                if (null != sticker) {
                    sticker.setProgress(0);
                    String key = sticker.getMd5();
                    String md5_key = key + "." + sticker.getType();
                    CloudTransferTask task = toCloudTransferTask(sticker, 1);
                    if (null == task) {
                        LogUtil.e(TAG, "StickerSync::upload file missing. " + md5_key);
                        continue;
                    }
                    array.add(task);
                    uploadingMd5s.add(key);
                    LogUtil.d(TAG, "StickerSync::join upload queue: " + md5_key);
                }
            }

            if (NetworkUtil.isWifiConnected()) {
                if (array.size() > 0) {
                    uploadStickers(array);
                }
            }
        } else {
            LogUtil.i(TAG, "StickerSync::all sticker synchronized.");
        }
    }

    /**
     * 把本地已经上传成功的表情添加到云端列表
     */
    private void batchAppendStickers() {
        LogUtil.d(TAG, "StickerSync::batchAppendLocalSticker");
        // Status-2 stickers have been uploaded and hold a fid but are not yet in the cloud list.
        List<CustomEmotion> stickers = EmotionDBUtil.getInstance().getEmotionsByStatus(2);
        if (null != stickers && stickers.size() > 0) {
            LogUtil.d(TAG, "StickerSync::have some sticker need append: " + stickers.size());
            List<CloudListItem> items = new ArrayList<>();
            for (CustomEmotion sticker : stickers) {
                if (null == sticker) {
                    LogUtil.e(TAG, "StickerSync::1.check code please.");
                    continue;
                }
                // A sticker without a fid has no uploaded file to point to, so it is not appended.
                if (TextUtils.isEmpty(sticker.getFid())) {
                    LogUtil.e(TAG, "StickerSync::2.check code please.");
                    continue;
                }
                items.add(toCloudListItem(sticker));
            }
            if (items.size() > 0) {
                //每批最多50个
                for (int start = 0; start < items.size(); start += 50) {
                    int end = start + 50 > items.size() ? items.size() : start + 50;
                    List<CloudListItem> newList = items.subList(start, end);
                    if (newList.size() > 0) {
                        int requestId = appendToCloud(newList);
                        // Recording each request id makes handleListAppend treat its response as a
                        // batch and start a sync once the last id is gone.
                        appendingIds.add(requestId);
                    }
                }
            }
        } else {
            LogUtil.e(TAG, "StickerSync::3.check code please.");
        }
    }

    /**
     * 转换CloudTransferTask对象
     *
     * @param emotion    待转换自定义表情对象
     * @param actionType 传输动作类型(1上传，0下载)
     * @return 返回传输对象，上传源文件不存在时为null
     */
    private CloudTransferTask toCloudTransferTask(CustomEmotion emotion, int actionType) {
        // Upload tasks need the local file gifDir + md5 + "." + type and return null when it is
        // absent; download tasks carry the fid, name, type, size and md5, with the gif directory
        // as the target path. Any other actionType returns an unconfigured task.
        CloudTransferTask task = new CloudTransferTask();
        String path = ExpressionHelper.gifDir;
        if (actionType == 1) {
            String filePath = path + emotion.getMd5() + "." + emotion.getType();
            if (!new File(filePath).exists()) {
                task = null;
            } else {
                task.setActionType(1);
                task.setObject(emotion);
                task.setFileCategory(8);
                task.setFilePath(filePath);
                task.setTransferListener(this);
            }
        } else if (actionType == 0) {
            task.setActionType(0);
            task.setObject(emotion);
            task.setFileName(emotion.getMd5());
            task.setFileType(emotion.getType());
            task.setFileSize(emotion.getSize());
            task.setMd5(emotion.getMd5());
            task.setFid(emotion.getFid());
            task.setFilePath(path);
            task.setTransferListener(this);
        }
        return task;
    }

    /**
     * 处理云端传输成功
     *
     * @param task 自定义表情云端传输对象
     */
    private void onTransferSuccess(CloudTransferTask task) {
        // Upload results take one of two branches: a single-sticker upload when a callback is
        // waiting in appendCallbacks, or a batch upload when the md5 is in uploadingMd5s; download
        // results create the png thumbnail and mark the sticker downloaded.
        final int actionType = task.getActionType();
        /**
         * 上传文件传输成功  or  下载文件成功
         **/
        CustomEmotion emotion = (CustomEmotion) task.getObject();
        String md5 = emotion.getMd5();
        if (actionType == 1) {
            String fid = task.getFid();
            // Checked before the batch list, so a sticker queued by both paths takes the single
            // path.
            if (appendCallbacks.containsKey(md5)) {
                if (!TextUtils.isEmpty(fid)) {
                    emotion.setFid(fid);
                    emotion.setSize(task.getFileSize());

                    List<CloudListItem> items = new ArrayList<>();
                    items.add(toCloudListItem(emotion));
                    int requestId = appendToCloud(items);
                    // The sticker is stored under the append request id so handleListAppend can
                    // find it, together with its callback, when the server answers.
                    appendStickers.put(requestId, emotion);
                } else {
                    // An upload that returns no fid cannot be appended, so the caller gets 702 and
                    // its callback is dropped.
                    appendCallbacks.get(md5).onFailure(702);
                    appendCallbacks.remove(md5);
                    LogUtil.e(TAG, "StickerSync::1.upload success but fid is null.");
                }
            } else if (uploadingMd5s.contains(md5)) {
                //批量上传全部结束后，append到云端表情列表
                if (TextUtils.isEmpty(fid)) {
                    LogUtil.e(TAG, "StickerSync::2.upload success but fid is null.");
                } else {
                    // Status 2 with fid and size is written to the database, so
                    // batchAppendStickers can find the sticker even after a restart.
                    emotion.setStatus(2);
                    emotion.setFid(fid);
                    emotion.setSize(task.getFileSize());
                    EmotionDBUtil.getInstance().updateFidSizeStatus(emotion);
                }

                // The md5 is removed even when no fid came back, so one bad upload does not stop
                // the batch from ever reaching its append step.
                uploadingMd5s.remove(md5);
                if (uploadingMd5s.size() == 0) {
                    batchAppendStickers();
                }
            }
        } else if (actionType == 0) {
            /**
             * 下载文件传输成功
             **/
            String fileName = task.getFileName();
            String fileNameAndType = fileName + "." + task.getFileType();
            // The task's file path is the target directory, so the downloaded file sits at
            // directory + name + "." + type.
            String srcPath = task.getFilePath() + fileNameAndType;
            File src = new File(srcPath);
            if (src.exists()) {
                ImageCompressedResult result = ExpressionLogic.getInstance().createThumbnail(
                        srcPath, fileName);
                LogUtil.d(TAG, "StickerSync::compress result: " + result.result + " path:"
                        + result.path + " md5: " + result.md5 + " size: " + result.size);
                // Any result other than 1 is a failed thumbnail; the downloading mark is cleared
                // so a later batch can retry.
                if (result.result != 1) {
                    LogUtil.e(TAG, "StickerSync::1. compress fail.");
                    downloadingMap.remove(md5);
                    return;
                }

                String directory = ExpressionHelper.defaultPngDir;
                String targetPng = fileName + ".png";
                String fPath = directory + targetPng;
                File dst = new File(fPath);
                // createThumbnail is expected to leave fileName + ".png" in the default png
                // directory; its absence also counts as failure.
                if (!dst.exists()) {
                    LogUtil.e(TAG, "StickerSync::2. compress fail.");
                    downloadingMap.remove(md5);
                } else {
                    //更新成功状态到数据库并回调
                    emotion.setStatus(3);
                    EmotionDBUtil.getInstance().updateFidSizeStatus(emotion);

                    if (downloadingMap.containsKey(md5)) {
                        ImageCallback callback = downloadingMap.get(md5);
                        if (null != callback) {
                            ImageResult imageResult = new ImageResult();
                            // The caller from downloadSticker gets the png decoded into a bitmap
                            // and marked as succeeded; the entry is removed after the call.
                            imageResult.setBitmap(BitmapFactory.decodeFile(fPath));
                            imageResult.setImageRequest(new ImageRequest(fileName + ".png",
                                    true, 10, 123456L));
                            imageResult.setSucceeded();
                            callback.onImageResponse(imageResult);
                            downloadingMap.remove(md5);
                        } else {
                            /**批量下载无回调**/
                            LogUtil.d(TAG, "StickerSync::batch download refresh cache & UI...");
                            downloadingMap.remove(md5);
                        }
                    }
                }
            } else {
                //下载成功后，文件丢失
                LogUtil.e(TAG, "StickerSync::the file of downloaded is missing.");
                // Clearing the mark lets a later sync or request try the download again.
                downloadingMap.remove(md5);
            }
        }
    }

    /**
     * 处理云端传输失败
     *
     * @param task 自定义表情云端传输对象
     */
    private void onTransferFailure(CloudTransferTask task) {
        // Mirrors onTransferSuccess: a single upload failure reports 703 and drops the callback, a
        // batch failure removes the md5, and a failed download clears its downloading mark.
        final int actionType = task.getActionType();
        CustomEmotion emotion = (CustomEmotion) task.getObject();
        String md5 = emotion.getMd5();
        if (actionType == 1) {
            if (appendCallbacks.containsKey(md5)) {
                appendCallbacks.get(md5).onFailure(703);
                appendCallbacks.remove(md5);
                LogUtil.e(TAG, "StickerSync::append sticker upload fail.");
            } else if (uploadingMd5s.contains(md5)) {
                // Status stays 0 in the database, so the next batch upload retries this sticker.
                uploadingMd5s.remove(md5);
                LogUtil.e(TAG, "StickerSync::upload sticker fail.");
                if (uploadingMd5s.size() == 0) {
                    // The last finished upload, failed or not, starts batch append for every
                    // sticker already at status 2.
                    batchAppendStickers();
                }
            }
        } else if (actionType == 0) {
            //传输失败，移除下载中标记
            if (downloadingMap.containsKey(md5)) {
                downloadingMap.remove(md5);
                LogUtil.e(TAG, "StickerSync::download sticker fail.");
            }
        }
    }

    //endregion


    @Override
    public void onStatusChange(TRANSACTION_CODE record, CloudTransferTask task) {
        // Entry point for every transfer task built by toCloudTransferTask; action types other
        // than 0 and 1 are only checked for logging.
        final int actionType = task.getActionType();
        if (actionType == 1) {
            LogUtil.d(TAG, "StickerSync::CloudUpload::onStatusChange: " + record
                    + " | " + task.toString());
        } else if (actionType == 0) {
            LogUtil.d(TAG, "StickerSync::CloudDownload::onStatusChange: " + record
                    + " | " + task.toString());
        }

        // Tasks whose object is not a CustomEmotion are only logged.
        if (!(task.getObject() instanceof CustomEmotion)) {
            return;
        }

        // ALREADY_EXIST is handled as success, so a file the server already holds still moves on
        // to the append or thumbnail step.
        if (record != TRANSACTION_CODE.SUCCESS
                && record != TRANSACTION_CODE.ALREADY_EXIST) {
            /**出现各种失败**/
            onTransferFailure(task);
        } else {
            onTransferSuccess(task);
        }
    }

    /**
     * Progress updates are ignored; only the final status reported through onStatusChange matters
     * here.
     */
    @Override
    public void onProgress(int progress, CloudTransferTask task) {

    }
}
