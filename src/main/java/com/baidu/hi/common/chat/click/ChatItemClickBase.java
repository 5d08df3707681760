/*
 * Holds the context, the tapped list item and the chat message taken from that item, which every
 * click action built on this base shares.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;

/**
 * 聊天页面消息点击基类；
 * <P>
 *     用于聊天消息列表Item点击处理的抽象；
 * </P>
 */
abstract class ChatItemClickBase implements ClickAction {

    final Context context; //上下文

    final ChatInformation chatInformation; //聊天信息

    final BaseChatItem listItem; //点击的列表项

    ChatItemClickBase(final Context context, final BaseChatItem listItem) {
        this.context = context;
        this.listItem = listItem;
        // The message is read from the item once, here, so the action keeps working on the message
        // that was bound when it was created.
        chatInformation = listItem.getChatInformation();
    }
}
