/*
 * Forwards a tap on a like-type lucky-money message to the chat callback's onMessageAction,
 * passing the entity from getLocationEntity along with the message; nothing happens if either the
 * entity or the callback is null.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.utils.LogUtil;

/**
 * 点赞红包点击
 *
 */
class LikeLuckyMoneyClickAction extends BaseChatClickListener {


    LikeLuckyMoneyClickAction(final Context context, final BaseChatItem item) {
        super(context, item);
    }

    @Override
    public void onClick(final View view) {
        LogUtil.i("RightLikeLuckyMoneyOnClick", "chatItemData.getLikeLuckyMoneyEntity->" + chatInformation.getLocationEntity());
        ChatMessageEntity chatMessage = chatInformation.getLocationEntity();
        if (chatMessage != null && listItem.getChatCallback() != null) {
            listItem.getChatCallback().onMessageAction(chatMessage, chatInformation);
        }
    }

}
