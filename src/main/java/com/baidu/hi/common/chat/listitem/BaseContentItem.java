/*
 * Base for chat list items whose single contentLayout field serves as both the content view and
 * the bubble view; subclasses assign contentLayout when they inflate, and no extra view is
 * offered.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.hi.widget.ChatListView;

/**
 * @Description : 聊天记录项
 */
public abstract class BaseContentItem extends BaseChatListItem {
    LinearLayout contentLayout;

    BaseContentItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
    }

    @Override
    public View getContentView() {
        return contentLayout;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    @Override
    public View getBubbleView() {
        return contentLayout;
    }
}
