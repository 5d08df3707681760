package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;

/**
 * Outgoing call-log entry shown as a text bubble.
 */
public class RightCallLogItem extends ChatListAppItem {

    private TextView messageText;

    /**
     * chat item for right call log message.
     *
     * @param context  上下文
     * @param position 位置
     */
    public RightCallLogItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_right_call_log;
        // chatInformation must already be set by the super constructor. The type comes from the
        // message's display type, not a fixed value.
        type = chatInformation.getDisplayMsgType();
    }

    @Override
    public void bindContent() {
        // 发送项       text
        // 加载 head icon
        super.loadHeadIcon();
        //bind text begins
        bindText(chatInformation, messageText);
        // 设置发送标记的显示 isSend: chatInfo.sentStatus!=STATUS_NONE 发送标记显示 status: chatInfo.sentStatus
        super.setSendDisplay(chatInformation);
    }

    @Override
    public View wrapView(View view) {
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        messageText = (TextView) view.findViewById(R.id.chat_item_right_text_content);//显示文字
        // The text view carries the selector background itself because it serves as both the
        // bubble and the content view.
        messageText.setBackgroundResource(R.drawable.chat_item_right_selector);
        sendStatusView = view.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) view.findViewById(R.id.chat_item_sending_display);
        view.setTag(this);
        return view;
    }


    @Override
    public View getBubbleView() {
        return messageText;
    }

    @Override
    public View getContentView() {
        return messageText;
    }

    @Override
    public View getErrorIndicator() {
        // Returns null even though sendStatusView is assigned in wrapView.
        return null;
    }

    @Override
    public View getExtraView() {
        return null;
    }
}
