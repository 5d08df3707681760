/*
 * Opens a chat message's shared file directly when FShareLogic reports it complete. Otherwise it
 * hands the message, file and list callback to FShareActivity through that activity's static
 * fields and starts the screen. A file whose status says finished but which is not complete is
 * first reset to not-existed with a download load type.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.content.Intent;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.widget.ChatListView;

/**
 * @ClassName: FileShareClickListener
 * @Description: 文件分享点击事件
 */

public class FileShareClickListener implements ChatClickAction {
    private final Context context;
    private final ChatInformation chatInformation;
    private final FShareFile fShareFile;
    private final ChatListView chatListView;

    public FileShareClickListener(Context context, ChatInformation chatInformation, ChatListView chatListView) {
        this.chatInformation = chatInformation;
        fShareFile = chatInformation.getFileShareFile();
        this.context = context;
        this.chatListView = chatListView;
    }

    @Override
    public void onClick() {
        if (FShareLogic.getInstance().isFileComplete(fShareFile)) {
            FShareLogic.getInstance().openFile(context, fShareFile, chatInformation);
        } else {
            // A file can report FINISHED and still fail the completeness check above. Resetting
            // both fields makes it show as a file still to be downloaded.
            if (fShareFile != null && fShareFile.status == FILE_STATUS.FINISHED) {
                fShareFile.status = FILE_STATUS.NOT_EXISTED;
                //已完成但无法打开的文件，更改状态为下载
                fShareFile.loadType = FILE_LOAD_TYPE.DOWNLOAD;
            }
            // These static fields are assigned before startActivity, so they hold this message's
            // values when the screen is started.
            FShareActivity.chatInformation = chatInformation;
            if (chatListView != null) {
                // Without a list view, the static callback keeps whatever value it held before.
                FShareActivity.fileRetrieveCallback = chatListView.getListAdapter();
            }
            Intent intent = new Intent();
            intent.setClass(context, FShareActivity.class);
            FShareActivity.setFShareFile(fShareFile);
            context.startActivity(intent);
        }
    }
}
