/*
 * Resend handler for file messages. onClick asks for confirmation, then checkNetworkAndResend
 * decides what happens: on Wi-Fi it resends at once, on other connections it asks a second time,
 * and with no connection it only shows a notice. resendFile hides the resend view, removes the
 * message from the adapter and passes it to the list's UI controller to be sent again.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.DialogLogic.DialogCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView.ChatListUiController;

class FileResendClickListener extends BaseChatClickListener {
    FileResendClickListener(Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View view) {
        // The view is disabled while the dialog is requested. It is re-enabled as soon as
        // showTwoButtonDialog returns, before the user's answer reaches the callbacks.
        view.setClickable(false);

        final String title = HiApplication.context.getResources().getString(R.string.resend);
        final String messgae = HiApplication.context.getResources().getString(R.string.resend_message);
        final String cancel = HiApplication.context.getResources().getString(R.string.resend_cancel);
        final String enter = HiApplication.context.getResources().getString(R.string.resend_enter);

        DialogLogic.getInstance().showTwoButtonDialog(title, messgae,
                cancel, enter, new DialogCallback() {

                    @Override
                    public boolean rightLogic() {
                        // Only rightLogic leads on to the network check; leftLogic does nothing.
                        checkNetworkAndResend(view);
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

    void checkNetworkAndResend(final View view) {
        if (BOSNetworkTypeUtil.isNetworkConnected(context)) {
            // Wi-Fi resends without a further prompt. Any other connected type first shows an
            // upload warning and resends only through that dialog's rightLogic.
            if (BOSNetworkTypeUtil.NETWORK_TYPE.TYPE_WIFI ==
                    BOSNetworkTypeUtil.getNetworkType(context)) {
                resendFile(view);
            } else {
                DialogLogic.getInstance().showFourFieldDialog(context,
                        context.getString(R.string.fshare_title_toast),
                        context.getString(R.string.fshare_networktoast_upload),
                        context.getString(R.string.fshare_button_cancel),
                        context.getString(R.string.fshare_button_send),
                        new DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                resendFile(view);
                                return true;
                            }
                        });
            }
        } else {
            // With no connection, both callbacks do nothing, so nothing is resent.
            DialogLogic.getInstance().showContextDialog(context,
                    context.getString(R.string.fshare_title_network_toast),
                    context.getString(R.string.fshare_no_network_toast),
                    context.getString(R.string.fshare_no_network_button),
                    new DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            return true;
                        }
                    });
        }
    }

    /**
     * 重新发送文件
     */
    void resendFile(final View view) {
        // Nothing happens unless the file-share entity exists and the sent status is 0 or 6. Any
        // other status ignores the request.
        if (chatInformation.getFileShareFile() != null) {
            final int status = chatInformation.getSentStatus();
            if (status == 0
                    || status == 6) {
                ChatListUiController listUiController = listItem.getChatListView()
                        .getUiController();
                // Checked before the view or adapter is touched, so a missing controller leaves
                // the message listed and the resend view visible.
                if (listUiController == null) {
                    LogUtil.e("RightFshareMsgFailedOnClick"
                            , "MsgSender::arguments is null. " + chatInformation);
                    return;
                }

                // 隐藏重发按钮
                view.setVisibility(View.GONE);
                final ChatMessageAdapter listAdapter = listItem.getChatListView().getListAdapter();
                // The adapter is notified once after the view is hidden and again after the
                // message is removed.
                listAdapter.notifyDataSetChanged();

                // 将该条消息从list中剔除
                listAdapter.removeMessage(chatInformation);
                listAdapter.notifyDataSetChanged();

                // 重发消息
                listUiController.sendFailMessage(chatInformation);
            }
        }
    }
}
