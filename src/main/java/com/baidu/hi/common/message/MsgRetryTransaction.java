/*
 * Runs the send again for a message that failed before. It reloads the stored entity by type and
 * id, lets the holder fill it, writes it back, syncs the conversation and rebuilds the
 * ChatInformation. It then notifies the listener and either starts a file transfer or sends
 * directly. Each run creates a new latch and counts it down once on every return path, so waiters
 * are released whether the run fails or succeeds. execute returns 200 on the full path, or 105,
 * 106, 107 or 103 at the step that stopped it.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.ConversationSyncLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.CountDownLatch;

public class MsgRetryTransaction extends MsgSenderTransaction {

    /**
     * Also returned by getName and used as the prefix of toString.
     */
    private static final String TAG = "MsgRetrySenderTransaction";

    /**
     * Package-private, so only code in this package can create a retry transaction.
     */
    MsgRetryTransaction() {
    }

    @Override
    protected int execute() {

        LogUtil.d(TAG, "====== 启动Failure消息发送流程 ======");
        // A fresh latch is made for each run. The full path and each early return count it down.
        latch = new CountDownLatch(1);
        getMessage().markSendStart();

        BaseMessage rawMessage = getMessage();
        ChatInformation chatInformation = rawMessage.getChatInformation();
        // Without a ChatInformation there is no type or id to look up, so the run ends with 105.
        if (chatInformation == null) {
            LogUtil.e(TAG, "fail message obj missing.");
            latch.countDown();
            return 105;
        }

        int msgType = chatInformation.getMsgType();
        long lid = chatInformation.getMsgId();
        MessageChat burnNotice = loadMessageFromDb(msgType, lid);
        if (burnNotice == null) {
            LogUtil.e(TAG, "fail message not found in DB.");
            latch.countDown();
            return 106;
        }

        // All later steps use the object returned by fillEntity, not the one loaded from the
        // database.
        burnNotice = rawMessage.fillEntity(chatInformation, burnNotice);

        // 保存FAILURE消息
        boolean result = updateMessageInDb(burnNotice, lid);
        // The update uses the same id as the lookup; on failure the run ends with 107 before the
        // sync, listener or send.
        if (!result) {
            LogUtil.e(TAG, "fail message update failure.");
            latch.countDown();
            return 107;
        }

        rawMessage.setMessageChat(burnNotice);
        ConversationSyncLogic.getInstance().processSendMessageSync(burnNotice);

        chatInformation = rawMessage.createChatInformation(burnNotice, lid);
        // A null here returns 103 after the database row has already been updated and synced.
        if (chatInformation == null) {
            LogUtil.e(TAG, "re-create ChatInformation obj fail.");
            latch.countDown();
            return 103;
        }
        rawMessage.setChatInformation(chatInformation);

        // The listener gets onSendFinish before the upload or send below is started.
        if (listener != null) {
            listener.onSendFinish(rawMessage);
        } else {
            LogUtil.e(TAG, "UI callback missing.");
        }

        // 处理需要文件上传的消息
        if (rawMessage.isNeedWaitingFileTransfer()) {
            startFileTransfer(rawMessage);
        } else {
            sendMessage(rawMessage);
        }

        getMessage().markSendEnd();

        latch.countDown();

        return 200;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String toString() {
        return TAG + " {" + getMessage().toString() + "} ";
    }

    /**
     * Type 2 reads from GroupMessageDBUtil, type 6 from TopicMessageDBUtil, and any other type
     * from MessageDBUtil. A null result makes execute return 106.
     */
    private MessageChat loadMessageFromDb(int msgType, long lid) {
        LogUtil.d(TAG, "getMessageChatById: " + msgType + "|" + lid);
        MessageChat messageChat;
        switch (msgType) {
            case 2:
                messageChat = GroupMessageDBUtil.getInstance().get(lid);
                break;
            case 6:
                messageChat = TopicMessageDBUtil.getInstance().get(lid);
                break;
            default:
                messageChat = MessageDBUtil.getInstance().get(lid);
                break;
        }
        return messageChat;
    }

    private boolean updateMessageInDb(MessageChat burnNotice, long lid) {
        LogUtil.d(TAG, "updateMessageChat: " + lid + "|" + burnNotice.toString());
        // The table is chosen by the entity's own type after fillEntity, not by the type used for
        // the lookup.
        switch (burnNotice.getMsgType()) {
            case 2:
                return GroupMessageDBUtil.getInstance().updateById(burnNotice, lid);
            case 6:
                return TopicMessageDBUtil.getInstance().updateById(burnNotice, lid);
            default:
                return MessageDBUtil.getInstance().updateById(burnNotice, lid);
        }
    }
}
