/*
 * Shows a popup with a single "more" item, added only when the pressed item's chat information
 * carries extra info, and dispatches a tapped row by its action type.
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
 * 默认长按事件.
 *
 */

class DefaultLongClick extends BaseLongClick {

    DefaultLongClick(Context context,BaseChatItem listItem) {
        super(context,listItem);
    }

    @Override
    public boolean onLongClick(final View v) {

        final LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
        // With extraInfo null nothing is added, so the popup appears only if a new builder already
        // holds items.
        if(listItem.getChatInformation().extraInfo != null) {
            builder.addMoreItem();
        }
        final String[] labels = builder.getLabels();
        final Integer[] types = builder.getTypes();
        final Integer[] iconIds = builder.getIconIds();

        if(types.length != 0){
            ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels,iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A fresh ClickDispatcher is made for each tap, and position picks the action
                    // type from the array captured when the popup opened.
                    new ClickDispatcher().createAction(types[position],context,listItem).onClick();
                }
            });
        }

        // Returns true whether or not a popup was shown.
        return true;
    }
}
