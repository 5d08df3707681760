/*
 * Builds the popup for a right-side share message, adding each item only when chatInformation
 * allows it, and reports every tap with code 16 before dispatching it. Unlike the left-side share
 * handler, no share-menu check comes first.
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
 * 右侧分享消息.
 */

class RightShareLongClick extends BaseLongClick {

    RightShareLongClick(Context context,BaseChatItem listItem){
        super(context,listItem);
    }
    @Override
    public boolean onLongClick(final View v) {
        LogUtil.i("RightShareOnLongClick","onLongClick::右侧分享消息");

        final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
        // Secondary forward here and more at the end are the only unconditional items.
        builder.addForwardSecondaryItem();
        if(chatInformation.canReply()) {
            builder.addReplyItem();
        }
        // Recall and delete are checked separately, each against its own permission.
        if(chatInformation.canRecall()){
            builder.addRecallItem();
        }
        if(chatInformation.canDelete()){
            builder.addDeleteItem();
        }
        final ShareMessage shareMessage = chatInformation.getShareMessage();
        // Notes follow the same rule as on the left side: canAddNote, a non-null share message,
        // and WEB, IMAGE or TEXT content.
        if(chatInformation.canAddNote() && shareMessage != null && (shareMessage.getContentType() == ContentType.WEB || shareMessage.getContentType() == ContentType.IMAGE || shareMessage.getContentType() == ContentType.TEXT )){
            builder.addNotesItem();
        }
        // More is added last. Example: a TEXT share that allows reply and notes but not recall or
        // delete yields forward, reply, notes, more.
        builder.addMoreItem();

        final String[] labels = builder.getLabels();
        final Integer[] types = builder.getTypes();
        final Integer[] iconIds = builder.getIconIds();

        ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels, iconIds, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Code 16 is the same code LeftShareLongClick reports.
                BusinessReport.reportMsgOperation(16,types[position]);
                new ClickDispatcher().createAction(types[position], context, listItem).onClick();
            }
        });

        return true;
    }
}
