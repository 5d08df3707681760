/*
 * Builds the popup for a sticker message: it marks the item's link as pressed, adds forward,
 * recall, reply and a cface item, then lets MessageLogic append extra items before showing it.
 * Each tap is reported with code 13 and then dispatched.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;

/**
 * RemoteGifOnLongClick
 * 长按贴纸消息
 *
 */

class RemoteGifLongClick extends BaseLongClick {

    RemoteGifLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {

        LogUtil.i("RemoteGifOnLongClick", "onLongClick::长按贴纸消息");
        // Link pressed is set before the menu is built and is not cleared anywhere in this method.
        listItem.setLinkPressed(true);

        LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
        builder.addForwardSecondaryItem();

        // Recall needs a recallable type, reply permission and recall permission together; if any
        // one is missing, the item is dropped.
        if (chatInformation.isRecallableType() && chatInformation.canReply() && chatInformation.canRecall()) {
            builder.addRecallItem();
        }
        if (chatInformation.canReply()) {
            builder.addReplyItem();
        }
        // The cface item is added unconditionally, after the optional items.
        builder.addCfaceItem();
        // appendExtraItems returns the builder to use, which is why the variable is reassigned and
        // not final; the arrays below are read from that returned builder.
        builder = MessageLogic.getInstance().appendExtraItems(context, chatInformation, builder, false);

        final String[] labels = builder.getLabels();
        final Integer[] types = builder.getTypes();
        final Integer[] iconIds = builder.getIconIds();

        ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels, iconIds, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Code 13 is reported before dispatch.
                BusinessReport.reportMsgOperation(13,types[position]);
                new ClickDispatcher().createAction(types[position], context, listItem).onClick();
            }
        });

        // Returns true because the popup was shown, so the long press is reported as
        // consumed.
        return true;
    }
}
