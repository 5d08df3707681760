/*
 * Shows a lucky money message sent by the current user. wrapView inflates the layout and caches
 * the title view, and bindContent loads the head icon and copies the message text into the title.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.widget.ChatListView;

/**
 * Description:. 自己发送的红包消息
 */
public class RightLuckyMoneyItem extends LinearChatListItem {

    private TextView titleView;

    public RightLuckyMoneyItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutRes = R.layout.chat_listitem_right_lucky_money;
        this.type = 50;
    }

    @Override
    public void bindContent() {
        super.loadHeadIcon();
        final ChatMessageEntity me = chatInformation.getMessageEntity();
        if (me != null) {
            // Tabs in the text are shown as spaces; a missing entity leaves the title as inflated.
            String contentNew = me.message.replace('\t', ' ');
            titleView.setText(contentNew);
        }
    }

    @Override
    public View wrapView(View convertView) {
        final View v = LayoutInflater.from(context).inflate(layoutRes, null);
        v.setTag(this);
        contentLayout = (LinearLayout) v.findViewById(R.id.chat_item_right_lucky_money_content);
        titleView = (TextView) v.findViewById(R.id.lucky_money_title);
        return v;
    }
}
