/*
 * An incoming sticker row. It plays an animated GIF opened from the app's assets by the message's
 * file name, next to the avatar and sender name. The type is 20 in group or topic chats and 19
 * otherwise.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 对方表情的ITEM
 */
public class LeftGifItem extends BaseContentItem {

    private ImageView gifImage;

    public LeftGifItem(final Context context, final int type, final ChatListView chatListView) {
        super(context, type, chatListView);

        layoutRes = R.layout.chat_listitem_left_gif;
        this.type = chatInformation.isGroupOrTopic() ? 20 : 19;
    }

    @Override
    public void bindContent() {
        super.updateHeadImage(chatInformation);
        updateNameText(chatInformation);

        // If the asset cannot be opened, the drawable stays null, so setImageDrawable clears the
        // image rather than leaving a previous sticker.
        GifDrawable gifDrawable = null;
        try {
            // The file name is used as a path inside assets, and a new GifDrawable is decoded on
            // every bind.
            gifDrawable = new GifDrawable(context.getAssets().open(chatInformation.getFileName()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifImage.setImageDrawable(gifDrawable);
    }

    @Override
    public View wrapView(final View originView) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        gifImage = (ImageView) view.findViewById(R.id.chat_item_left_gif);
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
        return gifImage;
    }

    @Override
    public View getExtraView() {
        return null;
    }
}
