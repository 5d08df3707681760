/*
 * Runs a file message's transfer as a processor task and turns the target's callbacks into message
 * updates. The constructor registers this object with the target, so the target's attachListener
 * must accept it as one of the two listener types it implements. onExecute starts the transfer and
 * returns null. The outcome arrives later through onStart, onProgress and onResult for uploads, or
 * through onForwardSuccess and onForwardFailure for forwards. These methods write the share file
 * into the chat information's XML body and report to the ProcessorCallback, which may be null.
 */
package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.callback.FShareCallback;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.report.FShareFileReport;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.file.transfer.FilePresenter;
import com.baidu.hi.utils.LogUtil;

/**
 * 文件消息传输代理
 */
public class MsgBosFileTransferProcessor extends BaseTransferProcessor
        implements FilePresenter.FileForwardHandler,
        FShareTransactionListener {

    private final MessageTarget transferTarget;
    private final ProcessorCallback callback;

    @Override
    protected Object onExecute() {
        return prepareTask();
    }

    /**
     * @param callback 消息发送回调函数
     * @param target   消息目标
     */
    public MsgBosFileTransferProcessor(MessageTarget target,
                                       ProcessorCallback callback) {
        transferTarget = target;
        // This must happen before onExecute so the target already holds this listener when
        // startTransfer runs.
        transferTarget.attachListener(this);
        this.callback = callback;

        //0. init the request
        setRetryPolicy(new DefaultTransferRequest());
    }

    @Override
    public String getTag() {
        return "MsgBosFileTransferProcessor";
    }

    protected ProcessResult prepareTask() {
        //1. start transfer by default target
        transferTarget.startTransfer();

        //2. result will return in awaiting objects.
        return null;
    }

    /**
     * 消息开始发送, 附件开始上传
     */
    @Override
    public void onStart(String fid) {
        LogUtil.d("MsgBosFileTransferProcessor", "MsgSender::onStart--->fid=" + fid);
        //1. pre set share file to chat info
        ChatInformation chatInformation = transferTarget.getContext().getChatInformation();
        // A null chat information or share file skips the pre-save, but the file status for the
        // fid is still set to 1.
        if (chatInformation != null) {
            FShareFile shareFile = chatInformation.getFileShareFile();
            if (shareFile != null) {
                chatInformation.setMsgBody(shareFile.toBosXml());
                FShareLogic.getInstance().updateChatMessage(chatInformation, shareFile);
            }
        }

        //2. update the status
        FShareLogic.getInstance().updateFileStatus(fid, 1, "");
    }

    /**
     * 附件上传完成, 附件转存是否成功
     */
    @Override
    public void onResult(TRANSACTION_CODE code, String fid) {
        LogUtil.d("MsgBosFileTransferProcessor", "MsgSender::onResult--->code=" + code + "|" + fid);
        BaseMessage baseMessage = transferTarget.getContext();
        ChatInformation chatInformation = baseMessage.getChatInformation();
        //1. process file result
        FShareLogic.getInstance().processSendFileResult(chatInformation, code, fid);

        //2. save file report data, upload success or cancelled/paused
        FShareFile request = chatInformation.getFileShareFile();
        // Paused or cancelled transfers replace the collected report with a new one; any other
        // code commits the report that was collected.
        if (code == TRANSACTION_CODE.PAUSED ||
                code == TRANSACTION_CODE.CANCELLED) {
            // reset report.
            request.report = new FShareFileReport();
        } else {
            request.report.commit();
        }

        //3. update msg info
        chatInformation.setMsgBody(request.toBosXml());
        // If the caller has cancelled, sent status is forced to 0 before the message is saved
        // below.
        if (callback != null && callback.isCancelled2()) {
            chatInformation.setSentStatus(0);
            LogUtil.w("MsgBosFileTransferProcessor", "MsgSender::[warning]transaction cancelled. "
                    + chatInformation.toString());
        }
        FShareLogic.getInstance().updateChatMessage(chatInformation, request);

        //4. callback to notify ui
        FShareCallback callback =
                FShareLogic.getInstance().getFileRetrieveCallback();
        // The local callback declared above shadows the field, which is why the processor callback
        // is reached through this.callback. The UI callback is notified before onTransferFinished.
        if (callback != null) {
            callback.onResult(chatInformation, request);
        }
        if (this.callback != null) {
            this.callback.onTransferFinished(baseMessage);
        }
    }

    /**
     * 附件上传进度
     */
    @Override
    public void onProgress(int process) {
        // Progress is keyed by the chat information's key string and passed unchanged to
        // notifyProgress.
        LogUtil.d("MsgBosFileTransferProcessor", "MsgSender::onProgress--->percent=" + process);
        String imMsgKey = transferTarget.getContext().getChatInformation().getKeyString();
        FShareFile shareFile = transferTarget.getContext().getChatInformation().getFileShareFile();
        //通知文件进度
        FShareLogic.getInstance().notifyProgress(shareFile, imMsgKey, process);
    }

    /**
     * 附件转发成功
     */
    @Override
    public void onForwardSuccess(FShareFile shareFile) {
        LogUtil.d("MsgBosFileTransferProcessor", "MsgSender::onFileForwardSuccess--->file=" + shareFile.toString());
        //1. get share file
        BaseMessage baseMessage = transferTarget.getContext();
        MessageChat msgChat = baseMessage.getMessageChat();
        ChatInformation chatInformation = baseMessage.getChatInformation();
        // The message's own share file is updated in place; only fileId is taken from the
        // forwarded file passed in.
        FShareFile file = chatInformation.getFileShareFile();

        //2. udpate the fid
        file.fileId = shareFile.fileId;
        file.forwardStatus = 2;
        chatInformation.setFileShareFile(file);

        //3. update chat xml
        chatInformation.setMsgBody(file.toBosXml());
        msgChat.setShareFile(file);
        // Sent status 4 is set on both the MessageChat and the ChatInformation so the two agree.
        msgChat.setSentStatus(4);
        chatInformation.setSentStatus(4);
        if (callback != null) {
            this.callback.onForwardDone(baseMessage);
        }
    }

    /**
     * 附件转发失败
     */
    @Override
    public void onForwardFailure(FShareFile shareFile) {
        LogUtil.d("MsgBosFileTransferProcessor", "MsgSender::onFileForwardFail--->file=" + shareFile.toString());
        BaseMessage baseMessage = transferTarget.getContext();
        ChatInformation chatInformation = baseMessage.getChatInformation();
        // Failure reports through the same onForwardDone as success; only the sent status differs,
        // 6 here and 4 on success.
        chatInformation.setSentStatus(6);
        if (callback != null) {
            this.callback.onForwardDone(baseMessage);
        }
    }
}
