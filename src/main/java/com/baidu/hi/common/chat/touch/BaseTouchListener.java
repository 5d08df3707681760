/*
 * Base for chat-item touch listeners. It holds the context, the item and the item's
 * ChatInformation for subclasses to read in onTouch.
 */
package com.baidu.hi.common.chat.touch;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;

/**
 * base item点击事件listener
 *
 */
abstract class BaseTouchListener implements View.OnTouchListener{

    final BaseChatItem listItem;

    final Context context;

    final ChatInformation chatInformation;

    /**
     * 构造函数
     * @param context 上下文
     * @param listItem item
     */
    BaseTouchListener(Context context, BaseChatItem listItem) {
        this.context = context;
        this.listItem = listItem;
        // The message is captured once here. If the item is later bound to another message, this
        // listener keeps the old one.
        this.chatInformation = listItem.getChatInformation();
    }

}
