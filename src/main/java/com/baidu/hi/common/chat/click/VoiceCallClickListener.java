/*
 * Handles a tap on the free-call entry, using the chat callback taken from the list item at
 * construction. A missing callback does nothing. Chat type 6 goes straight to a multi-party
 * conference query. A chat whose input is hidden gets a toast. Otherwise a one-entry list dialog
 * is shown, and that entry can start a two-party call.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.listitem.ChatCallback;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.voice.presenter.InCallPresenter;

/**
 * 点击免费通话，弹出对话框
 */
class VoiceCallClickListener extends BaseChatClickListener {
    final ChatCallback chatItem;
    private final Context mContext;
	
	VoiceCallClickListener(Context context, BaseChatItem listItem) {
		super(context, listItem);
        // The list item must not be null here, because its chat callback is read right away.
        // mContext holds the same context as the inherited field.
        chatItem = listItem.getChatCallback();
        this.mContext = context;
	}
	
	@Override
	public void onClick(View v) {
        if (chatItem == null) {
            return;
        }

        if (chatItem.getChatType() == 6) {
            InCallPresenter.getInstance().queryMultiConfBeforeCall(chatItem.getChatImid(), 2);
        } else if (!chatItem.isInputVisible()) {
            CommonUtils.showToast(mContext.getResources().getString(R.string.no_friend_cant_call));
        } else {
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    switch (position) {
                        case 0:
                            // Position 0 is the only entry. It places a call only when the chat
                            // type is 1; otherwise the tap does nothing.
                            if (chatItem.getChatType() == 1) {
                                InCallPresenter.getInstance().createDoubleCallById(chatItem.getChatImid(), 2);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            String title = context.getResources().getString(R.string.voice_call);
            String[] items = {context.getResources().getString(R.string.voice_call_reply)};
            DialogLogic.getInstance().showListDialogNoCheck(context, title, items, listener);
        }
	}
}
