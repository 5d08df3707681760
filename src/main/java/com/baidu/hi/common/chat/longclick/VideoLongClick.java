/*
 * Long-press handler for left-side video messages. It adds forward every time, cloud forward when
 * sharing is allowed and the video entity has a fid, then save and reply. The builder is then
 * passed through MessageLogic.buildMenu before the popup is shown.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;

class VideoLongClick extends BaseLongClick {

    VideoLongClick(Context context, final BaseChatItem listItem) {
        super(context,listItem);
    }

    @Override
    public boolean onLongClick(View v) {
        LongClickMenuBuilder videoMenu = new LongClickMenuBuilder(context);
        videoMenu.addForwardItem();
        
        // 发送条件：可以用云文件以及具备了FID
		if (SharePermissionLogic.getInstance().isAgentAllowed(
				SharePermissionLogic.getInstance().getSdurl())
				&& null != (chatInformation.getVideoEntity())
				&& null != chatInformation.getVideoEntity().fid) {
			// getVideoEntity is null-checked before its fid is read; a missing entity or fid drops
			// only the cloud item.
			videoMenu.addForwardToCloudItem();
		}
		videoMenu.addSaveItem();
        videoMenu.addReplyItem();
        // The returned builder supplies the arrays, keeping labels, types and icons aligned by
        // position.
        LongClickMenuBuilder leftMenu =
                MessageLogic.getInstance().buildMenu(context,chatInformation,videoMenu,false);
        final String[] menuItems = leftMenu.getLabels();
        final Integer[] types = leftMenu.getTypes();
        final Integer[] iconIds = leftMenu.getIconIds();

        ChatPopupLogic.getInstance().show(context, v,
        		listItem.getChatListView(), menuItems, iconIds, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					    BusinessReport.reportMsgOperation(15, types[position]);
						new ClickDispatcher().createAction(types[position],
								context, listItem).onClick();
					}
				});
        
        // Returns false after showing the popup.
        return false;
    }
}
