/*
 * Builds the centered notice shown after a message is recalled. For a message the user sent,
 * bindContent asks isEditableWithinWindow whether the send time is within 300000 ms of server
 * time. If it is, bindContent appends a clickable edit link. The first such check for each message
 * key also schedules an ExpireRefreshTask, which sends a UI bundle when the window closes.
 * Clicking the link checks the window again, strips quote and reply parts from the recalled body
 * and posts the text on the event bus. Incoming recalls only get plain text.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.event.RecallMsgEditAgainEvent;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.RecallMessageUtils;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.ChatListView;

import java.util.regex.Matcher;

/**
 * 可编辑的消息撤回后显示的提示item.
 */
public class RecallEditableItem extends ChatListItemBase {

    private TextView messageText;

    /**
     * chat list item for editable recalled message.
     * @param context 上下文对象
     * @param position 位置
     */
    public RecallEditableItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_center_text;
        type = 71;
    }

    @Override
    public void bindContent() {
        String name;
        // The contact's show name is tried first, then the message's display name. A null or empty
        // result becomes "", so the concatenation below never prints "null".
        Friend friend = ContactManager.getInstance().getFriend(chatInformation.oppositeUid);
        if (friend != null) {
            name = friend.getShowName();
        } else {
            name = chatInformation.getDisplayName();
        }
        if (TextUtils.isEmpty(name)) {
            name = "";
        }

        String body = context.getResources().getString(R.string.recall_msg_body_edit);
        if (chatInformation.msgInOut) {
            // For an outgoing recall, the sender name is always replaced by the "you" prefix
            // string.
            name = context.getResources().getString(R.string.display_name_prefix_you);
            String body2 = context.getResources().getString(R.string.recall_msg_body);
            // A message whose body is itself a recall message never gets the edit link, even
            // inside the window.
            if (isEditableWithinWindow(chatInformation, this)
                    && !RecallMessageUtils.isRecallMessage(chatInformation.getMsgBody())) {
                final String content = name + body2;
                // A fullwidth comma separates the notice from the link. The length of baseContent
                // marks where the clickable span starts, so only the appended edit text is a link.
                final String baseContent = content + "\uff0c";
                SpannableString editContent = new SpannableString(baseContent + body);
                editContent.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        long serverTime = ServerTimeLogic.getInstance().getServerTime();
                        // Shifting the first message key right by 20 bits gives the send time,
                        // which the code compares directly with server time, as
                        // isEditableWithinWindow also does.
                        long sendTime = chatInformation.getMsgKeyOne() >> 20;
                        long diff = serverTime - sendTime;
                        //有效时间内(5分钟)
                        if (diff <= 300000L) {
                            // The window is checked again at click time because the link can still
                            // be on screen after the window has closed.
                            String msg = RecallMessageUtils.getDisplayMsgBody(context, chatInformation);

                            //从当前消息中去除掉引号和转发消息那一块
                            Matcher matcher = MessageUtil.quotePattern.matcher(msg);
                            // Both matchers scan the unmodified body. For each match, its group 2
                            // text is removed everywhere it occurs in msg, not only at the match
                            // position.
                            Matcher matcher2 = MessageUtil.replyPattern.matcher(msg);
                            while (matcher.find()) {
                                msg = msg.replace(matcher.group(2), "");
                            }
                            while (matcher2.find()) {
                                msg = msg.replace(matcher2.group(2), "");
                            }

                            //将去除引用后的文字填入消息输入框中
                            CharSequence cms = ReplyTextFormatter.getInstance().format(msg);
                            // The cleaned text is formatted and given @-mention spans for this
                            // chat. It is then sent, with the chat id and type, in a
                            // RecallMsgEditAgainEvent.
                            SpannableStringBuilder ssb = ChatPatterns.applyAtSpans(context, cms, chatInformation.getMsgType(), chatInformation.getChatId());
                            HiApplication.getInstance().postBusEvent(
                                    new RecallMsgEditAgainEvent(chatInformation.getChatId(), chatInformation.getMsgType(), ssb));
                        } else {
                            // Once the window has passed, a toast is shown and the widget text is
                            // reset to the plain notice, which removes the link.
                            Toast.makeText(context, context.getString(R.string.recall_msg_over_time), Toast.LENGTH_SHORT).show();
                            ((TextView) widget).setText(content);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        // The link is drawn in color c_1 and is not underlined.
                        ds.setColor(HiApplication.context.getResources().getColor(R.color.c_1));
                        ds.setUnderlineText(false);
                    }
                }, baseContent.length(), editContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageText.setText(editContent);
                // Without LinkMovementMethod, the ClickableSpan would not receive taps.
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
            } else { //不可再编辑
                body = name + body2;
                messageText.setText(body);
            }
        } else {//对方撤回不支持可编辑
            body = name + context.getResources().getString(R.string.recall_msg_body_other);
            messageText.setText(body);
        }

        // The text size is 12 dip plus getTextScale().
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + getTextScale());
        messageText.setTag("tag_recall" + chatInformation.getKeyString());
    }

    @Override
    public View wrapView(View view) {
        // 为每一个item建立view
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        messageText = (TextView) view.findViewById(R.id.chat_item_center_text);//显示文字
        view.setTag(this);
        return view;
    }

    /**
     * 是否在有效的编辑撤回时间窗口内.
     */
    private boolean isEditableWithinWindow(ChatInformation info, RecallEditableItem holder) {
        // Returns false without scheduling anything when the list view or its adapter is missing,
        // or when the first message key is not positive. The adapter holds the per-message tags
        // and the key holds the send time.
        if (holder == null || holder.getChatListView() == null ||
                holder.getChatListView().getListAdapter() == null || info.getMsgKeyOne() <= 0) {
            return false;
        }
        long serverTime = ServerTimeLogic.getInstance().getServerTime();
        long sendTime = info.getMsgKeyOne() >> 20;
        long diff = serverTime - sendTime;
        if (diff <= 300000L) {
            //超过这个消息的修改有效期后，重新绘制修改按钮
            if (!holder.getChatListView().getListAdapter().hasTag(info.getKeyString())) {
                // The refresh fires when the window ends: a message sent 120000 ms ago is
                // scheduled 180000 ms later. The adapter tag for the message key stops repeated
                // binds from posting more tasks.
                messageText.postDelayed(new ExpireRefreshTask(info), 300000L - diff);
                holder.getChatListView().getListAdapter().addTag(info.getKeyString());
            }
            return true;
        }
        return false;
    }

    /**
     * 可编辑撤回消息过期重绘.
     */
    class ExpireRefreshTask implements Runnable {

        final ChatInformation chatInformation;

        ExpireRefreshTask(ChatInformation chatInformation) {
            this.chatInformation = chatInformation;
        }

        @Override
        public void run() {
            // Only identifying data is sent: chat id, chat type and the message key string. The
            // row itself is not redrawn here.
            Bundle bundle = new Bundle();
            bundle.putLong("chat_id", chatInformation.getChatId());
            bundle.putInt("chat_type", chatInformation.getMsgType());
            bundle.putString("diff_key", chatInformation.getKeyString());
            UIEvent.getInstance().sendBundle(16406, bundle);
        }
    }
}
