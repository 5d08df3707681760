/*
 * Cloud file card that changes only the type icon to the music drawable; layout, text and tap
 * handling come from CloudFileLayout.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.R;

/**
 * Card of a shared cloud music file.
 */
public class CloudMusicFileItem extends CloudFileLayout {

    public CloudMusicFileItem(Context context, BaseChatItem chatItem) {
        super(context, chatItem);
    }

    @Override
    int getIconRes() {
        return R.drawable.icon_file_music;
    }
}
