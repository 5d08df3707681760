/*
 * Uploads the compressed video of a chat message as a multipart transaction, gated by the network
 * type and the cluster's autoStart flag. execute needs the message's cluster to be registered. It
 * fails when there is no network, uploads directly on WiFi or when autoStart is set, and otherwise
 * sets autoStart, resubmits the cluster and returns 4. The upload listener writes mResult, which
 * execute maps to controller calls and which postStart uses to delete the compressed file after a
 * successful upload.
 */
package com.baidu.hi.video.element;

import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.task2.TaskExecutor;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;
import com.baidu.hi.video.download.VideoUploadMultiplePartTransaction;
import com.baidu.hi.video.otto.OnVideoEvent;

import java.io.File;

public class UploadVideoElement extends VideoElement {
    private VideoUploadMultiplePartTransaction uploadTask = null;

    /**
     * 1 on success, 3 when the compressed file is missing, -1 on any other failure and 4 after
     * resubmitting the cluster. It keeps its value between calls.
     */
    int mResult;

    private final ChatInformation videoMessage;

    public UploadVideoElement(int index, ChatInformation videoMessage, final ElementController controller) {
        super(index, controller);
        this.videoMessage = videoMessage;
    }

    @Override
    public int execute(final TaskExecutor taskExecutor) {
        TransactionCluster transactionCluster = ClusterRegistry.getInstance().getDownloadCluster(videoMessage.getMsgId(), videoMessage.getMsgType());
        // Without a registered cluster the element returns -1 and calls no controller method.
        if (transactionCluster == null) {
            return -1;
        }
        int networkType = VideoEntity.getNetworkType();
        if (networkType == 2) {// 无网络
            getController().markStarted(getIndex());
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_network_not_available, Toast.LENGTH_LONG).show();
                }
            });
            getController().markFailed(getIndex(), -1);
            mResult = -1;
        } else if (networkType == 0 || transactionCluster.isAutoStart()) {
            getController().markStarted(getIndex());
            transactionCluster.setAutoStart(false);
            // Types 2 and 6 target the opposite owner and all others the opposite uid, as in
            // UploadSnapshotElement.
            long targetGroupId = (videoMessage.msgType == 2 || videoMessage.msgType == 6) ? videoMessage.getOppositeOwner() : videoMessage.getOppositeUid();
            uploadTask = new VideoUploadMultiplePartTransaction(videoMessage.getVideoEntity().compressedVideoUrl,
                    targetGroupId,
                    videoMessage.getMsgType(),
                    videoMessage.getVideoEntity());
            uploadTask.addListener(new UploadTransactionListener(videoMessage.getChatId(), videoMessage.getMsgId(), videoMessage.getMsgType()));
            uploadTask.run();

            // As in the download element, mResult is read right after run returns.
            if (mResult == 1) {
                getController().markFinished(getIndex());
            } else if (mResult == 3) {//视频压缩遇到了异常
                getController().markFailed(getIndex(), 3);
            } else {
                getController().markFailed(getIndex(), -1);
            }
        } else {
            transactionCluster.setAutoStart(true);
            taskExecutor.submitTask(transactionCluster);
            // 4 is returned without markStarted or markFailed, so the controller records no
            // outcome for this pass.
            mResult = 4;
        }
        return mResult;
    }

    @Override
    public int postStart(final TaskExecutor taskExecutor) {
        // Only a result of 1 from the latest execute deletes the file at compressedVideoUrl; with
        // any other result the file stays on disk.
        if (mResult == 1) {//删除压缩文件
            VideoEntity videoEntity = videoMessage.getVideoEntity();
            File video = new File(videoEntity.compressedVideoUrl);
            if (video.exists()) {
                boolean isSuccess = video.delete();
                if (!isSuccess) {
                    LogUtil.e("DownloadUploadVideoElement", "delete file failed:" + video.getName());
                }
            }
        }
        return 0;
    }

    @Override
    public void cancel() {
        if (uploadTask != null) {
            uploadTask.setCancelled(true);
            uploadTask.cancelTransaction();
        }
    }

    private class UploadTransactionListener implements FShareTransactionListener {
        final long chatId;
        final long fromUid;

        final int msgType;

        UploadTransactionListener(long chatId, long fromUid, int msgType) {
            this.chatId = chatId;
            this.fromUid = fromUid;

            this.msgType = msgType;
        }

        @Override
        public void onStart(String action) {

        }

        @Override
        public void onResult(TRANSACTION_CODE code, String rawData) {
            if (code == TRANSACTION_CODE.SUCCESS) {
                mResult = 1;
            } else if (code == TRANSACTION_CODE.COMPRESSED_FILE_NOT_EXSIT) {//视频压缩文件不存在
                mResult = 3;
            } else {
                mResult = -1;
            }
        }

        @Override
        public void onProgress(int progress) {
            OnVideoEvent onVideoEvent = new OnVideoEvent(chatId, fromUid, msgType, OnVideoEvent.EVENT_CODE_PROGRESS_CHANGE, progress);
            HiApplication.getInstance().postBusEvent(onVideoEvent);
        }
    }
}
