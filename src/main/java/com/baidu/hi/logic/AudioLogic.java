/*
 * Coordinates voice-message transfer: it queues uploads through the "audio" attachment client,
 * registers downloads with AttachmentsLogic, writes finished downloads into the audio cache
 * directory, and sends the chat message once its upload completes. Messages waiting on an upload
 * are kept in AttachmentsLogic under the audio MD5: resendAudio stores them and
 * sendUploadedAudioMsg takes them back out. A download started through downloadAudioWithCallback
 * leaves a callback in redownloadCallbacks under the same MD5, and that entry steers
 * onDownloadFinished and onDownloadFailed to the branch that notifies the caller. After a send, a
 * delayed pool task records chat targets per direction in preferences and may post a system
 * message to that chat.
 */
package com.baidu.hi.logic;

import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.AttachmentsClientManager;
import com.baidu.hi.attachment.logic.AttachmentsLogic;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.audio.AudioReport;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.message.MessageListState;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * 语音相关 logic.
 *
 */

public class AudioLogic {

    private static final String LOG_TAG = "AudioLogic";
    /**
     * Created on the first getInstance call and reused after that; volatile so the reference
     * written under the class lock is seen by every thread.
     */
    private static volatile AudioLogic instance = null;

    /**
     * 重新下载回调map.
     */
    public final HashMap<String, DownloadCallback> redownloadCallbacks = new HashMap<>();

    /**
     * 线程安全懒加载单例.
     *
     * @return the instance.
     */
    public static AudioLogic getInstance() {
        // Takes the class lock on every call, not only the first one.
        synchronized (AudioLogic.class) {
            if (instance == null) {
                instance = new AudioLogic();
            }
        }
        return instance;
    }

    private AudioLogic() {
    }

    /**
     * 清除缓存的语音上传消息及语音附件队列.
     */
    @AnyThread
    public void clearAudioCache() {
        LogUtil.w(LOG_TAG, "clearCacheAudioMessages");
        AttachmentsLogic.getInstance().clearUploadMessages();
        AttachmentsClientManager.getInstance("audio").clearCaches();
    }

    /**
     * 重新上传语音消息.
     *
     * @param msg message.
     * @param retry 是否重发.
     */
    public void resendAudio(@NonNull MessageChat msg, boolean retry) {
        LogUtil.w(LOG_TAG, "resendAudio md5 = " + msg.getAudioObject().md5);
        // Registers the message under its MD5 before the upload is enqueued, so
        // sendUploadedAudioMsg can find it when the upload for that MD5 completes.
        AttachmentsLogic.getInstance().putUploadMessage(msg.getAudioObject().md5, msg);

        AudioObject audioObject = msg.getAudioObject();
        final Attachments attachments = new Attachments();
        attachments.fromId = AccountUtil.getInstance().getNowUser().imid;
        attachments.toId = msg.getOppositeUid();
        attachments.pattern = 1;
        attachments.type = "audio";
        attachments.optFlag = 0;
        attachments.filePath = audioObject.localPath;
        attachments.md5 = msg.getAudioObject().md5;
        attachments.uploadStartTime = System.currentTimeMillis();
        // 重试，重置重试次数
        attachments.initResend();
        attachments.typeFlag = attachments.getAudioFormat();

        // Only a user retry marks the report as a retry and sends the resend statistic; a plain
        // resend skips both.
        if (retry) {
            attachments.report.setRetry(true);
            StatEventReportUtil.reportAudioResend(AccountUtil.getInstance().getNowUser().imid + "->"
                    + msg.getOppositeUid() + "#" + msg.getAudioObject().md5);
        }

        // Goes to the client for type "audio", the same client that clearAudioCache clears.
        AttachmentsClientManager.getInstance(attachments.type).enqueueAttachment(attachments, true);
    }

    /**
     * 下载语音消息.
     *
     * @param audioObject audioObject.
     * @param toId        具体目标id，ToId.
     * @param fromId      来源渠道id.
     * @param chatType 聊天类型.
     */
    public void downloadAudio(AudioObject audioObject, long toId, long fromId, int chatType) {
        LogUtil.w(LOG_TAG, "downloadAudio md5 = " + audioObject.md5);
        final Attachments attachments = new Attachments();
        attachments.fid = audioObject.fid;
        attachments.md5 = audioObject.md5;
        attachments.fromId = fromId;
        attachments.toId = toId;
        attachments.duration = audioObject.d;
        attachments.type = "audio_download";

        attachments.fileType = audioObject.type;
        attachments.cacheMessageId = audioObject.timestamp;
        attachments.length = audioObject.fileSize;
        // Looked up before anything is stored, so an earlier download registered for this MD5 can
        // be detected below.
        Attachments cache = AttachmentsLogic.getInstance().getDownload(attachments.md5);
        // 文件第一次下载，重置重试次数
        attachments.resendCount = 0;
        // Retry budget is three per 7680-byte block, rounded up: a 20000-byte file gives
        // 20000/7680 = 2.6, ceil 3, so 9 retries; an empty file gives 0.
        attachments.maxResendCount = (int) Math.ceil(attachments.length / 7680.0F) * 3;
        attachments.downloadStartTime = System.currentTimeMillis();

        /**
         * 统计服务.
         */
        attachments.report.setChatType(chatType);
        attachments.report.setChatId(fromId);
        attachments.report.setOwnerId(toId);

        // A download already registered for this MD5 keeps running, and the attachment built here
        // is dropped, so no duplicate is queued.
        if (cache != null) {
            return;
        }
        AttachmentsLogic.getInstance().cacheDownload(attachments.md5, attachments);
    }


    /**
     * 再次下载语音，完成后回调.
     *
     * @param audio   audioObject.
     * @param fromId  源id.
     * @param ToId    目标ID.
     * @param callback 下载后的回调.
     */
    public synchronized void downloadAudioWithCallback(AudioObject audio, long fromId, long ToId, DownloadCallback callback) {
        // Reported on every call, including calls ignored below because a redownload for this MD5
        // is already pending.
        StatEventReportUtil.reportAudioChatRedownload(fromId + "->" + ToId + "#md5=" + audio.md5);
        // A second request for an MD5 that is still pending is dropped, and its callback is never
        // called; only the first caller is notified.
        if (!redownloadCallbacks.keySet().contains(audio.md5)) {
            // Registered even when a download for this MD5 is already cached below, so that
            // download's completion is routed to the redownload branch and to this callback.
            redownloadCallbacks.put(audio.md5, callback);
            LogUtil.i(LOG_TAG, "downloadAudio md5 = " + audio.md5);
            final Attachments attachments = new Attachments();
            attachments.fid = audio.fid;
            attachments.md5 = audio.md5;
            attachments.fromId = fromId;
            attachments.toId = ToId;
            attachments.type = "audio_download";

            attachments.fileType = audio.type;
            attachments.length = audio.fileSize;
            Attachments cache = AttachmentsLogic.getInstance().getDownload(attachments.md5);
            // 文件第一次下载，重置重试次数
            attachments.resendCount = 0;
            attachments.maxResendCount = (int) Math.ceil(attachments.length / 7680.0F) * 3;
            attachments.downloadStartTime = System.currentTimeMillis();
            // Unlike downloadAudio, this download's report is marked as a retry.
            attachments.report.setRetry(true);

            if (cache != null) {
                return;
            }

            AttachmentsLogic.getInstance().cacheDownload(attachments.md5, attachments);
         }
    }


    /**
     * audio下载失败.
     *
     * @param attachments 下载实例内容.
     */
    public synchronized void onDownloadFailed(Attachments attachments) {
        // 当前是否仍在重新下载中，
        if (redownloadCallbacks.keySet().contains(attachments.md5)) {
            LogUtil.i(LOG_TAG, "downloadFinishFail redownloadCacheMap");
            // Removed before notifying, so a later request for the same MD5 starts a fresh
            // download.
            DownloadCallback download = redownloadCallbacks.remove(attachments.md5);
            // The callback runs only when audioKeyOf its chat information equals
            // ChatMessageAdapter.defaultTag; otherwise the entry is dropped without notice.
            if (download != null && ChatMessageAdapter.defaultTag.equals(ChatMessageAdapter.audioKeyOf(download.getChatInformation()))) {
                download.onFailure();
            }
            StatEventReportUtil.reportAudioRedownloadFail("md5=" + attachments.md5);
        } else {
            LogUtil.i("AttachmentsLogic", "downloadFinishFail md5 = " + attachments.md5);
            StatEventReportUtil.reportAudioDownloadFail("md5=" + attachments.md5);
            attachments.clear();
        }
    }

    /**
     * audio下载完成.
     *
     * @param attachments 下载实例内容.
     */
    public synchronized void onDownloadFinished(Attachments attachments) {
        // 当前是否仍在重新下载中，
        if (redownloadCallbacks.keySet().contains(attachments.md5)) {
            // Cache path is the MD5 in upper case plus the file type as extension, e.g. MD5 "ab12"
            // with type "amr" gives AUDIO_CACHE_DIR + "AB12.amr".
            String filePath = Constant.AUDIO_CACHE_DIR + attachments.md5.toUpperCase(Locale.US) + "." + attachments.fileType;
            File file = new File(filePath);
            // An earlier copy is deleted so the new bytes replace it; a failed delete is only
            // logged, and writing still goes ahead.
            if (file.exists()) {
                if (!file.delete()) {
                    LogUtil.e(LOG_TAG, "delete file failed:" + file.getName());
                }
            }
            FileUtil.ensureFileExists(filePath);
            // Joins the slices in list order in two passes: first summing lengths to size the
            // buffer, then copying each slice at its running offset. Slices of 3 and 5 bytes give
            // an 8-byte array, with the second slice starting at offset 3.
            int sliceSize = attachments.sliceList.size();
            int len = 0;
            for (int i = 0; i < sliceSize; i++) {
                len += attachments.sliceList.get(i).data.length;
            }
            byte[] data = new byte[len];
            int index = 0;
            for (int i = 0; i < sliceSize; i++) {
                System.arraycopy(attachments.sliceList.get(i).data, 0, data, index,
                        attachments.sliceList.get(i).data.length);
                index += attachments.sliceList.get(i).data.length;
                // Each slice's data is set to null once copied, so it is released while the joined
                // array is held.
                attachments.sliceList.get(i).data = null;
            }
            FileUtil.writeBytesToFile(filePath, data);
            attachments.clear();
            // 通知回调下载成功.
            DownloadCallback download = redownloadCallbacks.remove(attachments.md5);
            // The same defaultTag check as in onDownloadFailed decides whether onSuccess runs.
            if (download != null && ChatMessageAdapter.defaultTag.equals(ChatMessageAdapter.audioKeyOf(download.getChatInformation()))) {
                download.onSuccess();
            }
            LogUtil.i("AttachmentsLogic", "downloadFinish md5 = " + attachments.md5);
            StatEventReportUtil.reportAudioRedownloadSuccess("md5=" + attachments.md5);
            AudioReport.fillReport(attachments);
        } else {
            try {
                String filePath = Constant.AUDIO_CACHE_DIR + attachments.md5.toUpperCase(Locale.US) + "." + attachments.fileType;
                File file = new File(filePath);
                LogUtil.i(LOG_TAG, "downloadFinish start path= " + filePath);
                // The cache folder is made on the first voice message, as the redownload path does.
                if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    LogUtil.e(LOG_TAG, "can't create " + file.getParent());
                }
                // Writes only when no file exists, or the old one was deleted and a new one was
                // created; otherwise the write is skipped and the code goes on to the success
                // report.
                if (!file.exists() || file.delete()) {
                    if (file.createNewFile()) {
                        int sliceSize = attachments.sliceList.size();
                        int len = 0;
                        for (int i = 0; i < sliceSize; i++) {
                            len += attachments.sliceList.get(i).data.length;
                        }
                        byte[] data = new byte[len];
                        int index = 0;
                        for (int i = 0; i < sliceSize; i++) {
                            System.arraycopy(attachments.sliceList.get(i).data, 0, data, index,
                                    attachments.sliceList.get(i).data.length);
                            index += attachments.sliceList.get(i).data.length;
                            attachments.sliceList.get(i).data = null;
                        }
                        FileUtil.writeBytesToFile(filePath, data);
                    }
                }
                attachments.clear();
                LogUtil.i(LOG_TAG, "downloadFinish end file");
                LogUtil.i("AttachmentsLogic", "downloadFinish md5 = " + attachments.md5);
                StatEventReportUtil.reportAudioDownloadSuccess("md5=" + attachments.md5);
                AudioReport.fillReport(attachments);
            } catch (IOException e) {
                e.printStackTrace();
                // The nested call re-enters this object's lock, which synchronized methods allow.
                // Since no callback is registered for this MD5, it takes the plain failure branch.
                onDownloadFailed(attachments);
            }
        }
    }

    /**
     * 语音上传成功后，更新消息并发送.
     *
     * @param attachments attachments.
     */
    @WorkerThread
    public void sendUploadedAudioMsg(Attachments attachments) {
        LogUtil.i(LOG_TAG, "AUDIONEW::realSendMsg:: seq->" + attachments.seq + ", fileId="
                + attachments.fid + ", fileSize=" + attachments.downloadLength);
        // Takes out the message that resendAudio stored; after removal, a second completion for
        // the same MD5 finds nothing and returns.
        MessageChat message = AttachmentsLogic.getInstance().removeUploadMessage(attachments.md5);
        if (message == null) {
            LogUtil.w(LOG_TAG, "uploadSuccessAndSendMsg find " + attachments.md5 + " Msg Error: "
                    + AttachmentsLogic.getInstance().getMd5Keys());
            return;
        }
        message.getAudioObject().fid = attachments.fid;
        // File size is replaced only by a positive server length; 0 keeps the size already on the
        // message.
        if (attachments.downloadLength > 0) {
            message.getAudioObject().fileSize = attachments.downloadLength;
        }
        // The stored message gets the new fid before any send path reads it.
        MessageLogic.updateAudioMessage(message);
        StatEventReportUtil.reportAudioUploadSuccess("fid=" + attachments.fid + "#md5=" + attachments.md5);
        attachments.clear();
        ChatInformation messageInfo = null;
        // Message type selects the send path: 2 is group, 6 is topic, 7 uses the simple send, and
        // any other type is a one-to-one send.
        switch (message.getMsgType()) {
            case 2:
                // 群发送
                messageInfo = MessageLogic.createGroupChatInformation(attachments.fromId, message.getMsgId(), message);
                MessageLogic.getInstance().sendMessage(attachments.fromId, messageInfo, attachments.toId, messageInfo.msgType, false, null);
                break;
            case 6:
                messageInfo = MessageLogic.createTopicChatInformation(attachments.fromId, message.getMsgId(), message);
                MessageLogic.getInstance().sendMessage(attachments.fromId, messageInfo, attachments.toId, messageInfo.msgType, false, null);
                break;
            case 7:
                messageInfo = MessageLogic.createChatInformation(attachments.fromId, message.getMsgId(), message);
                MessageLogic.getInstance().sendSimpleMessage(attachments.fromId, messageInfo, attachments.toId);
                break;
            default:
                messageInfo = MessageLogic.createChatInformation(attachments.fromId, message.getMsgId(), message);
                // The one-to-one send happens only when the recipient is a known contact; if not,
                // nothing is sent, but the system-message check still runs.
                if (ContactManager.getInstance().getContact(attachments.toId) != null) {
                    MessageLogic.getInstance().sendMessage(attachments.fromId, messageInfo, attachments.toId, messageInfo.msgType,
                            ContactManager.getInstance().resolveSendFlag(messageInfo.msgType, attachments.toId), null);
                }
                break;
        }

        // 处理文字与语音混合消息上报过程，及设置语音消息上报.
        getInstance().checkAndSendSystemMsg(message, 2000);
    }

    /**
     * 发送系统消息.
     *
     * @param searchId    uid or gid or tid.
     * @param chatType    chat type.
     * @param sendingType type参数.
     */
    @AnyThread
    void sendAudioSystemMsg(final long searchId, final int chatType, final int sendingType) {
        // The task runs inline when already off the main thread and on the thread pool otherwise,
        // so database and logic calls stay off the main thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                switch (chatType) {
                    // Chat type selects the store: 1 inserts a one-to-one text message and
                    // broadcasts it, 2 saves a group system message, 6 hands a topic system
                    // message over, and other types do nothing.
                    case 1:
                        MessageChat chatMsg = MessageChat.createSimpleTextMessage(0, searchId, "", 1, 1, sendingType,
                                23);
                        long msgId = MessageDBUtil.getInstance().insertValue(chatMsg);
                        LogUtil.d(LOG_TAG, "insert success:" + msgId);
                        // Only a positive row id counts as inserted; the message then takes that
                        // id, and a list-state event of type 1 is dispatched.
                        if (msgId > 0) {
                            chatMsg.setMsgId(msgId);
                            MessageListState messages = new MessageListState();
                            messages.setEventType(1);
                            messages.appendMessage(chatMsg);
                            TransactionChannelLogic.getInstance().dispatchNotification(messages);
                        }
                        break;
                    case 2:
                        GroupLogic.getInstance().saveSystemMessage(searchId, 0, sendingType, "");
                        break;
                    case 6:
                        // Server time shifted left 20 bits, which is a multiply by 1,048,576: for
                        // example, 1000 becomes 1048576000.
                        long systemTime = ServerTimeLogic.getInstance().getServerTime() << 20;
                        TopicLogic.getInstance().handleSystemMessage(searchId, 0, "", sendingType, systemTime, "", "", "");
                        break;
                    default:
                        break;
                }
            }
        };
        // 是否当前为主线程.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            task.run();
        } else {
            // io线程发送.
            ThreadPoolManager.getInstance().addTask(task);
        }
    }

    /**
     * get target key.
     *
     * @param msg   msg.
     * @return key.
     */
    @NonNull
    String getTargetKey(MessageChat msg) {
        // Group messages are keyed by group id and others by the opposite uid; the string is later
        // parsed back with Long.parseLong.
        return msg.isGroupMessage() ? String.valueOf(msg.getGroupId()) : String.valueOf(msg.getOppositeUid());
    }

    /**
     * sparse array.
     */
    SparseArray<String> systemMsgTargets;

    /**
     * 发送接收到混合消息，及发送消息的系统消息.
     *
     * @param msg   message.
     * @param delay mills.
     */
    @AnyThread
    private synchronized void checkAndSendSystemMsg(final MessageChat msg, long delay) {
        // Messages without audio are skipped, as are type 7 messages, the ones sent with
        // sendSimpleMessage.
        if (msg == null
                || msg.getAudioObject() == null || msg.getMsgType() == 7) {
            return;
        }

        // When isInOut is false, the audio must carry text to go on; when it is true, text is not
        // required.
        if (!msg.isInOut() && !msg.getAudioObject().hasText()) {
            LogUtil.d(LOG_TAG, "checkAndSendAudioSystemMsg: not mix audio msg give up");
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Loaded once from preferences, on the first run. The stored value must be a
                // two-element JSON array, with index 0 for isInOut false and 1 for true; any other
                // shape starts both lists empty.
                if (systemMsgTargets == null) {
                    systemMsgTargets = new SparseArray<>();
                    JSONArray array = JSON.parseArray(PreferenceUtil.getAudioSystemMsgShowDetail());
                    if (array != null && array.size() == 2) {
                        systemMsgTargets.put(0, array.getString(0));
                        systemMsgTargets.put(1, array.getString(1));
                    } else {
                        systemMsgTargets.put(0, "");
                        systemMsgTargets.put(1, "");
                    }
                }

                String target = getTargetKey(msg);
                int key = msg.isInOut() ? 1 : 0;
                String value = systemMsgTargets.get(key, "");
                LogUtil.w(LOG_TAG, "checkAndSendAudioSystemMsg: target=" + target + ", value=" + value + ", key=" + key + ", [0]=" + systemMsgTargets.get(0) + ", [1]=" + systemMsgTargets.get(1));
                // Each side holds a comma-separated list of target keys that grows only while it
                // has fewer than three entries. An empty string splits to one empty entry, so ""
                // becomes "42"; "1,2" becomes "1,2,3", and after that no new target is added or
                // messaged.
                if (value.split(",").length < 3) {
                    if (!Arrays.asList(value.split(",")).contains(target)) {
                        String newValue = TextUtils.isEmpty(value) ? target : value + "," + target;
                        systemMsgTargets.put(key, newValue);
                        JSONArray array = new JSONArray();
                        array.add(systemMsgTargets.get(0));
                        array.add(systemMsgTargets.get(1));
                        // Both lists are written back together, in the same two-element array
                        // shape that is read above.
                        PreferenceUtil.setAudioSystemMsgShowDetail(array.toJSONString());
                        // Only the isInOut false side posts a system message. It uses sendingType
                        // 32 and passes the message type as the chat type, so only types 1, 2 and
                        // 6 produce one.
                        if (!msg.isInOut()) {
                            sendAudioSystemMsg(Long.parseLong(target), msg.getMsgType(), 32);
                        }
                    } else {
                        LogUtil.d(LOG_TAG, "checkAndSendAudioSystemMsg: uid exist:" + target);
                    }
                }
            }
        };
        // Runs after delay milliseconds on the pool; sendUploadedAudioMsg passes 2000.
        ThreadPoolManager.getInstance().addDelayTask(task, delay);
    }

    /**
     * 下载完成后的回调.
     */
    public interface DownloadCallback {
        /**
         * onSuccess.
         */
        void onSuccess();

        /**
         * onFailure.
         */
        void onFailure();

        /**
         * getChatInformation.
         *
         * @return info.
         */
        ChatInformation getChatInformation();
    }
}
