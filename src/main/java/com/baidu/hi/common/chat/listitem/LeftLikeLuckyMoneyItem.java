/*
 * An incoming row for a liked lucky-money message. It shows the row's avatar, and the sender name
 * only in group or topic chats. It also shows an inner card with the original sender's name,
 * avatar and message, all read from the message's ChatMessageEntity. The card name is chosen by
 * who sent the original: the current user's own display name for the user, a group display name
 * inside a group, or a contact display name otherwise.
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

public class LeftLikeLuckyMoneyItem extends BaseContentItem {

    private TextView nameText;
    private TextView messageText;
    private ImageView headerImage;

    public LeftLikeLuckyMoneyItem(final Context context, final int type, final ChatListView chatListView) {
        super(context, type, chatListView);

        layoutRes = R.layout.chat_listitem_left_like_lucky_money;
        // The type is fixed at 64, whatever value was passed in.
        this.type = 64;
    }

    @Override
    public void bindContent() {
        super.updateHeadImage(chatInformation);
        if (chatInformation.isGroupOrTopic()) {
            updateNameText(chatInformation);
        } else {
            displayName.setVisibility(View.GONE);
        }
        //消息
        ChatMessageEntity chatMessageEntity = chatInformation.getLocationEntity();
        // A null entity leaves the inner card as it was last bound.
        if (chatMessageEntity != null) {
            // Tab characters in the message are shown as spaces.
            final String title = chatMessageEntity.message.replace('\t', ' ');
            messageText.setText(title);
            // Comparing the sender's imid with the logged-in account's imid selects the card's
            // own-name branch.
            if (chatMessageEntity.senderImid == AccountUtil.getInstance().getImid()) {
                //左边是自己,显示自己的名称
                UserAccount userAccount = AccountUtil.getInstance().getNowUser();
                if (userAccount != null) {
                    nameText.setText(userAccount.getDisplayName());
                } else {
                    // With no current user account, the name carried in the entity is used
                    // instead.
                    nameText.setText(chatMessageEntity.senderName);
                }
            } else {
                final long groupId = chatInformation.getOppositeOwner();
                // The group name lookup needs a group message with a positive owner id. A zero or
                // negative id falls back to the plain contact lookup.
                if (chatInformation.isGroupMsg() && groupId > 0) {
                    ContactLogic.getInstance().showGroupDisplayName(chatMessageEntity.senderImid,
                            groupId, chatMessageEntity.senderName, nameText);
                } else {
                    ContactLogic.getInstance().showDisplayName(
                            chatMessageEntity.senderImid, chatMessageEntity.senderName, nameText);
                }
            }
            // A head value with no dot (split gives one part) gets ".jpg" appended: "abc" becomes
            // "abc.jpg", and "abc.png" is unchanged. Because the entity itself is changed, a later
            // bind sees the dot and does not append again.
            if (!TextUtils.isEmpty(chatMessageEntity.senderHead) && chatMessageEntity.senderHead.split("\\.").length == 1) {
                chatMessageEntity.senderHead += ".jpg";
            }
            ImageLoader2.getInstance().loadImage(chatMessageEntity.senderHead, R.drawable.default_headicon_online,
                    headerImage, chatMessageEntity.senderImid, true, "chat_head");
        }
    }

    @Override
    public View wrapView(final View originView) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);

        statusIcon = (ImageView) view.findViewById(R.id.chat_item_left_text_head);
        view.setTag(this);
        // contentLayout is a base-class field that this subclass fills in.
        contentLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_lucky_money_content);
        displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
        nameText = (TextView) view.findViewById(R.id.like_lm_name);
        messageText = (TextView) view.findViewById(R.id.like_lm_msg);
        headerImage = (ImageView) view.findViewById(R.id.like_lm_header);
        return view;
    }

}
