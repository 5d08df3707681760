/*
 * Shows forward, delete and more for a left-side reply message, then reports the tapped operation
 * with code 18 and dispatches it.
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
 * 左侧回复消息事件.
 *
 */

class LeftReplyLongClick extends BaseLongClick {

    LeftReplyLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
        // All three items are unconditional; the menu checks neither reply nor delete permission.
        builder.addForwardItem()
                .addDeleteItem()
                .addMoreItem();
        final String[] labels = builder.getLabels();
        final Integer[] types = builder.getTypes();
        final Integer[] iconIds = builder.getIconIds();

        if(types.length != 0){
            ChatPopupLogic.getInstance().show(context, v,listItem.getChatListView(), labels,iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Code 18 is the same code RightReplyLongClick reports.
                    BusinessReport.reportMsgOperation(18,types[position]);
                    // The action type comes from the array captured at long-press time, indexed by
                    // the tapped position.
                    new ClickDispatcher().createAction(types[position],context,listItem).onClick();
                }
            });
        }
        // Returns true whether or not a popup was shown.
        return true;
    }
}
