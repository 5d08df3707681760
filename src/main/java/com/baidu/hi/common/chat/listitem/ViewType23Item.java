package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.widget.ChatListView;

/**
 * A group's or topic's system notice (display type 23): the text the notice carries, centred in
 * the list.
 */
public class ViewType23Item extends ChatListItemBase {

    private TextView noticeText;

    public ViewType23Item(final Context context, final int position, final ChatListView chatListView) {
        super(context, position, chatListView);
        layoutRes = R.layout.chat_listitem_center_text;
        this.type = 23;
    }

    @Override
    public void bindContent() {
        String text = chatInformation.getDisplayMsg();
        // A group's new members (type 13) are stored as their ids, one a line: named here.
        if (chatInformation.getSystemMsgType() == 13 && text != null) {
            StringBuilder names = new StringBuilder();
            for (String id : text.split("\r\n")) {
                names.append(names.length() > 0 ? context.getString(R.string.topic_name_comma) : "")
                        .append(memberName(Long.parseLong(id.trim())));
            }
            text = context.getString(R.string.group_sys_msg_add_member, names);
        }
        noticeText.setText(text);
        // Size is 12dp plus the user's text scale, as for the other centred notices.
        noticeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + getTextScale());
    }

    /**
     * A new member's name: the stored contact's, also of a member who isn't a friend (the name
     * fetched for him is stored with another identity), else the group member's, else the id.
     */
    private String memberName(long imid) {
        Friend friend = ContactManager.getInstance().getFriend(imid);
        if (friend == null && FriendsDBUtil.getInstance() != null) {
            friend = FriendsDBUtil.getInstance().queryFriendById(imid);
        }
        if (friend != null) {
            return friend.getShowName();
        }
        GroupMember member = GroupMemberDBUtil.getInstance() != null
                ? GroupMemberDBUtil.getInstance().getMember(chatInformation.getGroupId(), imid) : null;
        return member != null ? member.getDisplayName() : String.valueOf(imid);
    }

    @Override
    public View wrapView(final View originView) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        noticeText = (TextView) view.findViewById(R.id.chat_item_center_text);
        view.setTag(this);
        return view;
    }
}
