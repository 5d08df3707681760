/*
 * Builds the content of a text chat bubble. For one of four text item types it clears the item's
 * content layout, adds a stacked box for each reply and quote found in the message, adds the main
 * text view last, and then sets the bubble background and padding. bind is the entry point.
 * renderQuote and renderReply each run once, in an order chosen from the text. Every text view,
 * whether segment or main, gets its spans through applySpans. Left and right bubble drawables are
 * cached per renderer, and one long-click listener is shared by all segment views.
 */
package com.baidu.hi.common.chat.click;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.listitem.LeftTextItem;
import com.baidu.hi.common.chat.listitem.ChatListItemRightText;
import com.baidu.hi.common.chat.listitem.ReceiptTextItem;
import com.baidu.hi.common.chat.listitem.RightReceiptListItem;
import com.baidu.hi.common.chat.longclick.LongClickBinder;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.ClickableSpanListener;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.regex.Matcher;

/**
 * 渲染消息内容，包括渲染主内容（去AT后的消息部分），引用（引用部分）、回复（回复部分）
 */
public class MessageContentRenderer {
    private final Context context;
    /**
     * The item this renderer draws. Its text scale is added to every font size, and link spans and
     * the touch handler report back to it.
     */
    final BaseChatItem listItem;

    /**
     * 左右气泡背景的缓存
     */
    private Drawable leftBubbleDrawable;
    private Drawable rightBubbleDrawable;

    // 回复和引用框中名字与内容的字号
    private static final float[] replyTextSizes = {15.0f, 15.0f};

    // 点击跳转
    private final LinkMovementMethod linkMovementMethod = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent even) {
            // A new touch starts by clearing the item's link-pressed flag. On release, the
            // selection around the tapped span is removed so it does not stay highlighted. The
            // event is always passed on, so the base class still performs the span click.
            if (even.getAction() == MotionEvent.ACTION_DOWN) {
                listItem.setLinkPressed(false);
            } else if (even.getAction() == MotionEvent.ACTION_UP) {
                Selection.removeSelection(buffer);
            }

            return super.onTouchEvent(widget, buffer, even);
        }
    };

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param item    消息项
     */
    public MessageContentRenderer(final Context context, final BaseChatItem item) {
        this.context = context;
        this.listItem = item;
    }

    /**
     * Created on first use by getParentLongClickListener, then shared by every segment view this
     * renderer inflates.
     */
    private View.OnLongClickListener longClickListener;

    /**
     * 获取把长按转交给父布局的长按事件
     *
     * @return longClickListener
     */
    private View.OnLongClickListener getParentLongClickListener() {
        if (longClickListener == null) {
            longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Segment views are added straight into the content layout, so a long press on
                    // a segment is forwarded to that layout. It returns false when there is no
                    // parent or the parent does not handle the press.
                    View parent = (View) v.getParent();
                    if (parent != null && parent.performLongClick()) {
                        return true;
                    }
                    return false;
                }
            };
        }
        return longClickListener;
    }

    /**
     * 进行消息内容，主内容，引用内容和回复内容的渲染
     * 按引用和回复在消息中出现的先后顺序渲染，最后添加主内容
     */
    @SuppressLint("InflateParams")
    public void bind(final ChatInformation chatInformation, final BaseChatItem item) {
        boolean isLeft;

        LinearLayout parent;
        TextView textView;
        // Each supported item type exposes its own content layout and main text view, and any
        // other type returns before anything is changed. The layout is then cleared because each
        // bind adds its reply, quote and main views again. A reused row would otherwise collect
        // duplicates, and the main text view, while still attached, could not be added back.
        if (item instanceof LeftTextItem) {
            parent = ((LeftTextItem) item).getLeftContentLayout();
            textView = ((LeftTextItem) item).getContentTextView();
            isLeft = true;
        } else if (item instanceof ChatListItemRightText) {
            parent = ((ChatListItemRightText) item).getContentLayout();
            textView = ((ChatListItemRightText) item).getTextView();
            isLeft = false;
        } else if (item instanceof RightReceiptListItem) {
            parent = ((RightReceiptListItem) item).getContentLayout();
            textView = ((RightReceiptListItem) item).getTextView();
            isLeft = false;
        } else if (item instanceof ReceiptTextItem) {
            parent = ((ReceiptTextItem) item).getLeftContentLayout();
            textView = ((ReceiptTextItem) item).getContentTextView();
            isLeft = true;
        } else {
            return;
        }

        //移除所有的子View
        parent.removeAllViews();

        //优先使用匹配后的显示内容
        String msg = chatInformation.getAtContent();

        // The AT-matched text is used first, then the display text, then the empty string, so the
        // pattern matching below never sees null.
        if (msg == null) {
            //如果为NULL. 那么使用默认消息显示
            msg = chatInformation.getDisplayMsg();
        }

        //上述情况都不满足, 使用空串
        if (msg == null) {
            msg = "";
        }

        //用来决定是否优先匹配引用内容
        boolean quotesFirst;
        // indexOf gives -1 for a missing word, so this test also settles cases where one or both
        // words are absent. With only 回复 at index 0 it is -1 < 0, and quotes are tried first. With
        // neither word it is -1 < -1, which is false, so replies go first.
        if (msg.indexOf("引用") < msg.indexOf("回复")) {
            //引用的位置靠前匹配引用内容.
            quotesFirst = true;
        } else {
            quotesFirst = false;
        }

        //第一个是引用的展示
        if (quotesFirst) {
            // Call order matters beyond layout. Every segment view calls applySpans, which asks
            // chatInformation.nextSpanBuilder() for a builder each time, and the main text view
            // makes the last such call.
            renderQuote(msg, chatInformation, item, isLeft, parent, textView);
        }

        //第二个是回复的展示
        renderReply(msg, chatInformation, item, isLeft, parent, textView);

        //第三个是引用的展示
        if (!quotesFirst) {
            renderQuote(msg, chatInformation, item, isLeft, parent, textView);
        }

        //末尾, 添加消息体
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f + listItem.getTextScale());

        // The main text view makes the final applySpans call, after all segment views. Its
        // background is then cleared so only the bubble drawn on the parent shows.
        applySpans(textView, chatInformation);
        //重置TextView本身的背景
        textView.setBackgroundResource(0);

        // Padding is zeroed before the bubble drawable is set, and the real padding is applied
        // only at the end. This is because setting a background on an Android view can replace its
        // padding with the drawable's own.
        parent.setBackgroundResource(0);
        parent.setPadding(0, 0, 0, 0);
        if (isLeft) {
            // 左侧文字气泡
            parent.setBackgroundDrawable(getLeftBubbleBackground());
        } else {
            parent.setBackgroundDrawable(getRightBubbleBackground());
        }
        // The main text view is attached only when it has text, so a message made only of replies
        // or quotes shows no empty line below them.
        if (textView.getText() != null && textView.getText().length() != 0) {
            textView.setVisibility(View.VISIBLE);
            parent.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            textView.setVisibility(View.GONE);
        }

        // Sets 12dp horizontal and 10dp vertical padding after the background, so this is the
        // value that sticks.
        parent.setPadding(CommonUtils.dpToPx(12f),
                CommonUtils.dpToPx(10f),
                CommonUtils.dpToPx(12f),
                CommonUtils.dpToPx(10f));
    }

    /**
     * 回复
     *
     * @param msg            消息内容
     * @param chatInformation 消息对象
     * @param item           item项
     * @param isLeft         是否是左边
     * @param parent         父布局
     * @param textView       文本
     */
    private void renderReply(final String msg, final ChatInformation chatInformation, final BaseChatItem item,
                             final boolean isLeft, final LinearLayout parent, final TextView textView) {
        // content is the not-yet-scanned rest of msg, and each pass consumes one reply. Because
        // this is a separate copy, renderQuote still sees the full message.
        String content = msg;
        // 回复正则
        Matcher mReplyMatcher = MessageUtil.replyPattern.matcher(content);
        // 多次匹配回复
        while (mReplyMatcher.find()) {
            // Each match first inflates a plain segment view. It uses the main text size and the
            // long-click listener that forwards to the parent. It is added above the reply box
            // only if applySpans leaves it with text.
            TextView segmentView = (TextView) LayoutInflater.from(context)
                    .inflate(R.layout.chat_item_text_content, null);
            segmentView.setOnLongClickListener(getParentLongClickListener());

            segmentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f + listItem.getTextScale());

            //动态加载的View取消背景
            applySpans(segmentView, chatInformation);
            segmentView.setBackgroundResource(0);

            if (segmentView.getText() != null && segmentView.getText().length() != 0) {
                segmentView.setVisibility(View.VISIBLE);
                parent.addView(segmentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                segmentView.setVisibility(View.GONE);
            }

            // Group 1 carries the reply payload, and the optional group 3 carries the ids as
            // cMsgId:msgId. For example, 123:456 gives cMsgId 123 and msgId 456. A lone 123 leaves
            // both ids at 0, and a non-numeric part leaves its own id at 0.
            String replyContent = mReplyMatcher.group(1);
            long cMsgId = 0, msgId = 0;
            if (mReplyMatcher.group(3) != null) {
                String ids = mReplyMatcher.group(3);
                String[] idArray = ids.split(":");
                LogUtil.d("MessageUtil", "回复ids:" + ids);
                if (idArray.length == 2) {
                    cMsgId = StringUtil.isNumeric(idArray[0]) ? Long.parseLong(idArray[0]) : 0;
                    msgId = StringUtil.isNumeric(idArray[1]) ? Long.parseLong(idArray[1]) : 0;
                }
            }
            //消息内容中的特殊字符被转义过了，先进行反转义
            replyContent = StringUtil.unescapeXmlWithNewlines(replyContent);
            // After unescaping, the text up to the first ';' is the sender name and the rest is
            // the reply text, so A;hi;x gives name A and text hi;x. Without a ';' the name stays
            // -- and the whole payload is the text.
            int splitIndex = replyContent.indexOf(";");
            String name = "--";
            // 回复人名字;回复的内容
            if (splitIndex != -1) {
                name = replyContent.substring(0, splitIndex);
                replyContent = replyContent.substring(splitIndex + 1);
            }
            //空白消息时再对回复内容反转义一次
            if (!TextUtils.isEmpty(replyContent) && chatInformation.isBlankMsg()) {
                // For blank messages the reply text is unescaped a second time, on top of the
                // newline-aware pass above.
                replyContent = StringUtil.unescapeXml(replyContent);
            }

            // A fresh reply box is inflated for each match. Its inner reply_layout takes a left or
            // right background to match the bubble side.
            LinearLayout replyView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.chat_reply_item, null);

            // 回复item布局
            LinearLayout layout = (LinearLayout) replyView.findViewById(R.id.reply_layout);

            if (isLeft) {
                layout.setBackgroundDrawable(getReplyLeftBackground());
            } else {
                layout.setBackgroundDrawable(getReplyRightBackground());
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Each box gets a px_7 bottom margin to separate it from what follows.
            layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.px_7);
            // 名字
            TextView nameView = (TextView) replyView.findViewById(R.id.reply_name);
            // The name is formatted into the msg_reply_name string. Name and content sizes are the
            // replyTextSizes entries plus the item's text scale.
            String repName = context.getResources().getString(R.string.msg_reply_name, name);
            nameView.setText(repName);
            nameView.setVisibility(View.VISIBLE);

            // 内容
            TextView contentView = (TextView) replyView.findViewById(R.id.reply_content);
            contentView.setText(replyContent);

            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, replyTextSizes[0] + listItem.getTextScale());
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, replyTextSizes[1] + listItem.getTextScale());

            // 只有当cid和msgid都存在才设置回复被点击
            if (cMsgId > 0 &&  msgId > 0) {
                // A zero id means missing or unparsable. Only boxes with both ids positive are
                // enabled, open the referenced message through ReplyQuoteTextOnClick, and get
                // long-click handling from LongClickBinder; all other boxes are disabled.
                replyView.setEnabled(true);
                replyView.setOnClickListener(new ReplyQuoteTextOnClick(context, item, cMsgId, msgId));
                LongClickBinder longClickBinder = new LongClickBinder(context, item, replyView);
                longClickBinder.bindLongClick();
            } else {
                replyView.setEnabled(false);
            }
            parent.addView(replyView, layoutParams);

            // On left bubbles, both the segment view and the main text view lose their inner
            // padding once a reply is present.
            if (isLeft) {
                segmentView.setPadding(0, 0, 0, 0);
                textView.setPadding(0, 0, 0, 0);
            }
            // 更新主消息内容
            content = content.substring(mReplyMatcher.end());
            // The matcher is reset onto the text after the match, so the next find starts past
            // this reply. The loop ends when no reply is left.
            mReplyMatcher.reset(content);
        }
    }

    /**
     * 引用
     *
     * @param msg            消息内容
     * @param chatInformation 消息对象
     * @param item           item项
     * @param isLeft         是否是左边
     * @param parent         父布局
     * @param textView       文本
     */
    private void renderQuote(final String msg, final ChatInformation chatInformation, final BaseChatItem item,
                             final boolean isLeft, final LinearLayout parent, final TextView textView) {
        // Follows the same steps as renderReply but uses the quote pattern; the differences are
        // noted where they occur.
        String content = msg;
        // 引用正则
        Matcher mQuoteMatcher = MessageUtil.quotePattern.matcher(content);
        // 多次匹配引用
        while (mQuoteMatcher.find()) {
            TextView segmentView = (TextView) LayoutInflater.from(context).inflate(R.layout.chat_item_text_content, null);
            segmentView.setOnLongClickListener(getParentLongClickListener());

            segmentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f + listItem.getTextScale());
            applySpans(segmentView, chatInformation);
            //取消加载进来的View的背景
            segmentView.setBackgroundResource(0);

            if (segmentView.getText() != null && segmentView.getText().length() != 0) {
                segmentView.setVisibility(View.VISIBLE);
                parent.addView(segmentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                segmentView.setVisibility(View.GONE);
            }

            // Group 1 is shown as the quote text exactly as captured, with no unescaping and no
            // name split. Group 3 holds the ids in the same cMsgId:msgId form.
            String quoteMessage = mQuoteMatcher.group(1);
            long cMsgId = 0, msgId = 0;
            if (mQuoteMatcher.group(3) != null) {
                String ids = mQuoteMatcher.group(3);
                String[] idArray = ids.split(":");
                LogUtil.d("MessageUtil", "引用ids:" + ids);
                if (idArray.length == 2) {
                    cMsgId = StringUtil.isNumeric(idArray[0]) ? Long.parseLong(idArray[0]) : 0;
                    msgId = StringUtil.isNumeric(idArray[1]) ? Long.parseLong(idArray[1]) : 0;
                }
            }

            LinearLayout replyView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.chat_reply_item, null);

            // 回复item布局
            LinearLayout layout = (LinearLayout) replyView.findViewById(R.id.reply_layout);

            if (isLeft) {
                layout.setBackgroundDrawable(getReplyLeftBackground());
            } else {
                layout.setBackgroundDrawable(getReplyRightBackground());
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.px_7);
            // 名字
            TextView nameView = (TextView) replyView.findViewById(R.id.reply_name);
            // The header shows the fixed quote string instead of a sender name.
            String repName = context.getResources().getString(R.string.quote);
            nameView.setText(repName);
            nameView.setVisibility(View.VISIBLE);

            // 内容
            TextView contentView = (TextView) replyView.findViewById(R.id.reply_content);
            contentView.setText(quoteMessage);

            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, replyTextSizes[0] + listItem.getTextScale());
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, replyTextSizes[1] + listItem.getTextScale());

            // 只有当cid和msgid都存在才设置引用被点击
            if (cMsgId > 0 && msgId > 0) {
                // Same rule as replies: the box is clickable and long-clickable only when both ids
                // are positive.
                replyView.setEnabled(true);
                replyView.setOnClickListener(new ReplyQuoteTextOnClick(context, item, cMsgId, msgId));
                LongClickBinder longClickBinder = new LongClickBinder(context, item, replyView);
                longClickBinder.bindLongClick();
            } else {
                replyView.setEnabled(false);
            }
            parent.addView(replyView, layoutParams);

            if (isLeft) {
                segmentView.setPadding(0, 0, 0, 0);
                textView.setPadding(0, 0, 0, 0);
            }

            // 更新主消息内容
            content = content.substring(mQuoteMatcher.end());
            // Restarts matching on the text after this quote, as in renderReply.
            mQuoteMatcher.reset(content);
        }
    }

    /**
     * Spans处理
     *
     * @param textView        TextView对象
     * @param chatInformation 消息传输类
     */
    private void applySpans(final TextView textView, final ChatInformation chatInformation) {
        // When the builder is null nothing is set, so the callers' empty-text checks see whatever
        // text the view already had.
        SpannableStringBuilder ssb = chatInformation.nextSpanBuilder();
        if (ssb != null) {
            textView.setText(ssb);
            // The custom movement method makes spans clickable and keeps the link-pressed flag and
            // the selection in step with touches.
            textView.setMovementMethod(linkMovementMethod);
            //为链接赋上Context
            TextUrlSpan[] textUrlSpans = ssb.getSpans(0, ssb.length(), TextUrlSpan.class);
            // Every TextUrlSpan in the text is given the context and this list item, so a tap on
            // it can act for this message.
            if (textUrlSpans != null) {
                for (TextUrlSpan urlSpan : textUrlSpans) {
                    if (urlSpan != null) {
                        urlSpan.setContext(context);

                        //让链接知道所属的消息项
                        urlSpan.setListItem(listItem);
                    }
                }
            }

            // ClickableSpanListener spans are given the list item only in group or topic chats.
            if (chatInformation.isGroupOrTopic()) {
                //如果是群聊天内，把ChatListItem传进去
                ClickableSpanListener[] clickableSpanListeners = ssb.getSpans(0, ssb.length(),
                        ClickableSpanListener.class);
                for (ClickableSpanListener clickableSpanListener : clickableSpanListeners) {
                    if (clickableSpanListener != null) {

                        //把ChatListItem传进去
                        clickableSpanListener.setChatItem(listItem);
                    }
                }
            }
        }
    }

    /**
     * Loaded once through the application context, then reused for every bind of this renderer.
     */
    private Drawable getLeftBubbleBackground() {
        if (leftBubbleDrawable == null) {
            leftBubbleDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chat_item_left_selector);
        }
        return leftBubbleDrawable;
    }

    private Drawable getRightBubbleBackground() {
        if (rightBubbleDrawable == null) {
            rightBubbleDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chat_item_right_selector);
        }
        return rightBubbleDrawable;
    }

    /**
     * Unlike the bubbles, reply and quote backgrounds are loaded again on every call, so each box
     * gets its own drawable instance.
     */
    private Drawable getReplyLeftBackground() {
        return HiApplication.context.getResources().getDrawable(R.drawable.reply_left_bg);
    }

    private Drawable getReplyRightBackground() {
        return HiApplication.context.getResources().getDrawable(R.drawable.reply_right_bg);
    }
}
