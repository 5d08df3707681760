/*
 * An incoming picture row that shows the avatar, the sender name and the image. The type is 5 in
 * group or topic chats and 1 otherwise. overlayImage is both the content view and the extra view,
 * so long-click and touch handlers attach to the same overlay.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;

/**
 * 左边图片控件
 */
public class LeftImageItem extends BaseContentItem {

    ImageView contentImage;

    ImageView overlayImage;

    public LeftImageItem(final Context context, final int type, final ChatListView chatListView) {
        super(context, type, chatListView);

        layoutRes = R.layout.chat_listitem_left_img;
        this.type = chatInformation.isGroupOrTopic() ? 5 : 1;
    }

    @Override
    public void bindContent() {
        super.updateHeadImage(chatInformation);
        super.updateNameText(chatInformation);

        // The tag joins the file name, base message id, key, sub id and cut count. Each part of a
        // split image therefore gets its own tag, which is set before bindImage receives the same
        // view.
        String tag = chatInformation.getFileName() + chatInformation.getBaseMsgId()
                + chatInformation.getMsgKey() + chatInformation.getSubId()
                + chatInformation.getCutCount();

        contentImage.setTag(tag);
        bindImage(chatInformation, chatInformation.getFileName(), contentImage);
    }

    @Override
    public View wrapView(final View originView) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);

        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        contentImage = (ImageView) view.findViewById(R.id.chat_item_left_text_img);
        overlayImage = (ImageView) view.findViewById(R.id.chat_item_left_img_bg_overlay);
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
        return overlayImage;
    }

    @Override
    public View getExtraView() {
        return overlayImage;
    }
}
