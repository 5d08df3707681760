/*
 * Opens the text detail view of a non-task message and decides whether it counts as the latest
 * message in the list.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.AsrTextLogic;
import com.baidu.hi.widget.ChatListView;

/**
 * Built by ClickDispatcher for action id 6 with the item's list position.
 */
public class SpecialMessageAction implements ChatClickAction {

    private final ChatInformation chatInformation;
    private final ChatMessageAdapter adapter;
    private final int position;

    public SpecialMessageAction(ChatInformation chatInformation, ChatListView chatListView, int position) {
        this.chatInformation = chatInformation;
        // The adapter is read once here, so the list view must be non-null when the action is
        // built.
        this.adapter = chatListView.getListAdapter();
        this.position = position;
    }

    @Override
    public void onClick() {
        if (chatInformation.isNotTaskType()) {
            // 是否为最后一条消息（末尾的团队号应用消息不计）
            boolean needTrans = false;
            // With 10 messages, position 9 is last; position 8 also counts when message 9 is a
            // group app message; any other position gives false.
            if (position == adapter.getMessages().size() - 1) {
                needTrans = true;
            } else {
                ChatInformation info = adapter.getMessages().get(adapter.getMessages().size() - 1);
                if (info != null && info.isGroupAppType() && position == adapter.getMessages().size() - 2) {
                    needTrans = true;
                }
            }

            AsrTextLogic.getInstance().openTextDetail(chatInformation, false, needTrans);
        }
    }
}
