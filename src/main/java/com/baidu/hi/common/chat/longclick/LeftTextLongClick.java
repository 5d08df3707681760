/*
 * Long-press handler for text-like messages. It captures the message's plain display text and,
 * unless the font scale has changed, shows a menu anchored on the item's content view rather than
 * on the pressed view, then marks the row as link-pressed. The menu holds forward, copy and reply
 * items and is then passed through MessageLogic.buildMenu. A GroupApp row runs a group-app action;
 * every other row runs a string action that receives the captured text.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.listitem.TranslatableTextItem;
import com.baidu.hi.common.chat.listitem.RightTranslatableTextItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.FontScaleManager;
import com.baidu.hi.utils.LogUtil;

class LeftTextLongClick extends BaseLongClick {

    LeftTextLongClick(Context context, BaseChatItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public boolean onLongClick(View v) {
        // Read once at press time, so copy and the other string actions use this text for as long
        // as the popup stays open.
        final String msgBody = chatInformation.getPlainDisplayText();
        LogUtil.d("LeftTextOnLongClick", "SplitMsg::ViewGroup::onLongClick ");

        // When the font scale has changed, no menu is shown and the row is not marked, yet the
        // method still returns true.
        if (!FontScaleManager.getInstance().isScaleChanged()) {
            // Items routed here must be RightTranslatableTextItem or TranslatableTextItem, because the
            // else branch casts without a check.
            if (listItem instanceof RightTranslatableTextItem) {
                showMessageMenu(msgBody, chatInformation, listItem,
                        ((RightTranslatableTextItem) listItem).getContentLayout());
            } else {
                showMessageMenu(msgBody, chatInformation, listItem, 
                        ((TranslatableTextItem) listItem).getContentContainer());
            }
            listItem.setLinkPressed(true);
        }
        return true;
    }

    
    /**
     * chatInformation and chatItem are passed in explicitly and equal the fields; view is only the
     * popup anchor, while the list view passed next to it comes from chatItem.
     */
    private void showMessageMenu(final String msgBody, 
    		                     final ChatInformation chatInformation, 
    		                     final BaseChatItem chatItem,
    		                     final View view) {

        LongClickMenuBuilder leftMenu = new LongClickMenuBuilder(context);
        leftMenu.addForwardSecondaryItem()
        .addCopyItem();

        if (chatInformation.isNotSystemMsg()) {
            leftMenu.addReplyItem();
        }

        // Reassigned to the builder that buildMenu returns, which is the one whose arrays are read
        // below.
        leftMenu = MessageLogic.getInstance().buildMenu(context, chatInformation,leftMenu, false);

        final String[] menuItems = leftMenu.getLabels();
        final Integer[] types = leftMenu.getTypes();
        final Object[] extras = leftMenu.getTags();
        final Integer[] iconIds = leftMenu.getIconIds();

        ChatPopupLogic.getInstance().show(context,
        								  view,
        								  chatItem.getChatListView(),
        								  menuItems,
        								  iconIds,
        								  new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						                            // Report code 1 identifies this listener; position
						                            // indexes types and extras in step with the shown
						                            // labels.
						                            BusinessReport.reportMsgOperation(1, types[position]);
												    if (extras[position] instanceof GroupApp) {
                                                        new ClickDispatcher()
                                                                .createGroupAppAction(types[position], context, chatItem,
                                                                        (GroupApp) extras[position])
                                                                .onClick();
                                                    } else {
                                                        new ClickDispatcher()
                                                                .createStringAction(types[position],
                                                                        context,
                                                                        chatItem,
                                                                        msgBody)
                                                                .onClick();
                                                    }
												}
											}
        								  );
    }

}
