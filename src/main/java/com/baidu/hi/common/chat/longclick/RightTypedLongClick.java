/*
 * Picks the popup items for a right-side message from its chat type, and dispatches a tapped row
 * as a string action carrying the message's content text.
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
 * 右侧消息，按会话类型显示菜单.
 *
 */

class RightTypedLongClick extends BaseLongClick {

    RightTypedLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        final LongClickMenuBuilder menuBuilder = new LongClickMenuBuilder(context);
        // Chat type 2 gives forward-alt, recall, reply, delete, more; chat type 3 drops
        // forward-alt and puts reply before recall.
        if (listItem.getChatInformation().getChatType() == 2) {
            menuBuilder.addForwardAltItem()
                    .addRecallItem()
                    .addReplyItem()
                    .addDeleteItem()
                    .addMoreItem();
        } else if (listItem.getChatInformation().getChatType() == 3) {
            menuBuilder.addReplyItem()
                    .addRecallItem()
                    .addDeleteItem()
                    .addMoreItem();
        }
        // For any other chat type no item is added, and the length check then skips the popup
        // unless the builder already held items.
        final String[] labels = menuBuilder.getLabels();
        final Integer[] types = menuBuilder.getTypes();
        final Integer[] iconIds = menuBuilder.getIconIds();

        if (types.length != 0) {
            ChatPopupLogic.getInstance().show(context, v, listItem.getChatListView(), labels, iconIds, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The content text is read from chatInformation at tap time.
                    new ClickDispatcher().createStringAction(types[position], context, listItem, chatInformation.getContentText()).onClick();
                }
            });
        }

        // Returns true whether or not a popup was shown.
        return true;
    }
}
