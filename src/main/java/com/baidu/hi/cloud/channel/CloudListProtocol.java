/*
 * Declares the list-sync operations a channel offers: a full sync of one list type, and append,
 * modify, delete and reorder requests on its items. Each send method returns an int. Listeners are
 * registered under a string key.
 */
package com.baidu.hi.cloud.channel;

import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.net.CommandReceiver;

import java.util.List;

/**
 * 通用列表数据同步模块
 */
public interface CloudListProtocol {
    // 请求同步列表
    int sendListSync(String listType);
    // 请求追加列表项
    int sendListAppend(String listType, List<CloudListItem> items);
    // 请求追加列表项, 并且带回调
    int sendListAppendWithCallback(String listType, List<CloudListItem> items, CommandReceiver responseListener, long timeout);
    // 请求修改列表
    int sendListItemModifyWithCallback(String listType, List<CloudListItem> items, CommandReceiver responseListener, long timeout);
    // 请求删除列表
    int sendListItemDelete(String listType, List<CloudListItem> items);
    /**
     * Same delete request as the one above, but it takes a receiver for the reply and a timeout
     * value.
     */
    int sendListItemDeleteWithCallback(String listType, List<CloudListItem> items, CommandReceiver responseListener, long timeout);
    // 请求改变序列
    int sendListSeqModify(String listType, String sequence);

    // 注册监听者
    void addListener(String key, CloudSyncListener listener);
}
