/*
 * Builds an outgoing text message. The text is XML-escaped, the message type is 55 for a receipt
 * and 2 otherwise, and the chat type picks the group, topic, simple or 1:1 builder. The class
 * overrides the verify-response accessors with its own field. createChatInformation builds the
 * summary for the same chat type.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.StringUtil;

/**
 * 文本消息
 */
public class TextMessageSender extends BaseMessage {

    private String message;

    /**
     * Stored and returned only through the two overrides below.
     */
    private VerifyResponse verifyResponse;

    @Override
    public VerifyResponse getVerifyResponse() {
        return verifyResponse;
    }

    @Override
    public void setVerifyResponse(VerifyResponse verifyResponse) {
        this.verifyResponse = verifyResponse;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public MessageChat createEntity() {
        MessageChat messageChat;
        int chatType = getChatType();
        long fromid = getSenderId();
        long toid = getReceiverId();

        int msgType;
        if (isReceipt()) {
            //回执
            msgType = 55;
        } else {
            //普通文本
            msgType = 2;
        }
        switch (chatType) {
            case 2:
                messageChat = MessageChat.createGroupTextMessage(fromid,
                        toid,
                        StringUtil.escapeXmlBasic(message),
                        4,
                        2,
                        0,
                        msgType,
                        0,
                        getReceiptValue(),
                        getExtraFlag());
                break;
            case 6:
                messageChat = MessageChat.createTopicMessage(fromid,
                        toid,
                        StringUtil.escapeXmlBasic(message),
                        4,
                        6,
                        0,
                        msgType,
                        0,
                        getReceiptValue(),
                        getExtraFlag());
                break;
            // Type 7 uses the simple builder with a fixed type 2, so the receipt type, receipt
            // value and extra flag do not reach it.
            case 7:
                messageChat = MessageChat.createSimpleTextMessage(fromid,
                        toid,
                        StringUtil.escapeXmlBasic(message),
                        4,
                        7,
                        0,
                        2);
                break;
            // Every other chat type is built as a 1:1 text with chat type 1, keeping the receipt
            // type and flags.
            default:
                messageChat = MessageChat.createTextMessage(fromid,
                        toid,
                        StringUtil.escapeXmlBasic(message),
                        4,
                        1,
                        0,
                        msgType,
                        getReceiptValue(),
                        getExtraFlag());
                break;
        }

        //@发送标记
        if (isNeedResend()) {
            messageChat.setGroupAt2(true);
        }

        return messageChat;
    }

    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long cid) {
        ChatInformation info;
        long uid = getSenderId();
        int chatType = getChatType();
        switch (chatType) {
            case 2:
                info = MessageLogic.buildGroupChatInformation(uid, cid, messageChat);
                break;
            // Type 7 has its own case but uses the same builder as the default.
            case 7:
                info = MessageLogic.buildChatInformation(uid, cid, messageChat);
                break;
            case 6:
                info = MessageLogic.buildTopicChatInformation(uid, cid, messageChat);
                break;
            default:
                info = MessageLogic.buildChatInformation(uid, cid, messageChat);
                break;
        }
        return info;
    }
}
