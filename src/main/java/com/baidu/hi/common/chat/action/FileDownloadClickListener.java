/*
 * Pauses the shared-file transfer attached to a chat message when clicked.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;

public class FileDownloadClickListener implements ChatClickAction {
    private final ChatInformation chatInformation;
    private final FShareFile fShareFile;

    public FileDownloadClickListener(ChatInformation chatInformation) {
        // The file is captured once, at construction. A message without one leaves it null, and
        // the click then does nothing.
        fShareFile = chatInformation.getFileShareFile();
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        if (fShareFile != null) {
            FShareLogic.getInstance().pauseFile(fShareFile, chatInformation);
        }
    }
}
