/*
 * Starts a message's video upload through its MessageTarget and reports the outcome later, from
 * the target's listener calls. execute returns null at once, and both a finished upload and an
 * interrupted one hand the message to the callback's onPause.
 */
package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.listener.TransactionListener;

/**
 * 视频消息传输代理
 */
public class MsgVideoTransferProcessor extends BaseTransferProcessor implements TransactionListener {

    private final MessageTarget transferTarget;
    private final ProcessorCallback callback;

    public MsgVideoTransferProcessor(MessageTarget target, ProcessorCallback callback) {
        transferTarget = target;
        // Because the processor registers itself here, in the constructor, the target already
        // reports to it by the time startTransfer runs.
        transferTarget.attachListener(this);
        this.callback = callback;

        setRetryPolicy(new DefaultTransferRequest());
    }

    @Override
    protected Object onExecute() {
        return prepareTask();
    }

    @Override
    public String getTag() {
        return "MsgVideoTransferProcessor";
    }

    protected ProcessResult prepareTask() {
        //1. start transfer by default target
        transferTarget.startTransfer();

        //2. result will return in the listener callbacks.
        return null;
    }

    /**
     * 视频上传完成
     */
    @Override
    public void onTransactionFinished(ChatInformation chatInformation) {
        BaseMessage baseMessage = transferTarget.getContext();
        LogUtil.d("MsgVideoTransferProcessor", "MsgSender::video uploaded: " + chatInformation);
        if (chatInformation != null) {
            // If the upload returns a null record, the message keeps its current one, and the
            // status below is then set on that record.
            baseMessage.setChatInformation(chatInformation);
        }
        // uploaded: the message is ready to go (status 4), which the sender's video hook checks
        baseMessage.getMessageChat().setSentStatus(4);
        baseMessage.getChatInformation().setSentStatus(4);
        // With a null callback the outcome stays only on the message's statuses.
        if (callback != null) {
            callback.onPause(baseMessage);
        }
    }

    /**
     * 视频上传中断
     */
    @Override
    public void onTransactionInterrupted(ChatInformation chatInformation) {
        LogUtil.d("MsgVideoTransferProcessor", "MsgSender::video upload interrupted: " + chatInformation);
        if (callback != null) {
            // An interrupted upload leaves both statuses as they were.
            callback.onPause(transferTarget.getContext());
        }
    }
}
