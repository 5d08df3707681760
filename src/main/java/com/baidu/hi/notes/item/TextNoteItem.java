/*
 * Fills a note's list row. It inflates the layout given by layoutRes and, on bind, shows the
 * sticky icon, title, summary, update time and a source line whose chat name can be a pressable
 * link. Subclasses set layoutRes in their constructor, call getView first to find the views, and
 * bind later, which runs initParam and then initListener. A styled title or summary from the
 * render data takes precedence over the note's plain text. Touches on the source line go through
 * PressableLinkMovement, which tints the span while it is pressed and passes the click to the
 * listener set on the item.
 */
package com.baidu.hi.notes.item;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;

public class TextNoteItem extends NoteItemBase {

    private boolean linkEnabled = true;

    private TextView title;
    private TextView contentView;
    private ImageView stickyIcon;

    /**
     * Package-visible so that subclass constructors can swap the layout before getView inflates
     * it.
     */
    int layoutRes = R.layout.note_text_item;

    public TextNoteItem(Context context) {
        super(context);
    }

    @Override
    public View getView(Object data) {
        super.getView(data);
        View view = LayoutInflater.from(context).inflate(layoutRes, null, false);
        title = (TextView) view.findViewById(R.id.notes_title);
        contentView = (TextView) view.findViewById(R.id.notes_content);
        headIcon = (ImageView) view.findViewById(R.id.notes_chat_head_img);
        from = (TextView) view.findViewById(R.id.notes_from);
        alreadyEditView = (TextView) view.findViewById(R.id.notes_already_edit);
        updateTimeView = (TextView) view.findViewById(R.id.notes_update_time);
        stickyIcon = (ImageView) view.findViewById(R.id.notes_info_news);
        return view;
    }

    @Override
    protected void initParam() {
        if (note.getIsSticked() == 1) {
            stickyIcon.setVisibility(View.VISIBLE);
        } else {
            stickyIcon.setVisibility(View.GONE);
        }

        // The placeholder title appears only when there is no title, no remark and no file. A
        // titled-less note with content simply hides the title row.
        if (TextUtils.isEmpty(note.getTitle())) {
            if (TextUtils.isEmpty(note.getRemark()) && note.getFiles().isEmpty()) {//标题为空并且没有内容
                title.setText(R.string.note_no_title);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }

        } else {
            title.setVisibility(View.VISIBLE);
            if (noteExtra == null || noteExtra.getStyledContent() == null) {
                title.setText(note.getTitle());
            } else {
                title.setText(noteExtra.getStyledContent());
            }
        }

        // The summary row is hidden only when both the remark and the styled summary are missing.
        // When it is shown, the styled summary is used if present and the remark otherwise.
        if (TextUtils.isEmpty(note.getRemark()) && (noteExtra == null || noteExtra.getStyledSummary() == null)) {
            contentView.setVisibility(View.GONE);
        } else {
            LogUtil.w("initParam", "getView:" + (noteExtra == null));
            contentView.setVisibility(View.VISIBLE);
            if (noteExtra == null || noteExtra.getStyledSummary() == null) {
                contentView.setText(note.getRemark());
            } else {
                contentView.setText(noteExtra.getStyledSummary());
            }
        }

        // The pattern puts the date in characters 0 to 9 and the time in 11 to 15. So "yyyy/MM/dd
        // HH:mm" shows as "HH:mm" for today and as "yyyy/MM/dd" on other days.
        String displayMsgTime = DateUtils.formatTimeMillis(note.getUpdateTime(),
                "yyyy/MM/dd HH:mm");
        if (displayMsgTime.startsWith(today)) {
            updateTimeView.setText(displayMsgTime.substring(11));
        } else {
            updateTimeView.setText(displayMsgTime.substring(0, 10));
        }

        String textSrc = "";
        int highlightStart = 0, highlightEnd = 0;
        // A note without a chat source shows a fixed label with no edited marker. Its highlight
        // range stays 0 to 0 unless the label matches the literal.
        if (note.getChatSource() == null) {
            textSrc = context.getString(R.string.note_text);
            if (linkEnabled && "文件互传助手".equals(textSrc)) {
                highlightEnd = textSrc.length();//只有文件互传助手高亮
            }
            alreadyEditView.setVisibility(View.GONE);
        } else {
            // 0.根据type匹配from_source_type字符串
            String fixStr = getPrefix();
            if (!TextUtils.isEmpty(fixStr)) {
                fixStr += " ";
            }
            // The link starts after the prefix and its space. For example, a 5-character prefix
            // gives a start of 6, and a 4-character chat name then gives an end of 10. An unknown
            // chat type has no prefix, so the whole name is linked.
            highlightStart = linkEnabled ? fixStr.length() : 0;
            // 1.append from_source_name
            textSrc = fixStr + note.getChatSource().getChatName();
            highlightEnd = linkEnabled ? textSrc.length() : 0;
            // 2.根据创建时间和最近修改时间来判断是否显示已编辑
            if (note.getCreateTime() != note.getUpdateTime()) {
                alreadyEditView.setVisibility(View.VISIBLE);
            } else {
                alreadyEditView.setVisibility(View.GONE);
            }
        }

        if (linkEnabled) {
            Spannable sourceSpan = new SpannableString(textSrc);
            // Blue normally and a darker blue while pressed, with no underline. A click is passed
            // on only if a listener has been set.
            sourceSpan.setSpan(new PressableSpan(Color.parseColor("#2f86f2"), Color.parseColor("#096fe4")) {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                }

                @Override
                public void onClick(@NonNull View widget) {
                    if (onClickListener != null) {
                        onClickListener.onClick(widget);
                    }
                }
            }, highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A transparent highlight keeps the selection made on press from painting a
            // background, so the only press feedback is the span colour.
            from.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
            from.setText(sourceSpan);
            // Without a LinkMovementMethod, the ClickableSpan would never receive clicks.
            from.setMovementMethod(new PressableLinkMovement());
        } else {
            from.setText(textSrc);
        }
    }

    public void setLinkEnabled(boolean linkEnabled) {
        this.linkEnabled = linkEnabled;
    }

    /**
     * Chat types 2, 3 and 4 map to the group, topic and public tab labels. Any other type returns
     * an empty string.
     */
    private String getPrefix() {
        String fixStr;
        switch (note.getChatSource().getChatType()) {
            case 2:
                fixStr = context.getString(R.string.tab_group);
                break;
            case 3:
                fixStr = context.getString(R.string.tab_topic);
                break;
            case 4:
                fixStr = context.getString(R.string.tab_public);
                break;
            default:
                fixStr = "";
        }
        return fixStr;
    }

    /**
     * The pressed flag is read in updateDrawState, so the colour changes when the text is redrawn.
     */
    abstract static class PressableSpan extends ClickableSpan {
        private final int normalColor;
        private final int pressedColor;
        private boolean pressed;

        PressableSpan(int normalColor, int pressedColor) {
            this.normalColor = normalColor;
            this.pressedColor = pressedColor;
        }

        void setPressed(boolean isSelected) {
            pressed = isSelected;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setColor(pressed ? pressedColor : normalColor);
            textPaint.setUnderlineText(false);
        }
    }

    /**
     * Tracks the span pressed on ACTION_DOWN. The click goes through only if the finger is still
     * over that span when released.
     */
    static class PressableLinkMovement extends LinkMovementMethod {
        private PressableSpan pressedSpan;

        @Override
        public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
            // Selecting the span's range marks it for LinkMovementMethod and makes the text redraw
            // with the pressed colour.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressedSpan = findSpan(textView, spannable, event);
                if (pressedSpan != null) {
                    pressedSpan.setPressed(true);
                    Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan),
                            spannable.getSpanEnd(pressedSpan));
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moving onto another span or off the text cancels the press, so the later release
                // does not click.
                PressableSpan touchedSpan = findSpan(textView, spannable, event);
                if (pressedSpan != null && touchedSpan != pressedSpan) {
                    pressedSpan.setPressed(false);
                    pressedSpan = null;
                    Selection.removeSelection(spannable);
                }
            } else {
                // Only a press still held reaches LinkMovementMethod, which calls the span's
                // onClick on ACTION_UP. Every other action clears the state, and returning true
                // consumes all touches.
                if (pressedSpan != null) {
                    pressedSpan.setPressed(false);
                    super.onTouchEvent(textView, spannable, event);
                }
                pressedSpan = null;
                Selection.removeSelection(spannable);
            }
            return true;
        }

        private PressableSpan findSpan(final TextView textView, final Spannable spannable,
                                       final MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates into layout coordinates by removing the padding and adding
            // the scroll offset.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A query for a single offset can return a span that only touches it at its edge,
            // hence the extra range check.
            PressableSpan[] spans = spannable.getSpans(off, off, PressableSpan.class);

            PressableSpan span = null;
            if (spans.length > 0 && isInSpan(off, spannable, spans[0])) {
                span = spans[0];
            }
            return span;
        }

        private boolean isInSpan(int off, Spannable spannable, Object span) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            // The end is inclusive, so a touch on the character just after the link still counts,
            // as does a touch past the end of a line that ends in the link.
            return off >= start && off <= end;
        }
    }

    @Override
    protected void initListener() {
    }
}
