/*
 * Sends a to-do as a chat message. createEntity first inserts the task into the local database and
 * syncs its attendees, then wraps the task in a MessageChat for chat type 1 or 6.
 * createChatInformation builds the matching ChatInformation. For a failed message,
 * getChatInformation rebuilds the body from the stored task before it is sent again. Any other
 * chat type makes both factory methods return null.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.database.OATaskAttendeeDB;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;

/**
 * 待办消息
 */
public class TodoMessage extends BaseMessage {

    private static final String LOG_TAG = "TodoMessage";

    private OATask task;

    public OATask getTask() {
        return task;
    }

    public void setTask(OATask task) {
        this.task = task;
    }

    @Override
    public MessageChat createEntity() {
        // A negative id means the insert failed; no attendees are synced and no message is built.
        long taskId = OATaskLogic.getInstance().insertTask(task);
        if (taskId < 0) {
            LogUtil.I(LOG_TAG, "Can not insert task into db");
            return null;
        }

        LogUtil.I(LOG_TAG, "start upload task to server " + taskId);
        // The local id is kept on the task so getChatInformation can find the row again when a
        // failed message is resent.
        task.taskDbId = taskId;
        //生成 task attendee
        OATaskAttendeeDB.getInstance().syncAttendees(task, "baiduid");

        MessageChat chatMessage;
        int chatType = getChatType();
        long senderId = getSenderId();
        // Only types 1 and 6 are handled; the two builders differ only in the factory method used.
        switch (chatType) {
            case 1:
                chatMessage = MessageChat.createTaskMessage(senderId,
                        task.chatTarget, task, 5, 1,
                        0, 34);
                break;
            case 6:
                chatMessage = MessageChat.createTaskMessageForPeer(senderId,
                        task.chatTarget, task, 5, 6,
                        0, 34);
                break;
            default:
                chatMessage = null;
                LogUtil.e(LOG_TAG, "create TODO MessageChat with error chat type. ");
                break;
        }
        return chatMessage;
    }

    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long requestId) {
        ChatInformation chatInformation;
        long senderId = getSenderId();
        int chatType = getChatType();
        switch (chatType) {
            case 1:
                chatInformation = MessageLogic.createSingleChatInformation(senderId, requestId, messageChat);
                break;
            case 6:
                chatInformation = MessageLogic.createTopicChatInformation(senderId, requestId, messageChat);
                break;
            default:
                chatInformation = null;
                LogUtil.e(LOG_TAG, "create TODO ChatInformation with error chat type. ");
                break;
        }
        return chatInformation;
    }

    /**
     * 获取发送失败消息的ChatInformation，从本地数据库补全OATask的字段
     */
    @Override
    public ChatInformation getChatInformation() {
        ChatInformation chatInformation = super.getChatInformation();
        OATask msgBodyOATask = chatInformation.getOaTask();
        // A failed message without a task in its body cannot be resent.
        if (msgBodyOATask == null) {
            LogUtil.e(LOG_TAG, "fail message todo task not found. ");
            return null;
        }
        OATask taskInDB = null;
        // A negative local id skips the lookup, and the method then returns null.
        if (msgBodyOATask.taskDbId >= 0) {
            taskInDB = OATaskLogic.getInstance().getTaskByLocalIdSafe(msgBodyOATask.taskDbId);
        }
        if (taskInDB == null) {
            LogUtil.e(LOG_TAG, "fail message todo task not found in DB. ");
            return null;
        }
        // Copies the server id, start time and status from the database, then rebuilds the XML
        // body so the resent message carries the current values.
        msgBodyOATask.taskId = taskInDB.taskId;
        msgBodyOATask.startTime = taskInDB.startTime;
        msgBodyOATask.status = taskInDB.status;
        chatInformation.setMsgBody(msgBodyOATask.toXmlFull());
        chatInformation.setOaTask(msgBodyOATask);
        // Replaces the held task so isNeedWaitingFileTransfer sees the updated taskId.
        setTask(msgBodyOATask);
        return chatInformation;
    }

    @Override
    public boolean isNeedWaitingFileTransfer() {
        // Requires task to be set; the message waits only while the base class asks and the task
        // has no server id (taskId 0).
        return super.isNeedWaitingFileTransfer() && 0L == task.taskId;
    }
}
