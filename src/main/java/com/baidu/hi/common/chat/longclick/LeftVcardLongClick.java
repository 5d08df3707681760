/*
 * Builds the popup for a left-side business card share when the share menu is enabled, then
 * reports a tapped operation with code 11 and dispatches it. The return value differs from
 * LeftShareLongClick: false when the menu is disabled, and true once a popup is shown.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;

/**
 * LeftVcardOnLongClick
 * 左侧名片分享长按
 *
 */

class LeftVcardLongClick extends BaseLongClick {

    LeftVcardLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {

        LogUtil.i("LeftVcardOnLongClick","onLongClick::左侧名片分享长按");
        if (chatInformation.isShareMenuEnabled()) {

            final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
            // Secondary forward is offered only for a VCARDPUBLIC share; a null share message or
            // any other content type skips it.
            if (chatInformation.getShareMessage() != null && chatInformation.getShareMessage().getContentType() == ContentType.VCARDPUBLIC) {
                builder.addForwardSecondaryItem();
            }
            if (chatInformation.canReply()) {
                // Example: a non-public card that cannot be replied to gets only delete and more.
                builder.addReplyItem();
            }
            builder.addDeleteItem()
                    .addMoreItem();

            final String[] labels = builder.getLabels();
            final Integer[] types = builder.getTypes();
            final Integer[] iconIds = builder.getIconIds();

            ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels,iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The report is sent before dispatch.
                    BusinessReport.reportMsgOperation(11,types[position]);
                    new ClickDispatcher().createAction(types[position],context,listItem).onClick();
                }
            });

            return true;
        }

        // False is returned only on this path, where nothing was shown.
        return false;
    }
}
