/*
 * Builds the popup for a left-side share message, but only while the share menu is enabled. Its
 * items depend on reply and note permissions and on the shared content type, and each tap is
 * reported with code 16 and then dispatched.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;

/**
 * 左侧分享消息.
 *
 */

class LeftShareLongClick extends BaseLongClick {

    LeftShareLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        LogUtil.i("LeftShareOnLongClick", "onLongClick::左侧分享消息");
        // When the share menu is disabled no popup is shown, yet the method still returns true,
        // unlike LeftVcardLongClick, which returns false in that case.
        if (chatInformation.isShareMenuEnabled()) {
            final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
            // Secondary forward is added first for every enabled share message.
            builder.addForwardSecondaryItem();
            if (chatInformation.canReply()) {
                builder.addReplyItem();
            }
            final ShareMessage shareMessage = chatInformation.getShareMessage();
            // Notes need all three conditions: canAddNote, a non-null share message, and WEB,
            // IMAGE or TEXT content. For example, a note-capable image share that cannot be
            // replied to gets forward, notes, delete, more.
            if (chatInformation.canAddNote() && shareMessage != null && (shareMessage.getContentType() == ContentType.WEB || shareMessage.getContentType() == ContentType.IMAGE || shareMessage.getContentType() == ContentType.TEXT)) {
                builder.addNotesItem();
            }
            builder.addDeleteItem()
                    .addMoreItem();

            final String[] labels = builder.getLabels();
            final Integer[] types = builder.getTypes();
            final Integer[] iconIds = builder.getIconIds();

            ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels, iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Code 16 is also the code RightShareLongClick reports.
                    BusinessReport.reportMsgOperation(16, types[position]);
                    new ClickDispatcher().createAction(types[position], context, listItem).onClick();
                }
            });
        }

        return true;
    }
}
