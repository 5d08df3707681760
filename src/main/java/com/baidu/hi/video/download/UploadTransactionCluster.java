/*
 * Uploads a chat video as a four-step cluster: produce a snapshot, compress the video, upload the
 * snapshot, then upload the video, at indices 0 to 3. Each element advance, cancel and failure
 * rewrites the stored cluster record and posts a state-change OnVideoEvent. Finishing instead
 * stores the final message body, notifies the listener and deletes the compressed file. An
 * optional TransactionListener hears about element completions, interruptions and the finished
 * message, and some failure codes restart the steps from an earlier index.
 */
package com.baidu.hi.video.download;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.element.ProduceSnapshotElement;
import com.baidu.hi.video.element.UploadCompressVideoElement;
import com.baidu.hi.video.element.UploadSnapshotElement;
import com.baidu.hi.video.element.UploadVideoElement;
import com.baidu.hi.video.listener.TransactionListener;
import com.baidu.hi.video.otto.OnVideoEvent;
import com.baidu.hi.video.store.MessageCenter;

import java.io.File;

public class UploadTransactionCluster extends TransactionCluster {
    /**
     * Optional: every use checks it for null. It is also still null while initElements runs from
     * the super constructor.
     */
    private TransactionListener listener;
    private VideoEntity videoInfo;

    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    public UploadTransactionCluster(ChatInformation info) {
        super(info);
        clusterType = 4;
        videoInfo = chatMessage.getVideoEntity();
    }

    @Override
    public void initElements(boolean isWIFI) {
        ProduceSnapshotElement produceVideo = new ProduceSnapshotElement(0,
                chatMessage, this);
        addElement(produceVideo);

        UploadCompressVideoElement compressedVideo = new UploadCompressVideoElement(1,
                chatMessage, this);
        addElement(compressedVideo);

        UploadSnapshotElement snapshot = new UploadSnapshotElement(2,
                chatMessage, this);
        addElement(snapshot);

        UploadVideoElement video = new UploadVideoElement(3, chatMessage, this);
        addElement(video);
    }

    @Override
    public void onFinished() {
        // the uploaded video's body (its file id and md5s) is stored, and is the one sent
        chatMessage.setMsgBody(chatMessage.getVideoEntity().toXmlString());
        MessageLogic.updateVideoMessage(chatMessage.getMsgType(), chatMessage.getMsgId(), chatMessage.getMsgBody());
        MessageCenter.getInstance().updateCluster("msg_id", this, chatMessage.getMsgId());
        if (listener != null) {
            listener.onTransactionFinished(chatMessage);
        }

        // The compressed copy at compressedVideoUrl is deleted after the message is stored. An
        // empty path or a missing file is skipped, and a failed delete is only logged.
        VideoEntity entity = chatMessage.getVideoEntity();
        if (!TextUtils.isEmpty(entity.compressedVideoUrl)) {
            File file = new File(entity.compressedVideoUrl);
            if (file.exists() && !file.delete()) {
                LogUtil.e("UploadTransactionCluster", "delete file failed:" + file.getName());
            }
        }
        ClusterRegistry.getInstance().removeDownload(chatMessage);
        LogUtil.D("UploadTransactionCluster", "tc_fin| u- ci="
                + chatMessage.getVideoEntity().toString()
                + " tc=" + hashCode());
    }

    @Override
    public void onCancelled() {
        MessageCenter.getInstance().updateCluster("msg_id", this, chatMessage.getMsgId());
        // Unlike onFailed, a cancel also tells the listener that the transaction was interrupted.
        if (listener != null) {
            listener.onTransactionInterrupted(chatMessage);
        }
        final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                chatMessage.getMsgId(), chatMessage.getMsgType(),
                OnVideoEvent.EVENT_CODE_STATE_CHANGE, null);
        HiApplication.getInstance().postBusEvent(event);
        LogUtil.D("UploadTransactionCluster", "tc_cel| u- cancel " +
                "tc=" + hashCode());
    }

    @Override
    public void onFailed() {
        MessageCenter.getInstance().updateCluster("msg_id", this, chatMessage.getMsgId());
        final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                chatMessage.getMsgId(), chatMessage.getMsgType(),
                OnVideoEvent.EVENT_CODE_STATE_CHANGE, null);
        HiApplication.getInstance().postBusEvent(event);
        LogUtil.E("UploadTransactionCluster", "tc_fai| u- fail " +
                "tc=" + hashCode());
    }

    @Override
    public void onElementFinished() {
        MessageCenter.getInstance().updateCluster("msg_id", this, chatMessage.getMsgId());
        // Posted after each of the four steps; the download cluster posts nothing at this point.
        final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                chatMessage.getMsgId(), chatMessage.getMsgType(),
                OnVideoEvent.EVENT_CODE_STATE_CHANGE, null);
        HiApplication.getInstance().postBusEvent(event);
        LogUtil.D("UploadTransactionCluster", "tce_fin| u- finish " +
                "tc=" + hashCode());
    }

    @Override
    public void markFailed(int index, int code) {
        // Code 1301 from the snapshot upload restarts at index 0 and produces the snapshot again.
        // Code 1401 from the video upload restarts at index 1 and compresses again. Other indices
        // and codes only notify the listener and log.
        switch (index) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                if (code == 1301) {
                    resumeAt(0);
                }
                break;
            case 3:
                if (code == 1401) {
                    resumeAt(1);
                }
                break;
            default:
        }
        // Because resumeAt runs synchronously, this runs only after any retry above has returned.
        // The listener is told of the interruption even when that retry has already reached
        // onFinished.
        if (listener != null) {
            listener.onTransactionInterrupted(chatMessage);
        }
        LogUtil.E("UploadTransactionCluster", "e_evt| u- index="
                + index + " code="
                + code + " tc=" + hashCode());

    }

    @Override
    public void markStarted(int index) {
        // Indices 0 to 3 post a state change; any other index is only logged.
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
                final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                        chatMessage.getMsgId(), chatMessage.getMsgType(),
                        OnVideoEvent.EVENT_CODE_STATE_CHANGE, null);
                HiApplication.getInstance().postBusEvent(event);
                break;
            default:
        }
        LogUtil.D("UploadTransactionCluster", "e_sat| u- index=" + index
                + " tc=" + hashCode());
    }

    @Override
    public void markFinished(int index) {
        switch (index) {
            case 0:
                if (listener != null) {
                    listener.onElementFinished(chatMessage);
                }
                break;
            case 1:
                if (listener != null) {
                    listener.onElementFinished(chatMessage);
                }
                break;
            // The snapshot upload at index 2 does not notify the listener; the other three steps
            // do.
            case 2:
                break;
            case 3:
                if (listener != null) {
                    listener.onElementFinished(chatMessage);
                }
                break;
            default:
        }
        LogUtil.D("UploadTransactionCluster", "e_fin| u- index=" + index
                + " tc=" + hashCode());
    }

    @Override
    public String getVideoData() {
        // Returns an empty string when the message had no video entity.
        return videoInfo == null ? "" : videoInfo.toXmlString();
    }

    @Override
    public void setVideoData(String data) {
        // Null or empty data keeps the current entity.
        if (!TextUtils.isEmpty(data)) {
            videoInfo = VideoEntity.parseFromXml(data);
        }
    }

    @Override
    public int getType() {
        // 1 marks an upload, and 0 marks a download.
        return 1;
    }
}
