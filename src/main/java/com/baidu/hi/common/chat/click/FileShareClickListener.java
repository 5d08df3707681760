/*
 * Opens a shared file from a chat message. A file that is already complete locally is opened
 * directly; otherwise FShareActivity is launched to fetch it. The activity receives its chat
 * information, its file and an optional retrieve callback through static fields set just before
 * startActivity.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

public class FileShareClickListener extends BaseChatClickListener {

    FileShareClickListener(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    /**
     * Builds the listener without a chat list item, so listItem stays null and chatInformation is
     * assigned here directly.
     */
    public FileShareClickListener(Context context, ChatInformation chatInformation) {
        super(context,null);
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick(View v) {
        FShareFile fSharefile = chatInformation.getFileShareFile();
        // If the message has no file, a toast reports the open failure and a line is logged;
        // nothing is launched.
        if (null == fSharefile) {
            CommonUtils.showReusableToast(R.string.fshare_detail_open_fail);
            LogUtil.e("LeftFShareMessageOnClick",
                    "ChatListViewAdpater::initFShareListener::ChatListItem::onClick::fSharefile == null");
        } else {
            // 本地已下载完成则直接打开
            if (FShareLogic.getInstance().isFileComplete(fSharefile)) {
                FShareLogic.getInstance().openFile(context, fSharefile, chatInformation);
            } else {
                // 状态为FINISHED但文件未下载完成时，将状态修改为NOT_EXISTED并重新下载
                if (fSharefile.status == FILE_STATUS.FINISHED) {
                    fSharefile.status = FILE_STATUS.NOT_EXISTED;
                    fSharefile.loadType = FILE_LOAD_TYPE.DOWNLOAD;
                }

                // 设置FshareActivity需要的数据
                FShareActivity.chatInformation = chatInformation;
                // The static callback is overwritten only when a list item exists, so a listener
                // built from chat information alone leaves any earlier value in place.
                if(null != listItem){
                    FShareActivity.fileRetrieveCallback = listItem.getChatListView().getListAdapter();
                }

                // The Intent carries no extras; all data reaches the activity through the static
                // fields set around it.
                Intent intent = new Intent();
                intent.setClass(context, FShareActivity.class);
                FShareActivity.setFShareFile(fSharefile);
                context.startActivity(intent);
                // After the launch, only system messages are reported to the public-account
                // statistics.
                if (chatInformation.isSystemMsg()) {
                    BusinessReport.reportPublicAccountMsg(chatInformation, -1);
                }
            }
        }
    }
}
