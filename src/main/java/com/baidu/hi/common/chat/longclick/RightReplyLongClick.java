/*
 * Shows forward, recall, delete and more for a right-side reply message, then reports a tap with
 * code 18 and dispatches it.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;

/**
 * 右侧回复消息事件.
 *
 */

class RightReplyLongClick extends BaseLongClick {

    RightReplyLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
        // All four items are added unconditionally, with recall placed between forward and delete.
        builder.addForwardItem()
                .addRecallItem()
                .addDeleteItem()
                .addMoreItem();


        final String[] labels = builder.getLabels();
        final Integer[] types = builder.getTypes();
        final Integer[] iconIds = builder.getIconIds();

        if(types.length != 0){
            ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels,iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Code 18 is the same code LeftReplyLongClick reports.
                    BusinessReport.reportMsgOperation(18,types[position]);
                    // The action comes from the type array captured when the popup opened, indexed
                    // by the tapped position.
                    new ClickDispatcher().createAction(types[position],context,listItem).onClick();
                }
            });
        }
        // Returns true whether or not a popup was shown.
        return true;
    }
}
