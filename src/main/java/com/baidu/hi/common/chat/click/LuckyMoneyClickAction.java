/*
 * Handles a tap on a lucky-money message by passing the entity from getLocationEntity to the chat
 * callback. The callback and the click statistic used depend on the chat type, and nothing happens
 * when the entity or the callback is missing.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;

/**
 * 红包点击
 *
 */
class LuckyMoneyClickAction extends BaseChatClickListener {


    public LuckyMoneyClickAction(final Context context, final BaseChatItem item) {
        super(context, item);
    }

    @Override
    public void onClick(final View view) {
        LogUtil.i("RightLuckyMoneyOnClick", "chatItemData.getLuckyMoney->" + chatInformation.getLocationEntity());
        ChatMessageEntity chatMessage = chatInformation.getLocationEntity();
        if (chatMessage != null && listItem.getChatCallback() != null) {
            // For chat type 1 the message is toggled open and a click statistic is reported; every
            // other chat type goes to onMessageAction with the full message.
            if (listItem.getChatCallback().getChatType() == 1) {
                listItem.getChatCallback().onMessageToggle(chatMessage, true);
                StatEventReportUtil.reportNormalLuckyMoneyClick();
            } else {
                listItem.getChatCallback().onMessageAction(chatMessage, chatInformation);
            }
        }
    }

}
