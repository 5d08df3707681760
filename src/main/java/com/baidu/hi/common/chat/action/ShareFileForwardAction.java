/*
 * Passes a message's share file and the message to FShareLogic.downloadFile on click.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

/**
 * 转发文件
 */
public class ShareFileForwardAction implements ChatClickAction {

    private final Context context;
    private final FShareFile fShareFile;
    private final ChatInformation chatInformation;

    public ShareFileForwardAction(Context context, ChatInformation chatMessage) {
        this.context = context;
        // Read once at construction; the message must be non-null then, and a null result makes
        // onClick do nothing.
        this.fShareFile = chatMessage.getFileShareFile();
        this.chatInformation = chatMessage;
    }

    @Override
    public void onClick() {
        if (fShareFile != null) {
            FShareLogic.getInstance().downloadFile(context, fShareFile, chatInformation);
        }
    }

}
