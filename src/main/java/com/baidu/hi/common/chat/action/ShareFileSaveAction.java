/*
 * Uploads a message's share file through FShareLogic.uploadFileWithChat together with the message.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

/**
 * 分享文件保存事件
 */
public class ShareFileSaveAction implements ChatClickAction {
    private final ChatInformation chatInformation;
    private final FShareFile fShareFile;

    public ShareFileSaveAction(Context context, ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
        // Taken once here, so chatInformation must be non-null at construction; with no share file
        // the click does nothing.
        this.fShareFile = chatInformation.getFileShareFile();
    }

    @Override
    public void onClick() {
        if (fShareFile != null) {
            FShareLogic.getInstance().uploadFileWithChat(fShareFile, chatInformation);
        }
    }
}
