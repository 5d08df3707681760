/*
 * Shows a call-log status line in the chat list. For five specific display-message codes it turns
 * the end of that line into a red, non-underlined link that starts a call back. wrapView inflates
 * the layout and caches the text view, and bindContent fills that view, so wrapView must run
 * first. A tap calls back at once in chat type 6. In any other chat type it opens a one-row
 * dialog, and choosing that row places a call only in chat type 1.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.widget.ChatListView;

/**
 * 通话记录通话状态
 */
public class CallLogStatusItem extends ChatListItemBase {

    private TextView statusText;

    public CallLogStatusItem(final Context context, final int type, final ChatListView chatListView) {
        super(context, type, chatListView);

        layoutRes = R.layout.chat_listitem_call_log_status_msg;
        // The type passed in goes to the base class, but the field is then overwritten, so this
        // item always reports type 41.
        this.type = 41;
    }

    @Override
    public void bindContent() {
        // bindText has to fill statusText first, because the span below is built from the text it
        // set.
        bindText(chatInformation, statusText);
        // Any other display-message value keeps the plain text that bindText set, with no link.
        if ("38".equals(chatInformation.getDisplayMsg())
                || "40".equals(chatInformation.getDisplayMsg())
                || "39".equals(chatInformation.getDisplayMsg())
                || "41".equals(chatInformation.getDisplayMsg())
                || "29".equals(chatInformation.getDisplayMsg())) {
            String text = statusText.getText().toString();
            ClickableSpan clickableSpan =new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.RED);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget) {

                    // Chat type 6 calls back straight away with the chat's imid and mode 2. Every
                    // other chat type asks first through a list dialog.
                    if (getChatCallback().getChatType() == 6) {
                        // 点击回拨
                        InCallPresenter.getInstance().queryMultiConfBeforeCall(
                                getChatCallback().getChatImid(), 2);
                    } else {
                        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    android.view.View view, int position, long id) {
                                // The dialog has one row, so position 0 is the only row. Even so,
                                // the call is placed only when the chat type is 1, so in other
                                // chat types choosing the row does nothing.
                                if (position == 0 && getChatCallback().getChatType() == 1) {
                                    InCallPresenter.getInstance().createDoubleCallById(
                                            getChatCallback().getChatImid(), 2);
                                }
                            }
                        };

                        String title = context.getResources().getString(R.string.voice_call);
                        String[] items = {context.getResources().getString(R.string.voice_call_reply)};
                        DialogLogic.getInstance().showListDialog(context, title, items, onItemClickListener);

                    }
                }
            };
            SpannableString spannableString = new SpannableString(text);
            // The link covers the last four characters. For a text of 10 characters, the span
            // covers indices 6 to 10, with the end excluded.
            int start = text.length() - 4;
            int end = text.length();
            spannableString.setSpan(clickableSpan, start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            statusText.setText(spannableString);
            // Without LinkMovementMethod the span is drawn but never receives taps, so onClick
            // would not run.
            statusText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public View wrapView(final View originView) {
        // A new view is inflated on every call, whatever originView holds. It is tagged with this
        // item so the item can be found from the view.
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        statusText = (TextView) view.findViewById(R.id.chat_item_text);
        view.setTag(this);
        return view;
    }
}
