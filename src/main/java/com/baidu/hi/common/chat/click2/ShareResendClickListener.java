/*
 * Resend handler for shared content such as web links, vCards, name cards and phone contacts.
 * After the user confirms, it checks the message's share content type. For the six supported
 * types, it removes the message from the adapter and passes it to the list's UI controller to send
 * again.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.DialogLogic.DialogCallback;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView.ChatListUiController;

class ShareResendClickListener extends BaseChatClickListener {
    ShareResendClickListener(Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View view) {
        // Re-enabled right after the dialog is requested, not after the user answers.
        view.setClickable(false);

        final String title = HiApplication.context.getResources().getString(R.string.resend);
        final String messgae = HiApplication.context.getResources().getString(R.string.resend_message);
        final String cancel = HiApplication.context.getResources().getString(R.string.resend_cancel);
        final String enter = HiApplication.context.getResources().getString(R.string.resend_enter);

        DialogLogic.getInstance().showTwoButtonDialog(title, messgae, cancel, enter, new DialogCallback() {

            @Override
            public boolean rightLogic() {
                final ShareMessage shareMessage = chatInformation.getShareMessage();
                // A null ShareMessage, or a content type outside the six listed, makes the confirm
                // button do nothing more than return true.
                if (shareMessage != null) {
                    // Calling equals on the constant keeps a null content type from throwing; null
                    // simply fails every test.
                    if (ContentType.VCARDPUBLIC.equals(shareMessage.getContentType())
                            || ContentType.VCARDFRIEND.equals(shareMessage.getContentType())
                            || ContentType.VCARDGROUP.equals(shareMessage.getContentType())
                            || ContentType.NAMECARDERROR.equals(shareMessage.getContentType())
                            || ContentType.WEB.equals(shareMessage.getContentType())
                            || ContentType.PHONE_CONTACT.equals(shareMessage.getContentType())) {
                        ChatListUiController listUiController = listItem.getChatListView()
                                .getUiController();
                        // Aborting here leaves the resend view visible and the message in the
                        // list.
                        if (listUiController == null) {
                            LogUtil.e("RightShareOrVcardFailedOnClick"
                                    , "MsgSender::arguments is null. " + chatInformation);
                            return true;
                        }

                        // 隐藏重发按钮
                        view.setVisibility(View.GONE);

                        // 将该条消息从list中剔除
                        final ChatMessageAdapter listAdapter = listItem.getChatListView().getListAdapter();
                        // Removal and refresh happen before sendFailMessage, which receives the
                        // same ChatInformation.
                        listAdapter.removeMessage(chatInformation);
                        listAdapter.notifyDataSetChanged();

                        // 重发消息
                        listUiController.sendFailMessage(chatInformation);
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

        view.setClickable(true);
    }
}
