package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.UploadTransactionCluster;
import com.baidu.hi.video.listener.TransactionListener;

/**
 * 视频发送目标: uploads the video of a message through an upload cluster.
 */
public class VideoTransferDispatcher extends MessageTarget {

    private TransactionListener videoListener;

    public VideoTransferDispatcher(BaseMessage baseMessage) {
        super(baseMessage);
    }

    @Override
    public void attachListener(Object listener) {
        videoListener = (TransactionListener) listener;
    }

    @Override
    public void startTransfer() {
        ChatInformation chatInformation = getContext().getChatInformation();
        UploadTransactionCluster cluster = new UploadTransactionCluster(chatInformation);
        cluster.setListener(videoListener);
        cluster.setCallback(ThreadPoolManager.getInstance());
        // The upload elements look their cluster up among the registry's downloads, and the cluster
        // removes itself from there when it finishes.
        ClusterRegistry.getInstance().addDownload(cluster, chatInformation);
        ThreadPoolManager.getInstance().execute(cluster);
    }
}
