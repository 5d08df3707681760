/*
 * Backs one row of the chat list. Each item reads its ChatInformation from the list adapter's
 * message list at its position, and asks the adapter for the font scale, the two selection modes
 * and the item callback. For plain-display messages, wrapWithBatchLayout puts the row view inside
 * a wrapper that holds a checkbox column and a content column. updateBatchCheckState then shows or
 * hides that column to match the adapter's modes, and the listener from setupClickListener sends
 * taps on the wrapper to the matching selection handling. Subclasses supply the layout, view
 * lookups and binding, while shared helpers here style text and attach a link span.
 */
package com.baidu.hi.common.chat.listitem;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.common.chat.click.TextUrlSpan;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.voice.presenter.VoiceCallLogger;
import com.baidu.hi.widget.ChatListView;

import java.util.List;

public abstract class BaseChatItem {
    /**
     * Only wrapWithBatchLayout builds the wrapper, the two columns and the checkbox, and they stay
     * null for rows it does not wrap. Methods that touch them either check for null first or run
     * only from the wrapper's click listener.
     */
    private WapperView wrapperView;
    private LinearLayout batchContainer;
    private LinearLayout contentContainer;
    private CheckBox batchCheckBox;

    final Context context;
    /**
     * Index into the adapter's message list. setPosition keeps it in step with chatInformation.
     */
    private int position;
    ChatInformation chatInformation;
    final ChatListView chatListView;

    ImageView statusIcon;
    private boolean linkPressed;
    /**
     * Subclasses set type and layoutRes in their constructors; for example, FileChatItem sets type
     * 52 and isType compares against it.
     */
    int type;
    int layoutRes;

    /**
     * Base text sizes in dip: index 0 is for display types 39 and 40, and index 1 is for type 41.
     * The adapter's font scale is added to either one.
     */
    private static final float[] TEXT_SIZES = {16, 12};

    /**
     * Clears the link-pressed flag at the start of each gesture, so a value from an earlier
     * gesture does not carry over. On release it removes the selection that LinkMovementMethod
     * puts over a tapped link, so the link is not left highlighted.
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
     * position must be a valid index into the adapter's message list, because the message is read
     * from it straight away.
     */
    BaseChatItem(Context context, int position, ChatListView chatListView) {
        this.context = context;
        this.position = position;
        this.chatListView = chatListView;
        this.chatInformation = getChatList().get(position);
    }

    /**
     * Asked of the adapter on every call; both the constructor and setPosition index into it.
     */
    public List<ChatInformation> getChatList() {
        return chatListView.getListAdapter().getMessages();
    }

    /**
     * The message is read before the index is stored, so if the lookup throws, position and
     * chatInformation still refer to the same entry.
     */
    public void setPosition(int position) {
        this.chatInformation = getChatList().get(position);
        this.position = position;
    }

    public ChatListView getChatListView() {
        return chatListView;
    }

    public ChatCallback getChatCallback() {
        return chatListView.getListAdapter().getItemCallback();
    }

    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns the adapter's font scale, or 0 when there is no list view or adapter. Callers add it
     * to a base dip size; for example, a scale of 2 gives 16 + 2 = 18 dip.
     */
    public float getTextScale() {
        float scale = 0;
        if (chatListView != null && chatListView.getListAdapter() != null) {
            scale = chatListView.getListAdapter().getFontScale();
        }
        return scale;
    }

    /**
     * True only when the adapter is in chooser mode, which drives multi-select.
     */
    boolean isBatchModeOn() {
        return chatListView != null && chatListView.getListAdapter() != null
            && chatListView.getListAdapter().isChooserMode();
    }

    /**
     * Batch-select mode is checked before chooser mode, both here and in the click listener, so it
     * takes precedence when both are on.
     */
    boolean isSelectModeOn() {
        return chatListView != null && chatListView.getListAdapter() != null
                && chatListView.getListAdapter().isBatchSelect();
    }

    /**
     * In batch-select mode the checkbox mirrors the batch selection. A message with display type
     * 52 and sent status 5 is left out of that branch and handled as chooser mode or no mode. In
     * chooser mode the box mirrors the multi-selection; with neither mode it is unchecked and the
     * column is hidden. Rows that were not wrapped are skipped.
     */
    public void updateBatchCheckState() {
        if (batchCheckBox == null || batchContainer == null) {
            return;
        }
        if (isSelectModeOn()) {
            if (chatInformation.displayMsgType != 52 ||
                    chatInformation.sentStatus != 5) {
                if (MessageOperationLogic.getInstance().isBatchSelected(chatInformation)) {
                    batchCheckBox.setChecked(true);
                } else {
                    batchCheckBox.setChecked(false);
                }
                wrapperView.setBatchDeleteView(true);
                batchContainer.setVisibility(View.VISIBLE);
                batchCheckBox.setVisibility(View.VISIBLE);
            } else {
                if (isBatchModeOn()) {
                    if (MessageOperationLogic.getInstance().isMultiSelected(chatInformation)) {
                        batchCheckBox.setChecked(true);
                    } else {
                        batchCheckBox.setChecked(false);
                    }
                    wrapperView.setBatchDeleteView(true);
                    batchContainer.setVisibility(View.VISIBLE);
                    batchCheckBox.setVisibility(View.VISIBLE);
                } else {
                    wrapperView.setBatchDeleteView(false);
                    batchCheckBox.setChecked(false);
                    batchContainer.setVisibility(View.GONE);
                    batchCheckBox.setVisibility(View.GONE);
                }
            }
        } else {
            if (isBatchModeOn()) {
                if (MessageOperationLogic.getInstance().isMultiSelected(chatInformation)) {
                    batchCheckBox.setChecked(true);
                } else {
                    batchCheckBox.setChecked(false);
                }
                wrapperView.setBatchDeleteView(true);
                batchContainer.setVisibility(View.VISIBLE);
                batchCheckBox.setVisibility(View.VISIBLE);
            } else {
                wrapperView.setBatchDeleteView(false);
                batchCheckBox.setChecked(false);
                batchContainer.setVisibility(View.GONE);
                batchCheckBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Not focusable, so the box does not take focus away from the row. Its 12 dip top and left
     * margins are converted to pixels.
     */
    private void createCheckBox() {
        batchCheckBox = new CheckBox(context);
        batchCheckBox.setButtonDrawable(R.drawable.msg_batch_check_button_selector);
        batchCheckBox.setFocusable(false);
        batchCheckBox.setChecked(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(CommonUtils.dip2px(context, 12), CommonUtils.dip2px(context,
                12), 0, 0);
        batchCheckBox.setLayoutParams(layoutParams);
    }

    /**
     * Only plain-display messages get the selection wrapper. For any other message, or a null one,
     * the row view comes back unchanged and the batch fields stay null.
     */
    public View wrapWithBatchLayout(View chatListItem) {
        if (chatInformation != null && chatInformation.isPlainDisplay()) {
            AbsListView.LayoutParams wrapperLayoutparms = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            wrapperView = new WapperView(context);
            wrapperView.setLayoutParams(wrapperLayoutparms);
            chatListItem.setLongClickable(false);

            // Order matters here: the batch container adds the checkbox, so the checkbox has to
            // exist first.
            createCheckBox();
            createBatchContainer();
            createContentContainer();

            contentContainer.addView(chatListItem);
            wrapperView.addView(batchContainer);
            wrapperView.addView(contentContainer);
            // Copies the inner view's tag onto the wrapper, so code that reads the row's tag finds
            // the same object as it would for an unwrapped row.
            wrapperView.setTag(chatListItem.getTag());
            // Stops inner views from taking focus, so focus stays with the wrapper.
            wrapperView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            wrapperView.requestDisallowInterceptTouchEvent(false);
            return wrapperView;
        }
        return chatListItem;
    }

    /**
     * Fixed at 36 dip wide and full height, and hidden until updateBatchCheckState shows it.
     */
    private void createBatchContainer() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtils.dip2px(context, 36),
                ViewGroup.LayoutParams.MATCH_PARENT);
        batchContainer = new LinearLayout(context);
        batchContainer.addView(batchCheckBox);
        batchContainer.setVisibility(View.GONE);
        batchContainer.setLayoutParams(params);
    }

    /**
     * Neither focusable nor clickable, so it does not consume taps meant for the wrapper's
     * listener.
     */
    private void createContentContainer() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentContainer = new LinearLayout(context);
        contentContainer.setFocusable(false);
        contentContainer.setClickable(false);
        contentContainer.setLayoutParams(layoutParams);
    }

    /**
     * Call this after wrapWithBatchLayout; unwrapped rows get no listener. With no mode on, a tap
     * hides the input method. In batch-select mode it changes the batch selection, and in chooser
     * mode it toggles the multi-selection.
     */
    public void setupClickListener() {
        if (wrapperView == null || chatInformation == null) {
            return;
        }
        wrapperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelectModeOn() && !isBatchModeOn()) {
                    if (getChatCallback() != null) {
                        getChatCallback().hideInputMethod();
                    }
                } else if (isSelectModeOn()) {
                    handleBatchSelectClick();
                } else if (isBatchModeOn()) {
                    toggleSelection();
                }
            }
        });
    }

    /**
     * The checkbox changes only when MessageOperationLogic accepts the add or remove, so a refused
     * add leaves the box unchecked. It needs the checkbox, so it is only valid for wrapped rows.
     */
    void toggleSelection() {
        if (batchCheckBox.isChecked()) {
            boolean toggleSuccess = MessageOperationLogic.getInstance().removeMultiSelectMsg(
                    chatInformation);
            if (toggleSuccess) {
                batchCheckBox.setChecked(false);
            }
        } else {
            boolean addSuccess = MessageOperationLogic.getInstance().addMultiSelectMsg(context,
                    chatInformation);
            if (addSuccess) {
                batchCheckBox.setChecked(true);
            }
        }

    }

    /**
     * Unchecking always removes the message. Checking can be refused, and then a confirm dialog is
     * shown that cannot be dismissed by touching outside it. After either path, the Chat screen's
     * batch button follows whether the selection is now empty.
     */
    void handleBatchSelectClick() {
        if (batchCheckBox.isChecked()) {
            batchCheckBox.setChecked(false);
            MessageOperationLogic.getInstance().removeBatchSelectMsg(chatInformation);
        } else {
            boolean addSuccess = MessageOperationLogic.getInstance()
                .addBatchSelectMsg(chatInformation);
            if (addSuccess) {
                batchCheckBox.setChecked(true);
            } else {
                Resources resources = context.getResources();
                DialogLogic dialogLogic = DialogLogic.getInstance();
                Dialog dialog = dialogLogic.showConfirmDialog(context,
                    resources.getString(R.string.title_dialog_title),
                    resources.getString(R.string.msg_delete_out_of_max_num));
                if (dialog != null) {
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
        // context must be the Chat activity, because it is cast to Chat here.
        if (MessageOperationLogic.getInstance().isBatchSelectEmpty()) {
            ((Chat) context).setBatchSelectBtnDisable();
        } else {
            ((Chat) context).setBatchSelectBtnNormal();
        }
    }

    public abstract void initListener();

    protected abstract View getBubbleView();

    protected abstract View getContentView();

    protected abstract View getExtraView();

    protected abstract View getErrorIndicator();

    public abstract void bindContent();

    public abstract View wrapView(View itemView);

    public boolean isType(int aType) {
        return this.type == aType;
    }

    /**
     * Needs a non-null item callback. It hides the input first and then tells the adapter.
     */
    public void hideInputAndNotify() {
        getChatCallback().hideInputMethod();
        chatListView.getListAdapter().onInputHidden();
    }

    /**
     * linkMethod clears this at every touch start; other code holding this item can set it.
     */
    public void setLinkPressed(boolean isPressed) {
        linkPressed = isPressed;
    }

    public boolean isLinkPressed() {
        return linkPressed;
    }

    // Sets the message text and styles the text of display types 39, 40 and 41
    void bindText(ChatInformation entity, TextView textView) {
        // The text is built by VoiceCallLogger from the message and its body. Display types other
        // than 39, 40 and 41 keep the text view's current color and size.
        CharSequence text = VoiceCallLogger.buildCallLogMessage(entity, entity.getMsgBody());
        textView.setText(text);

        switch (entity.getDisplayMsgType()) {
            case 39:
            case 40: {
                textView.setTextColor(context.getResources().getColor(R.color.c_2));
                // For example, a font scale of 2 gives 18 dip here and 14 dip for type 41.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZES[0] + getTextScale());
                break;
            }
            case 41: {
                textView.setTextColor(context.getResources().getColor(R.color.c_10));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZES[1] + getTextScale());
                break;
            }
        }
    }

    void bindImage(ChatInformation entity, String key, ImageView imageView) {
        chatListView.getListAdapter().bindImageMessage(entity, key, imageView);
    }

    void bindImageFlag(ChatInformation entity, ImageView imageView, boolean flag) {
        chatListView.getListAdapter().bindStickerImage(entity, imageView, flag);
    }

    /**
     * Appends the fixed link text after the text view's current text and spans only that tail.
     * url_len equals the link text's 20 characters, so for existing text of length 5 the span
     * covers 5 to 25. The span receives this item both through its constructor and through
     * setListItem, and linkMethod handles touches on it.
     */
    void bindLinkText(TextView textView, UrlItem url, ChatInformation entity) {
        CharSequence str = textView.getText();
        int len = str.length();
        int url_len = 20;
        int left = len;
        int right = url_len + len;
        String linkText = "http://www.baidu.com";
        String total_url = str + linkText;
        SpannableStringBuilder style = new SpannableStringBuilder(total_url);
        TextUrlSpan span = new TextUrlSpan(context, linkText,
                1, entity, BaseChatItem.this);
        span.setListItem(BaseChatItem.this);
        // INCLUSIVE_EXCLUSIVE means text inserted at the span's start joins the span, while text
        // inserted at its end does not.
        style.setSpan(span, left, right, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        textView.setText(style);
        textView.setMovementMethod(linkMethod);
    }
}
