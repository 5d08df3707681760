/*
 * Builds the popup for a left-side media message, gating its items on reply permission,
 * share-agent permission and the video entity. Each tapped operation is reported with code 15
 * before it is dispatched.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;

/**
 * 左侧资源消息长按事件.
 *
 */

class LeftMediaLongClick extends BaseLongClick {

    LeftMediaLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
        // Forward is added for every message, ahead of all conditional items.
        builder.addForwardItem();
        // 可代理sdurl且视频实体带fid时，才显示转存项
        if(chatInformation.canReply()
                && SharePermissionLogic.getInstance().isAgentAllowed(SharePermissionLogic.getInstance().getSdurl())
                && chatInformation.getVideoEntity() != null && chatInformation.getVideoEntity().fid != null){
            // The cloud item also needs canReply, so a message that cannot be replied to never
            // gets it, whatever the agent permission and video fid.
            builder.addForwardToCloudItem();
        }

        // Save comes after the optional cloud item and is added in every case.
        builder.addSaveItem();
        // Reply, delete and more appear only together; when canReply is false the menu ends up
        // with just forward and save.
        if (chatInformation.canReply()) {
            builder.addReplyItem();
            builder.addDeleteItem()
                    .addMoreItem();
        }
        final String[] labels = builder.getLabels();
        final Integer[] types = builder.getTypes();
        final Integer[] iconIds = builder.getIconIds();
        ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels,iconIds, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Code 15 is reported before dispatch for every tapped row.
                BusinessReport.reportMsgOperation(15,types[position]);
                new ClickDispatcher().createAction(types[position],context,listItem).onClick();
            }
        });
        return true;
    }
}
