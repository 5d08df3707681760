/*
 * Long-press handler for app-style messages: it marks the row as link-pressed, builds the common
 * message menu through MessageLogic, then waits for EappLogic to load extensions before showing
 * the popup. The popup is shown from the load callback, so onLongClick returns before it appears.
 * showAppMenu turns the builder into parallel arrays and sends the chosen row to a ClickDispatcher
 * action picked by the class of that row's tag.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;

import java.util.Map;

class AppMessageLongClick extends BaseLongClick {

    public AppMessageLongClick(Context context, BaseChatItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public boolean onLongClick(final View v) {
            listItem.setLinkPressed(true);
            final LongClickMenuBuilder menuBuilder = new LongClickMenuBuilder(context);
            // The builder that buildMenu returns is the one every later step uses, and it may not
            // be the same object as menuBuilder.
            final LongClickMenuBuilder appMenu = MessageLogic.getInstance().buildMenu(context,
                    chatInformation,
                    menuBuilder,
                    false);
            // Both callbacks end in showAppMenu, so the popup appears whether or not extensions
            // exist; only the loaded case first adds extension names to the menu.
            EappLogic.getInstance().loadExtensionsAsync(new EappLogic.ExtensionLoadCallback() {
        		@Override
        		public void onExtensionsLoaded(Map<EappEntity, EappExtensionEntity> extensionMap) {
        			EappLogic.getInstance().fillExtensionNames(appMenu, extensionMap);
                	showAppMenu(v, appMenu);
        		}
        		
        		@Override
        		public void onExtensionsEmpty() {
        			showAppMenu(v, appMenu);
        		}
        	});

        // Returns true at once, consuming the long press even though the popup is shown later from
        // a callback.
        return true;
    }
    
    void showAppMenu(final View v, final LongClickMenuBuilder menuBuilder) {
    	// Labels, types, icons and tags all come from one builder, so a popup row position indexes
    	// all four arrays alike.
    	final String[] menuItems = menuBuilder.getLabels();
        final Integer[] types = menuBuilder.getTypes();
        final Integer[] iconIds = menuBuilder.getIconIds();
        final Object[] extras = menuBuilder.getTags();

        ChatPopupLogic.getInstance().show(context,
                v,
                listItem.getChatListView(),
                menuItems,
                iconIds,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The first argument is fixed for this listener class (2 here); the second
                        // is the type of the chosen row.
                        BusinessReport.reportMsgOperation(2, types[position]);
                        // The row's tag picks the action: a GroupApp tag gets a group-app action,
                        // an EappEntity tag an Eapp action, and anything else, including a null
                        // tag, the plain type action.
                        if (extras[position] instanceof GroupApp) {
                            new ClickDispatcher()
                                    .createGroupAppAction(types[position], context, listItem,
                                            (GroupApp) extras[position])
                                    .onClick();
                        } else if (extras[position] instanceof EappEntity) {
                        	new ClickDispatcher()
                            .createEappAction(types[position], context, listItem,
                                    (EappEntity) extras[position])
                            .onClick();
                        } else {
                            new ClickDispatcher()
                                    .createAction(types[position],
                                            context,
                                            listItem)
                                    .onClick();
                        }
                    }
                }
        );
    }
}
