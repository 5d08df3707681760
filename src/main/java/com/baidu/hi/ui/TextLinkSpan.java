package com.baidu.hi.ui;

import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.common.chat.listitem.ItemClickListener;

public class TextLinkSpan extends ClickableSpan {

    private final int textColor;
    private final SpannableString text;
    private final int start;
    private final int mEnd;
    private final TextView textView;
    private final ItemClickListener clickListener;

    public TextLinkSpan(int textColor, SpannableString text, int start, int end, TextView textView, ItemClickListener clickListener) {
        this.textColor = textColor;
        this.text = text;
        this.start = start;
        this.mEnd = end;
        this.textView = textView;
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        textView.setText(text);
        if (clickListener != null) {
            clickListener.onClick();
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(textColor);
        ds.setUnderlineText(false);
    }
}
