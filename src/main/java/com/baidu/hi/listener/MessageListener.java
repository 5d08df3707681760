package com.baidu.hi.listener;

import com.baidu.hi.entity.ChatInformation;

/**
 * 消息处理回调接口
 */
public interface MessageListener {
    void onMessage(ChatInformation chatInformation);

    /**
     * Reports a failure as a numeric code plus a description.
     */
    void onError(int errorCode, String desc);

    /**
     * Upload progress of an image: percent done and the key of the message being sent. Listeners
     * that show no progress ignore it.
     */
    default void onProgressChanged(int percent, String msgKey) {
    }
}
