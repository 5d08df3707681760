/*
 * Opens a message's share file through FShareLogic, using the share file captured from the message
 * when the action is built.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

/**
 * 所有的分享文件item,点击open按钮触发的事件
 *
 */
public class ShareFileOpenAction implements ChatClickAction {

    private final Context context;
    private final FShareFile fShareFile;
    private final ChatInformation chatInformation;

    public ShareFileOpenAction(Context context, ChatInformation chatMessage) {
        this.context = context;
        // Captured once, so the message must be non-null at construction; a share file attached to
        // the message afterwards is not used.
        this.fShareFile = chatMessage.getFileShareFile();
        this.chatInformation = chatMessage;
    }

    @Override
    public void onClick() {
        // Nothing happens when the message carries no share file; otherwise the click goes to
        // FShareLogic.openFile.
        if (fShareFile != null) {
            FShareLogic.getInstance().openFile(context, fShareFile, chatInformation);
        }
    }

}
