/*
 * Shows a sent like-lucky-money message with the sender's name, avatar and text. wrapView inflates
 * the layout and caches the views, and bindContent fills them from the message entity. The name
 * comes from the current account when the sender is the signed-in user; otherwise ContactLogic
 * resolves it, using the group display name inside group chats.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.widget.ChatListView;

/**
 * @Description : 聊天记录项（喜欢红包）
 */
public class RightLikeLuckyMoneyItem extends LinearChatListItem {

    private TextView nameView;
    private TextView messageView;
    private ImageView headerView;

    public RightLikeLuckyMoneyItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutRes = R.layout.chat_listitem_right_like_lucky_money;
        this.type = 65;
    }

    @Override
    public void bindContent() {
        super.loadHeadIcon();
        final ChatMessageEntity me = chatInformation.getMessageEntity();
        if (me != null) {
            // Tabs in the message text are shown as single spaces.
            String contentNew = me.message.replace('\t', ' ');
            messageView.setText(contentNew);
            // When the current account is missing, the name stored on the message is used instead.
            if (me.senderImid == AccountUtil.getInstance().getImid()) {
                UserAccount user = AccountUtil.getInstance().getNowUser();
                if (null != user) {
                    nameView.setText(user.getDisplayName());
                } else {
                    nameView.setText(me.senderName);
                }
            } else {
                long groupId = chatInformation.getGroupId();
                // The group name lookup runs only for a group chat with a positive group id;
                // otherwise the plain display name lookup runs.
                if (chatInformation.isGroupChat() && groupId > 0) {
                    //群里
                    ContactLogic.getInstance().showGroupDisplayName(me.senderImid, groupId, me.senderName, nameView);
                } else {
                    ContactLogic.getInstance().showDisplayName(me.senderImid, me.senderName, nameView);
                }
            }
            if (!TextUtils.isEmpty(me.senderHeadUrl)) {
                // Adds ".jpg" when the head url contains no dot at all: for example, "abc" becomes
                // "abc.jpg", while "abc.png" is kept. The change is written back to the entity, so
                // a later bind finds the dot and does not append again.
                String[] headurls = me.senderHeadUrl.split("\\.");
                if (headurls.length == 1) {
                    me.senderHeadUrl += ".jpg";
                }
            }
            ImageLoader2.getInstance().loadImage(me.senderHeadUrl,
                    R.drawable.default_headicon_online, headerView,
                    AccountUtil.getInstance().getImid(), true, "chat_head");
        }
    }

    @Override
    public View wrapView(View convertView) {
        final View v = LayoutInflater.from(context).inflate(layoutRes, null);

        v.setTag(this);
        contentLayout = (LinearLayout) v.findViewById(R.id.chat_item_right_lucky_money_content);
        nameView = (TextView) v.findViewById(R.id.like_lm_name);
        messageView = (TextView) v.findViewById(R.id.like_lm_msg);
        headerView = (ImageView) v.findViewById(R.id.like_lm_header);

        return v;
    }
}
