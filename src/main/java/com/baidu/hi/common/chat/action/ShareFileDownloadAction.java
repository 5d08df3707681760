/*
 * Resumes the download of a message's share file through FShareLogic.resumeFile.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

/**
 * 所有的分享文件,点击下载触发的事件
 */
public class ShareFileDownloadAction implements ChatClickAction {

    private final Context context;
    private final FShareFile fShareFile;
    private final ChatInformation chatInformation;

    public ShareFileDownloadAction(Context context, ChatInformation chatMessage) {
        this.context = context;
        // The share file is taken once at construction, so the message must be non-null then, and
        // a share file attached later is not seen.
        this.fShareFile = chatMessage.getFileShareFile();
        this.chatInformation = chatMessage;
    }

    @Override
    public void onClick() {
        // Messages without a share file make the click a no-op.
        if (fShareFile != null) {
            FShareLogic.getInstance().resumeFile(context, fShareFile, chatInformation);
        }
    }

}
