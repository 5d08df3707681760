/*
 * Sends a batch of BaseMessages in one transaction. addMessages collects them, and checkParameters
 * rejects the whole batch if any message is invalid. execute takes each message in turn through
 * entity creation, database insert, conversation sync, ChatInformation, a UI or listener notice,
 * MsgSenderQueue and the send. sendMessage and onSendResponse carry the network step, with a
 * verify round for messages that need a file check. A message that fails at creation, insert or
 * ChatInformation is skipped and the rest go on.
 */
package com.baidu.hi.common.message;

import android.text.TextUtils;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.ConversationSyncLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * @Description: 多消息处理流程
 */
public class MultiMsgSenderTransaction extends MsgSenderTransaction {

    /**
     * execute iterates without removing, so every added message stays in this list after a run.
     */
    final List<BaseMessage> pendingMessages = new ArrayList<BaseMessage>();

    /**
     * 绑定消息列表
     * @param messages 原始消息集合
     */
    public void addMessages(List<BaseMessage> messages) {
        // Null or empty lists are ignored, and repeated calls append.
        if (messages != null && messages.size() != 0) {
            pendingMessages.addAll(messages);
        }
    }

    /**
     * 依次创建、保存、显示并发送消息
     */
    @Override
    protected int execute() {
        LogUtil.d("MultiMsgSenderTransaction", "====== WAITFINISH::启动Multi消息发送流程 ======");

        // A new latch for each run. It is counted down only after every pending message has been
        // handled, so anything waiting on latch waits for the whole batch.
        latch = new CountDownLatch(1);
        MessageChat msg;
        long result;
        ChatInformation chatinfo;

        // Every step below works on the current message alone; a continue skips only that message.
        Iterator<BaseMessage> iterator = pendingMessages.iterator();
        while (iterator.hasNext()) {
            BaseMessage message = iterator.next();
            message.markSendStart();

            LogUtil.d("MultiMsgSenderTransaction", "1. create and show message: " + message.toString());

            //1. 创建消息实例
            msg = message.createEntity();
            // Nothing was saved yet, so skipping leaves no row behind.
            if (msg == null) {
                LogUtil.e("MultiMsgSenderTransaction", "create MessageChat obj fail.");
                continue;
            }

            //2. 消息保存
            result = insertMessage(msg);
            // -1 marks a failed insert; any other value becomes the message id.
            if (result == -1) {
                LogUtil.e("MultiMsgSenderTransaction", "insert MessageChat to database fail. " + result);
                continue;
            }
            // The id is set before conversation sync and ChatInformation creation, so both see the
            // stored id.
            msg.setMsgId(result);
            message.setMessageChat(msg);

            //3. create ChatInformation
            ConversationSyncLogic.getInstance().processSendMessageSync(msg);
            // Conversation sync has already run when this returns null, so a skipped message still
            // went through the sync.
            chatinfo = message.createChatInformation(msg, result);
            if (chatinfo == null) {
                LogUtil.e("MultiMsgSenderTransaction", "create ChatInformation obj fail.");
                continue;
            }
            LogUtil.d("MultiMsgSenderTransaction", "new message : " + chatinfo.getMsgCtime() + "|" + chatinfo.getMsgKeyOne() + "|" + chatinfo.getBaseMsgId() + "|" + chatinfo.getMsgKey());
            message.setChatInformation(chatinfo);
            // Without a listener the ChatInformation goes out as UI event 54; with a listener,
            // onSendFinish gets the whole message.
            if (listener == null) {
                UIEvent.getInstance().sendWithObject(54, chatinfo);
            } else {
                listener.onSendFinish(message);
            }

            //4. 消息压栈
            MsgSenderQueue.getInstance().enqueue(message);
            //5. 发送消息
            if (message.isNeedWaitingFileTransfer()) {
                // The message was put in MsgSenderQueue before either path starts. Messages
                // waiting on a file go through the inherited startFileTransfer, and the rest
                // through sendMessage.
                startFileTransfer(message);
            } else {
                sendMessage(message);
            }
            message.markSendEnd();
        }
        // Counted down once after the loop, even when every message was skipped.
        latch.countDown();
        LogUtil.d("MultiMsgSenderTransaction", "====== WAITFINISH::结束Multi消息发送流程 ======");
        // Returns 200 no matter how many messages were skipped.
        return 200;
    }

    @Override
    protected boolean checkParameters() {
        // An empty batch passes. A batch of three where one message has chat type 0 fails as a
        // whole.
        for (BaseMessage message : pendingMessages) {
            if (message == null) {
                return false;
            } else {
                if (message.getReceiverId() <= 0 || message.getChatType() <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 终结业务流程
     */
    @Override
    public void release() {
        // Only logs; the pending list and the latch are left as they are.
        LogUtil.d("MultiMsgSenderTransaction", "terminateWorkFlow");
    }

    @Override
    public String getName() {
        return "MultiMsgSenderTransaction";
    }

    @Override
    public String toString() {
        return "MultiMsgSenderTransaction {size="
                + pendingMessages.size() + "} "
                + super.toString();
    }

    /**
     * 请求发送消息
     */
    @Override
    void sendMessage(final BaseMessage message) {
        // A cancelled transaction sends nothing, and the message is not taken out of the queue
        // here.
        if (isCancelled()) {
            LogUtil.i("MultiMsgSenderTransaction", "[warning]sendMessage cancelled. " + message.getChatInformation().toString());
            return;
        }

        message.markWaitStart();
        LogUtil.d("MultiMsgSenderTransaction", "3. sendMessage " + message.getChatInformation().toString());

        //1. 发送文件校验
        if (message.needsFileTransferCheck()) {
            // Messages that need a file check go through sendWithVerify; the others go straight to
            // the queue with this transaction as callback.
            sendWithVerify(message);
        } else { // 发tmsg_request | imsg
            MsgSenderQueue.getInstance().sendMessage(message, this);
        }
    }

    /**
     * onSendResponse
     *
     * @param verifyResponse 校验结果
     */
    @Override
    public void onSendResponse(final BaseMessage message, final VerifyResponse verifyResponse, final int responseCode) {
        final ChatInformation chatInformation = message.getChatInformation();
        LogUtil.d("MultiMsgSenderTransaction", "receivedVerifyResponse: " + responseCode + "|"
                + ((chatInformation == null) ? "null" : chatInformation.toString()));

        // Three outcomes. A response with a verify code is stored on the message and sent through
        // the queue. A response without a code is only logged, and the message is not resent here.
        // A null response marks a retry failure and removes the message from the queue.
        // responseCode is only logged.
        if (verifyResponse != null) {
            if (TextUtils.isEmpty(verifyResponse.verifyCode)) {
                LogUtil.w("MultiMsgSenderTransaction", "waiting for download verify code.");
            } else {
                LogUtil.d("MultiMsgSenderTransaction", "start send tmsg_request...");
                message.setVerifyResponse(verifyResponse);
                // Queue exceptions are caught and printed, so the callback itself never throws
                // from here.
                try {
                    MsgSenderQueue.getInstance().sendMessage(message, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtil.e("MultiMsgSenderTransaction", "msg send fail and waiting for retry.");
            setRetryFailure(message, 0);
            try {
                MsgSenderQueue.getInstance().removeMessage(message, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
