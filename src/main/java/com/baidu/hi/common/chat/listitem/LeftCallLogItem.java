/*
 * An incoming call-log row that shows the avatar, the call text in a bubble and the sender name.
 * If the message has no display name, the name is looked up in contacts by the other party's uid.
 * That name is then saved to the message through MessageLogic.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.AbstractUserItem;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.widget.ChatListView;

/**
 * 左边通话记录的控件
 */
public class LeftCallLogItem extends BaseContentItem {

    private TextView contentText;

    public LeftCallLogItem(final Context context, final int type, final ChatListView chatListView) {
        super(context, type, chatListView);

        layoutRes = R.layout.chat_listitem_left_call_log;
        // Unlike most items, the type is not a constant; it is read from the message's
        // display-message type.
        this.type = chatInformation.getDisplayMsgType();
    }

    @Override
    public void bindContent() {
        super.updateHeadImage(chatInformation);
        bindText(chatInformation, contentText);
        if (chatInformation.getDisplayName() != null
                && chatInformation.getDisplayName().length() > 0) {
            displayName.setText(chatInformation.getDisplayName());
        } else {
            // This is the fallback when the message has no display name. The contact's subtitle is
            // both shown and stored, using the message id and message type.
            AbstractUserItem friendItem = ContactManager.getInstance().getUserItem(
                    chatInformation.oppositeUid);

            if (friendItem != null) {
                displayName.setText(friendItem.getSubtitle());
                MessageLogic.getInstance().updateDisplayName(friendItem.getSubtitle(),
                        chatInformation.getMsgId(), chatInformation.getMsgType());
            } else {
                // An empty string clears a name left over from a recycled row.
                displayName.setText("");
            }
        }
        // The name is filled in either way, but it is visible only in group or topic chats.
        if (chatInformation.isGroupOrTopic()) {
            displayName.setVisibility(View.VISIBLE);
        } else {
            displayName.setVisibility(View.GONE);
        }

        updateNameDrawables(displayName);
    }

    @Override
    public View wrapView(final View originView) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        contentText = (TextView) view.findViewById(R.id.chat_item_left_text_content);
        // contentText is both the bubble view and the content view, so click and long-click attach
        // to the same view.
        contentText.setBackgroundResource(R.drawable.chat_item_left_selector);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);

        view.setTag(this);
        return view;
    }

    @Override
    public View getBubbleView() {
        return contentText;
    }

    @Override
    public View getContentView() {
        return contentText;
    }

    @Override
    public View getExtraView() {
        return null;
    }
}
