package com.baidu.hi.eapp.callback;

import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;

/**
 * Hears how files shared from the enterprise cloud are sent as chat messages.
 */
public interface MessageSendListener {

    /**
     * Upload progress of one file: total and complete in bytes, percent 0-100.
     */
    void onProgress(String taskId, int total, int complete, int percent);

    /**
     * The message of a shared file has been made.
     */
    void onResult(ChatInformation chatInformation, BoothCard boothCard);

    /**
     * The message has reached the chat.
     */
    void onMessage(int chatId, int chatType);
}
