package com.baidu.hi.cloud.channel;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * Told of every answer of the cloud list channel (list, sync, append, modify, delete, change
 * notices) for the list type it registered under.
 */
public interface CloudSyncListener {

    void onListResponse(BaseResponse response);
}
