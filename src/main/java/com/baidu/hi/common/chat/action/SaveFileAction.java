/*
 * Copies the local path of a message's file to the clipboard as an image path and records the time
 * when the copy succeeds.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.ClipboardImageHelper;

/**
 * 另存为事件
 */
public class SaveFileAction implements ChatClickAction {

    private final Context context;
    private final ChatInformation chatInformation;

    public SaveFileAction(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        // The path is Constant.FILE_DIR joined directly to the message's file name.
        String filePath = Constant.FILE_DIR + chatInformation.getFileName();
        // Unlike CopyTextAction, the timestamp is saved only when copyImagePath returns true.
        if (ClipboardImageHelper.copyImagePath(context, filePath)) {
            PreferenceUtil.setCopyImageTimestamp(System.currentTimeMillis());
        }
    }

}
