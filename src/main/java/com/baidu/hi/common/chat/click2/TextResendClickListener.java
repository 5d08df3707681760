/*
 * Resend handler for text-like messages, which the factory also uses as a fallback for some
 * shares. After the user confirms, the message's display type is checked again against an allowed
 * list. On a match, the message is removed from the adapter and given to the list's UI controller
 * to be sent again; otherwise only an error is logged.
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

/**
 * 消息重发类监听类
 */
class TextResendClickListener extends BaseChatClickListener {

    TextResendClickListener(Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View v) {
        // Re-enabled right after the dialog request returns, not when the user answers.
        v.setClickable(false);

        final String title = HiApplication.context.getResources().getString(R.string.resend);
        final String messgae = HiApplication.context.getResources().getString(R.string.resend_message);
        final String cancel = HiApplication.context.getResources().getString(R.string.resend_cancel);
        final String enter = HiApplication.context.getResources().getString(R.string.resend_enter);
        DialogLogic.getInstance().showTwoButtonDialog(title, messgae, cancel, enter, new DialogCallback() {

                    @Override
                    public boolean rightLogic() {
                        // chatInformation comes from the item at construction, so it is null only
                        // if the item had none. In that case the only result is a log line.
                        if (chatInformation == null) {
                            LogUtil.e("RightExpressionOrTextFailedOnClick"
                                    , "MsgSender::arguments is null. ");
                        } else {
                            final int msgType = chatInformation.getDisplayMsgType();
                            // Types 61 and 70 pass only with session types 3 and 1 respectively,
                            // the same conditions the factory applies.
                            if (msgType == 30
                                    || msgType == 18
                                    || msgType == 2
                                    || msgType == 36
                                    || msgType == 55
                                    || msgType == 56
                                    || msgType == 72
                                    || (msgType == 61
                                    && chatInformation.getSessionType() == 3L)
                                    || (msgType == 70
                                    && chatInformation.getSessionType() == 1L)) {

                                final ChatListUiController listUiController = listItem.getChatListView().getUiController();
                                // A missing controller returns before the view is hidden, so the
                                // message stays listed and can still be resent.
                                if (listUiController == null) {
                                    LogUtil.e("RightExpressionOrTextFailedOnClick"
                                            , "MsgSender::arguments is null. " + chatInformation);
                                    return true;
                                }

                                // 隐藏重发按钮
                                v.setVisibility(View.GONE);

                                // 将该条消息从list中剔除
                                final ChatMessageAdapter listAdapter = listItem.getChatListView().getListAdapter();
                                // The message is dropped from the adapter and the list refreshed
                                // before sendFailMessage runs.
                                listAdapter.removeMessage(chatInformation);
                                listAdapter.notifyDataSetChanged();

                                // 重发消息
                                listUiController.sendFailMessage(chatInformation);
                            } else {
                                // Any other type is only logged, and the message stays in the
                                // list.
                                LogUtil.e("RightExpressionOrTextFailedOnClick"
                                        , "Resend fail because the msg type not support. ");
                            }
                        }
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
