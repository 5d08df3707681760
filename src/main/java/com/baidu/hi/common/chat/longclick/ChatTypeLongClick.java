/*
 * Builds a long-press popup whose items depend on the chat type of the pressed item, then turns a
 * tapped row into an action through ClickDispatcher. Labels, action types and icon ids all come
 * from one builder, and the tapped position indexes the types array, so the three arrays must stay
 * in the same order.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;

/**
 * 按会话类型显示菜单的长按事件.
 *
 */

class ChatTypeLongClick extends BaseLongClick {

    ChatTypeLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);

        // Chat type 2 gets a forward-alt item first, and chat type 3 gets the same list without
        // it; any other chat type adds nothing here.
        if(listItem.getChatInformation().getChatType() == 2){
            builder.addForwardAltItem()
                    .addReplyItem()
                    .addDeleteItem()
                    .addMoreItem();
        }else if(listItem.getChatInformation().getChatType() == 3){
            builder.addReplyItem()
                    .addDeleteItem()
                    .addMoreItem();
        }

        final String[] labels = builder.getLabels();
        final Integer[] types = builder.getTypes();
        final Integer[] iconIds = builder.getIconIds();

        // Skips the popup when the builder holds no items, for example for a chat type that is
        // neither 2 nor 3.
        if(types.length != 0){
            ChatPopupLogic.getInstance().show(context, v,listItem.getChatListView(), labels,iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    new ClickDispatcher().createAction(types[position],context,listItem).onClick();
                }
            });
        }

        return true;
    }


}
