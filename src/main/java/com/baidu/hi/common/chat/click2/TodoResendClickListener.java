/*
 * Resend handler for to-do messages. After confirmation, it removes the message from the adapter
 * and passes it to the list's UI controller to send again, with no message-type or status check.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.DialogLogic.DialogCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView.ChatListUiController;

class TodoResendClickListener extends BaseChatClickListener {
    TodoResendClickListener(Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View v) {
        // Clickability is restored right after the dialog request, before the callbacks run.
        v.setClickable(false);

        final String title = HiApplication.context.getResources().getString(R.string.resend);
        final String messgae = HiApplication.context.getResources().getString(R.string.resend_message);
        final String cancel = HiApplication.context.getResources().getString(R.string.resend_cancel);
        final String enter = HiApplication.context.getResources().getString(R.string.resend_enter);

        DialogLogic.getInstance().showTwoButtonDialog(title, messgae, cancel, enter, new DialogCallback() {

            @Override
            public boolean rightLogic() {
                ChatListUiController listUiController = listItem.getChatListView().getUiController();
                // Either a missing controller or a null ChatInformation aborts before the view is
                // hidden or the adapter is changed.
                if (listUiController == null || chatInformation == null) {
                    LogUtil.e("RightTodoMsgFailedOnClick"
                            , "MsgSender::arguments is null. " + chatInformation);
                    return true;
                }

                // 隐藏重发按钮
                v.setVisibility(View.GONE);

                // 将该条消息从list中剔除
                final com.baidu.hi.adapter.ChatMessageAdapter listAdapter = listItem.getChatListView().getListAdapter();
                // Remove and refresh come before sendFailMessage, which receives the same
                // ChatInformation.
                listAdapter.removeMessage(chatInformation);
                listAdapter.notifyDataSetChanged();

                // 重发消息
                listUiController.sendFailMessage(chatInformation);
                // Returns true whether or not the resend happened.
                return true;
            }

            @Override
            public boolean leftLogic() {
                return true;
            }
        }
        );
        v.setClickable(true);
    }
}
