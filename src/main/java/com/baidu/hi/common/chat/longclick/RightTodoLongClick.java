package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;

/**
 * 右侧代办消息.
 *
 */

class RightTodoLongClick extends BaseLongClick {

    RightTodoLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {

        LogUtil.i("RightTodoOnLongClick", "onLongClick::右侧代办消息");
        if (chatInformation.isTodoMenuEnabled()) {
            final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);

            if (chatInformation.canReply()) {
                builder.addReplyItem();
            }
            // Unlike LeftTodoLongClick, delete here depends on canDelete.
            if (chatInformation.canDelete()) {
                builder.addDeleteItem();
            }

            // More always closes the list, so with neither permission the menu holds only more.
            builder.addMoreItem();

            final String[] labels = builder.getLabels();
            final Integer[] types = builder.getTypes();
            final Integer[] iconIds = builder.getIconIds();
            ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels, iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Code 10 is the same code LeftTodoLongClick reports.
                    BusinessReport.reportMsgOperation(10, types[position]);
                    new ClickDispatcher().createAction(types[position], context, listItem).onClick();
                }
            });

            return true;
        } else {
            return false;
        }
    }
}
