/*
 * Shows a text message that can also display a translation beneath it. Subclasses assign textView,
 * contentLayout, divider, translateStatusView and translateTextView, which are used here without
 * null checks. initListener attaches click and long-click handling to both the original content
 * and the translated text. updateTranslation reads the message's translation state from
 * TranslateLogic and shows a progress, failure or success line, together with the formatted
 * translation.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.ChatClickDispatcher;
import com.baidu.hi.common.chat.click.MessageContentRenderer;
import com.baidu.hi.common.chat.longclick.LongClickBinder;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.utils.ClickableSpanListener;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.ChatListView;

public abstract class RightTranslatableTextItem extends ChatListAppItem {

    MessageContentRenderer spanHolder;

    TextView textView;

    LinearLayout contentLayout;

    TextView translateStatusView;

    View divider;

    TextView translateTextView;

    RightTranslatableTextItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
    }

    public TextView getTextView() {
        return  textView;
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    @Override
    public void initListener() {
        super.initListener();
        ChatClickDispatcher dispatcher = new ChatClickDispatcher(context, this);
        dispatcher.bindClickListener(contentLayout);
        LongClickBinder binder = new LongClickBinder(context, this, contentLayout);
        binder.bindLongClick();
        dispatcher = new ChatClickDispatcher(context, this);
        dispatcher.bindClickListener(translateTextView);
        binder = new LongClickBinder(context, this, translateTextView);
        binder.bindLongClick();
    }

    @Override
    public View getBubbleView() {
        return textView;
    }

    @Override
    public View getContentView() {
        return textView;
    }

    @Override
    public View getErrorIndicator() {
        return sendStatusView;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    /**
     * Same touch handling as the base class: it clears the link-pressed flag on press and removes
     * the link selection on release, here for the translated text.
     */
    private final LinkMovementMethod linkMethod = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(final TextView widget, final Spannable buffer,
                                    final MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setLinkPressed(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Selection.removeSelection(buffer);
            }

            return super.onTouchEvent(widget, buffer, event);
        }
    };

    /**
     * All translation views are hidden first, so an empty message, a missing state or a blank
     * result leaves nothing shown.
     */
    void updateTranslation() {
        divider.setVisibility(View.GONE);
        translateTextView.setVisibility(View.GONE);
        translateStatusView.setVisibility(View.GONE);

        // A message with no original text never shows a translation.
        if (StringUtil.isNull(textView.getText().toString())) {
            return;
        }
        TranslateLogic.State state = TranslateLogic.getInstance().getState(chatInformation.getKeyString());
        // A null state means no translation was requested for this message key.
        if (state == null) {
            return;
        }
        // The status line is 12 dip plus the font scale, and the translation is 16 dip plus the
        // scale; a scale of 2 gives 14 and 18.
        translateStatusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
            12.0F + getTextScale());
        switch (state) {
            case PROCESS:
                translateStatusView.setVisibility(View.VISIBLE);
                translateStatusView.setText(R.string.translate_progress);
                break;
            case FAILURE:
                translateStatusView.setVisibility(View.VISIBLE);
                translateStatusView.setText(R.string.translate_failure);
                break;
            case SUCCESS:
                String translateResult = TranslateLogic.getInstance().getCachedTranslation(chatInformation.getKeyString());
                if (StringUtil.hasNonBlankText(translateResult)) {
                    ReplyTextFormatter formatter = ReplyTextFormatter.getInstance();
                    CharSequence text = chatInformation.formatText(formatter, translateResult);
                    // Hidden messages get link spans added to the formatted translation.
                    if (chatInformation.isHidden()) {
                        text = chatInformation.applyLinkSpans(text, context);
                    }
                    if (chatInformation.isGroupOrTopic()) {
                        // The builder shares its span objects with text, so the listeners that
                        // receive this item are the same ones shown in translateTextView.
                        applyClickableSpans(new SpannableStringBuilder(text));
                    }
                    divider.setVisibility(View.VISIBLE);
                    // Added only when not already attached, because adding a view that has a
                    // parent throws. This also keeps repeated calls from stacking copies, and on
                    // the first call the divider is placed before the translation.
                    if (divider.getParent() == null) {
                        contentLayout.addView(divider);
                    }
                    translateTextView.setVisibility(View.VISIBLE);
                    translateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F + getTextScale());
                    translateTextView.setText(text);
                    translateTextView.setMovementMethod(linkMethod);
                    if (translateTextView.getParent() == null) {
                        contentLayout.addView(translateTextView);
                    }

                    // The success line appears only when the result has non-blank text.
                    translateStatusView.setVisibility(View.VISIBLE);
                    translateStatusView.setText(R.string.translate_success);
                }
                break;
        }
    }

    /**
     * Points every clickable span listener at this item, skipping any null entries.
     */
    private void applyClickableSpans(SpannableStringBuilder ssb) {
        ClickableSpanListener[] listeners = ssb.getSpans(0, ssb.length(), ClickableSpanListener.class);
        for (ClickableSpanListener listener : listeners) {
            if (listener != null) {
                listener.setChatItem(this);
            }
        }
    }
}
