/*
 * Resend handler for image messages. After the user confirms the dialog, it removes the failed
 * message from the adapter and hands it to the list's UI controller to send again.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.DialogLogic.DialogCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView.ChatListUiController;

class ImageResendClickListener extends BaseChatClickListener {
    ImageResendClickListener(Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View view) {
        // Disabled only while the dialog is requested; re-enabled once showTwoButtonDialog
        // returns.
        view.setClickable(false);

        final String title = HiApplication.context.getResources().getString(R.string.resend);
        final String messgae = HiApplication.context.getResources().getString(R.string.resend_message);
        final String cancel = HiApplication.context.getResources().getString(R.string.resend_cancel);
        final String enter = HiApplication.context.getResources().getString(R.string.resend_enter);

        DialogLogic.getInstance().showTwoButtonDialog(title, messgae, cancel, enter, new DialogCallback() {

            @Override
            public boolean rightLogic() {
                // The type is read again at confirm time. Only 3 and 28 resend, because the
                // factory also routes image shares of type 28 here; any other type does nothing.
                final int msgType = chatInformation.getDisplayMsgType();
                if (msgType == 3
                        || msgType == 28) {
                    ChatListUiController listUiController = listItem.getChatListView()
                            .getUiController();
                    // A missing controller aborts before the view is hidden or the message
                    // removed, so the item stays as it was.
                    if (listUiController == null) {
                        LogUtil.e("RightImgFailedOnClick"
                                , "MsgSender::arguments is null. " + chatInformation);
                        return true;
                    }
                    // 隐藏重发按钮
                    view.setVisibility(View.GONE);

                    // 将该条消息从list中剔除
                    final ChatMessageAdapter listAdapter = listItem.getChatListView().getListAdapter();
                    // The message leaves the list before sendFailMessage is called with the same
                    // ChatInformation.
                    listAdapter.removeMessage(chatInformation);
                    listAdapter.notifyDataSetChanged();

                    // 重发消息
                    listUiController.sendFailMessage(chatInformation);
                }
                return true;
            }

            @Override
            public boolean leftLogic() {
                return true;
            }
        }
        );

        view.setClickable(true);
    }
}
