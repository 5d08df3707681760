/*
 * Drives the download of one chat video as a cluster with a single element, a DownloadVideoElement
 * at index 0, which TransactionCluster runs. Each lifecycle callback rewrites the cluster's stored
 * record through MessageCenter by message id, and most of them post an OnVideoEvent on the app
 * bus. When element 0 finishes, the message's video entity is written back as XML through
 * MessageLogic. A separate copy of the video entity backs getVideoData and setVideoData as XML.
 */
package com.baidu.hi.video.download;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.element.DownloadVideoElement;
import com.baidu.hi.video.otto.OnVideoEvent;
import com.baidu.hi.video.store.MessageCenter;

public class DownloadTransactionCluster extends TransactionCluster {
    private VideoEntity videoInfo;

    public DownloadTransactionCluster(ChatInformation info) {
        // The super constructor has already called initElements before clusterType and videoInfo
        // are assigned here, so initElements may rely only on chatMessage.
        super(info);
        clusterType = 1;
        ChatInformation chatInformation = info;
        videoInfo = chatInformation.getVideoEntity();
    }
    public DownloadTransactionCluster(ChatInformation info, boolean isWIFI) {
        super(info, isWIFI);
        clusterType = 1;
        ChatInformation chatInformation = info;
        videoInfo = chatInformation.getVideoEntity();
    }

    @Override
    public void initElements(boolean isWIFI) {
        // Index 0 is the only index that markStarted, markFailed and markFinished act on.
        DownloadVideoElement srcVideo = new DownloadVideoElement(0, chatMessage, this, isWIFI);
        addElement(srcVideo);
    }

    @Override
    public void onFinished() {
        MessageCenter.getInstance().updateCluster("msg_id", this, chatMessage.getMsgId());
        final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                chatMessage.getMsgId(), chatMessage.getMsgType(),
                OnVideoEvent.EVENT_CODE_STATE_CHANGE, null);
        // Only the finish event carries the original video path and size, both taken from the
        // message's entity.
        event.videoPath = chatMessage.getVideoEntity().originalVideoUrl;
        event.videoSize = chatMessage.getVideoEntity().videoSize;
        HiApplication.getInstance().postBusEvent(event);
        LogUtil.d("DownloadTransactionCluster", "tc_fin| d- ci=" + chatMessage.getVideoEntity().toString());
    }

    @Override
    public void onCancelled() {
        MessageCenter.getInstance().updateCluster("msg_id", this, chatMessage.getMsgId());
        final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                chatMessage.getMsgId(), chatMessage.getMsgType(),
                OnVideoEvent.EVENT_CODE_STATE_CHANGE, null);
        HiApplication.getInstance().postBusEvent(event);
        LogUtil.d("DownloadTransactionCluster", "tc_cel| d- cancel");
    }

    @Override
    public void onFailed() {
        MessageCenter.getInstance().updateCluster("msg_id", this, chatMessage.getMsgId());
        final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                chatMessage.getMsgId(), chatMessage.getMsgType(),
                OnVideoEvent.EVENT_CODE_STATE_CHANGE, null);
        HiApplication.getInstance().postBusEvent(event);
        LogUtil.e("DownloadTransactionCluster", "tc_fai| d- fail");
    }

    @Override
    public void onElementFinished() {
        // Only persists and logs; unlike the upload cluster, no bus event is posted for an element
        // finishing here.
        MessageCenter.getInstance().updateCluster("msg_id", this, chatMessage.getMsgId());
        LogUtil.d("DownloadTransactionCluster", "tce_fin| d-finish");
    }

    @Override
    public void markFailed(int index, int code) {
        switch (index) {
            case 0:
                MessageCenter.getInstance().updateCluster("msg_id", this,
                        chatMessage.getMsgId());
                // Code 2101 from the download element posts an expiration event with the text
                // "expiration" instead of a plain state change. Any other code posts a state
                // change, and failures at other indices are only logged.
                if (code == 2101) {
                    final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                            chatMessage.getMsgId(), chatMessage.getMsgType(),
                            OnVideoEvent.EVENT_CODE_EXPIRATOIN,"expiration");
                    HiApplication.getInstance().postBusEvent(event);
                } else {
                    final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                            chatMessage.getMsgId(), chatMessage.getMsgType(),
                            OnVideoEvent.EVENT_CODE_STATE_CHANGE, null);
                    HiApplication.getInstance().postBusEvent(event);
                }
                break;
            default:
        }

        LogUtil.e("DownloadTransactionCluster", "e_evt| d- index="
                + index + ":code=" + code);
    }

    @Override
    public void markStarted(int index) {
        switch (index) {
            case 0:
                final OnVideoEvent event = new OnVideoEvent(chatMessage.getChatId(),
                        chatMessage.getMsgId(), chatMessage.getMsgType(),
                        OnVideoEvent.EVENT_CODE_STATE_CHANGE, null);
                HiApplication.getInstance().postBusEvent(event);
                break;
            default:
        }
        LogUtil.d("DownloadTransactionCluster", "e_sat| d- index=" + index);
    }

    @Override
    public void markFinished(int index) {
        switch (index) {
            case 0:
                // Writes the entity's XML into the stored message, looked up by type and id.
                MessageLogic.updateVideoMessage(chatMessage.getMsgType(),
                        chatMessage.getMsgId(), chatMessage.getVideoEntity().toXmlString());
                break;

            default:
        }
    }

    @Override
    public String getVideoData() {
        // Returns an empty string when the message had no video entity.
        return videoInfo == null ? "" : videoInfo.toXmlString();
    }

    @Override
    public void setVideoData(String data) {
        // Null or empty data leaves the current entity unchanged.
        if (!TextUtils.isEmpty(data)) {
            videoInfo = VideoEntity.parseFromXml(data);
        }
    }

    @Override
    public int getType() {
        // 0 marks a download and 1 an upload; clusterType is a separate field, 1 here and 4 for
        // uploads.
        return 0;
    }
}
