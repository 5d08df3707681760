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
 * 左侧代办消息.
 */

class LeftTodoLongClick extends BaseLongClick {

    LeftTodoLongClick(Context context, BaseChatItem listItem) {
        super(context,listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        LogUtil.i("LeftTextOnLongClick","onLongClick::左侧代办消息");
        if(chatInformation.isTodoMenuEnabled()){
            final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
            // Without reply permission the menu is just delete followed by more.
            if (chatInformation.canReply()) {
                builder.addReplyItem();
            }
            builder.addDeleteItem()
                    .addMoreItem();
            final String[] labels = builder.getLabels();
            final Integer[] types = builder.getTypes();
            final Integer[] iconIds = builder.getIconIds();

            if(types.length != 0){
                ChatPopupLogic.getInstance().show(context, v,listItem.getChatListView(), labels,iconIds, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Code 10 is the same code RightTodoLongClick reports.
                        BusinessReport.reportMsgOperation(10,types[position]);
                        new ClickDispatcher().createAction(types[position],context,listItem).onClick();
                    }
                });
            }
        }
        // Returns true in both the enabled and the disabled case.
        return true;
    }
}
