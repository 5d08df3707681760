/*
 * Shows a received GIF from a remote source in the chat list. wrapView inflates the row and finds
 * the GIF, head and nickname views. bindContent then fills the head image, name and GIF from
 * chatInformation, so wrapView must run first.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;

public class LeftRemoteGifItem extends BaseChatListItem {

    private ImageView gifView;

    /**
     * chat item for left remote gif message.
     *
     * @param context  上下文
     * @param position 位置
     */
    public LeftRemoteGifItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_left_remote_gif;
        // The type code depends only on whether the chat is a group or a topic.
        type = (chatInformation.isGroupOrTopic() ? 32 : 31);
    }

    @Override
    public void bindContent() {
        super.updateHeadImage(chatInformation);
        //update header ends
        updateNameText(chatInformation);
        //bind content view begins
        bindImageFlag(chatInformation, gifView, true);
    }

    @Override
    public View wrapView(View view) {
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        gifView = (ImageView) view.findViewById(R.id.chat_item_left_gif);
        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
        view.setTag(this);
        return view;
    }

    @Override
    public View getBubbleView() {
        return null;
    }

    @Override
    public View getContentView() {
        // The row has no bubble view, so the GIF view serves as both the content view and the
        // extra view.
        return gifView;
    }

    @Override
    public View getExtraView() {
        return gifView;
    }
}
