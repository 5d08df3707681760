/*
 * Base for chat click listeners. It keeps the context and list item, and reads the item's message
 * details once at construction; when the item is null, chatInformation stays null.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;

/**
 * 所有点击事件的基类. 保存上下文、消息项及其消息明细
 */
abstract class BaseChatClickListener implements View.OnClickListener {
    final Context context;
    final BaseChatItem listItem;
    ChatInformation chatInformation;

    BaseChatClickListener(final Context context, final BaseChatItem listItem) {
        this.context = context;
        this.listItem = listItem;
        if(listItem != null) {
            this.chatInformation = listItem.getChatInformation();
        }
    }
}
