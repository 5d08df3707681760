package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.View;

import com.baidu.hi.widget.ChatListView;

/**
 * Base of the chat items shown across the list, without head icon or bubble: dates, system and
 * notice messages. They have no click, long-click or touch handling of their own.
 */
public abstract class ChatListItemBase extends BaseChatItem {

    ChatListItemBase(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
    }

    @Override
    public void initListener() {
        // No bubble, so nothing to bind.
    }

    @Override
    protected View getBubbleView() {
        return null;
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    protected View getExtraView() {
        return null;
    }

    @Override
    protected View getErrorIndicator() {
        return null;
    }
}
