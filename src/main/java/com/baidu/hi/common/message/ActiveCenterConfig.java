package com.baidu.hi.common.message;

import com.baidu.hi.common.transaction.TransactionEventListener;

/**
 * The sender of one chat: receives the send requests (MsgSendExtra) that other screens post for
 * the chat currently open, by upload type: 1 a single image, 2 several images, 3 several files,
 * 4 a todo, 5 a video.
 */
public interface ActiveCenterConfig extends TransactionEventListener {
    long getChatId();

    int getChatType();

    void sendSingleImageMessage(MsgSendExtra event);

    void sendMultiImageMessage(MsgSendExtra event);

    void sendMultiFileMessage(MsgSendExtra event);

    void sendTodoMessage(MsgSendExtra event);

    void sendVideoMessage(MsgSendExtra event);
}
