package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.BosFileMessage;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.file.transfer.FilePresenter;

/**
 * 文件发送目标
 *
 */
public class FileTransferTarget extends MessageTarget {

    private FShareTransactionListener shareListener;
    private FilePresenter.FileForwardHandler fileListener;

    /**
     * @param context 消息上下文
     */
    public FileTransferTarget(BaseMessage context) {
        super(context);
    }

    /**
     * Only one listener field is filled. startTransfer() must see the same forward value, or it
     * passes on a null listener.
     */
    @Override
    public void attachListener(Object listener) {
        //1. check if it's forward, get the listener
        if (getContext().getChatInformation().getFileShareFile().forward == 1) {
            fileListener = (FilePresenter.FileForwardHandler) listener;
        } else {
            shareListener = (FShareTransactionListener) listener;
        }
    }

    @Override
    public void startTransfer() {
        ChatInformation chatInformation = getContext().getChatInformation();
        //1. check if it's forward realize
        final FShareFile request = chatInformation.getFileShareFile();
        // On this branch the context must be a BosFileMessage, or the cast fails.
        if (request.forward == 1) {
            //1.1 if it's just a forward
            BosFileMessage baseMessage = (BosFileMessage) getContext();
            /* 优先取context中的原发送者id与type */
            long fromImId = baseMessage.getFromImid();
            int fromChatType = baseMessage.getFromType();
            // The fallback is used only when both context values are unset. Both then come from
            // the file, which names the chat it was shared in.
            if (fromImId <= 0 && fromChatType <= 0) {
                fromImId = request.fromImid;
                fromChatType = request.fromType;
            }
            final long receiverImId = baseMessage.getReceiverId();
            final int destChatType = baseMessage.getChatType();
            FilePresenter.getInstance().forwardFile(request,
                    fromChatType, destChatType,
                    fromImId, receiverImId, fileListener, true);
        } else {
            //1.2 if it's real upload
            FShareLogic.getInstance().uploadFile(chatInformation, shareListener);
        }
    }
}
