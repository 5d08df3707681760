/*
 * Shows topic members as list rows, each with a head image, name, signature and status icon, while
 * the member-type and delete widgets stay hidden. The constructor copies the given members into
 * the adapter's own list through setMembers. getView binds one row per entry and reuses recycled
 * rows through MemberViewHolder. Before calling bindHeadImage, getView stores the member's status
 * and imid as tags on the head image. bindHeadImage then sets the image and its alpha, and adds a
 * click listener that reads the imid tag back to open FriendData.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Topic成员列表 adapter
 */

public class TopicMemberAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    final Context context;

    /**
     * Owned copy of the member list. setMembers refills it in place, so this reference never
     * changes and the caller's list object is never held.
     */
    private final List<TopicMember> members = new ArrayList<>();

    /**
     * A null members list leaves the adapter empty.
     */
    public TopicMemberAdapter(Context context, List<TopicMember> members) {
        setMembers(members);
        this.context = context;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay with a member across setMembers calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder = null;
        if (convertView == null) {
            // Member-type text, its container and the delete box are hidden only here, at inflate
            // time. No bind path shows them again, so recycled rows keep them hidden.
            convertView = View.inflate(context, R.layout.group_member_list_item, null);
            holder = new MemberViewHolder();
            holder.headImage = (ImageView) convertView.findViewById(R.id.friend_head);
            holder.friendName = (TextView) convertView.findViewById(R.id.friend_display_name);
            holder.statusImage = (ImageView) convertView.findViewById(R.id.friend_status);
            holder.signatureText = (TextView) convertView.findViewById(R.id.friend_signature);
            holder.memberTypeText = (TextView) convertView.findViewById(R.id.member_type);
            holder.memberTypeText.setVisibility(View.GONE);
            holder.memberTypeContainer = convertView.findViewById(R.id.member_type_container);
            holder.memberTypeContainer.setVisibility(View.GONE);
            holder.deleteBox = (ImageView) convertView.findViewById(R.id.group_member_delete_box);
            holder.deleteBox.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        // The entry may be null if the list holds null elements; the check below sends that case
        // to the clearing branch.
        final TopicMember topicMember = members.get(position);
        // Only entries with a positive topic id and member id are bound. Other entries clear the
        // row's fields.
        if (topicMember != null && topicMember.topicId > 0 && topicMember.imid > 0) {
            long imid = topicMember.imid;
            Friend friends = topicMember.friends;
            LogUtil.d("TopicMemberAdapter", "friends: " + (friends == null ? "null" : friends.toString()));

            holder.friendName.setText(topicMember.resolveName());

            // Without a Friend record the signature is empty.
            String signature = friends == null ? "" : friends.signature;
            holder.signatureText.setText(signature);

            // 5 表示离线
            int status = friends == null ? 5 : friends.status;
            // Both tags must be set before bindHeadImage, whose click listener reads
            // tag_imageview_id back as a Long when the head is tapped.
            holder.headImage.setTag(R.id.tag_second, status);
            holder.headImage.setTag(R.id.tag_imageview_id, imid);
            bindHeadImage(holder.headImage, topicMember);

            // The status icon is chosen in priority order: stranger first, then the signed-in
            // user, then any other member. The offline check further down can still replace it.
            boolean isStranger = ContactLogic.isUnknownFriend(imid);
            int deviceType = friends != null ? friends.deviceType : -1;

            holder.statusImage.setVisibility(View.VISIBLE);
            if (isStranger) {
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_block, holder.statusImage);
            } else if (AccountUtil.getInstance().getImid() == imid) {
                int statusResId = ContactManager.getStatusFlagIcon(AccountUtil.getInstance().getNowUser().userStatus);
                // -1 and 0 both mean no icon resource, so the offline icon is used instead.
                if (statusResId == -1 || statusResId == 0) {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_offline, holder.statusImage);
                } else {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(statusResId, holder.statusImage);
                }

                String sign = AccountUtil.getInstance().getNowUser().signature;
                holder.signatureText.setText(sign);
            } else {
                int imageId = ContactManager.getStatusIcon(status);
                if (imageId == -1 || imageId == 0) {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_offline, holder.statusImage);
                } else {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(imageId, holder.statusImage);
                }

                // Device type overrides the generic icon only when status is 1. For example,
                // deviceType 4 with status 1 ends with iv_status_phone, deviceType 2 with status 1
                // ends with iv_status_online, and any other combination keeps imageId.
                if (deviceType == 4 && status == 1) {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_phone, holder.statusImage);
                } else if (deviceType == 2 && status == 1) {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_online, holder.statusImage);
                } else if (imageId != -1 && imageId != 0) {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(imageId, holder.statusImage);
                }
            }

            // Applied last, so while the app status is OFFLINE it overrides every icon chosen
            // above: strangers keep the block icon and everyone else gets the offline one.
            if (HiApplication.getAppStatus2() == HiApplication.AppStatus.OFFLINE) {
                if (isStranger) {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_block, holder.statusImage);
                } else {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_offline, holder.statusImage);
                }
            }
        } else {
            // A recycled row may still show a previous member, so every field, both tags and the
            // click listener are reset.
            holder.friendName.setText("");
            holder.signatureText.setText("");
            holder.statusImage.setVisibility(View.INVISIBLE);
            holder.headImage.setTag(R.id.tag_second, null);
            holder.headImage.setTag(R.id.tag_imageview_id, null);
            holder.headImage.setOnClickListener(null);
            holder.headImage.setImageResource(R.drawable.default_headicon_online);
        }

        return convertView;
    }

    /**
     * 刷新讨论组成员列表项目
     *
     * @param members 讨论组成员列表
     */
    public void setMembers(List<TopicMember> members) {
        // Clears first, so passing null empties the adapter. No notifyDataSetChanged call is made
        // here; the list redraws only when the caller notifies.
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
    }

    /**
     * 绑定头像
     *
     * @param imageView 头像view
     * @param member    讨论组成员
     */
    private void bindHeadImage(ImageView imageView, TopicMember member) {
        if (imageView == null || member == null) {
            return;
        }

        long imid = member.imid;
        String headIconKey = member.friends != null ? member.friends.getHeadMd5() : null;

        // For the signed-in user, the account's head key replaces the Friend's head MD5. That MD5
        // is null when no Friend record exists.
        if (AccountUtil.getInstance().getImid() == imid) {// 我自己
            headIconKey = AccountUtil.getInstance().getNowUser().head;
        }

        int status = member.friends == null ? 5 : member.friends.status;
        // Alpha is written on both branches because the ImageView is reused across rows; otherwise
        // a dimmed value of 65 out of 255 would carry over to the next member bound there.
        if (status == 5 || status == 6 || status == 4 ||
                HiApplication.getAppStatus2() == HiApplication.AppStatus.OFFLINE) {
            imageView.setAlpha(65);
        } else {
            imageView.setAlpha(255);
        }

        // headIconKey may be null at this point; default_headicon_online is passed as the default
        // drawable.
        ImageLoader2.getInstance().loadImage(
                headIconKey,
                R.drawable.default_headicon_online,
                imageView,
                imid,
                true,
                "TopicMemberAdapter");

        // 联系人头像点击事件
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the imid from the tag at click time, so a recycled head opens the member
                // currently bound to it rather than the one bound when the listener was made.
                long groupImid = (Long) v.getTag(R.id.tag_imageview_id);
                Intent intent = new Intent(HiApplication.context, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra("im_id", groupImid);
                context.startActivity(intent);
            }
        });
    }

    /**
     * 讨论组成员
     */
    static final class MemberViewHolder {
        /**
         * 联系人头像
         */
        ImageView headImage;

        /**
         * 联系人名称
         */
        TextView friendName;

        /**
         * 联系人状态
         */
        ImageView statusImage;

        /**
         * 联系人签名
         */
        TextView signatureText;

        /**
         * 群成员身份container
         */
        View memberTypeContainer;
        /**
         * 群成员身份
         */
        TextView memberTypeText;
        /**
         * 删除群成员框
         */
        ImageView deleteBox;
    }
}
