/*
 * Shared state for every long-press listener in this package: subclasses read context, listItem
 * and chatInformation to build their menus.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;

/**
 * 所有长按类的公共基类，包含 context、listItem 和 chatInformation 三个成员变量。
 */
abstract class BaseLongClick implements View.OnLongClickListener {

    /**
     * 上下文。
     */
    final Context context;

    /**
     * 所在行的列数据缓存。
     */
    final BaseChatItem listItem;

    final ChatInformation chatInformation;

    BaseLongClick(Context context, BaseChatItem listItem) {
        this.context = context;
        this.listItem = listItem;
        // Read once here, so listItem must be non-null, and a ChatInformation the item holds later
        // is not seen.
        this.chatInformation = listItem.getChatInformation();
    }

}
