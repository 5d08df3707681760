/*
 * Follows the same flow as PlainLongClick, with no items added, but a tapped row is dispatched as
 * a string action that carries the message's content text.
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
 * 右侧无菜单项的长按事件.
 *
 */

class RightPlainLongClick extends BaseLongClick {

    RightPlainLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        final LongClickMenuBuilder menuBuilder = new LongClickMenuBuilder(context);
        // No add calls come before these reads, so they reflect only what a new builder holds.
        final String[] labels = menuBuilder.getLabels();
        final Integer[] types = menuBuilder.getTypes();
        final Integer[] iconIds = menuBuilder.getIconIds();
        if (types.length != 0) {
            ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels, iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The content text is read from chatInformation at tap time and passed to the
                    // action.
                    new ClickDispatcher().createStringAction(types[position], context, listItem, chatInformation.getContentText()).onClick();
                }
            });
        }
        // Returns true even when no popup is shown.
        return true;
    }
}
