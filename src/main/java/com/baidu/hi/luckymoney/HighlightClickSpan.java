/*
 * Makes a range of chat text clickable. The range is drawn in a fixed color with no underline, and
 * a click highlights it with a background color and passes the tap to a ChatCallback. Each
 * instance holds one of two notification models, chosen by the constructor, and onClick dispatches
 * on whichever is non-null. An open notification toggles the channel along with a flag telling
 * whether the current account sent it; a finish notification is selected.
 */
package com.baidu.hi.luckymoney;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.chat.listitem.ChatCallback;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;

public class HighlightClickSpan extends ClickableSpan {

    private final SpannableString text;
    private final TextView textView;
    private final int itemIndex;
    private final int spanStart;
    private final int mEnd;
    private final Context mContext;
    private LuckyMoneyOpenNotify envelope;
    private FinishNotify envelopeModel;
    private final ChatCallback clickListener;

    public HighlightClickSpan(final Context context, final int index, final SpannableString text, final int start, final int end, TextView textView, LuckyMoneyOpenNotify envelope, ChatCallback clickListener) {
        this.mContext = context;
        this.itemIndex = index;
        this.text = text;
        this.spanStart = start;
        this.mEnd = end;
        this.textView = textView;
        this.envelope = envelope;
        this.clickListener = clickListener;
    }

    public HighlightClickSpan(final Context context, final int index, final SpannableString text, final int start, final int end, TextView textView, FinishNotify envelopeModel, ChatCallback clickListener) {
        this.mContext = context;
        this.itemIndex = index;
        this.text = text;
        this.spanStart = start;
        this.mEnd = end;
        this.textView = textView;
        this.envelopeModel = envelopeModel;
        this.clickListener = clickListener;
    }

    @Override
    public void updateDrawState(@NonNull final TextPaint ds) {
        ds.setColor(mContext.getResources().getColor(R.color.c_8));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(@NonNull final View widget) {
        // The background span covers spanStart up to but not including mEnd of the shared
        // SpannableString, and the text must be set on the TextView again for the highlight to
        // appear.
        text.setSpan(new BackgroundColorSpan(mContext.getResources().getColor(R.color.lucky_money_click)), spanStart, mEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
        if (envelope != null) {
            // True when the current account's imid equals the envelope's sender uid.
            final boolean isSelf = AccountUtil.getInstance().getImid() == envelope.getSenderUid();
            clickListener.onChannelToggle(envelope, isSelf);
        } else if (envelopeModel != null) {
            clickListener.onChannelSelected(envelopeModel);
        }
    }
}
