/*
 * Handles taps on a magic-emoticon lucky-money message. Accounts of type 4 get a not-supported
 * toast; for other accounts, the message's location entity is handed to the item's chat callback.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatMessageEntity;

/**
 * 魔法表情支持红包点击事件；
 * <P>
 *     用于处理魔法表情支持红包点击事件；
 * </P>
 */
class MagicLuckyMoneyOnClick extends BaseChatClickListener {
    MagicLuckyMoneyOnClick(final Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View view) {
        // Account type 4 is refused before the message is looked at.
        if (AccountUtil.getInstance().getNowUser().getAccountType() == 4) {
            Toast.makeText(context, R.string.magic_luckmoney_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        ChatMessageEntity messageEntity = chatInformation.getLocationEntity();

        // Nothing happens when either the entity or the chat callback is missing.
        if (messageEntity != null) {
            if (listItem.getChatCallback() != null) {
                listItem.getChatCallback().onMagicLuckyMoneyClick(messageEntity, chatInformation);
            }
        }

    }
}
