/*
 * Shows a sent plain-text message, which can also show a translation. The constructor picks the
 * type from whether the chat is a group or topic and creates the renderer. wrapView fills the
 * inherited view fields, so it must run before bindContent. bindContent loads the head icon,
 * renders the text through spanHolder, sets the send status and refreshes the translation.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.MessageContentRenderer;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.widget.ChatListView;

/**
 * 用右对齐模板 聊天界面文本消息
 *
 */
public class ChatListItemRightText extends RightTranslatableTextItem {
    private final ReplyTextFormatter textHelper;

    public ChatListItemRightText(Context context, int type, ChatListView chatlistView) {
        super(context, type, chatlistView);
        layoutRes = R.layout.chat_listitem_right_text;
        // Reads chatInformation during construction, so it must already be non-null once the
        // superclass constructor returns; group or topic chats get 36 and others get 2.
        this.type = chatInformation.isGroupOrTopic() ? 36 : 2;
        textHelper = ReplyTextFormatter.getInstance();
        // The renderer holds this item, and bind passes the item again along with the message.
        spanHolder = new MessageContentRenderer(context, this);
    }

    @Override
    public void bindContent() {
        // load headicon
        super.loadHeadIcon();
        // The text is rendered before the send status and translation are applied.
        spanHolder.bind(chatInformation, this);
        super.setSendDisplay(chatInformation);
        updateTranslation();
    }

    @Override
    public View wrapView(View convertView) {
        View newView = LayoutInflater.from(context).inflate(layoutRes, null);
        // These fields belong to the superclass; the text, divider and translation views are the
        // ones the inherited bind and translation code read.
        textView = (TextView) newView.findViewById(R.id.chat_item_right_text_content);
        sendStatusView = newView.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) newView.findViewById(R.id.chat_item_sending_display);
        contentLayout = (LinearLayout) newView.findViewById(R.id.content_view);
        divider = newView.findViewById(R.id.divider);
        translateTextView = (TextView) newView.findViewById(R.id.chat_item_right_text_translate_content);
        translateStatusView = (TextView) newView.findViewById(R.id.translate_state);
        newView.setTag(this);
        return newView;
    }
}
