/*
 * Shared base for the chat resend and action click listeners. It keeps the context, the list item
 * and that item's ChatInformation, which is read once at construction for subclasses to use.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;

abstract class BaseChatClickListener implements View.OnClickListener {
    final Context context;

    final BaseChatItem listItem;

    final ChatInformation chatInformation;

    BaseChatClickListener(Context context, final BaseChatItem listItem) {
        this.context = context;
        this.listItem = listItem;
        this.chatInformation = listItem.getChatInformation();
    }
}
