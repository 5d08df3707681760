/*
 * The item's container holds the original text and, once a translation is asked for, a divider,
 * the translated text and a status line. Subclasses assign the view fields. initListener then
 * binds click and long-click handling to the container and, if it exists, to the translated text.
 * updateTranslation hides all three translation views, then reads the message's state from
 * TranslateLogic by its key string and shows progress, failure, or the formatted cached
 * translation appended to the container. The same item instance is set on clickable spans in group
 * or topic translations.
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

/**
 * Left-side text chat item that can show a translation of its message below the original, the
 * counterpart of RightTranslatableTextItem. What it shows depends on the per-message state kept in
 * TranslateLogic.
 */
public abstract class TranslatableTextItem extends BaseChatListItem {

    MessageContentRenderer translateHelper;

    TextView contentText;

    LinearLayout contentContainer;

    /**
     * divider, translatedText and translateStatusText may stay null; updateTranslation then does
     * nothing. contentText and contentContainer are not checked there and must be set before it
     * runs.
     */
    View divider;

    TextView translatedText;

    TextView translateStatusText;

    TranslatableTextItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
    }

    public LinearLayout getContentContainer() {
        return contentContainer;
    }

    /**
     * Returns the same container as getContentContainer.
     */
    public LinearLayout getLeftContentLayout() {
        return contentContainer;
    }

    public TextView getContentTextView() {
        return contentText;
    }

    /**
     * contentContainer must be assigned before this runs, while translatedText is optional and
     * bound only if present.
     */
    @Override
    public void initListener() {
        super.initListener();
        // The translation gets the same click and long-click handling as the original text.
        new ChatClickDispatcher(context, this).bindClickListener(contentContainer);
        new LongClickBinder(context, this, contentContainer).bindLongClick();
        if (translatedText != null) {
            new ChatClickDispatcher(context, this).bindClickListener(translatedText);
            new LongClickBinder(context, this, translatedText).bindLongClick();
        }
    }

    /**
     * The bubble and the content are both the original text view, not the container that also
     * holds the translation.
     */
    @Override
    public View getBubbleView() {
        return contentText;
    }

    @Override
    public View getContentView() {
        return contentText;
    }

    @Override
    public View getExtraView() {
        return null;
    }

    /**
     * One instance per item, used for the translated text. On ACTION_DOWN it calls
     * setLinkPressed(false) before the link handling. On ACTION_UP it clears the selection that
     * LinkMovementMethod set on the tapped span at ACTION_DOWN, before the superclass runs the
     * click.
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

    void updateTranslation() {
        // Layouts without translation views skip all of this.
        if (divider == null || translatedText == null || translateStatusText == null) {
            return;
        }
        // All three views are hidden first, so a view reused from another message never keeps that
        // message's translation.
        divider.setVisibility(View.GONE);
        translatedText.setVisibility(View.GONE);
        translateStatusText.setVisibility(View.GONE);

        // An empty original text shows no translation, whatever the state.
        if (StringUtil.isNull(contentText.getText().toString())) {
            return;
        }
        // A null state means no translation was asked for this message, so the views stay hidden.
        TranslateLogic.State state = TranslateLogic.getInstance().getState(chatInformation.getKeyString());
        if (state == null) {
            return;
        }
        // Sizes follow the user's text scale: the status is 12 dp plus the scale and the
        // translation 16 dp plus the scale, so a scale of 2 gives 14 and 18.
        translateStatusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F + getTextScale());
        switch (state) {
            case PROCESS:
                translateStatusText.setVisibility(View.VISIBLE);
                translateStatusText.setText(R.string.translate_progress);
                break;
            case FAILURE:
                translateStatusText.setVisibility(View.VISIBLE);
                translateStatusText.setText(R.string.translate_failure);
                break;
            case SUCCESS:
                // On SUCCESS with a blank or missing cached text, nothing is shown and all three
                // views stay hidden.
                String translateResult = TranslateLogic.getInstance().getCachedTranslation(chatInformation.getKeyString());
                if (StringUtil.hasNonBlankText(translateResult)) {
                    ReplyTextFormatter formatter = ReplyTextFormatter.getInstance();
                    CharSequence text = chatInformation.formatText(formatter, translateResult);
                    // Link spans are added to the formatted text only for messages where isHidden
                    // is true.
                    if (chatInformation.isHidden()) {
                        text = chatInformation.applyLinkSpans(text, context);
                    }
                    // The copy holds the same span objects as text, so setting the chat item on
                    // them also affects the spans translatedText shows.
                    if (chatInformation.isGroupOrTopic()) {
                        applyClickableSpans(new SpannableStringBuilder(text));
                    }
                    // The renderer clears the content layout on every bind, so the translation
                    // views are added back after the message text.
                    divider.setVisibility(View.VISIBLE);
                    // addView throws IllegalStateException if the divider or translatedText still
                    // has a parent, so the container must be emptied before this runs.
                    contentContainer.addView(divider);
                    translatedText.setVisibility(View.VISIBLE);
                    translatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F + getTextScale());
                    translatedText.setText(text);
                    // Without this movement method, links in the translation would not react to
                    // taps.
                    translatedText.setMovementMethod(linkMethod);
                    contentContainer.addView(translatedText);

                    translateStatusText.setVisibility(View.VISIBLE);
                    translateStatusText.setText(R.string.translate_success);
                }
                break;
        }
    }

    /**
     * Points every ClickableSpanListener span in the text at this item; text with no such spans
     * leaves the array empty and nothing happens.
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
