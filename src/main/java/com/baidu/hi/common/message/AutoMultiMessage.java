/*
 * Sends a batch of pending messages in two passes. The first pass stamps each message's send start
 * and puts it on the MsgSenderQueue singleton, so the whole batch is queued before any transfer
 * begins. The second pass starts each transfer or send and stamps its send end.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.utils.LogUtil;

public class AutoMultiMessage extends MultiMsgSenderTransaction {
    @Override
    protected int execute() {
        LogUtil.i("MultiAutoMsgSenderTransaction", "====== 启动Multi Auto消息发送流程 ======");

        //save to a Queue before transmit
        for (BaseMessage msg : pendingMessages) {
            msg.markSendStart();

            MsgSenderQueue.getInstance().enqueue(msg);
        }

        //文件传输通道选择
        for (BaseMessage msg : pendingMessages) {
            if (msg.isNeedWaitingFileTransfer()) {
                startFileTransfer(msg);
            } else {
                sendMessage(msg);
            }

            msg.markSendEnd();
        }

        // The return value is 200 whatever happens to individual messages; their failures do not
        // change it.
        return 200;
    }

    @Override
    public String getName() {
        return "MultiAutoMsgSenderTransaction";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MultiAutoMsgSenderTransaction");
        sb.append(" ");
        sb.append("{");
        sb.append("size=").append(pendingMessages.size());
        sb.append("}");
        sb.append(" ");
        sb.append(super.toString());
        return sb.toString();
    }
}
