/*
 * Forwards a long press on a contact's avatar or name to the item callback, but only for message
 * types 2 and 6. It returns true on every path, so the press is consumed even when nothing is
 * forwarded, for example when the details are missing or the opposite uid is 0.
 */
package com.baidu.hi.common.chat.listeners;

import android.view.View;

import com.baidu.hi.common.chat.listitem.ChatCallback;
import com.baidu.hi.entity.ChatInformation;

/**
 * 用途:长按联系人(头像或人名)时通知条目回调
 */
public class ChatLongClickListener implements View.OnLongClickListener {
    private final ChatInformation chatInformation;
    private final ChatCallback itemActionListener;

    /**
     * @param chatInformation 消息明细
     * @param itemActionListener 条目回调
     */
    public ChatLongClickListener(final ChatInformation chatInformation, final ChatCallback itemActionListener) {
        this.chatInformation = chatInformation;
        this.itemActionListener = itemActionListener;
    }
    @Override
    public boolean onLongClick(final View view) {
        if (chatInformation == null || chatInformation.getOppositeUid() == 0) {
            return true;
        }

        switch (chatInformation.getMsgType()) {
            case 2:
            case 6:
                if (itemActionListener != null) {
                    itemActionListener.onAvatarLongClick(chatInformation);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
