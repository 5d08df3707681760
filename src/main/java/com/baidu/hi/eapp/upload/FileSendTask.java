/*
 * Runnable that builds a file-attachment chat message for an app's upload, stores it, refreshes
 * the message list and registers a progress transaction keyed by the app name, then counts down a
 * shared latch. run fills a BoothCard marked PROCESSING and uses chatType to choose the create,
 * save and build calls. Only when a message was saved does it dispatch a list notification and put
 * a ProgressTransaction into EnterpriseCloudLogic's progress map. The latch lets a caller wait
 * until each task's run has finished.
 */
package com.baidu.hi.eapp.upload;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.message.MessageListState;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.eapp.callback.EappStatusListener;
import com.baidu.hi.eapp.entity.AgentKeyEntity;
import com.baidu.hi.eapp.logic.EnterpriseCloudLogic;
import com.baidu.hi.eapp.logic.ProgressTransaction;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.logic.MessageLogic;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 发送文件消息任务
 */
public class FileSendTask implements Runnable {

    /**
     * finish锁
     */
    private final CountDownLatch latch;

    /**
     * 会话id
     */
    private final long chatImid;

    /**
     * 聊天类型
     */
    private int chatType;

    /**
     * 文件名称
     */
    private final String fileName;

    /**
     * 扩展名
     */
    private final String extension;

    /**
     * 文件大小
     */
    private final long fileSize;

    /**
     * 应用信息
     */
    private final AgentKeyEntity agentInfo;

    /**
     * 构造函数
     * @param latch countdownlatch
     * @param chatImid 会话id
     * @param chatType 聊天类型
     * @param extension 文件扩展名
     * @param fileName 文件名称
     * @param fileSize 文件大小
     * @param agentInfo 应用信息
     */
    public FileSendTask(CountDownLatch latch, final long chatImid, int chatType, String extension
            , String fileName, long fileSize, AgentKeyEntity agentInfo) {
        // Values are stored as given; agentInfo must be non-null because run reads agentId and
        // appName from it.
        this.latch = latch;
        this.chatType = chatType;
        this.chatImid = chatImid;
        this.fileName = fileName;
        this.extension = extension;
        this.fileSize = fileSize;
        this.agentInfo = agentInfo;
    }

    @Override
    public void run() {
        // 1. 发送message
        // 2. 添加到process任务队列
        BoothCard attachment = new BoothCard();
        // The file type is derived from the extension alone; the target id and type, agent id and
        // app name tie the card to this chat and app.
        attachment.setFileName(fileName);
        attachment.setFileSize(fileSize);
        attachment.setFileType(FileTypeDetector.detectFileType(extension));
        attachment.setStatus(FILE_STATUS.PROCESSING);
        attachment.setTargetId(chatImid);
        attachment.setTargetType(chatType);
        attachment.setAgentId(agentInfo.agentId);
        attachment.setAppName(agentInfo.appName);
        ChatInformation chatInformation = null;
        // chatType 2 uses createAttachmentMessage with the topic save and build calls, 6 uses it
        // with the multi-chat ones, and every other value uses createAttachmentMessageForPeer with
        // the group ones.
        switch (chatType){
            case 2:{
                // 构造消息
                MessageChat message = com.baidu.hi.entity.MessageChat.createAttachmentMessage(
                        AccountUtil.getInstance().getNowUser().imid,
                        chatImid, attachment
                        , 5, chatType, 0, 52);
                // extra carries the app name, the same key used for the task check below and for
                // the progress map.
                message.extra = agentInfo.appName;

                // 扔进数据库
                if(!EnterpriseCloudLogic.getInstance().containsTaskId(agentInfo.appName)){
                    final long savedMessageId = MessageLogic.getInstance().saveTopicMessage(message);
                    chatInformation = MessageLogic.buildTopicInformation(AccountUtil.getInstance().getNowUser().imid, savedMessageId, message);
                }
            }break;
            case 6:{
                MessageChat message = com.baidu.hi.entity.MessageChat.createAttachmentMessage(
                        AccountUtil.getInstance().getNowUser().imid,
                        chatImid, attachment
                        , 5, chatType, 0, 52);
                message.extra = agentInfo.appName;

                // 扔进数据库
                if(!EnterpriseCloudLogic.getInstance().containsTaskId(agentInfo.appName)){
                    final long savedMessageId = MessageLogic.getInstance().saveMultiChatMessage(message);
                    chatInformation = MessageLogic.buildMultiChatInformation(AccountUtil.getInstance().getNowUser().imid, savedMessageId, message);
                }
            }break;
            default:{
                // The peer creator is used here, while cases 2 and 6 use createAttachmentMessage;
                // the other arguments are the same in all three cases.
                MessageChat message = com.baidu.hi.entity.MessageChat.createAttachmentMessageForPeer(
                        AccountUtil.getInstance().getNowUser().imid,
                        chatImid, attachment
                        , 5, chatType, 0, 52);
                message.extra = agentInfo.appName;
                // 扔进数据库
                if(!EnterpriseCloudLogic.getInstance().containsTaskId(agentInfo.appName)){
                    final long savedMessageId = MessageLogic.getInstance().saveGroupMessage(message);
                    chatInformation = MessageLogic.buildGroupInformation(AccountUtil.getInstance().getNowUser().imid, savedMessageId, message);
                }
            }break;
        }

        // Only a newly saved message gets its key string copied onto the card, a list refresh and
        // a progress listener; otherwise the task goes straight to the latch countdown.
        if(chatInformation != null){
            attachment.setKeyString(chatInformation.getKeyString());

            // The shared key is the app name, matching the key later used in the progress map.
            chatInformation.sharedKey = agentInfo.appName;
            // 刷新列表
            MessageListState messageState = new MessageListState();
            messageState.setSourceType(2);
            messageState.addMessage(chatInformation);
            TransactionChannelLogic.getInstance().dispatchNotification(messageState);

            // 添加监听
            synchronized (EnterpriseCloudLogic.class){
                // add to process queue
                final Map<String, ProgressTransaction> map = EnterpriseCloudLogic.getInstance().getProgressTasks();
                // Reading and writing the map while holding the EnterpriseCloudLogic class lock
                // keeps this step in order with other code locking on that class; a null map skips
                // registration.
                if(map != null){
                    final ProgressTransaction progressTransaction = new ProgressTransaction(new EappStatusListener(chatInformation), agentInfo);
                    // Progress is requested before the put, and the put replaces any earlier
                    // transaction stored under the same app name.
                    progressTransaction.requestProgress();
                    map.put(agentInfo.appName, progressTransaction);
                }
            }
        }
        // finish
        latch.countDown();
    }
}
