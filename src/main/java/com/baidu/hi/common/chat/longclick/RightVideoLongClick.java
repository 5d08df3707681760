/*
 * Long-press handler for right-side video messages. Forward is offered at sent status 1 for any
 * message. At status 1, non-system messages also get recall and, with cloud permission and a video
 * fid, cloud forward; every non-system message then gets save and reply, delete when the send is
 * ok, and more.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;

class RightVideoLongClick extends BaseLongClick {

    RightVideoLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View v) {
        LongClickMenuBuilder rightVideoMenu = new LongClickMenuBuilder(context);
        if (chatInformation.sentStatus == 1) {
            rightVideoMenu.addForwardItem();
        }

        if (chatInformation.isNotSystemMsg()) {
            if(chatInformation.sentStatus == 1){
                rightVideoMenu.addRecallItem();

                // 发送条件：可以用云文件以及具备了FID
                if(SharePermissionLogic.getInstance().isAgentAllowed(SharePermissionLogic.getInstance().getSdurl())
                        && null != chatInformation.getVideoEntity()
                        && null != chatInformation.getVideoEntity().fid){
                    rightVideoMenu.addForwardToCloudItem();
                }
            }
            // Save and reply are added for every non-system message, whatever the sent status.
            rightVideoMenu.addSaveItem()
        	.addReplyItem();

            if (chatInformation.isSendOk()) {
                rightVideoMenu.addDeleteItem();
            }
            rightVideoMenu.addMoreItem();
        }
            
        final String[] menuItems = rightVideoMenu.getLabels();
        final Integer[] types = rightVideoMenu.getTypes();
        final Integer[] iconIds = rightVideoMenu.getIconIds();
        // A system message with a status other than 1 leaves the menu empty, and this check then
        // skips the popup.
        if(types.length != 0){
        	ChatPopupLogic.getInstance().show(
					context, 
					v,
					listItem.getChatListView(),
					menuItems, 
					iconIds, 
					new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
				            // Report code 15 is shared with VideoLongClick.
				            BusinessReport.reportMsgOperation(15, types[position]);
							new ClickDispatcher()
								.createAction(types[position],
										context,
										listItem)
								.onClick();
						}
					}
				);
        }
        // Returns false whether or not a popup was shown.
        return false;
    }
}
