/*
 * Click handler that passes the item's ChatInformation to MessageOperationLogic to resend its
 * receipt acknowledgement, with no dialog and no view change.
 */
package com.baidu.hi.common.chat.click2;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.logic.MessageOperationLogic;

/**
 * 消息动作相关点击事件
 */
class MessageActionClickListener extends BaseChatClickListener {

    MessageActionClickListener(Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View view) {
        MessageOperationLogic.getInstance().resendReceiptAck(chatInformation);
    }
}
