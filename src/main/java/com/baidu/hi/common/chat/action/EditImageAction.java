/*
 * Opens the chat item's image preview through ImageTouchListener, passing a bundle whose
 * EDIT_IMAGE_AFTER_DOWNLOAD flag is true.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.os.Bundle;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.touch.ImageTouchListener;

/**
 * 编辑图片
 */
public class EditImageAction implements ChatClickAction {

    private final Context context;
    private final BaseChatItem listItem;

    public EditImageAction(Context context, BaseChatItem listItem) {
        this.context = context;
        this.listItem = listItem;
    }

    @Override
    public void onClick() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EDIT_IMAGE_AFTER_DOWNLOAD", true);
        // A new ImageTouchListener is built on each click; openPreview gets null as its first
        // argument and the flag bundle as its second.
        new ImageTouchListener(context, listItem).openPreview(null, bundle);
    }

}
