/*
 * Long-press handler for booth-card messages. With no link entity it shows an open-failure toast
 * and logs the case. Otherwise it offers delete and more only when the link entity's status is
 * FAILED; for any other status the menu stays empty and no popup is shown.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

/**
 * 展位类消息的长按事件监听.<br>
 */
class BoothCardLongClick extends BaseLongClick {


    public BoothCardLongClick(Context context, BaseChatItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public boolean onLongClick(View v) {
        if (chatInformation.getLinkEntity() == null) {
            CommonUtils.showReusableToast(R.string.fshare_detail_open_fail);
            LogUtil.e("BoothCardOnLongClick", "ChatListViewAdpater::initFShareListener::ChatListItem::onClick::fSharefile == null");
        } else {
            LongClickMenuBuilder fShareMenu = new LongClickMenuBuilder(context);
            if (chatInformation.getLinkEntity().getStatus() == FILE_STATUS.FAILED) {
                fShareMenu.addDeleteItem().addMoreItem();
            }

            final String[] menuItems = fShareMenu.getLabels();
            final Integer[] iconIds = fShareMenu.getIconIds();
            final Integer[] types = fShareMenu.getTypes();
            //防止其他错误，导致的长按菜单为空，生成菜单失败
            if(null != types && 0 != types.length && null != menuItems && 0 != menuItems.length){
                ChatPopupLogic.getInstance().show(
                		context, 
                		v,
                		listItem.getChatListView(),
                		menuItems, 
                		iconIds, 
                		new AdapterView.OnItemClickListener() {
    				
    					@Override
    					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					    // Report code 17 identifies this listener; the row position indexes
    					    // types in step with menuItems.
    					    BusinessReport.reportMsgOperation(17, types[position]);
    						new ClickDispatcher()
    							.createAction(types[position], context, listItem)
    							.onClick();
    					}
    				}
                );
            }
        }
        // Returns false in every branch, so the long press is reported as not consumed even when
        // the popup was shown.
        return false;
    }
}
