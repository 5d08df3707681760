/*
 * Recalls a chat message when clicked, first cancelling any download transaction that is still
 * registered for that message.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;

public class CancelRecallClickListener implements ChatClickAction {
    private final Context context;
    private final ChatInformation chatInformation;

    public CancelRecallClickListener(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        LogUtil.i("RecallLongListener", "initFShareListener::撤回PROCESSING");
        // The transaction is looked up by message id and message type. When none is registered,
        // the recall still goes ahead.
        TransactionCluster transactionCluster = ClusterRegistry.getInstance().getDownloadCluster(chatInformation.getMsgId(), chatInformation.getMsgType());
        if (transactionCluster != null) {
            transactionCluster.cancel();
        }

        // This runs after the cancel, so a transfer for this message has been stopped before the
        // recall is requested.
        MessageOperationLogic.getInstance().recallMessage(chatInformation, context);

    }
}
