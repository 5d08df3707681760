/*
 * Shows a delete and more popup for a message on the left side. Before a tapped row is dispatched,
 * the operation is reported through BusinessReport with a code picked from the message type.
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
 * 左侧聊天消息长按事件.
 *
 */

class LeftChatLongClick extends BaseLongClick {

    LeftChatLongClick(Context context,BaseChatItem listItem) {
        super(context,listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        
        final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
        // Both items are added unconditionally, so the menu does not depend on chat or message
        // state.
        builder.addDeleteItem()
                .addMoreItem();
        final String[] labels = builder.getLabels();
        final Integer[] types = builder.getTypes();
        final Integer[] iconIds = builder.getIconIds();

        if(types.length != 0){
            ChatPopupLogic.getInstance().show(context, v,listItem.getChatListView(), labels,iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The message type is read at tap time, not when the popup opened. Types 39
                    // and 40 report with code 14 and every other type with code 9; for example,
                    // tapping delete on a type 40 message reports 14 with that row's action type.
                    switch (listItem.getChatInformation().getMessageType()){
                        case 39:
                        case 40:
                            BusinessReport.reportMsgOperation(14,types[position]);
                            break;
                        default:
                            BusinessReport.reportMsgOperation(9,types[position]);
                            break;
                    }
                    // Dispatch runs after the report, so the report is sent before the action
                    // starts.
                    new ClickDispatcher().createAction(types[position],context,listItem).onClick();
                }
            });
        }

        return true;
    }
}
