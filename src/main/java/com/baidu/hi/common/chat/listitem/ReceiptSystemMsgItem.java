/*
 * Renders the system line for a read-receipt notice. bindContent gets the notice from
 * chatInformation and its text from MessageOperationLogic, then picks one of three forms. For the
 * sender, the trailing part becomes a link that loads receipt details. For a reader with both
 * message ids set, a separator and a check link are appended, and the link opens the read-detail
 * view. Otherwise the text stays plain. When there is no notice, the view is left untouched.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.ui.TextLinkSpan;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

public class ReceiptSystemMsgItem extends ChatListItemBase {

    private TextView messageText;

    /**
     * receipt system message item.
     * @param context 上下文对象
     * @param position 位置
     */
    public ReceiptSystemMsgItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_receipt_system_msg;
        type = 53;
    }

    @Override
    public void bindContent() {
        final MsgReceiptReadNotify msgRN = chatInformation.getReceiptReadNotify();
        if (msgRN != null) {
            //是否是群接收确认消息发送人(只有发送方才可以点击)
            final long baseMsgId = msgRN.getsBaseMsgId();
            final long msgId2 = msgRN.getMsgId2();
            final String txt = MessageOperationLogic.getInstance().getReceiptDisplayText(msgRN);
            if (msgRN.isTheSender()) {
                // The link covers the last N characters, where N is the length of
                // receipt_system_msg, so it covers that string when the text ends with it. For a
                // 20-character text and a 4-character suffix, the span runs from 16 to 20.
                int urlIndex = txt.length() - context.getString(R.string.receipt_system_msg).length();
                final SpannableString textSS = new SpannableString(txt);
                textSS.setSpan(new TextLinkSpan(context.getResources().getColor(R.color.c_1),
                        textSS, urlIndex, txt.length(), messageText, new ItemClickListener() {
                    @Override
                    public void onClick() {
                        // Each click starts both the server request and the local lookup.
                        MessageOperationLogic.getInstance().getReceiptMsgDetailFromServer(chatInformation);
                        MessageOperationLogic.getInstance().getReceiptMsgDetailFromLocal(chatInformation);
                    }
                }), urlIndex, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageText.setText(textSS);
            } else if (baseMsgId > 0 && msgId2 > 0) {
                LogUtil.d("ChatListitemReceiptSysMsg", "basemsgid:" + baseMsgId + " msgid2:" + msgId2);
                String displayTxt = txt + context.getString(R.string.receipt_readed_notify_msg_you_are_reader_seperator);
                // urlIndex is taken before the check text is appended, so only the check text
                // becomes the link.
                int urlIndex = displayTxt.length();
                displayTxt += context.getString(R.string.receipt_readed_notify_msg_you_are_reader_check);
                final SpannableString textSS = new SpannableString(displayTxt);
                textSS.setSpan(new TextLinkSpan(context.getResources().getColor(R.color.c_1),
                        textSS, urlIndex, displayTxt.length(), messageText, new ItemClickListener() {
                    @Override
                    public void onClick() {
                        // Opens the read detail for this row's position, using the two message ids
                        // captured at bind time.
                        getChatListView().getUiController().showReceiptReadDetail(getPosition(), baseMsgId, msgId2);
                    }
                }), urlIndex, displayTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageText.setText(textSS);
            } else {
                messageText.setText(txt);
            }
            //使链接可点击
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + getTextScale());
        }
    }

    @Override
    public View wrapView(View view) {
        // 为每一个item建立view
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        messageText = (TextView) view.findViewById(R.id.chat_item_receipt_notify);//显示文字
        view.setTag(this);
        return view;
    }
}
