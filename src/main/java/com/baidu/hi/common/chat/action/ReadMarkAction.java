/*
 * Hides the input of a chat item and starts batch selection from its message.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.MessageOperationLogic;

/**
 * 点击已读屏蔽定义勾选事件触发的点击事件
 */
public class ReadMarkAction implements ChatClickAction {
    private final BaseChatItem listItem;
    private final ChatInformation chatInformation;

    public ReadMarkAction(BaseChatItem listItem) {
        this.listItem = listItem;
        // The message is read once here, so listItem must be non-null when the action is built.
        this.chatInformation = listItem.getChatInformation();
    }

    @Override
    public void onClick() {
        if (listItem != null) {
            // Input is hidden before batch selection begins.
            listItem.hideInputAndNotify();
            MessageOperationLogic.getInstance().startBatchSelect(chatInformation);
        }
    }

}
