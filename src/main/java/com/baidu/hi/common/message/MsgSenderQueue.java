/*
 * Holds outgoing chat messages in one shared priority queue and sends the ones that are ready.
 * Callers enqueue a message, then call sendMessage or removeMessage, which only log the message
 * and run a pass over the queue. Each pass checks the head: some messages are dropped, messages
 * not yet ready stay at the head, and ready ones are polled and handed to a MsgSendProcessor with
 * the caller's callback.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.BosFileMessage;
import com.baidu.hi.common.message2.ImageMessageSender;
import com.baidu.hi.common.message2.ShareImageMessageSender;
import com.baidu.hi.common.message2.VideoMessage;
import com.baidu.hi.common.msgprocessor.ProcessorCallback;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;

import java.util.concurrent.PriorityBlockingQueue;

public class MsgSenderQueue {

    /**
     * Volatile, so a thread outside the lock never sees a half-built instance in the
     * double-checked test.
     */
    private static volatile MsgSenderQueue instance = null;

    /**
     * Static, so every caller shares one queue; its order comes from BaseMessage's natural
     * ordering.
     */
    private static final PriorityBlockingQueue<BaseMessage> queue = new PriorityBlockingQueue<>();

    public static MsgSenderQueue getInstance() {
        if (instance == null) {
            synchronized (MsgSenderQueue.class) {
                if (instance == null) {
                    instance = new MsgSenderQueue();
                }
            }
        }
        return instance;
    }

    public void enqueue(BaseMessage baseMessage) {
        queue.add(baseMessage);
    }

    public void clearAll() {
        queue.clear();
    }

    public void sendMessage(BaseMessage baseMessage, ProcessorCallback processorCallback) {
        LogUtil.i("MsgSenderQueue", "NOW MSG: " + baseMessage.getChatInformation().toString());
        processQueue(processorCallback);
    }

    public void removeMessage(BaseMessage baseMessage, ProcessorCallback processorCallback) {
        LogUtil.i("MsgSenderQueue", "REMOVE MSG: " + baseMessage.getChatInformation().toString());
        processQueue(processorCallback);
    }

    /**
     * Synchronized, so two passes never poll the head at once; enqueue and clearAll do not take
     * this lock.
     */
    private synchronized void processQueue(ProcessorCallback processorCallback) {
        int size = queue.size();
        // The size is read once, so a pass takes at most as many steps as there were messages at
        // entry. A message skipped by continue stays at the head, so later steps see it again and
        // nothing behind it is sent in this pass.
        for (int i = 0; i < size; i++) {
            BaseMessage baseMessage = queue.peek();
            ChatInformation chatInformation = baseMessage.getChatInformation();
            LogUtil.i("MsgSenderQueue", "PENDING MSG: " + queue.size() + "|" + chatInformation.toString());
            int sentStatus = chatInformation.getSentStatus();
            boolean bFileTransferCheck = baseMessage.needsFileTransferCheck();
            if (sentStatus == 6
                    || sentStatus == 0) {
                ChatInformation failedInfo = queue.poll().getChatInformation();
                LogUtil.i("MsgSenderQueue", "PULL FAIL MSG: " + queue.size() + "|" + failedInfo.toString());
                continue;
            }
            // Images wait at the head until their sent status is 1.
            if (baseMessage instanceof ImageMessageSender || baseMessage instanceof ShareImageMessageSender) {
                if (sentStatus != 1) {
                    continue;
                }
            } else if(baseMessage instanceof BosFileMessage){
                FShareFile shareFile = chatInformation.getFileShareFile();
                FILE_STATUS uploadStatus = shareFile.status;
                LogUtil.i("MsgSenderQueue", "BOS MSG STATE: " + uploadStatus);
                // Only a FINISHED upload goes on; PROCESSING keeps the message queued, and the
                // four end states remove it.
                if(uploadStatus != FILE_STATUS.FINISHED) {
                    if (uploadStatus == FILE_STATUS.PROCESSING) {
                        // still uploading: leave it at the head of the queue
                    } else if(uploadStatus == FILE_STATUS.PENDING
                            || uploadStatus == FILE_STATUS.CANCELLED
                            || uploadStatus == FILE_STATUS.NOT_EXISTED
                            || uploadStatus == FILE_STATUS.FAILED) {
                        ChatInformation chatInfo = queue.poll().getChatInformation(); // 必须将其消息出队，否则bos队列一直会堵塞信息队列！！！
                        LogUtil.i("MsgSenderQueue", "PULL BOS MSG: " + queue.size() + "|" + chatInfo.toString());
                    }
                    continue;
                }
                // a forwarded file waits for the file server's forward, which gives it its new id
                if (shareFile.forward == 1 && shareFile.forwardStatus != 2) {
                    continue;
                }
            } else if (baseMessage instanceof VideoMessage && sentStatus != 4) {
                // a video waits for its upload (status 4), after which its body names the file
                continue;
            }
            // The message is sent when it needs no file transfer check, or when that check's
            // verify response has already arrived.
            if(!bFileTransferCheck || baseMessage.getVerifyResponse() != null) {
                BaseMessage polledMessage = queue.poll(); // poll() 从头部出队元素
                chatInformation = polledMessage.getChatInformation();
                LogUtil.i("MsgSenderQueue", "3. sendMessage " + queue.size() + "|" + chatInformation.toString());
                long senderUid = polledMessage.getSenderId();
                long receiverUid = polledMessage.getReceiverId();
                int chatType = polledMessage.getChatType();

                // Example: sender 12, receiver 34 and chat type 1 give "12->34#chat_type=1#time="
                // followed by the creation time.
                StatEventReportUtil.reportMsgSend(senderUid + "" + "->" + receiverUid + "#chat_type=" + chatType + "#time=" + chatInformation.getMsgCtime());
                // A message that needs the check is sent with its verify response; otherwise the
                // request gets the uids, the chat type and the flag read at the start of this
                // step.
                MsgSendRequest msgSendRequest = polledMessage.needsFileTransferCheck()
                                                ? new MsgSendRequest(senderUid, polledMessage,
                                                                     polledMessage.getVerifyResponse())
                                                : new MsgSendRequest(senderUid, receiverUid, chatType,
                                                                     polledMessage, bFileTransferCheck);
                new MsgSendProcessor(msgSendRequest, processorCallback).execute();
            } else {
                LogUtil.i("MsgSenderQueue", "PENDING TEMP MSG WAITING FOR VERIFY CODE.");
            }
        }

    }
}
