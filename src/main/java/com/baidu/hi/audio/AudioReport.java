/*
 * Collects voice upload and download statistics as a local log entry and sends it through
 * LogReporter. The constructor sets the action header and log type, prepareContent copies every
 * field into the body, and isReportImmediately depends on isEnd. fillReport, meant for a worker
 * thread, takes the report already attached to an audio or audio_download attachment. It fills
 * size, timing, chat ids, failed pieces and relay details from the attachment and its tunnel, then
 * logs the content and reports it. Fields that fillReport never sets, such as retCode, errorCode,
 * isRetry and progress, keep whatever callers set through the public setters.
 */
package com.baidu.hi.audio;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.logic.AttachmentsLogic;
import com.baidu.hi.attachment.AttachmentTunnel;
import com.baidu.hi.attachment.TunnelManager;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;

/**
 *  语音的埋点数据，用于跟踪语音发送或接收的统计情况。
 */
public class AudioReport extends LocalLog {

    /**
     * Never set by fillReport; it comes only from setRetCode.
     */
    private int retCode;

    public int errorCode;

    private String voiceType;

    private long ownerId;

    private String voiceId;

    /**
     * In fillReport it is set only for uploads with a stored upload message; otherwise it keeps
     * its earlier value.
     */
    private long chatType;

    private long voiceSize;

    /**
     * Filled from the attachment's uploadLength for both uploads and downloads.
     */
    private long voiceDuration;

    /**
     * Milliseconds from the transfer's start time to the moment fillReport runs.
     */
    private long timeCost;

    private String relayServer;

    /**
     * Set to 1 when fillReport finds a tunnel for the attachment type; otherwise it keeps its
     * earlier value, 0 by default.
     */
    private int relayType;

    private boolean isRetry;

    /**
     * 0 for a finished attachment and 1 otherwise; any non-zero value makes isReportImmediately
     * true.
     */
    private int isEnd;

    private long pieceSize;

    /**
     * Uploads give comma-joined slice indices; downloads give start/end pairs, each followed by a
     * comma.
     */
    private String failIndex;

    private long progress;

    private long chatId;

    /**
     * Construction
     */
    public AudioReport() {
        super();
        addHeader("action", "voice_trace");
        setLogType(12);
    }

    @Override
    protected void prepareContent() {
        // Keeps the base class's content and appends the voice fields after it.
        super.prepareContent();
        addBody("retcode", retCode);
        addBody("errorCode", errorCode);
        addBody("voice_type", voiceType);
        addBody("voice_id", voiceId);
        addBody("chat_type", chatType);
        addBody("owner_id", ownerId);
        addBody("chat_id", chatId);
        addBody("voice_size", voiceSize);
        addBody("voice_duration", voiceDuration);
        addBody("time_cost", timeCost);
        addBody("relay_server", relayServer);
        addBody("relay_type", relayType);
        // The boolean is sent as 1 or 0.
        addBody("is_retry", isRetry ? 1 : 0);
        addBody("is_end", isEnd);
        addBody("piece_size", pieceSize);
        addBody("failIndex", failIndex);
        addBody("progress", progress);
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    private void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    private void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    public void setChatType(long chatType) {
        this.chatType = chatType;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    private void setVoiceSize(long voiceSize) {
        this.voiceSize = voiceSize;
    }

    private void setVoiceDuration(long voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    private void setTimeCost(long timeCost) {
        this.timeCost = timeCost;
    }

    private void setRelayServer(String relayServer) {
        this.relayServer = relayServer;
    }

    private void setRelayType(int relayType) {
        this.relayType = relayType;
    }

    public void setRetry(boolean retry) {
        isRetry = retry;
    }

    private void setEnd(int end) {
        isEnd = end;
    }

    private void setPieceSize(long pieceSize) {
        this.pieceSize = pieceSize;
    }

    private void setFailIndex(String failIndex) {
        this.failIndex = failIndex;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    private long getOwnerId() {
        return ownerId;
    }

    private long getChatId() {
        return chatId;
    }

    @Override
    public boolean isReportImmediately() {
        return isEnd != 0;
    }

    /**
     * Fill the report from the attachment.
     */
    @WorkerThread
    public static void fillReport(@NonNull Attachments attachments) {
        // Other attachment types return without reporting; type must not be null, since equals is
        // called on it.
        if (!attachments.type.equals("audio")
                && !attachments.type.equals("audio_download")) {

            return;
        }

        // Reuses the report held by the attachment, so values set on it earlier carry into this
        // report; it must not be null.
        AudioReport report = attachments.report;

        // 1. Set the voiceId, voiceSize.
        report.setVoiceId(attachments.md5);
        report.setVoiceSize(attachments.length);

        // 2. Set the pieceSize, voiceType, timeCost and the failed pieces.
        StringBuilder failIndex = new StringBuilder();
        if (attachments.type.equals("audio")) {
            report.setPieceSize(7680L);
            report.setVoiceType("upload");
            // Elapsed milliseconds since uploadStartTime.
            report.setTimeCost(System.currentTimeMillis() - attachments.uploadStartTime);

            // 优先使用上传消息中的会话信息
            MessageChat messageChat = AttachmentsLogic.getInstance().
                    getUploadMessage(attachments.md5);

            if (messageChat != null) {
                report.setChatType(messageChat.getMsgType());
                report.setOwnerId(messageChat.getGroupId());
                report.setChatId(messageChat.getOppositeUid());
            } else {
                // Without an upload message the ids are negated: toId 123 gives chatId -123 and
                // fromId 45 gives ownerId -45, while chatType is left unchanged.
                report.setChatId(-attachments.toId);
                report.setOwnerId(-attachments.fromId);
            }

            // Example: failed slices [2, 7, 9] give 2,7,9, with commas only between entries,
            // unlike the download format below.
            for (int i = 0; i < attachments.getFailedSliceList().size(); i++) {
                failIndex.append(attachments.getFailedSliceList().get(i));
                if (i != attachments.getFailedSliceList().size() - 1) {
                    failIndex.append(',');
                }
            }
        } else if (attachments.type.equals("audio_download")) {
            report.setPieceSize(7680L);
            report.setTimeCost(System.currentTimeMillis() - attachments.downloadStartTime);
            report.setVoiceType("download");

            // Ids from the attachment are used only when either id is still 0, so ids already set
            // on the report win; when used, both are replaced together.
            if (report.getChatId() == 0 || report.getOwnerId() == 0) {
                report.setChatId(-attachments.toId);
                report.setOwnerId(-attachments.fromId);
            }

            for (short[] segment : attachments.getFailedSegments()) {
                if (segment != null && segment.length >= 2) {
                    // Example: segment {3, 5} appends 3/5 and then a comma. Every
                    // entry, including the last, ends with a comma. Null or short segments are
                    // skipped.
                    int start = segment[0];
                    failIndex.append(start).append('/').append(segment[1]);
                    failIndex.append(',');
                }
            }
        }
        report.setFailIndex(failIndex.toString());

        // 3. Set the isEnd， voiceDuration, relayServer, relayType.
        report.setEnd(attachments.isFinish ? 0 : 1);
        report.setVoiceDuration(attachments.uploadLength);

        AttachmentTunnel tunnel = TunnelManager.getInstance().getTunnel(attachments.type);
        // With no tunnel for this type, relayServer and relayType keep their earlier values.
        if (tunnel != null) {
            report.setRelayServer(tunnel.getAddress());
            report.setRelayType(1);
        }

        // Have a log first.
        LogUtil.d("AudioReport", report.getContent());

        // 4. Report it.
        LogReporter.getInstance().reportLog(report);
    }
}
