/*
 * Offers a single "more" item for a left-side message that has extra info, and hands a tapped row
 * to ClickDispatcher as a string action carrying the message's content text.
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
 * 左侧消息长按事件，有附加信息时显示更多菜单.
 *
 */

class LeftExtraLongClick extends BaseLongClick {

    LeftExtraLongClick(Context context, BaseChatItem listItem) {
        super(context,listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        final LongClickMenuBuilder menuBuilder = new LongClickMenuBuilder(context);
        // When extraInfo is null nothing is added, and the length check then suppresses the popup
        // unless the builder already had items.
        if(listItem.getChatInformation().extraInfo != null) {
            menuBuilder.addMoreItem();
        }
        final String[] labels = menuBuilder.getLabels();
        final Integer[] types = menuBuilder.getTypes();
        final Integer[] iconIds = menuBuilder.getIconIds();

        if (types.length != 0) {
            ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels,iconIds, new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Unlike the createAction path, this call passes the content text along, read
                    // from chatInformation when the row is tapped.
                    new ClickDispatcher().createStringAction(types[position],context,listItem,chatInformation.getContentText()).onClick();
                }
            });
        }

        // Returns true whether or not a popup was shown.
        return true;
    }
}
