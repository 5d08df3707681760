/*
 * Lets a chat list item reach its host screen: it reports message taps, expand and collapse
 * toggles, channel picks and avatar long-clicks, and it reads the chat's id and type, whether
 * input is visible and whether the host is idle. Items obtain it from the list adapter through
 * BaseChatItem.getChatCallback.
 */
package com.baidu.hi.common.chat.listitem;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;

public interface ChatCallback {

    void onMessageAction(ChatMessageEntity entity, ChatInformation information);

    void onMessageToggle(ChatMessageEntity entity, boolean expanded);

    /**
     * A magic lucky money message was tapped.
     */
    void onMagicLuckyMoneyClick(ChatMessageEntity entity, ChatInformation information);

    void onChannelToggle(LuckyMoneyOpenNotify openNotify, boolean expanded);

    void onChannelSelected(FinishNotify finishNotify);

    void onActionWithId(int activeId, long topicImid, String content);

    void onAvatarLongClick(final ChatInformation information);

    long getChatImid();

    int getChatType();

    void hideInputMethod();

    boolean isInputVisible();

    boolean isIdle();

}
