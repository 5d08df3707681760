/*
 * Uploads a video's thumbnail through the relay image processor, then uses the network type to
 * decide how the message's transaction cluster continues. execute builds a ChatInformation that
 * carries the thumbnail name, a sent status of 5, the recipient and the message type. It uploads
 * <thumbMd5>.jpg from the thumbnail directory and returns 1 only when the response's message comes
 * back with sent status 1. Any exception or other response marks the element failed and returns
 * -1. cancel forwards to the processor built by the latest execute.
 */
package com.baidu.hi.video.element;

import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.relayimage.response.RelayImageResponse;
import com.baidu.hi.file.relayimage.processor.RelayImageUploadProcessor;
import com.baidu.hi.file.relayimage.request.RelayImageUploadRequest;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.task2.TaskExecutor;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;

/**
 * Uploads the thumbnail stored as <thumbMd5>.jpg. postStart then uses the network type to submit
 * the message's cluster, cancel it, or leave the choice to the user.
 */
public class UploadSnapshotElement extends VideoElement {
    final ChatInformation videoMessage;

    /**
     * Assigned in execute and kept so that cancel can reach the upload of the latest attempt.
     */
    private RelayImageUploadProcessor thumbnailTask; // 缩略图上传任务

    public UploadSnapshotElement(int index, ChatInformation videoMessage, final ElementController controller) {
        super(index, controller);
        this.videoMessage = videoMessage;
    }

    @Override
    public int execute(final TaskExecutor taskExecutor) {
        getController().markStarted(getIndex());
        try {
            VideoEntity videoEntity = videoMessage.getVideoEntity();
            ChatInformation chatInfo = new ChatInformation();
            chatInfo.setThumbnailUrl(videoEntity.thumbMd5 + ".jpg");
            chatInfo.setSentStatus(5);
            // Types 2 and 6 address the opposite owner; every other type addresses the opposite
            // uid.
            chatInfo.to = (videoMessage.msgType == 2
                    || videoMessage.msgType == 6) ?
                    videoMessage.oppositeOwner : videoMessage.oppositeUid;
            chatInfo.msgType = videoMessage.msgType;
            // The path matches the file ProduceSnapshotElement leaves behind, THUMB_DIR + thumbMd5
            // + .jpg.
            String imgPath = Constant.THUMB_DIR + videoEntity.thumbMd5 + ".jpg";
            RelayImageUploadRequest request = new RelayImageUploadRequest(imgPath, chatInfo);
            thumbnailTask = new RelayImageUploadProcessor(request);
            // execute is called on the processor directly and its result is cast to
            // RelayImageResponse. A different response type would throw ClassCastException, which
            // the catch below treats as failure.
            RelayImageResponse response = (RelayImageResponse) thumbnailTask.execute();

            // Success requires a response, its message and a sent status of 1; a null at any level
            // counts as failure.
            if (response != null && response.getChatInformation() != null && response.getChatInformation().sentStatus == 1) {
                getController().markFinished(getIndex());

                return 1;//代表成功
            } else {
                getController().markFailed(getIndex(), -1);
                LogUtil.e("DownloadUploadSnapshotElement", "video upload thumbnail response error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            getController().markFailed(getIndex(), -1);
            LogUtil.e("DownloadUploadSnapshotElement", "video upload thumbnail fail");
        }
        return -1;
    }

    @Override
    public int postStart(final TaskExecutor taskExecutor) {
        LogUtil.d("DownloadUploadSnapshotElement", "video upload upload thumb postStart()");
        // In the no-network and other-network branches the cluster work is posted to the main
        // thread, so postStart returns 0 before the cancel or submit happens.
        int networkType = VideoEntity.getNetworkType();
        if (networkType == 2) {// 无网络
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_network_not_available, Toast.LENGTH_LONG).show();
                    // The cluster is fetched on the main thread when the toast is shown; if none
                    // is registered by then, nothing is cancelled.
                    TransactionCluster transactionCluster = ClusterRegistry.getInstance().getDownloadCluster(videoMessage.getMsgId(), videoMessage.getMsgType());
                    if (transactionCluster != null) {
                        transactionCluster.cancel();
                    }
                }
            });
        } else if (networkType == 0) {// WiFi
            TransactionCluster transactionCluster = ClusterRegistry.getInstance().getDownloadCluster(videoMessage.getMsgId(), videoMessage.getMsgType());
            if (transactionCluster != null) {
                taskExecutor.submitTask(transactionCluster);
            }
        } else {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DialogLogic.getInstance().showFourFieldDialog(BaseBridgeActivity.getTopActivity(), HiApplication.context.getString(R.string.video_not_wifi_title), HiApplication.context.getString(R.string.video_not_wifi_upload_content), HiApplication.context.getString(R.string.video_not_wifi_cancel_text), HiApplication.context.getString(R.string.video_not_wifi_confirm_text), new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            //取消发送
                            TransactionCluster transactionCluster = ClusterRegistry.getInstance().getDownloadCluster(videoMessage.getMsgId(), videoMessage.getMsgType());
                            // Each dialog button looks the cluster up again at click time, so a
                            // cluster that is no longer registered is skipped.
                            if (transactionCluster != null) {
                                transactionCluster.cancel();
                            }
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            //继续发送
                            TransactionCluster transactionCluster = ClusterRegistry.getInstance().getDownloadCluster(videoMessage.getMsgId(), videoMessage.getMsgType());
                            if (transactionCluster != null) {
                                // Uses the executor passed to postStart, which the callback
                                // captures.
                                taskExecutor.submitTask(transactionCluster);
                            }
                            return true;
                        }
                    });
                }
            });
        }

        return 0;
    }

    @Override
    public void cancel() {
        try {
            // thumbnailTask is null before execute. Exceptions from the processor's cancel are
            // printed and swallowed.
            if (thumbnailTask != null) {
                thumbnailTask.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
