/*
 * Receives a message once its image upload finishes and queues a task on ThreadPoolManager that
 * sends it or marks it failed. Upload errors are turned into a UI event carrying the description
 * and code. The task checks that sentStatus is 1, which means the upload succeeded. Types 2 and 6
 * are sent to the opposite owner and type 7 as a direct message. Every other type is sent only
 * when ContactManager knows the recipient as a friend, and otherwise goes through
 * MessageLogic.handleSendFailure. The message-sending logic matches SilentUploadImageListener;
 * only error handling differs.
 */
package com.baidu.hi.listener;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

public class UploadImageListener implements MessageListener {
    private final boolean enabled;

    public UploadImageListener() {
        this.enabled = false;
    }

    @Override
    public void onMessage(ChatInformation msg) {
        // Null messages are dropped; the send work leaves the caller's thread.
        if (msg != null) {
            ThreadPoolManager.getInstance().addTask(new SendMessageTask(msg));
        }
    }

    @Override
    public void onError(int errorCode, String desc) {
        // Posts the error description and code as a string UI event so the interface can report
        // the failed upload.
        UIEvent.getInstance().sendStringWithArg(
                12350, desc, errorCode);
    }

    private class SendMessageTask implements Runnable {

        private final ChatInformation msgSend;

        SendMessageTask(ChatInformation msg) {
            msgSend = msg;
        }

        @Override
        public void run() {
            if (msgSend != null) {
                // 上传成功后继续发送消息，否则按发送失败处理
                if (msgSend.sentStatus == 1) {
                    // The message type selects both the send method and which recipient id is
                    // used.
                    switch (msgSend.msgType) {
                        // Types 2 and 6 go to getOppositeOwner with false as the flag, with no
                        // friend lookup.
                        case 2:
                        case 6:
                            MessageLogic.getInstance().sendMessage(
                                    AccountUtil.getInstance().getImid(), msgSend,
                                    msgSend.getOppositeOwner(), msgSend.msgType, false, null);
                            break;
                        // Type 7 uses sendDirectMessage to getOppositeUid, also without a friend
                        // lookup.
                        case 7:

                            MessageLogic.getInstance().sendDirectMessage(AccountUtil.getInstance()
                                    .getImid(), msgSend, msgSend.getOppositeUid());
                            break;
                        default:
                            // Other types need a friend entry for msgSend.to; without one the
                            // message is logged, failed, and the break skips sending.
                            if (ContactManager.getInstance().getFriend(
                                    msgSend.to) == null) {
                                LogUtil.e(
                                        "UploadImageListener",
                                        "friend is null, lost messsage!  msgSend.msgType="
                                                + msgSend.msgType);
                                LogUtil.i(
                                        "UplodaImageListener",
                                        " msgSend.to=" + msgSend.to);

                                MessageLogic.handleSendFailure(msgSend);
                                break;
                            }

                            // The send flag is taken from ContactManager per message type and
                            // opposite uid.
                            MessageLogic.getInstance().sendMessage(
                                    AccountUtil.getInstance().getImid(), msgSend,
                                    msgSend.getOppositeUid(),
                                    msgSend.msgType,
                                    ContactManager.getInstance().getSendFlag(msgSend.msgType,
                                            msgSend.getOppositeUid()), null);
                            break;
                    }
                } else {
                    // A sentStatus other than 1 marks the message failed without trying to send.
                    MessageLogic.handleSendFailure(msgSend);
                }
            }
        }
    }
}
