package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.MessageContentRenderer;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.widget.ChatListView;

/**
 * 我发出的回执.
 *
 */
public class RightReceiptListItem extends RightTranslatableTextItem {

    private final ReplyTextFormatter configManager;

    /**
     * Both found in wrapView and null until it runs; bindContent sets their text and size.
     */
    private TextView receiptSignText;
    private TextView unreadInfoText;

    /**
     * 构造函数.
     *
     * @param context Context
     * @param type    int
     */
    public RightReceiptListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutRes = R.layout.chat_listitem_right_text_receipt;
        // Replaces whatever type the caller passed, so every instance reports 55.
        this.type = 55;
        this.configManager = ReplyTextFormatter.getInstance();
        // bindContent uses this renderer to draw chatInformation's text into this item.
        spanHolder = new MessageContentRenderer(context, this);
    }

    @Override
    public void bindContent() {
        super.loadHeadIcon();
        spanHolder.bind(chatInformation, this);
        super.setSendDisplay(chatInformation);

        // receiptType is read as a count: 0 selects the "read" strings and any other value the
        // "unread" ones.
        final int unreadNum = chatInformation.receiptType;
        String message = "";
        // Receipt text is built only when sentStatus is 1. Any other status leaves the message
        // empty.
        if (chatInformation.sentStatus == 1) {
            if (chatInformation.isGroupChat()) {
                // Example: a group message with receiptType 3 fills the unread-count format string
                // with 3, while 0 shows the all-read string instead.
                if (unreadNum == 0) {
                    message = context.getResources().getString(R.string.receipt_all_readed);
                } else {
                    final String txtUnReadNum = context.getResources().getString(R.string.receipt_msg_unread_num);
                    message = String.format(txtUnReadNum, unreadNum);
                }
            } else {
                // One-to-one chats show only read or unread, with no number.
                if (unreadNum == 0) {
                    message = context.getResources().getString(R.string.receipt_msg_readed);
                } else {
                    message = context.getResources().getString(R.string.receipt_msg_unread);
                }
            }
        }
        unreadInfoText.setText(message);
        // The unit is dp. Size is 12 plus the text scale, so a scale of 2 gives 14dp.
        unreadInfoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F + getTextScale());
        receiptSignText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F + getTextScale());

        // Runs last so the translation views are updated after the body text has been bound.
        updateTranslation();
    }

    @Override
    public View wrapView(View parent) {
        View returnView;
        returnView = LayoutInflater.from(context).inflate(layoutRes, null);
        textView = (TextView) returnView.findViewById(R.id.chat_item_right_text_content);
        sendStatusView = returnView.findViewById(R.id.chat_item_right_send_error);
        sendingIcon = (ImageView) returnView.findViewById(R.id.chat_item_sending_display);
        contentLayout = (LinearLayout) returnView.findViewById(R.id.content_view);
        unreadInfoText = (TextView) returnView.findViewById(R.id.receipt_unread_info);
        receiptSignText = (TextView) returnView.findViewById(R.id.receipt_msg_sign);
        divider = returnView.findViewById(R.id.divider);
        translateTextView = (TextView) returnView.findViewById(R.id.chat_item_right_text_translate_content);
        translateStatusView = (TextView) returnView.findViewById(R.id.translate_state);
        returnView.setTag(this);

        return returnView;
    }

    @Override
    public void initListener() {
        super.initListener();
        unreadInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // receiptState is set to 2 before both lookups, so each of them sees the new
                // state.
                chatInformation.receiptState = 2L;
                // Asks the server for the receipt details, then loads the locally stored copy.
                MessageOperationLogic.getInstance().getReceiptMsgDetailFromServer(chatInformation);
                MessageOperationLogic.getInstance().getReceiptMsgDetailFromLocal(chatInformation);
            }
        });
    }
}
