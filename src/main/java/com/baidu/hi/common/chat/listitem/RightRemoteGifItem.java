package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;

/**
 * 用户自己发送的远程gif消息 显示实现.
 */
public class RightRemoteGifItem extends ChatListAppItem {

    private ImageView gifView;

    /**
     * chat item for right remote gif message.
     *
     * @param context  上下文
     * @param position 位置
     */
    public RightRemoteGifItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_right_remote_gif;
        type = 30;
    }

    @Override
    public void bindContent() {
        // 发送项       image
        // 加载 head icon
        super.loadHeadIcon();

        //bind content view begins
        bindImageFlag(chatInformation, gifView, false);

        // 设置发送标记的显示 isSend: chatInfo.sentStatus!=STATUS_NONE 发送标记显示 status: chatInfo.sentStatus
        super.setSendDisplay(chatInformation);
    }

    @Override
    public View wrapView(View view) {
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        gifView = (ImageView) view.findViewById(R.id.chat_item_right_gif);
        // These inherited fields are assigned here because setSendDisplay and getErrorIndicator
        // rely on them.
        sendStatusView = view.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) view.findViewById(R.id.chat_item_sending_display);
        view.setTag(this);
        return view;
    }

    @Override
    public View getBubbleView() {
        // There is no bubble. The gif view stands in as both the content view and the extra view.
        return null;
    }

    @Override
    public View getContentView() {
        return gifView;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    @Override
    public View getExtraView() {
        return gifView;
    }
}
