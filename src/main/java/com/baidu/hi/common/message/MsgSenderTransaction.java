/*
 * Drives one outgoing chat message from creation to a final sent or failed state. execute builds
 * the message entity, stores it in the group, topic or single-chat table, syncs the conversation
 * and announces the message. It then either starts a file-transfer processor or sends the message
 * directly. Processors report back through the ProcessorCallback methods, which on success call
 * sendMessage; send replies end in updateStatusSuccess or setRetryFailure, which rewrite the
 * stored row and entity, notify, report timing and remove the transaction from
 * MessageSenderManager. cancel blocks on the latch until execute has finished starting the send.
 */
package com.baidu.hi.common.message;

import android.content.ContentValues;
import android.text.TextUtils;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.BosFileMessage;
import com.baidu.hi.common.message2.ImageMessage;
import com.baidu.hi.common.message2.ImageMessageSender;
import com.baidu.hi.common.message2.ShareImageMessageSender;
import com.baidu.hi.common.message2.ShareMessageSender;
import com.baidu.hi.common.message2.TodoMessage;
import com.baidu.hi.common.message2.VideoMessage;
import com.baidu.hi.common.msgprocessor.BaseTransferProcessor;
import com.baidu.hi.common.msgprocessor.CreateTodoTarget;
import com.baidu.hi.common.msgprocessor.FileTransferTarget;
import com.baidu.hi.common.msgprocessor.ImageTransferTarget;
import com.baidu.hi.common.msgprocessor.MsgBosFileTransferProcessor;
import com.baidu.hi.common.msgprocessor.MsgCreateTodoProcessor;
import com.baidu.hi.common.msgprocessor.MsgImgTransferProcessor;
import com.baidu.hi.common.msgprocessor.MsgVideoTransferProcessor;
import com.baidu.hi.common.msgprocessor.ProcessResult;
import com.baidu.hi.common.msgprocessor.ProcessorCallback;
import com.baidu.hi.common.msgprocessor.VideoTransferDispatcher;
import com.baidu.hi.common.transaction.TransactionCallback;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.logic.ConversationSyncLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MsgSenderReport;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.concurrent.CountDownLatch;

public class MsgSenderTransaction extends com.baidu.hi.common.transaction.BaseTransaction implements ProcessorCallback {

    /**
     * Created with a count of 1 at the start of execute and counted down once the send or
     * transfer has been started, or when execute returns early. cancel waits on it.
     */
    CountDownLatch latch;
    /**
     * The single message this transaction creates, stores and sends.
     */
    private BaseMessage message;
    /**
     * When set, it receives the send, error, progress and upload events; when null, most of them
     * go out as UIEvent broadcasts instead, and getCallback returns null.
     */
    MsgSendListener listener;

    /**
     * Package-private constructor; the message and listener are supplied afterwards through the
     * setters.
     */
    MsgSenderTransaction() {
    }

    BaseMessage getMessage() {
        return message;
    }

    public void setMessage(BaseMessage msg) {
        this.message = msg;
    }

    public void setListener(MsgSendListener listener) {
        this.listener = listener;
    }

    /**
     * The listener doubles as the transaction callback handed to the base transaction.
     */
    @Override
    protected TransactionCallback getCallback() {
        return listener;
    }

    /**
     * Returns 101 when no entity can be built, 102 when the database insert yields -1, 103 when no
     * ChatInformation can be built, and 200 once the send or transfer has been started; each early
     * return counts the latch down first so a waiting cancel is released.
     */
    @Override
    protected int execute() {
        LogUtil.d("MsgSenderTransaction", "====== 启动消息发送流程 ======");
        latch = new CountDownLatch(1);

        // The send stage opened here is closed by markSendEnd after the send or transfer has been
        // started; the early returns leave it open.
        message.markSendStart();

        //create entity
        MessageChat messageChat = message.createEntity();
        if (messageChat == null) {
            LogUtil.e("MsgSenderTransaction", "create MessageChat obj fail.");
            latch.countDown();
            return 101;
        }

        //write message to database
        long msgId = insertMessage(messageChat);
        if (msgId == -1) {
            LogUtil.e("MsgSenderTransaction", "insert MessageChat to database fail. " + msgId);
            latch.countDown();
            return 102;
        }

        //refresh msg id
        messageChat.setMsgId(msgId);
        message.setMessageChat(messageChat);

        ConversationSyncLogic.getInstance().processSendMessageSync(messageChat);

        //notify ui
        ChatInformation chatInfo = message.createChatInformation(messageChat, msgId);
        if (chatInfo == null) {
            LogUtil.e("MsgSenderTransaction", "create ChatInformation obj fail.");
            latch.countDown();
            return 103;
        }

        message.setChatInformation(chatInfo);

        // A listener, when present, takes the place of the UIEvent 54 broadcast of the new chat
        // info; either way the message is announced before any upload or network send begins.
        if (listener != null) {
            listener.onSendFinish(message);
        } else {
            UIEvent.getInstance().sendWithObject(54, chatInfo);
        }

        // A share started from a chat activity closes that activity once the message has been
        // stored and announced.
        if (message instanceof ShareMessageSender
                && ((ShareMessageSender)message).getChatActivity() != null) {
            ((ShareMessageSender)message).finishChatActivity();
        }

        //文件传输通道选择
        if (message.isNeedWaitingFileTransfer()) {
            startFileTransfer(message);
        } else {
            sendMessage(message);
        }

        // This runs right after the transfer or send has been started; results reach this
        // transaction later through the callback methods.
        message.markSendEnd();

        // Counted down only after the send has been started, so a cancel issued meanwhile waits
        // for it.
        latch.countDown();

        return 200;
    }

    @Override
    protected boolean checkParameters() {
        // Both ids must be positive; for example a receiver id of 0 or a chat type of 0 fails the
        // check.
        return message != null && message.getReceiverId() > 0 && message.getChatType() > 0;
    }


    @Override
    public void release() {
        LogUtil.d("MsgSenderTransaction", "terminateWorkFlow");
    }

    @Override
    public String getName() {
        return "MsgSenderTransaction";
    }


    /**
     * Does not stop the send: it only waits until execute has counted the latch down, then logs
     * the result of waitForFinish, which is always true.
     */
    @Override
    public void cancel() throws Exception {
        LogUtil.i("MsgSenderTransaction", "WAITFINISH::cancelWorkFlow: " + waitForFinish());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MsgSenderTransaction");
        sb.append(" ");
        sb.append("{");
        sb.append(message);
        sb.append("}");
        sb.append(" ");
        return sb.toString();
    }

    /**
     * Returns at once when execute has never run (latch still null) or has already counted down;
     * otherwise it blocks, and an interrupt leaves through cancel as InterruptedException.
     */
    private boolean waitForFinish() throws InterruptedException {
        if (latch != null && latch.getCount() > 0) {
            LogUtil.i("MsgSenderTransaction", "WAITFINISH::start waiting finish: " + latch.getCount());
            latch.await();
            LogUtil.i("MsgSenderTransaction", "WAITFINISH::end waiting finish: " + latch.getCount());
        }

        return true;
    }

    /**
     * Picks the table from the entity's message type: 2 is the group table, 6 the topic table and
     * every other value the single-chat table; execute treats a returned -1 as a failed insert.
     */
    long insertMessage(MessageChat messageChat) {
        LogUtil.d("MsgSenderTransaction", "1. insertNewMessage " + messageChat.toString());
        long msgId;
        switch (messageChat.getMsgType()) {
            case 2:
                GroupMessageDBUtil groupDb = GroupMessageDBUtil.getInstance();
                msgId = groupDb.insertValue(messageChat);
                break;
            case 6:
                TopicMessageDBUtil topicDb = TopicMessageDBUtil.getInstance();
                msgId = topicDb.insertValue(messageChat);
                break;
            default:
                MessageDBUtil singleDb = MessageDBUtil.getInstance();
                msgId = singleDb.insertValue(messageChat);
                break;
        }

        return msgId;
    }

    /**
     * Reads a stored row back by id with the same 2, 6 and default table split as insertMessage;
     * used when a message carries no entity at status-update time.
     */
    private MessageChat loadMessage(long msgId, int msgType) {
        MessageChat msg;
        switch (msgType) {
            case 2:
                GroupMessageDBUtil groupDb = GroupMessageDBUtil.getInstance();
                msg = groupDb.get(msgId);
                break;
            case 6:
                TopicMessageDBUtil topicDb = TopicMessageDBUtil.getInstance();
                msg = topicDb.get(msgId);
                break;
            default:
                MessageDBUtil singleDb = MessageDBUtil.getInstance();
                msg = singleDb.get(msgId);
                break;
        }

        return msg;
    }

    /**
     * Applies a partial update to one row by id with the same table split; onForwardDone sends
     * only after a true result, while the other callers ignore it.
     */
    private boolean updateMessageValues(long msgId, int msgType, ContentValues cv) {
        boolean result;
        switch (msgType) {
            case 2:
                GroupMessageDBUtil groupDb = GroupMessageDBUtil.getInstance();
                result = groupDb.updateById(msgId, cv);
                break;
            case 6:
                TopicMessageDBUtil topicDb = TopicMessageDBUtil.getInstance();
                result = topicDb.updateById(msgId, cv);
                break;
            default:
                MessageDBUtil singleDb = MessageDBUtil.getInstance();
                result = singleDb.updateById(msgId, cv);
                break;
        }

        return result;
    }

    /**
     * The processor is registered as a response listener on TransactionChannelLogic before it
     * runs; it is built with this transaction as its callback, so the outcome comes back through
     * the callback methods, and the return value is always null.
     */
    VerifyResponse sendWithVerify(BaseMessage message) {
        long userId = message.getSenderId();
        long chatId = message.getReceiverId();
        int chatType = message.getChatType();

        LogUtil.d("MsgSenderTransaction", "start send security::verify...");
        MsgSendRequest req = new MsgSendRequest(userId, chatId, chatType, message);
        MsgSendProcessor processor = new MsgSendProcessor(req, this);
        TransactionChannelLogic.getInstance().addResponseListener(processor);
        processor.execute();

        return null;
    }

    /**
     * 发送消息
     */
    void sendMessage(BaseMessage message) {
        // A cancelled transaction stops here without changing the stored status or notifying
        // anyone.
        if (isCancelled()) {
            LogUtil.i("MsgSenderTransaction", "[warning]sendMessage cancelled. " +
                    message.getChatInformation().toString());
            return;
        }

        // Opens the wait stage that markWaitEnd closes in updateStatusSuccess or setRetryFailure.
        message.markWaitStart();

        long userId = message.getSenderId();
        long chatId = message.getReceiverId();
        int chatType = message.getChatType();
        ChatInformation chatinfo = message.getChatInformation();
        // For sender 1001, receiver 2002 and chat type 1, the reported key begins
        // 1001->2002#chat_type=1#time= and ends with the message creation time.
        StatEventReportUtil.reportMsgSend(userId + "->" + chatId +
                "#chat_type=" + chatType + "#time=" + chatinfo.getMsgCtime());

        LogUtil.d("MsgSenderTransaction", "3. sendMessage " + chatinfo.toString());
        // Messages flagged by needsFileTransferCheck take the verified path; the rest are sent by
        // a MsgSendProcessor that is run at once without being registered on
        // TransactionChannelLogic.
        if (message.needsFileTransferCheck()) {
            sendWithVerify(message);
        } else {
            MsgSendRequest req = new MsgSendRequest(userId, chatId, chatType, message, false);
            MsgSendProcessor processor = new MsgSendProcessor(req, this);
            processor.execute();
        }
    }

    void setRetryFailure(BaseMessage message, int status) {
        ChatInformation chatinfo = message.getChatInformation();
        LogUtil.d("MsgSenderTransaction", "5. updateMsgStatusFailure " + chatinfo.toString());

        int msgType = chatinfo.getMsgType();
        long msgId = chatinfo.getMsgId();
        int flag = chatinfo.chatKind;

        ContentValues cv = new ContentValues();
        cv.put("sent_status", status);
        cv.put("flag", flag);

        // Image rows also store the chat info's file name as thumbnail_url.
        if (message instanceof ImageMessage) {
            cv.put("thumbnail_url", chatinfo.getFileName());
        }

        updateMessageValues(msgId, msgType, cv);

        MessageChat entity = message.getMessageChat();
        // A message without an entity gets one reloaded from the row just updated, so the
        // in-memory copy starts from the database state.
        if (entity == null) {
            entity = loadMessage(chatinfo.getMsgId(), msgType);
            message.setMessageChat(entity);
        }

        // The entity mirrors the row update before the conversation sync reads it.
        entity.setSentStatus(status);
        entity.chatKind = flag;
        message.setMessageChat(entity);

        ConversationSyncLogic.getInstance().processSendMessageSync(entity);

        // The listener's onSendError takes the place of the UIEvent 50 broadcast, which carries
        // the message id cast to int and the message type.
        if (listener != null) {
            listener.onSendError(message);
        } else {
            UIEvent.getInstance().sendWithArgs(50, (int) msgId, msgType);
        }

        message.markWaitEnd();

        reportSendEvent(message, status);

        // Removal from the manager is keyed by this object's hashCode.
        MessageSenderManager.getInstance().removeTransaction(this.hashCode());
    }

    /**
     * Marks the message sent (status 1) and stores the keys msg_key_one and s_msg_id_2 from the
     * chat info both in the row and in the entity. It then notifies, reports and removes the
     * transaction the same way setRetryFailure does.
     */
    private void updateStatusSuccess(BaseMessage message) {
        ChatInformation chatinfo = message.getChatInformation();
        LogUtil.d("MsgSenderTransaction", "5. updateMsgStatusSuccess " + chatinfo.toString());

        int msgType = chatinfo.getMsgType();
        long msgId = chatinfo.getMsgId();
        long key2 = chatinfo.getMsgKey2();
        long keyone = chatinfo.getMsgKeyOne();
        int flag = chatinfo.chatKind;
        int recept = chatinfo.receiptType;

        ContentValues cv = new ContentValues();
        cv.put("sent_status", 1);
        cv.put("flag", flag);
        cv.put("s_msg_id_2", key2);
        cv.put("msg_key_one", keyone);
        // A null or empty fromType is stored as an empty string.
        cv.put("from_type", TextUtils.isEmpty(chatinfo.fromType) ? "" : chatinfo.fromType);
        // A negative receipt type leaves the stored unread-receipt count unchanged; zero and above
        // overwrite it, in the row and in the entity alike.
        if (recept >= 0) {
            cv.put("receipt_unread_count", recept);
        }

        if (message instanceof ImageMessage) {
            cv.put("thumbnail_url", chatinfo.getFileName());
        }

        updateMessageValues(msgId, msgType, cv);

        MessageChat entity = message.getMessageChat();
        if (entity == null) {
            entity = loadMessage(chatinfo.getMsgId(), msgType);
            message.setMessageChat(entity);
        }

        entity.setSentStatus(1);
        entity.chatKind = flag;
        entity.setSecondaryMsgId(key2);
        entity.setMsgKeyOne(keyone);
        if (recept >= 0) {
            entity.receiptType = recept;
        }
        message.setMessageChat(entity);

        ConversationSyncLogic.getInstance().processSendMessageSync(entity);

        if (listener != null) {
            listener.onSendError(message);
        } else {
            // The UIEvent 49 broadcast carries msg_key_one alongside the id and type.
            UIEvent.getInstance().dispatch(49, (int) msgId, msgType, keyone, null);
        }

        message.markWaitEnd();

        reportSendEvent(message, 1);

        MessageSenderManager.getInstance().removeTransaction(this.hashCode());
    }

    /**
     * Chooses a transfer processor by the message's runtime type, with the first matching branch
     * winning, and starts it with this transaction as its callback; the callbacks send the message
     * once the transfer ends well. An unmatched type only logs, so nothing is sent and no status
     * is written.
     */
    void startFileTransfer(BaseMessage message) {
        message.markProcessStart();
        BaseTransferProcessor<ProcessResult> processor = null;
        LogUtil.d("MsgSenderTransaction", "startFileTransfer: " + message.getChatInformation().toString());

        if (message instanceof ImageMessage) {
            com.baidu.hi.common.msgprocessor.ImageTransferTarget target =
                    new com.baidu.hi.common.msgprocessor.ImageTransferTarget(message);
            processor = new MsgImgTransferProcessor(target, this);
        } else if (message instanceof ImageMessageSender) {
            ImageMessageSender sender = (ImageMessageSender)message;

            //超大图片压缩
            if (sender.isCompressing()) {
                String md5 = sender.getThumbMd5();
                String originPath = sender.getSourcePath();
                String compressPath = sender.getThumbMd5();
                boolean isGif = sender.isFullImage();
                long orginSize = sender.getFullSize();
                LogUtil.d("MsgSenderTransaction", "MsgSender::compress lager file: " + compressPath + "|" + orginSize);
                ImageCompressedResult result = ImageCompressor.compressForUpload(originPath, compressPath, isGif, orginSize);
                // A null result or any result code other than 1 counts as failure: the message is
                // marked failed with status 6 and no upload is started.
                if (result == null || result.result != 1) {
                    LogUtil.e("MsgSenderTransaction",
                            "MsgSender::compress lager fail: " +
                                    (result == null ? "null" : result.result) + "|" + originPath);
                    setRetryFailure(message, 6);
                    return;
                }

                if (!sender.applyCompressResult(result)) {
                    LogUtil.e("MsgSenderTransaction", "MsgSender::handle over lager compress fail.");
                    setRetryFailure(message, 6);
                    return;
                }


                // After a successful compression the listener is given the thumbnail MD5 read
                // before compressing.
                if (listener != null) {
                    listener.onUploadUrl(message, md5);
                }
            }

            // Full images take the full-image upload path and skip the thumbnail processor built
            // below.
            if (sender.isFullImage()) {
                startUploadFullImage(message);
                return;
            }

            com.baidu.hi.common.msgprocessor.ImageTransferTarget target =
                    new com.baidu.hi.common.msgprocessor.ImageTransferTarget(message, false);
            processor = new MsgImgTransferProcessor(target, this);
        } else if (message instanceof BosFileMessage) {
            FileTransferTarget target = new FileTransferTarget(message);
            processor = new MsgBosFileTransferProcessor(target, this);
        } else if (message instanceof TodoMessage) {
            OATask task = ((TodoMessage)message).getTask();
            CreateTodoTarget target = new CreateTodoTarget(message, task);
            processor = new MsgCreateTodoProcessor(target, this);
        } else if (message instanceof VideoMessage) {
            VideoTransferDispatcher dispatcher = new VideoTransferDispatcher(message);
            processor = new MsgVideoTransferProcessor(dispatcher, this);
        } else if (message instanceof ShareImageMessageSender) {
            com.baidu.hi.common.msgprocessor.ImageTransferTarget target =
                    new com.baidu.hi.common.msgprocessor.ImageTransferTarget(message, false);
            processor = new MsgImgTransferProcessor(target, this);
        }

        if (processor == null) {
            LogUtil.e("MsgSenderTransaction", "Are you sure this msg need transmit file? ");
            return;
        }

        processor.startProcess();
    }

    /**
     * Uploads the full image: both the target and the processor are built with true, unlike the
     * thumbnail branch in startFileTransfer.
     */
    private void startUploadFullImage(BaseMessage message) {
        ChatInformation chatinfo = message.getChatInformation();
        LogUtil.d("MsgSenderTransaction", "startUploadFullImage: " + chatinfo.getSharedTitle() + " | " + chatinfo.getFullSize());

        com.baidu.hi.common.msgprocessor.ImageTransferTarget target =
                new com.baidu.hi.common.msgprocessor.ImageTransferTarget(message, true);
        MsgImgTransferProcessor processor = new MsgImgTransferProcessor(target, this, true);
        processor.startProcess();
    }

    /**
     * Lets processors poll this transaction's cancellation through the callback interface.
     */
    @Override
    public boolean isCancelled2() {
        return isCancelled();
    }

    /**
     * Called when a video upload ends: chat-info status 4 sends the message, and any other status
     * marks it failed with 6.
     */
    @Override
    public void onPause(BaseMessage message) {
        message.markProcessEnd();

        ChatInformation chatinfo = message.getChatInformation();
        LogUtil.d("MsgSenderTransaction", "uploadVideoFinish: " + chatinfo.toString());

        if (chatinfo.getSentStatus() == 4) { //video send success
            try {
                sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {  // video error
            setRetryFailure(message, 6);
            // the queue holds a video until its upload ends: let what waits behind it go on
            try {
                MsgSenderQueue.getInstance().removeMessage(message, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when a file forward ends. A forwardStatus of 2 writes the chat-info status and the
     * file's BOS XML into the row, and the message is sent only if that update returned true. If
     * the update fails, the message is neither sent nor marked failed.
     */
    @Override
    public void onForwardDone(BaseMessage message) {
        message.markProcessEnd();

        ChatInformation chatinfo = message.getChatInformation();
        LogUtil.d("MsgSenderTransaction", "forwardFileFinish: " + chatinfo.toString());

        FShareFile file = chatinfo.getFileShareFile();
        int status = chatinfo.getSentStatus();
        int msgType = chatinfo.getMsgType();
        long msgId = chatinfo.getMsgId();
        if (file.forwardStatus == 2) {
            ContentValues cv = new ContentValues();
            cv.put("sent_status", status);
            cv.put("msg_body", file.toBosXml());

            boolean result = updateMessageValues(msgId, msgType, cv);
            if (result) {
                try {
                    sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            setRetryFailure(message, 6);
            // the queue holds a forwarded file until its forward ends: let what waits behind it go on
            try {
                MsgSenderQueue.getInstance().removeMessage(message, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when a file upload ends, with three outcomes by file status. FINISHED sends the
     * message. PENDING, a paused transfer, only removes the message from the queue without writing
     * a failure status. Anything else marks it failed with 6 and removes it from the queue.
     */
    @Override
    public void onTransferFinished(BaseMessage message) {
        message.markProcessEnd();

        ChatInformation chatinfo = message.getChatInformation();
        LogUtil.d("MsgSenderTransaction", "uploadFileFinish: " + chatinfo.toString());

        if (chatinfo.getFileShareFile().status == FILE_STATUS.FINISHED) {
            try {
                sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (chatinfo.getFileShareFile().status == FILE_STATUS.PENDING) {
            LogUtil.d("MsgSenderTransaction", "file transmit has been paused. ");
            try {
                MsgSenderQueue.getInstance().removeMessage(message, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setRetryFailure(message, 6);
            try {
                MsgSenderQueue.getInstance().removeMessage(message, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Progress goes to the listener or, without one, to UIEvent 12350 keyed by the image MD5.
     */
    @Override
    public void uploadImageProgress(int pro, String md5) {
        LogUtil.d("MsgSenderTransaction", "uploadImageProgress: " + pro + "|" + md5);

        if (listener != null) {
            listener.uploadImageProgress(pro, md5);
        } else {
            UIEvent.getInstance().sendStringWithArg(12350,
                    md5, pro);
        }
    }

    /**
     * Handles the end of an image upload step, branching on success and the chat info's
     * sentStatus. With success, status 5 starts the thumbnail upload and any other status fails
     * the message with 6. Without success, status 1 sends the message and any other status fails
     * it and removes it from the queue.
     */
    @Override
    public void onUploadStart(BaseMessage message, boolean success) {
        ChatInformation chatinfo = message.getChatInformation();
        LogUtil.d("MsgSenderTransaction", "uploadImageFinish: " + success + "|" + chatinfo.toString());

        if (success) {
            if (chatinfo.sentStatus == 5) {
                LogUtil.d("MsgSenderTransaction", "start upload thumbnail...");
                ImageTransferTarget target = new ImageTransferTarget(message, false);
                MsgImgTransferProcessor processor = new MsgImgTransferProcessor(target, this, true);
                try {
                    processor.startProcess();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setRetryFailure(message, 6);
            }
        } else {
            // The processing stage is closed only on this branch; the thumbnail branch above
            // leaves it open for the next upload.
            message.markProcessEnd();

            if (chatinfo.sentStatus == 1) {
                try {
                    sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setRetryFailure(message, 6);
                try {
                    MsgSenderQueue.getInstance().removeMessage(message, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Outcome of a send request: status 1 marks the message sent, and any other value marks it
     * failed with 0.
     */
    @Override
    public void onStatusChanged(BaseMessage message, int status) {
        LogUtil.d("MsgSenderTransaction", "receivedMsgResponse: " + status + "|" + message.getChatInformation().toString());

        if (status == 1) {
            updateStatusSuccess(message);
        } else {
            setRetryFailure(message, 0);
        }
    }

    /**
     * Reply to the verify step. A response with a verify code triggers the real send request built
     * from that response. A response without one only logs and waits, and a null response marks
     * the message failed with 0.
     */
    @Override
    public void onSendResponse(BaseMessage message, VerifyResponse response, int status) {
        long userId = message.getSenderId();
        ChatInformation chatinfo = message.getChatInformation();
        LogUtil.d("MsgSenderTransaction", "receivedVerifyResponse: " + status + "|"
                + (chatinfo != null ? chatinfo.toString() : "null"));

        if (response != null) {
            if (!TextUtils.isEmpty(response.verifyCode)) {
                LogUtil.d("MsgSenderTransaction", "start send tmsg_request...");

                MsgSendRequest req = new MsgSendRequest(userId, message, response);
                MsgSendProcessor processor = new MsgSendProcessor(req, this);
                try {
                    processor.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.w("MsgSenderTransaction", "waiting for download verify code.");
            }
        } else {
            LogUtil.e("MsgSenderTransaction", "msg send fail and waiting for retry.");
            setRetryFailure(message, 0);
        }
    }

    @Override
    public void onTodoResult(BaseMessage message, int status) {
        message.markProcessEnd();

        ChatInformation chatinfo = message.getChatInformation();
        LogUtil.d("MsgSenderTransaction", "receivedCreateTodoResponse: " + status + "|" +
                chatinfo.toString());

        if (status == 1) {
            long msgId = chatinfo.getMsgId();
            int msgType = chatinfo.getMsgType();
            String msgBody = chatinfo.getMsgBody();
            ContentValues cv = new ContentValues();
            cv.put("msg_body", msgBody);

            updateMessageValues(msgId, msgType, cv);

            try {
                sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setRetryFailure(message, 6);
        }
    }

    /**
     * Sums the three stage durations and reports one event per final status. Status 1 gives a
     * type-6 report with msg_key_one and the total cost, 6 gives a type-7 failure at stage 0, and
     * 0 gives a type-7 failure at stage 1; other statuses report nothing. For example, durations
     * of 120, 300 and 80 give a cost of "500".
     */
    private void reportSendEvent(BaseMessage message, int status) {
        if (message == null) {
            LogUtil.e("MsgSenderTransaction", "reportMsgSendEvent message null.");
            return;
        }

        long pre = message.getSendDuration();
        long process = message.getProcessDuration();
        long duration = message.getWaitDuration();
        long total = pre + process + duration;
        LogUtil.i("MsgSenderTransaction", "SEND MESSAGE COST: " + pre + "|" + process + "|" + duration + "|" + total);

        ChatInformation chatinfo = message.getChatInformation();
        if (chatinfo == null) {
            LogUtil.e("MsgSenderTransaction", "reportMsgSendEvent ChatInformation null.");
            return;
        }

        long key = chatinfo.getMsgKeyOne();
        String diff =chatinfo.getKeyString();
        long chatId = chatinfo.getChatId();
        int chatType = chatinfo.getMsgType();
        String ctime = chatinfo.getMsgCtime();
        int msgType = resolveMsgType(message);
        boolean temp = message.needsFileTransferCheck();
        int sendType = message.getSendMode();

        MsgSenderReport event = null;
        switch (status) {
            case 1:
                event = new MsgSenderReport(6);
                event.setsBaseMsgId(key);
                event.setCastTime(String.valueOf(total));
                break;

            case 6:
                event = new MsgSenderReport(7);
                event.setFailStage(0);
                event.setFailDetail("");
                break;

            case 0:
                event = new MsgSenderReport(7);
                event.setFailStage(1);
                event.setFailDetail("");
                break;

            default:
                break;
        }

        if (event != null) {
            event.setMsgDiffKey(diff);
            event.setChatId(chatId);
            event.setChatType(chatType);
            event.setMsgCtime(ctime);
            event.setMsgType(msgType);
            event.setTemp(temp);
            event.setSendType(sendType);

            LogUtil.d("MsgSenderTransaction", "===> send report event: " + event.toString());
            LogReporter.getInstance().reportLog(event);
        }
    }

    /**
     * Maps the chat info's display type to a report code, starting from 6, which type 18 keeps.
     * For example, display type 2 gives 2 when the message needs a resend and 1 otherwise, and 30
     * gives 7 for image type 6 and 8 for other image types. Unknown types give -1 with an error
     * log.
     */
    private int resolveMsgType(BaseMessage message) {
        int ret = 6;
        boolean needResend = message.isNeedResend();
        ChatInformation chatinfo = message.getChatInformation();
        int type = chatinfo.getDisplayMsgType();
        switch (type) {
            case 2:
                ret = needResend ? 2 : 1;
                break;

            case 3:
                ret = 9;
                break;

            case 14:
                ret = 13;
                break;

            case 18:
                // reported with the default type
                break;

            // Shares whose content is an image or system image report 9, the same code as type 3;
            // every other share content reports 14.
            case 28:
                ShareMessage shareMessage = chatinfo.getShareMessage();
                ret = shareMessage.getContentType() != ContentType.IMAGE
                        && shareMessage.getContentType() != ContentType.SYS_IMAGE ? 14 : 9;
                break;

            case 30:
                int imgType = chatinfo.getDisplayImageType();
                ret = imgType == 6 ? 7 : 8;
                break;

            case 34:
                ret = 5;
                break;

            case 36:
                ret = 3;
                break;

            case 38:
                ret = 11;
                break;

            case 46:
                ret = 12;
                break;

            case 55:
            case 56:
                ret = 4;
                break;

            default:
                ret = -1;
                LogUtil.e("MsgSenderTransaction", "msg type not support! " + type);
                break;
        }

        return ret;
    }
}
