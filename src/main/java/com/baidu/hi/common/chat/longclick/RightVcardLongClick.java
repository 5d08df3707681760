/*
 * Long-press handler for contact cards on the right side. Only chat messages get a menu: forward
 * for public cards, recall at send status one, reply for non-system messages, delete once sending
 * is done, and always more. Each chosen row runs the plain type action.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;

class RightVcardLongClick extends BaseLongClick {

    RightVcardLongClick(Context context, BaseChatItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public boolean onLongClick(View v) {
        LogUtil.i("RightVcardOnLongClick", "onLongClick::右侧分享名片");
        // A non-chat message gets no popup, yet the method still returns true, so the press is
        // consumed either way.
        if (chatInformation.isChatMsg()) {
            LongClickMenuBuilder rightVcardMenu = new LongClickMenuBuilder(context);
            // The content type is read from the share message here, not from the ShareInfo that
            // the binder stored.
            if (chatInformation.getShareMessage() != null
                    && chatInformation.getShareMessage().getContentType() == ContentType.VCARDPUBLIC) {
                rightVcardMenu.addForwardSecondaryItem();
            }
            if (chatInformation.isSendStatusOne()) {
                rightVcardMenu.addRecallItem();
            }
            if (chatInformation.isNotSystemMsg()) {
                rightVcardMenu.addReplyItem();
            }
            if (chatInformation.isSendOk()) {//非发送中状态，显示删除
                rightVcardMenu.addDeleteItem();
            }
            rightVcardMenu.addMoreItem();

            final String[] menuItems = rightVcardMenu.getLabels();
            final Integer[] types = rightVcardMenu.getTypes();
            final Integer[] iconIds = rightVcardMenu.getIconIds();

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
                            // Report code 11 identifies this listener; position indexes types in
                            // step with menuItems.
                            BusinessReport.reportMsgOperation(11, types[position]);
                            new ClickDispatcher()
                                    .createAction(types[position], context, listItem)
                                    .onClick();
                        }

                    });
        }
        return true;
    }
}
