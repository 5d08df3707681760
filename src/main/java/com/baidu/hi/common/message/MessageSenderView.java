/*
 * Defines what the presenter needs from a message sender: registering a send listener, binding the
 * current chat, sending single, verified, batched or stored messages, and releasing.
 * MessageSenderManager.getInstance() provides the implementation the presenter uses.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.message2.BaseMessage;

import java.util.List;

interface MessageSenderView {
    /**
     * 注册发送监听
     */
    void sendCustomMessage(MsgSendListener listener);

    /**
     * 发送消息
     */
    void sendUnitMessage(BaseMessage message);

    /**
     * 发送多个消息
     */
    void sendBatch(List<BaseMessage> messages);

    /**
     * 发送单个消息
     */
    void sendSingleUnit(BaseMessage message);

    /**
     * 发送并且存储
     */
    void sendAndStore(BaseMessage message);

    /**
     * 释放
     */
    void release();

    /**
     * 设置当前会话
     */
    void setChat(long chatId, int chatType);
}
