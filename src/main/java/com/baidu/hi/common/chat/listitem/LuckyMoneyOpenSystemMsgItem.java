/*
 * Renders a chat-list system notice that a lucky money packet was opened or liked, with the lucky
 * money word drawn as a red clickable span. The list calls wrapView first, which inflates the
 * layout and keeps the notify TextView. bindContent then reads the open notification from the chat
 * message. It picks a sentence shape by language, and by whether the current account is the sender
 * or the opener, and records where the clickable word sits. The span bounds, the TextView, the
 * notification and the chat callback are all handed to HighlightClickSpan.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.luckymoney.HighlightClickSpan;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.widget.ChatListView;

public class LuckyMoneyOpenSystemMsgItem extends ChatListItemBase {
    private TextView notifyText;

    /**
     * Fixes the layout resource and the item type code 48 before any view is inflated.
     */
    public LuckyMoneyOpenSystemMsgItem(Context context, int position, ChatListView view) {
        super(context, position, view);
        layoutRes = R.layout.chat_listitem_lucky_money_system_msg;
        type = 48;
    }

    @Override
    public void bindContent() {
        LuckyMoneyOpenNotify openNotify = chatInformation.getLuckyMoneyOpenNotify();
        // Returns early with the text untouched when the message carries no open notification.
        if (openNotify == null) {
            return;
        }
        // Both flags compare the logged-in account id with ids from the notification, so both can
        // be true at once.
        boolean bSender = AccountUtil.getInstance().getImid() == openNotify.getSenderUid();
        boolean bOpener = AccountUtil.getInstance().getImid() == openNotify.getOpenerUid();

        String language = PreferenceUtil.getLanguageTag();
        // Only indexes 0 and 1 of the returned array are read below, as the two name placeholders
        // in the sentences.
        String[] dataInSender = LuckyMoneyLogic.getInstance().getNotifyTexts(openNotify);

        String text = "";
        CharSequence luckyMoney = context.getString(R.string.lucky_money);
        int startAs = 0;
        int endAs = 0;
        // Chinese text fills both names into one format string, while other languages join
        // fragments chosen by bSender or bOpener.
        if ("zh".equals(language)) {
            if (openNotify.isLike()) {
                String pre = String.format(context.getString(R.string.like_someone_lucky_money_again), dataInSender[1]);
                // The clickable range starts right after pre and covers only the lucky money word:
                // a 10-char pre and a 2-char word give the span [10, 12).
                startAs = pre.length();
                endAs = pre.length() + luckyMoney.length();
                text = pre + luckyMoney + context.getString(R.string.like_thumbs_up_1);
            } else {
                String pre = String.format(context.getString(R.string.lucky_money_system_msg), dataInSender[0], dataInSender[1]);
                startAs = pre.length();
                endAs = pre.length() + luckyMoney.length();
                text = pre + luckyMoney;
            }
        } else {
            if (openNotify.isLike()) {
                String pre = context.getString(R.string.like_someone_lucky_money_again_1);
                if (bSender) {
                    pre += context.getString(R.string.lucky_money_system_msg_yourself);
                } else {
                    pre += String.format(context.getString(R.string.like_someone_lucky_money_again_2), dataInSender[1]);
                }
                startAs = pre.length();
                endAs = pre.length() + luckyMoney.length();
                text = pre + luckyMoney;
            } else {
                if (bOpener) {
                    String pre = context.getString(R.string.lucky_money_system_msg_you_are_opener_pre);
                    startAs = pre.length();
                    endAs = pre.length() + luckyMoney.length();
                    text = pre + luckyMoney + String.format(context.getString(R.string.lucky_money_system_msg_you_are_opener_post), dataInSender[1]);
                } else {
                    String pre = String.format(context.getString(R.string.lucky_money_system_msg_you_are_sender), dataInSender[0]);
                    startAs = pre.length();
                    endAs = pre.length() + luckyMoney.length();
                    text = pre + luckyMoney;
                }
            }
        }

        // 红包已领完且发送者是自己，加上提示字符串
        if (openNotify.getRemainCount() == 0 && bSender && !openNotify.isLike() && chatInformation.isGroupChat()) {
            // This is appended after the span bounds are fixed, so the tail never shifts the
            // clickable range. It only shows in group chats, for the sender, on a non-like notice
            // whose remaining count is 0.
            text += context.getString(R.string.lucky_money_system_msg_last);
        }

        final SpannableString spannableString = new SpannableString(text);
        // The span gets the same bounds it is set on below, so the two ranges must stay equal.
        HighlightClickSpan oHighlightClickSpan = new HighlightClickSpan(context, Color.RED, spannableString, startAs, endAs,
                notifyText, openNotify, getChatCallback());
        // 设置超链接
        spannableString.setSpan(oHighlightClickSpan, startAs, endAs, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        notifyText.setText(spannableString);
        // LinkMovementMethod is what routes taps on the TextView to the click span; without it the
        // red word would not react.
        notifyText.setMovementMethod(LinkMovementMethod.getInstance());
        // Base size is 12dp, shifted by the list's text-scale offset.
        notifyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + getTextScale());
    }

    @Override
    public View wrapView(View itemView) {
        // Ignores the passed-in view and inflates with no parent, so each call yields a fresh view
        // whose tag points back to this item.
        itemView = LayoutInflater.from(context).inflate(layoutRes, null);

        notifyText = (TextView) itemView.findViewById(R.id.chat_item_lucky_money_notify);

        itemView.setTag(this);
        return itemView;
    }
}
