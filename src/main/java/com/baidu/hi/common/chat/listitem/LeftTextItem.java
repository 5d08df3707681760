/*
 * Shows an incoming plain text message with an optional translation, relying on
 * TranslatableTextItem for the translation state. The constructor picks the layout, sets a type
 * that depends on needSecondVerify and creates a MessageContentRenderer as the translate helper;
 * wrapView caches the text, translation and name views, and bindContent then fills avatar, text,
 * name and translation in that order.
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
 * 左侧消息项：文本消息
 */
public class LeftTextItem extends TranslatableTextItem {
    private final ReplyTextFormatter textConfig;
    public LeftTextItem(Context context, int position,
                        ChatListView messageListView) {
        super(context, position, messageListView);
        layoutRes = R.layout.chat_listitem_left_text;
        // Type is 4 for messages that need a second verification and 0 otherwise.
        type = chatInformation.needSecondVerify() ? 4 : 0;
        textConfig = ReplyTextFormatter.getInstance();
        translateHelper = new MessageContentRenderer(context, this);
    }

    @Override
    public void bindContent() {

        super.updateHeadImage(chatInformation);
        // The helper receives both the message and this item, so contentText and contentContainer
        // must already be cached by wrapView.
        translateHelper.bind(chatInformation, this);
        updateNameText(chatInformation);

        updateTranslation();
    }

    @Override
    public View wrapView(View contentView) {
        LayoutInflater inflaterAt = LayoutInflater.from(context);
        View view = inflaterAt.inflate(layoutRes, null);

        //views shared by other types
        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        contentText = (TextView) view
                .findViewById(R.id.chat_item_left_text_content);
        displayName = (TextView) view
                .findViewById(R.id.chat_item_left_text_nickname);
        contentContainer = (LinearLayout)view.findViewById(R.id.chat_content);
        divider = view.findViewById(R.id.divider);

        // Translation result and status views are inherited fields, set here so updateTranslation
        // has views to update.
        this.translatedText = (TextView)view.findViewById(R.id.chat_item_left_text_translate_content);
        this.translateStatusText = (TextView) view.findViewById(R.id.translate_state);
        // sets tag
        view.setTag(this);
        return view;
    }

}
