/*
 * An incoming lucky-money row that shows the avatar, the sender name in group or topic chats, and
 * a title from the message's ChatMessageEntity. The type is fixed at 49.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.widget.ChatListView;

/**
 * Des:红包界面
 */
public class LeftLuckyMoneyItem extends BaseContentItem {

    private TextView titleText;

    /**
     * 构造函数
     *
     * @param context      context
     * @param type         消息的样式
     * @param chatListView view
     */
    public LeftLuckyMoneyItem(Context context, int type, final ChatListView chatListView) {
        super(context, type, chatListView);
        layoutRes = R.layout.chat_listitem_left_lucky_money;
        this.type = 49;
    }

    @Override
    public void bindContent() {
        super.updateHeadImage(chatInformation);
        if(chatInformation.isGroupOrTopic()) {
            // This row uses updateContactNameText, whereas the liked variant uses updateNameText.
            updateContactNameText(chatInformation);
        } else {
            displayName.setVisibility(View.GONE);
        }
        //消息
        ChatMessageEntity chatMessageEntity = chatInformation.getLocationEntity();
        // A null entity keeps the title from the last bind.
        if (chatMessageEntity != null) {
            // Tab characters in the title are shown as spaces.
            final String title = chatMessageEntity.message.replace('\t', ' ');
            titleText.setText(title);
        }
    }

    @Override
    public View wrapView(View originView) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        view.setTag(this);
        // contentLayout is a base-class field that this subclass fills in.
        contentLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_lucky_money_content);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
        titleText = (TextView) view.findViewById(R.id.lucky_money_title);
        return view;
    }
}
