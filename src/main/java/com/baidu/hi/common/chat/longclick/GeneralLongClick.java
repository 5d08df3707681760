/*
 * Long-press handler for general messages. It starts with a secondary forward item, adds recall
 * for sent red packets and reply for non-system messages, then passes the builder through
 * MessageLogic.buildMenu and shows the popup. Every row goes to the plain type action, since tags
 * are never read.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;

class GeneralLongClick extends BaseLongClick {

    public GeneralLongClick(Context context, BaseChatItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public boolean onLongClick(View v) {
    	LongClickMenuBuilder menuBuilder = new LongClickMenuBuilder(context);
        menuBuilder.addForwardSecondaryItem();

        //红包类的撤回按钮显示
        if (chatInformation.isRedPacket()) {
            if (chatInformation.isNotSystemMsg()) {//非系统消息，展示各种操作
                //发送状态成功，显示撤回按钮
                if (chatInformation.isSendStatusOne()) {
                    menuBuilder.addRecallItem();
                }

            }
        }

        if (chatInformation.isNotSystemMsg()) {
            menuBuilder.addReplyItem();
        }

        // The builder that buildMenu returns supplies the arrays, so labels, types and icons stay
        // aligned by position.
        LongClickMenuBuilder leftMenu = MessageLogic.getInstance().buildMenu(context,
                chatInformation,
                menuBuilder,
                false);

        final String[] menuItems = leftMenu.getLabels();
        final Integer[] types = leftMenu.getTypes();
        final Integer[] iconIds = leftMenu.getIconIds();

        ChatPopupLogic.getInstance().show(context,
                v,
                listItem.getChatListView(),
                menuItems,
                iconIds,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Report code 12 identifies this listener; the second argument is the
                        // chosen row's type.
                        BusinessReport.reportMsgOperation(12, types[position]);
                        new ClickDispatcher()
                                .createAction(types[position],
                                        context,
                                        listItem)
                                .onClick();
                    }

                }
        );

        // Returns false after showing the popup, which reports the press as not consumed.
        return false;
    }
}
