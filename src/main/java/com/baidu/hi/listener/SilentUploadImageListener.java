/*
 * Receives a message once its image upload finishes and queues a task on ThreadPoolManager that
 * either sends the message or marks it failed. Errors are ignored and no UI event is posted. The
 * task relies on the message's sentStatus being 1 after a successful upload. It then dispatches on
 * msgType: types 2 and 6 go to the opposite owner, type 7 is sent as a direct message, and every
 * other type is sent only if the recipient is a known friend. Any other sentStatus, or an unknown
 * recipient, goes to MessageLogic.handleSendFailure.
 */
package com.baidu.hi.listener;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

public class SilentUploadImageListener implements MessageListener {
    /**
     * Null messages are dropped; sending runs on a pool thread, not on the caller's thread.
     */
    @Override
    public void onMessage(ChatInformation msg) {
        if (msg != null) {
            ThreadPoolManager.getInstance().addTask(new SendMessageTask(msg));
        }
    }

    /**
     * Errors are deliberately swallowed, so the user sees nothing for a failed upload here.
     */
    @Override
    public void onError(int errorCode, String desc) {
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
                    // The message type picks the send path and the recipient id that the send
                    // uses.
                    switch (msgSend.msgType) {
                        // Types 2 and 6 address getOppositeOwner with false as the flag and skip
                        // the friend check.
                        case 2:
                        case 6:
                            MessageLogic.getInstance().sendMessage(
                                    AccountUtil.getInstance().getImid(), msgSend,
                                    msgSend.getOppositeOwner(), msgSend.msgType, false, null);
                            break;
                        // Type 7 goes through sendDirectMessage to getOppositeUid, also without a
                        // friend check.
                        case 7:

                            MessageLogic.getInstance().sendDirectMessage(AccountUtil.getInstance()
                                    .getImid(), msgSend, msgSend.getOppositeUid());
                            break;
                        default:
                            // For all other types the recipient in msgSend.to must exist in
                            // ContactManager; if it doesn't, the message is logged, marked failed,
                            // and the break skips the send below.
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

                            // The send flag is looked up from ContactManager for this message type
                            // and opposite uid rather than being fixed.
                            MessageLogic.getInstance().sendMessage(
                                    AccountUtil.getInstance().getImid(), msgSend,
                                    msgSend.getOppositeUid(),
                                    msgSend.msgType,
                                    ContactManager.getInstance().getSendFlag(msgSend.msgType,
                                            msgSend.getOppositeUid()), null);
                            break;
                    }
                } else {
                    // Any sentStatus other than 1 means the upload did not succeed, so the message
                    // is marked failed without an attempt to send.
                    MessageLogic.handleSendFailure(msgSend);
                }
            }
        }
    }
}
