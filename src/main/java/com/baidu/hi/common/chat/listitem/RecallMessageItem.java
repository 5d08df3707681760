/*
 * Builds the centered notice for a recalled message that cannot be edited. bindContent joins a
 * sender name with one of two body strings and sets the result on the text view found in wrapView,
 * so wrapView must run first.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.widget.ChatListView;

/**
 * 消息撤回后显示的提示item.
 */
public class RecallMessageItem extends ChatListItemBase {

    private TextView messageText;

    /**
     * chat list item for recalled message.
     * @param context 上下文对象
     * @param position 位置
     */
    public RecallMessageItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_center_text;
        type = 43;
    }

    @Override
    public void bindContent() {
        String name;
        // The contact's show name is tried before the message's display name. A null or empty
        // result becomes "".
        Friend friend = ContactManager.getInstance().getFriend(chatInformation.oppositeUid);
        if (friend != null) {
            name = friend.getShowName();
        } else {
            name = chatInformation.getDisplayName();
        }
        if (TextUtils.isEmpty(name)) {
            name = "";
        }

        String body;
        // Outgoing messages use the "you" prefix and the own-recall body. Incoming messages keep
        // the looked-up name and use the other-party body.
        if (chatInformation.msgInOut) {
            name = context.getResources().getString(R.string.display_name_prefix_you);
            body = context.getResources().getString(R.string.recall_msg_body);
        } else {
            body = context.getResources().getString(R.string.recall_msg_body_other);
        }

        body = name + body;
        messageText.setText(body);
        // The text size is 12 dip plus getTextScale().
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + getTextScale());
    }

    @Override
    public View wrapView(View view) {
        // 为每一个item建立view
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        messageText = (TextView) view.findViewById(R.id.chat_item_center_text);//显示文字
        view.setTag(this);
        return view;
    }

}
