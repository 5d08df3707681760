package com.baidu.hi.common.chat.listitem;

import android.widget.ImageView;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.ChatListView;

/**
 * Lets a chat item have the list's adapter load a video thumbnail into its image view.
 */
public class ChatListAdapterBridge {

    /**
     * @param chatListView the list the item belongs to
     * @param message      the video message
     * @param fileName     thumbnail file name
     * @param imageView    view to show it in
     * @param isLeft       whether the item is on the left side
     * @return what the adapter returns
     */
    public boolean loadImage(ChatListView chatListView, ChatInformation message, String fileName,
                             ImageView imageView, boolean isLeft) {
        if (chatListView == null || chatListView.getListAdapter() == null) {
            return false;
        }
        return chatListView.getListAdapter().updateMessageBody(message, fileName, imageView, isLeft);
    }
}
