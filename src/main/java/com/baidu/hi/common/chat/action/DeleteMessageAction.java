/*
 * Asks the chat activity to delete one message through its deleteMsgForSure method.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.activities.Chat;
import com.baidu.hi.entity.ChatInformation;

/**
 * 删除触发事件
 */
public class DeleteMessageAction implements ChatClickAction {

    private final Context context;
    private final ChatInformation chatInformation;

    public DeleteMessageAction(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        // When the context is not a Chat activity the click does nothing.
        if (context instanceof Chat) {
            ((Chat) context).deleteMsgForSure(chatInformation);
        }
    }
}
