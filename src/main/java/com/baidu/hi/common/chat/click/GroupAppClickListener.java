/*
 * Opens the group app attached to the chat information when tapped, showing a short toast either
 * way; if no group app is attached, only a toast is shown.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.utils.CommonUtils;

class GroupAppClickListener extends BaseChatClickListener {
    GroupAppClickListener(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View v) {
        if (chatInformation.groupApp != null) {
            CommonUtils.showReusableToastText("点击打开应用");
            // The third argument is null here, whereas app message clicks pass a URL item.
            GroupAppLogic.getInstance().startGroupApp(context, chatInformation.groupApp, null);
        } else {
            CommonUtils.showReusableToastText("应用为null");
        }
    }
}
