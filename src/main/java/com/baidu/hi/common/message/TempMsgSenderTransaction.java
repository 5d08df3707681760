/*
 * Sends one temp text message. getMessage() is cast to TextMessageSender. If the message needs a
 * file check and already holds a verify response, a MsgSendRequest is built from the sender id and
 * that response and run at once through MsgSendProcessor. Otherwise the inherited sendMessage path
 * is used. The steps sit between markSendStart and markSendEnd, and the method returns 200.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.utils.LogUtil;

/**
 * Transaction For Temp Message Send
 *
 */
public class TempMsgSenderTransaction extends MsgSenderTransaction {

    /**
     * 开始Temp消息处理
     *
     * @return 执行结果
     */
    @Override
    protected int execute() {
        LogUtil.d("TempMsgSenderTransaction", "=== 启动T消息发送流程 ===");

        getMessage().markSendStart();

        // The cast requires the transaction's message to be a TextMessageSender, or a
        // ClassCastException is thrown.
        TextMessageSender messageSender = (TextMessageSender) getMessage();
        long fromUid = messageSender.getSenderId();
        boolean needCheck = messageSender.needsFileTransferCheck();
        VerifyResponse verifyResponse = messageSender.getVerifyResponse();
        if (needCheck && verifyResponse != null) {
            LogUtil.d("TempMsgSenderTransaction", "make tmsg_request command with verify code.");
            MsgSendRequest msgSendRequest = new MsgSendRequest(fromUid, messageSender, verifyResponse);
            new MsgSendProcessor(msgSendRequest, this).execute();
        } else {
            // This path also covers a message that needs a check but has no verify response yet.
            sendMessage(messageSender);
        }

        getMessage().markSendEnd();

        return 200;
    }

}
