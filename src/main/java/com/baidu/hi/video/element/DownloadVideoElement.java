/*
 * Downloads a chat message's video as one step of an element sequence. execute reports the start
 * to the controller, builds a multipart download transaction from the message's video entity,
 * attaches a listener and runs it. The listener's onResult stores a code in mResult, which execute
 * then maps to markFinished or markFailed and returns. Progress callbacks are reposted as
 * OnVideoEvent bus events built from the chat id, message id and message type. cancel stops the
 * transaction built by the latest execute, if there is one.
 */
package com.baidu.hi.video.element;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.task2.TaskExecutor;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.download.VideoDownloadMultiplePartTransaction;
import com.baidu.hi.video.otto.OnVideoEvent;

public class DownloadVideoElement extends VideoElement {
    private VideoDownloadMultiplePartTransaction downloadTask = null;

    /**
     * Shared between the listener and execute: 1 on success, 2101 on share expiration and -1 on
     * any other result. It starts at 0, so if no onResult has arrived when execute checks it, the
     * element is marked failed with -1 but execute returns 0.
     */
    int mResult;

    private final ChatInformation videoMessage;
    private boolean isSelf;

    public DownloadVideoElement(int index, ChatInformation videoMessage, final ElementController controller, boolean isSelf) {
        super(index, controller);
        this.videoMessage = videoMessage;
        this.isSelf = isSelf;
    }

    @Override
    public int execute(final TaskExecutor taskExecutor) {
        getController().markStarted(getIndex());
        downloadVideo();
        // Read right after downloadVideo returns, so the outcome is whatever onResult last stored
        // during run.
        if (mResult == 1) {
            getController().markFinished(getIndex());
        } else if (mResult == 2101) {//权限过期
            getController().markFailed(getIndex(), 2101);
        } else {
            getController().markFailed(getIndex(), -1);
        }
        return mResult;
    }

    @Override
    public int postStart(final TaskExecutor taskExecutor) {
        return 0;
    }

    @Override
    public void cancel() {
        // downloadTask stays null until the first execute, so cancel before that does nothing.
        if (downloadTask != null) {
            downloadTask.setCancelled(true);
            downloadTask.cancelTransaction();
        }
    }

    private void downloadVideo() {
        LogUtil.d("DownloadVideoDownloadElement", "e_stw| d- downloadVideoElement");
        // Message types 1 and 7 pass 0 as the group id; any other type, such as 2, passes the
        // opposite owner.
        long targetGroupId = (videoMessage.getMsgType() == 1 || videoMessage.getMsgType() == 7) ? 0 : videoMessage.getOppositeOwner();
        // The uid is the signed-in account's imid when the video is our own, and the other party's
        // uid otherwise.
        long uid = isSelf ? AccountUtil.getInstance().getImid() : videoMessage.getOppositeUid();

        downloadTask = new VideoDownloadMultiplePartTransaction(videoMessage.getVideoEntity().videoName,
                videoMessage.getVideoEntity().videoType,
                videoMessage.getVideoEntity().fid,
                videoMessage.getVideoEntity().videoSize,
                targetGroupId,
                videoMessage.getMsgType(),
                uid,
                "",
                videoMessage.getVideoEntity());
        downloadTask.addListener(new DownloadTransactionListener(videoMessage.getChatId(), videoMessage.getMsgId(), videoMessage.getMsgType()));
        downloadTask.run();
    }

    private class DownloadTransactionListener implements FShareTransactionListener {

        final long chatId;
        final long fromUid;

        final int msgType;

        DownloadTransactionListener(long chatId, long fromUid, int msgType) {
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
            } else if (code == TRANSACTION_CODE.SHARE_EXPIRATION) {
                mResult = 2101;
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
