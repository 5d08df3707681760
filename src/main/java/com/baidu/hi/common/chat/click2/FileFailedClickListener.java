/*
 * Click handler for a failed shared-file item that only reports the failure with a toast and
 * changes no message state.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

class FileFailedClickListener extends BaseChatClickListener {
    public FileFailedClickListener(Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View v) {
        // A missing link entity shows a generic open-failure toast and logs. An entity in any
        // status other than FAILED makes the click do nothing.
        if (chatInformation.getLinkEntity() == null) {
            CommonUtils.showReusableToast(R.string.fshare_detail_open_fail);
            LogUtil.e("ChatListBoothCardDisplayListener",
                    "ChatListViewAdpater::initFShareListener::ChatListItem::onClick::fSharefile == null");
        } else if (chatInformation.getLinkEntity().getStatus() == FILE_STATUS.FAILED) {
            // The send_failed_repeat format string is filled with the app name looked up from the
            // link entity's agent id.
            String toastText = String.format(context.getString(R.string.send_failed_repeat),
                    SharePermissionLogic.getInstance().
                            getEappNameByAgentId(chatInformation.getLinkEntity().getAgentId()));
            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
        }
    }
}
