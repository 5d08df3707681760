/*
 * Turns status callbacks for one chat message into updates on that message, its linked BoothCard
 * and the wider app. Progress and success set the card to PROCESSING and sentStatus to 5. Failure
 * and error go through markFailed, which sets FAILED and sentStatus 6. Every card change is passed
 * to FShareLogic.updateChatMessageFromFile, and EnterpriseCloudLogic is then told the outcome,
 * keyed by the message's sharedKey or key string.
 */
package com.baidu.hi.eapp.callback;

import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.EnterpriseCloudLogic;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.RecentConversationLogic;
import com.baidu.hi.utils.LogUtil;

public class EappStatusListener implements StatusCallback {

    private final ChatInformation chatMessage;

    public EappStatusListener(ChatInformation chatMessage) {
        this.chatMessage = chatMessage;
    }

    @Override
    public void onFail() {
        // Marks the message failed first, then reports the result; the report goes out even when
        // the message has no linked card.
        markFailed();
        EnterpriseCloudLogic.getInstance().notifyTaskResult(chatMessage.sharedKey, chatMessage);
    }

    @Override
    public void onProgress(int task, int offset, int total) {
        BoothCard boothCard = chatMessage.getLinkEntity();
        if (boothCard != null) {
            boothCard.setStatus(FILE_STATUS.PROCESSING);
            chatMessage.sentStatus = 5;
            // Only a positive task value replaces the stored progress, so 0 or a negative value
            // leaves the card's earlier progress, say 40, in place.
            if (task > 0) {
                boothCard.setProgress(task);
            }
            FShareLogic.getInstance().updateChatMessageFromFile(chatMessage, boothCard);
            EnterpriseCloudLogic.getInstance().notifyProgress(chatMessage.getKeyString(), task, offset, total);
        }
    }

    @Override
    public void onSuccess() {
        BoothCard boothCard = chatMessage.getLinkEntity();
        if (boothCard != null) {
            LogUtil.D("StatusCallBackListener", "--boothCard--" + boothCard);
            boothCard.setStatus(FILE_STATUS.PROCESSING);
            chatMessage.sentStatus = 5;
            // Progress is held at 99 rather than 100, and the status stays PROCESSING.
            boothCard.setProgress(99);
            FShareLogic.getInstance().updateChatMessageFromFile(chatMessage, boothCard);
            EnterpriseCloudLogic.getInstance().notifyFailed(chatMessage.sharedKey, chatMessage.getKeyString());
            RecentConversationLogic.getInstance().processRefreshConversation(chatMessage.getChatId(), chatMessage.msgType);
        }
    }

    @Override
    public void onError(int code) {
        markFailed();
        // Codes 403, 401 and 400 each send their own string resource; any other code only marks
        // the message failed.
        switch (code) {
            case 403:
                EnterpriseCloudLogic.getInstance().notifyMessageReceived(chatMessage.sharedKey, code, R.string.not_use_app);
                break;
            case 401:
                EnterpriseCloudLogic.getInstance().notifyMessageReceived(chatMessage.sharedKey, code, R.string.not_in_corp);
                break;
            case 400:
                EnterpriseCloudLogic.getInstance().notifyMessageReceived(chatMessage.sharedKey, code, R.string.app_not_support);
                break;
            default:
                break;
        }
    }

    private void markFailed() {
        BoothCard boothCard = chatMessage.getLinkEntity();
        // Without a linked card nothing is changed, not even sentStatus or the conversation list.
        if (boothCard != null) {
            boothCard.setStatus(FILE_STATUS.FAILED);
            chatMessage.sentStatus = 6;
            MessageLogic.markMessageFailed(chatMessage);
            FShareLogic.getInstance().updateChatMessageFromFile(chatMessage, boothCard);
            RecentConversationLogic.getInstance().processRefreshConversation(chatMessage.getChatId(), chatMessage.msgType);
        }
    }
}
