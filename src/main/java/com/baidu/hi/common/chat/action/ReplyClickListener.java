/*
 * Opens the reply view for a chat message through the list view's UI controller.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.ChatListView;

public class ReplyClickListener implements ChatClickAction {
    private final ChatListView chatListView;
    private final ChatInformation chatInformation;

    public ReplyClickListener(ChatListView chatListView, ChatInformation chatInformation) {
        this.chatListView = chatListView;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        // Either the list view or its controller may be absent, and then the click does nothing.
        // The controller is fetched once to test and again to use.
        if (chatListView != null && chatListView.getUiController() != null) {
            chatListView.getUiController().showReplyMessage(chatInformation);
        }
    }
}
