/*
 * A RecyclerView adapter for the share dialog that shows group members, each as a name and an
 * avatar. There is one view type: onCreateViewHolder and onBindViewHolder pass straight to the
 * public createMemberHolder and bindItem. setItems replaces the list and refreshes it. The static
 * sortMembers puts a list into display order in place before it is handed in.
 */
package com.baidu.hi.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.kx.util.UtilPinyin;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 分享——多会话弹窗中的群成员列表
 */

public class ShareMultiGroupDetailAdapter extends RecyclerView.Adapter {

    private List<GroupMember> items;

    public ShareMultiGroupDetailAdapter(List<GroupMember> items) {
        this.items = items;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMemberHolder(parent, viewType);
    }

    @NonNull
    public MemberViewHolder createMemberHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with no parent view, and every row uses the same layout.
        View rootView = View.inflate(parent.getContext(), R.layout.share_multi_dialog_group_header_item, null);
        return new MemberViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((MemberViewHolder) holder, position);
    }

    public void bindItem(@NonNull MemberViewHolder holder, int position) {
        GroupMember member = items.get(position);
        // Rows with a null member or a non-positive group or user id are not bound; the recycled
        // holder's name and avatar are cleared.
        if (member == null || member.groupId <= 0 || member.friendId <= 0) {
            holder.nameView.setText(null);
            holder.headView.setImageResource(R.drawable.default_headicon_online);
            return;
        }

        // The subtitle is shown as the name, and the same value is used as the pinyin sort key in
        // sortMembers.
        holder.nameView.setText(member.getSubtitle());
        loadMemberAvatar(holder.headView, member);
    }

    private void loadMemberAvatar(ImageView avatarView, GroupMember member) {
        if (avatarView == null || member == null) {
            return;
        }

        long imid = member.friendId;
        // The friend's title is used as the avatar URL source, or null when the member has no
        // friends entry.
        String url = member.friends != null ? member.friends.getTitle() : null;
        //自己的头像以当前用户信息为准
        if (AccountUtil.getInstance().getImid() == imid) {
            url = AccountUtil.getInstance().getNowUser().head;
        }
        // Passes the member's id along with the URL and the online placeholder.
        ImageLoader2.getInstance().loadImage(url, R.drawable.default_headicon_online, avatarView, imid, true, "ShareMultiGroupDetailAdapter");
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return items == null ? 0 : items.size();
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView headView;

        MemberViewHolder(View rootView) {
            super(rootView);
            nameView = (TextView) rootView.findViewById(R.id.dialog_data_nickname);//名字
            headView = (ImageView) rootView.findViewById(R.id.dialog_data_head_img);//头像
        }
    }

    /**
     * Replaces the list by reference and rebinds every row.
     */
    public synchronized void setItems(List<GroupMember> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Sorts the given list in place. Any exception thrown while sorting is logged and not passed
     * to the caller.
     */
    public static void sortMembers(List<GroupMember> items) {
        try {
            Collections.sort(items, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareMembers((GroupMember) object1, (GroupMember) object2);
                }

                // sortOrder大的在前；相同时status小于4的在前；再按名字拼音排序
                public int compareMembers(GroupMember m1, GroupMember m2) {
                    // Negating the comparison puts the larger sortOrder first. For sortOrder 5
                    // against 2, compare gives a positive result, negation makes it negative, and
                    // 5 sorts first.
                    int result = CommonUtils.compare(m1.sortOrder, m2.sortOrder);
                    if (result != 0) {
                        return -result;
                    }
                    // The status rule applies only when both members have a friends entry.
                    // Otherwise the comparison falls through to the name.
                    if (m1.friends != null && m2.friends != null) {
                        if (m1.friends.status < 4 && m2.friends.status >= 4) {
                            return -1;
                        }
                        if (m1.friends.status >= 4 && m2.friends.status < 4) {
                            return 1;
                        }
                    }
                    // The final tie-break compares the pinyin strings of the two subtitles.
                    return UtilPinyin.getPinyin(m1.getSubtitle()).compareTo(UtilPinyin.getPinyin(m2.getSubtitle()));
                }
            });
        } catch (Exception e) {
            LogUtil.e("ShareMultiGroupDetailAdapter", "groupMemberSort Exception", e);
        }
    }
}
