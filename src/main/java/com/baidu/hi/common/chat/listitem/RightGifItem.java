/*
 * Shows a GIF the user sent from the app's bundled assets. bindContent loads the head icon and
 * decodes the asset named by the message's file name into a GifDrawable. It puts the drawable on
 * the image view found in wrapView and then updates the send marks.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 用户自己发送的gif消息 显示实现.
 */
public class RightGifItem extends ChatListAppItem {

    private ImageView gifView;

    /**
     * chat item for right gif message.
     *
     * @param context  的上下文
     * @param position 的位置
     */
    public RightGifItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_right_gif;
        type = 18;
    }

    @Override
    public void bindContent() {
        // 发送项       image
        // 加载 head icon
        super.loadHeadIcon();
        //bind content view begins
        GifDrawable gifDrawable = null;
        try {
            // If the asset cannot be opened, the drawable stays null, so the view is cleared
            // instead of keeping an older image.
            gifDrawable = new GifDrawable(context.getAssets().open(chatInformation.getFileName()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifView.setImageDrawable(gifDrawable);
        // 设置发送标记的显示 isSend: chatInfo.sentStatus!=STATUS_NONE 发送标记显示 status: chatInfo.sentStatus
        super.setSendDisplay(chatInformation);
    }

    @Override
    public View wrapView(View view) {
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        gifView = (ImageView) view.findViewById(R.id.chat_item_right_gif);
        // The send-status view is assigned here so that getErrorIndicator returns this row's error
        // view.
        sendStatusView = view.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) view.findViewById(R.id.chat_item_sending_display);
        view.setTag(this);
        return view;
    }

    @Override
    public View getBubbleView() {
        // The row has no bubble view; the GIF view is the content view.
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
        return null;
    }
}
