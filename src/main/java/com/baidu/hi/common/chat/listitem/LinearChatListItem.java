package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.hi.widget.ChatListView;

/**
 * Right-side chat item whose whole bubble is one linear layout, which serves as both the content
 * view and the bubble view.
 */
public abstract class LinearChatListItem extends ChatListAppItem {
    /**
     * Null until a subclass assigns it in wrapView.
     */
    LinearLayout contentLayout;

    LinearChatListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
    }

    @Override
    public View getContentView() {
        return contentLayout;
    }

    @Override
    public View getBubbleView() {
        return contentLayout;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }
}
