/*
 * Receives message lists for the chat screen: messages to delete, messages received in this chat,
 * messages received for another chat by type and id, and sent messages.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.entity.ChatInformation;

import java.util.List;

/**
 * The chat screen's side of MsgReceiveProcessor: shows received and sent messages.
 */
public interface AudioRecordListener {
    void showAndReceiveNeedDeleteMsg(List<ChatInformation> list);

    void showAndReceiveChatInformationList(List<ChatInformation> list);

    void showAndReceiveOtherChatInformationList(boolean isCircleGroup, List<ChatInformation> list,
                                                int msgType, long sid);

    void showAndSendChatInformationList(List<ChatInformation> list);
}
