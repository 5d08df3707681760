/*
 * Shows the members of a group as list rows, each with a name, a signature, a status icon, a
 * dimmed or full head image that opens a profile page when tapped, and a role header. The adapter
 * keeps its own copy of the members, which setGroupMembers fills and getView reads by position.
 * The role header appears only on the first row of a run of equal memberType. Callers therefore
 * sort the list with the static sortGroupMembers, which groups members by memberType, before
 * handing it in. The status icon is chosen in stages: blocked contact, the signed-in user or
 * another member, then an override when the app is offline.
 */
package com.baidu.hi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupMemberListAdapter extends BaseAdapter {

    /**
     * The adapter's own copy of the members; setGroupMembers refills it, and getCount, getItem and
     * getView read it by position.
     */
    private final List<GroupMember> groupMembers = new ArrayList<GroupMember>();
    final Context context;
    Activity activity;

    /**
     * Copies the given list through setGroupMembers, so a null list gives an empty adapter;
     * activity is set only when the context is an Activity.
     */
    public GroupMemberListAdapter(Context context,
                                  List<GroupMember> groupMembers,
                                  ImageCallback imageCallback) {
        setGroupMembers(groupMembers);
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public int getCount() {
        return groupMembers.size();
    }

    @Override
    public Object getItem(int position) {
        return groupMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder caches the row's subviews in the view tag, so findViewById runs once per
        // inflated row and recycled rows reuse the cached views.
        GroupMemberViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context,
                                       R.layout.group_member_list_item, null);
            holder = new GroupMemberViewHolder();
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.friend_check_box);
            holder.headImage = (ImageView) convertView
                    .findViewById(R.id.friend_head);
            holder.friendName = (TextView) convertView
                    .findViewById(R.id.friend_display_name);
            holder.statusImage = (ImageView) convertView.findViewById(R.id.friend_status);
            holder.signatureText = (TextView) convertView
                    .findViewById(R.id.friend_signature);
            holder.memberTypeText = (TextView) convertView.findViewById(R.id.member_type);
            holder.memberTypeContainer = convertView.findViewById(R.id.member_type_container);
            holder.deleteBox = (ImageView) convertView
                    .findViewById(R.id.group_member_delete_box);
            convertView.setTag(holder);
        } else {
            holder = (GroupMemberViewHolder) convertView.getTag();
        }

        GroupMember groupMember = groupMembers.get(position);
        // Only members with a positive groupId and imid are bound; otherwise the inflated or
        // recycled view is returned as it is.
        if (groupMember != null
            && groupMember.groupId > 0
            && groupMember.imid > 0) {
            final long uid = groupMember.imid;
            final long groupId = groupMember.groupId;
            Friend friend = groupMember.friends;
            if (holder.checkBox != null) {
                holder.checkBox.setVisibility(View.GONE);
            }
            holder.friendName.setText(groupMember.getDisplayName());

            String signature;
            // A member without friend data shows an empty signature; for the signed-in user it is
            // replaced further down with the account's own signature.
            if (friend == null) {
                signature = "";
            } else {
                signature = friend.signature;
            }
            holder.signatureText.setText(signature);
            // 5 is used when there is no friend data
            int status = 5;

            if (friend != null) {
                status = friend.status;
            }
            // Stores status and uid on the head view; the click listener attached in bindHeadImage
            // reads the uid back from tag_imageview_id at click time, so a recycled row opens the
            // member it was bound to last.
            holder.headImage.setTag(R.id.tag_second, status);
            holder.headImage.setTag(R.id.tag_imageview_id, uid);

            bindHeadImage(holder.headImage, groupMember);

            // Unknown contacts get the block icon and skip every status-based icon below.
            boolean blockContact = ContactLogic.isUnknownFriend(uid);
            int friendType = -1;

            if (friend != null) {
                friendType = friend.friendType;
            }

            holder.statusImage.setVisibility(View.VISIBLE);
            if (blockContact) {
                ImageLoader2.getInstance().loadDefaultPlaceholder(
                    R.drawable.iv_status_block,
                    holder.statusImage);
            } else {
                // For the signed-in user the icon comes from the account's own userStatus rather
                // than friend data; an icon id of -1 or 0 falls back to the offline icon.
                if (AccountUtil.getInstance().getImid() == uid) {
                    int statusId = ContactManager.getSelfStatusIcon(AccountUtil.getInstance().getNowUser().userStatus);
                    if (statusId == -1 || statusId == 0) {
                        ImageLoader2.getInstance().loadDefaultPlaceholder(
                            R.drawable.iv_status_offline,
                            holder.statusImage);
                    } else {
                        ImageLoader2.getInstance().loadDefaultPlaceholder(statusId, holder.statusImage);
                    }
                    holder.signatureText.setText(AccountUtil.getInstance().getNowUser().signature);
                } else {
                    // Example: friend status 1 with friendType 2 first loads getStatusIcon(1), or
                    // offline if that is -1 or 0, and then the online icon below replaces it.
                    int statusId = ContactManager.getStatusIcon(status);
                    if (statusId == -1 || statusId == 0) {
                        ImageLoader2.getInstance().loadDefaultPlaceholder(
                            R.drawable.iv_status_offline,
                            holder.statusImage);
                    } else {
                        ImageLoader2.getInstance().loadDefaultPlaceholder(statusId, holder.statusImage);
                    }
                    // This load runs after the one above, so its icon is the one left showing:
                    // phone for friendType 4 with status 1, online for friendType 2 with status 1,
                    // otherwise getStatusIcon(status) again when it is a valid icon id.
                    if (friendType == 4 && status == 1) {
                        ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_phone, holder.statusImage);
                    } else if (friendType == 2 && status == 1) {
                        ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_online, holder.statusImage);
                    } else if (statusId != -1 && statusId != 0) {
                        ImageLoader2.getInstance().loadDefaultPlaceholder(statusId, holder.statusImage);
                    }
                }
            }

            // When the app is offline this overrides whatever was chosen above: blocked contacts
            // keep the block icon and all others get the offline icon.
            if (HiApplication.getAppStatus2() == HiApplication.AppStatus.OFFLINE) {
                if (blockContact) {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(
                        R.drawable.iv_status_block,
                        holder.statusImage);
                } else {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(
                        R.drawable.iv_status_offline,
                        holder.statusImage);
                }
            }

            // Example: memberTypes 2, 1, 1, 0 show headers at positions 0, 1 and 3; a memberType
            // of -1 never shows one.
            if (groupMember.memberType != -1) {
                int roleType = groupMember.memberType;
                boolean isFirst = position == 0 || roleType != groupMembers.get(position - 1).memberType;
                if (isFirst) {
                    holder.memberTypeContainer.setVisibility(View.VISIBLE);
                    setMemberTypeText(roleType, holder.memberTypeText);
                } else {
                    holder.memberTypeContainer.setVisibility(View.GONE);
                }
            } else {
                holder.memberTypeContainer.setVisibility(View.GONE);
            }
            // The delete box is hidden on every bound row, as is the check box when the layout has
            // one.
            holder.deleteBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Maps roleType 2 to the owner label, 1 to the admin label and any other non-negative value to
     * the member label; a null view or a negative roleType returns without touching the text.
     */
    private void setMemberTypeText(int roleType, TextView mMemberTypeText) {
        if (mMemberTypeText == null || roleType < 0) {
            return;
        }

        switch (roleType) {
            case 2:
                mMemberTypeText.setText(context.getResources().getString(R.string.group_owner));
                break;

            case 1:
                mMemberTypeText.setText(context.getResources().getString(R.string.group_admin));
                break;

            default:
                mMemberTypeText.setText(context.getResources().getString(R.string.group_member));
                break;
        }
    }

    /**
     * Picks the head image name, sets the dim level, starts the image load and attaches the click
     * listener that opens a profile page; returns at once if either argument is null.
     */
    private void bindHeadImage(final ImageView headImage, final GroupMember groupMember) {
        if (headImage == null || groupMember == null) {
            return;
        }
        final long uid = groupMember.imid;
        String headName = null;
        if (groupMember.friends != null) {
            headName = groupMember.friends.getHeadName();
        }
        // The signed-in user's own head replaces any head name taken from friend data.
        if (AccountUtil.getInstance().getImid() == uid) {
            headName = AccountUtil.getInstance().getNowUser().head;
        }
        int status = 5;

        if (groupMember.friends != null) {
            status = groupMember.friends.status;
        }
        // Full opacity only when status is not 4, 5 or 6 and the app is not offline; otherwise 65.
        // Example: a member without friend data counts as status 5 and is drawn at 65.
        if (status != 5
            && status != 6
            && status != 4
            && HiApplication.getAppStatus2() != HiApplication.AppStatus.OFFLINE) {
            headImage.setAlpha(255);
        } else {
            headImage.setAlpha(65);
        }
        // headName stays null when there is no friend data and the member is not the signed-in
        // user; the default head drawable is passed along with it.
        ImageLoader2.getInstance().loadImage(
            headName,
            R.drawable.default_headicon_online,
            headImage,
            uid,
            true,
            "GroupMemberListAdapter");
        headImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the uid from the view tag instead of the captured one, so it follows what
                // getView last stored on this view.
                long imid = (long) v.getTag(R.id.tag_imageview_id);
                // The signed-in user opens SelfData with info_type 0, anyone else opens FriendData
                // with info_type 1; both pass the uid as im_id and start from the adapter's
                // context.
                if (imid == AccountUtil.getInstance().getImid()) {
                    Intent intent = new Intent(HiApplication.context, SelfData.class);
                    intent.putExtra("info_type", 0);
                    intent.putExtra("im_id", imid);
                    context.startActivity(intent);
                } else {
                    // 点好友头像 进入好友个人资料页面
                    Intent intent = new Intent(HiApplication.context, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", imid);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Replaces the internal list's contents with the given elements; null just clears it. It does
     * not call notifyDataSetChanged, so a caller changing data on a live adapter must call it.
     */
    public void setGroupMembers(List<GroupMember> groupMembers) {
        this.groupMembers.clear();
        if (groupMembers != null) {
            this.groupMembers.addAll(groupMembers);
        }
    }

    /**
     * Returns the internal list itself, not a copy, so changing it changes what the adapter shows.
     */
    public List<GroupMember> getGroupMembers() {
        return groupMembers;
    }

    /**
     * Sorts in place: by memberType in the reverse of CommonUtils.compare order, then status
     * below 4 before 4 and above, a member without friend data counting as status 5, then by pinyin of the display
     * name, an empty pinyin sorting as "". Any exception, including one from a null list, is
     * logged and not rethrown.
     */
    public static void sortGroupMembers(List<GroupMember> sortGroupMembers) {
        try {
            Collections.sort(sortGroupMembers, new Comparator<GroupMember>() {
                @Override
                public int compare(GroupMember arg0, GroupMember arg1) {
                    int compare = CommonUtils.compare(arg0.memberType, arg1.memberType);
                    if (compare != 0) {
                        return -compare;
                    }

                    // Example: a member with status 3 sorts before one with no friend data, which
                    // counts as 5; two members both below 4, or both at 4 and above, fall through
                    // to the name order.
                    int status0 = arg0.friends != null ? arg0.friends.status : 5;
                    int status1 = arg1.friends != null ? arg1.friends.status : 5;
                    if (status0 < 4 && status1 >= 4) {
                        return -1;
                    } else if (status0 >= 4 && status1 < 4) {
                        return 1;
                    }
                    String str1 = "";
                    String str2 = "";
                    if (!UtilPinyin.getPinyin(arg0.getDisplayName()).isEmpty()) {
                        str1 = UtilPinyin.getPinyin(arg0.getDisplayName());
                    }
                    if (!UtilPinyin.getPinyin(arg1.getDisplayName()).isEmpty()) {
                        str2 = UtilPinyin.getPinyin(arg1.getDisplayName());
                    }
                    return str1.compareTo(str2);
                }
            });
        } catch (Exception e) {
            LogUtil.e("GroupMemberListAdapter", "groupMemberSort Exception", e);
        }
    }

    /**
     * Per-row cache of subviews, stored in the row's tag by getView.
     */
    static final class GroupMemberViewHolder {

        CheckBox checkBox;

        ImageView headImage;

        ImageView statusImage;

        TextView friendName;

        TextView signatureText;

        TextView memberTypeText;

        ImageView deleteBox;

        View memberTypeContainer;
    }

}
