/*
 * Renders a chat-list system notice for a finished lucky-money packet. wrapView inflates the
 * layout and caches the notice TextView, so it must run before bindContent writes into that view.
 * bindContent builds one sentence from three parts: an optional sender-name prefix, the base text
 * from lucky_money_type_like_1, and a suffix that depends on who sent the packet. It then marks
 * the base-text range with a red HighlightClickSpan.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.luckymoney.HighlightClickSpan;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.widget.ChatListView;

import java.util.Locale;

public class LuckyMoneySystemMsgItem extends ChatListItemBase {

    private TextView luckyMoneyText;

    public LuckyMoneySystemMsgItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
        layoutRes = R.layout.chat_listitem_lucky_money_system_msg;
        type = 57;
    }

    @Override
    public void bindContent() {
        FinishNotify packet = chatInformation.getLuckyMoneyPacket();
        if (packet == null) {
            return;
        }
        SpannableString spannableString;
        String notifyText = context.getString(R.string.lucky_money_type_like_1);

        String sendName = LuckyMoneyLogic.getInstance().getFinishDisplayName(packet.getExtraInfo(), packet.getSenderUid());

        // The name is cut before it is put into any template, so only the name is shortened and
        // never the template text. For example, "Alexander" becomes "Alexa...", while a
        // five-character name stays as it is.
        if ((sendName != null) && (sendName.length() > 5)) {
            sendName = sendName.substring(0, 5) + "...";
        }
        // The total is held in hundredths, so 1234 is shown as "12.34". The decimal separator
        // follows the default locale.
        String luckyMoney = String.format(Locale.getDefault(), "%.2f", packet.getTotalMoney() / 100f);
        int start = 0;
        // Only a packet from someone else wraps the name in the msg_1 template. When the current
        // user sent it, the bare truncated name is used.
        if ((sendName != null) && (packet.getSenderUid() != AccountUtil.getInstance().getImid())) {
            sendName = String.format(context.getString(R.string.like_lucky_money_finish_notify_msg_1), sendName);
        }
        if (sendName != null) {
            // start is the length of the prefix and end is the length after the base text is
            // appended, so the span covers the base text that follows the name. When the name is
            // null, start stays 0 and the span begins at the first character.
            start = sendName.length();
            notifyText = sendName + notifyText;
        }
        int end = notifyText.length();
        // The same sender test picks the suffix: the user's own packet gets the fixed msg_3 text,
        // and any other packet gets msg_2 filled with the formatted amount.
        if (packet.getSenderUid() == AccountUtil.getInstance().getImid()) {
            notifyText = notifyText + context.getString(R.string.like_lucky_money_finish_notify_msg_3);
        } else {
            notifyText = notifyText + String.format(context.getString(R.string.like_lucky_money_finish_notify_msg_2), luckyMoney);
        }

        // the sender part of the text is highlighted and clickable
        spannableString = new SpannableString(notifyText);
        HighlightClickSpan span = new HighlightClickSpan(context, Color.RED, spannableString, start, end, luckyMoneyText, packet, getChatCallback());
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either of its
        // boundaries.
        spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        luckyMoneyText.setText(spannableString);
        // The movement method lets touches on the text reach the span.
        luckyMoneyText.setMovementMethod(LinkMovementMethod.getInstance());
        // The base size is 12dip, shifted by the user's text scale.
        luckyMoneyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F + getTextScale());
    }

    @Override
    public View wrapView(View view) {
        View result = LayoutInflater.from(context).inflate(layoutRes, null);
        luckyMoneyText = (TextView) result.findViewById(R.id.chat_item_lucky_money_notify);
        result.setTag(this);
        return result;
    }
}
