/*
 * Backs a pinned-header expandable list in which each group row is a department with an
 * online/total count and each child row is an employee with avatar, name, signature and status
 * icon. Group rows come from departments and children from employeeGroups at the same index, so
 * the two lists must stay aligned. getChildView fills gaps by looking up missing names in
 * ContactManager and asking ContactLogic to fetch friends it lacks or that were never updated. The
 * pinned header is drawn by running getGroupView on the header view, and getHeaderState tells the
 * list how to place it.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.EmployeeGroup;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.OnlineCount;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.widget.PinnedExpandableListView;

import java.util.List;

public class DepartmentAndEmployeeListAdapter extends BaseExpandableListAdapter implements
        PinnedExpandableListView.PinnedHeaderAdapter {
    Context mContext;
    /**
     * Parallel to employeeGroups: index i of each describes the same department.
     */
    List<DepartmentEntity> departments;
    List<EmployeeGroup> employeeGroups;
    private LayoutInflater mInflater;
    /**
     * Indicator and status drawables reused by the bind methods across all rows.
     */
    private Drawable expandedIndicator;
    private Drawable collapsedIndicator;
    private Drawable offlineFriendIcon;
    private Drawable phoneStatusIcon;
    private Drawable moodStatusIcon;
    private Drawable defaultStatusIcon;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getEmployee(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getDepartment(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return departments.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A negative position, a null group or a null employee list all count as zero children. A
        // position past the end still throws from List.get.
        if (groupPosition >= 0) {
            EmployeeGroup employeeGroup = employeeGroups.get(groupPosition);
            if (employeeGroup != null) {
                if (employeeGroup.employees != null) {
                    return employeeGroup.employees.size();
                }
            }
        }
        return 0;
    }

    public DepartmentEntity getDepartment(int groupPosition) {
        // Returns null for a negative position, which getGroupView treats as nothing to bind.
        if (groupPosition >= 0) {
            return departments.get(groupPosition);
        }
        return null;
    }

    public Friend getEmployee(int groupPosition, int childPosition) {
        // Returns null for a negative group or a group without an employee list. childPosition is
        // not range-checked.
        if (groupPosition >= 0) {
            EmployeeGroup employeeGroup = employeeGroups.get(groupPosition);
            if (employeeGroup != null && employeeGroup.employees != null) {
                return employeeGroup.employees.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    static final class GroupViewHolder {
        TextView teamNameView;
        TextView onlineCountView;
        ImageView indicatorView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupViewHolder groupHolder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.team_item, parent, false);
            groupHolder = new GroupViewHolder();
            groupHolder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator);
            groupHolder.teamNameView = (TextView) convertView.findViewById(R.id.team_name);
            groupHolder.onlineCountView = (TextView)
                    convertView.findViewById(R.id.team_online_and_total_number);
            convertView.setTag(groupHolder);
        } else {
            // The view may arrive from configureHeader carrying another tag, so the holder is
            // rebuilt below whenever the tag is not a GroupViewHolder.
            Object tag = convertView.getTag();
            if (tag instanceof GroupViewHolder) {
                groupHolder = (GroupViewHolder) tag;
            }
        }

        if (groupHolder == null) {
            groupHolder = new GroupViewHolder();
            groupHolder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator);
            groupHolder.teamNameView = (TextView) convertView.findViewById(R.id.team_name);
            groupHolder.onlineCountView = (TextView)
                    convertView.findViewById(R.id.team_online_and_total_number);
            convertView.setTag(groupHolder);
        }

        DepartmentEntity department = getDepartment(groupPosition);
        if (null != department) {
            groupHolder.indicatorView.setImageDrawable(isExpanded ? expandedIndicator : collapsedIndicator);
            // Falls back to a fixed "my colleagues" label when the department name is null or
            // empty.
            String name = "我的同事";
            if (null != department.getDepartmentName() && 0 != department.getDepartmentName().length()) {
                name = department.getDepartmentName();
            }
            groupHolder.teamNameView.setText(name);
            // Counts come from EmployeeLogic's cache, keyed by department id. When no entry
            // exists, the row shows 0 online out of the department's total count.
            OnlineCount departmentCount = EmployeeLogic.getInstance().employeeCache.get(department.getDepartmentId());
            if (null == departmentCount) {
                departmentCount = new OnlineCount();
                departmentCount.setOnlineCount(0);
                departmentCount.setTotalCount(department.getAllCount());
            }
            // While the app is offline the online figure is forced to 0, so a cached 12/40 shows
            // as 0/40.
            int onlineCount = HiApplication.getAppStatus2() == HiApplication.AppStatus.OFFLINE ? 0
                    : departmentCount.getOnlineCount();
            String onlineAndTotal = String.format(mContext.getString(R.string.friend_online_and_total),
                    onlineCount, departmentCount.getTotalCount());
            groupHolder.onlineCountView.setText(onlineAndTotal);
        }
        return convertView;
    }

    static final class ChildViewHolder {
        ImageView headView;
        TextView friendName;
        ImageView statusView;
        TextView signatureView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChildViewHolder childHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.friend_list_item, parent, false);
            childHolder = new ChildViewHolder();
            childHolder.headView = (ImageView) convertView.findViewById(R.id.friend_head);
            childHolder.friendName = (TextView) convertView.findViewById(R.id.friend_display_name);
            childHolder.statusView = (ImageView) convertView.findViewById(R.id.friend_status);
            childHolder.signatureView = (TextView) convertView.findViewById(R.id.friend_signature);
            convertView.setTag(childHolder);
        } else {
            // Assumes any recycled child view carries a ChildViewHolder tag.
            childHolder = (ChildViewHolder) convertView.getTag();
        }

        Friend friend = getEmployee(groupPosition, childPosition);
        if (friend != null && childHolder != null) {
            String displayName = friend.getShowName();
            long friendId = friend.imId;
            // With no shown name, falls back to ContactManager's copy. If that is missing too, a
            // fetch is requested and this bind sets a null name.
            if (displayName == null) {
                Friend cruFriend = ContactManager.getInstance().getFriendById(friendId);
                if (null != cruFriend) {
                    displayName = cruFriend.getShowName();
                } else {
                    ContactLogic.getInstance().requestFirstFriendById(friendId);
                }
            }
            childHolder.friendName.setText(displayName);
            childHolder.signatureView.setText(friend.signature);
            loadHeadImage(childHolder.headView, friend.imId, friend.headMd5,
                    friend.status);

            int usingType = friend.usingType;
            int friendShipVal = friend.status;
            // A zero last-update time triggers a second-stage fetch. This happens on every bind
            // until the time becomes non-zero.
            if (friend.getLastUpdateTime() == 0L) {
                ContactLogic.getInstance().requestSecondFriendById(friendId);
            }

            boolean isUnknownFriend = ContactLogic.isUnknownFriend(friendId);

            childHolder.statusView.setVisibility(View.VISIBLE);
            // Icon priority: an unknown friend gets the offline icon first. Otherwise usingType 0,
            // 1 or 2 with status 1 shows the phone icon, usingType 4 with status 1 the mood icon,
            // and anything else the icon mapped from the friend's status.
            if (isUnknownFriend) {
                childHolder.statusView.setImageDrawable(
                        offlineFriendIcon);
            } else if ((usingType == 1 || usingType == 0) && friendShipVal == 1) {
                childHolder.statusView.setImageDrawable(
                        phoneStatusIcon);
            } else if (usingType == 4 && friendShipVal == 1) {
                childHolder.statusView
                        .setImageDrawable(moodStatusIcon);
            } else if (usingType == 2 && friendShipVal == 1) {
                childHolder.statusView.setImageDrawable(phoneStatusIcon);
            } else {
                // A status with no mapped icon (id 0) falls back to the default icon. Otherwise
                // the drawable is set and then also handed to the image loader as a placeholder.
                int statusIconId = ContactManager.getStatusIconId(friend.getStatus());
                if (statusIconId != 0) {
                    Drawable icon = ContactManager.getStatusDrawable(mContext, statusIconId);
                    childHolder.statusView.setImageDrawable(icon);
                } else {
                    childHolder.statusView
                            .setImageDrawable(defaultStatusIcon);
                }
                if (statusIconId != 0) {
                    ImageLoader2.getInstance().loadDefaultPlaceholder(statusIconId, childHolder.statusView);
                } else {
                    childHolder.statusView
                            .setImageDrawable(defaultStatusIcon);
                }
            }

            // Offline mode overrides everything above: unknown friends keep the offline icon and
            // everyone else gets the default one.
            if (HiApplication.getAppStatus2() == HiApplication.AppStatus.OFFLINE) {
                if (isUnknownFriend) {
                    childHolder.statusView
                            .setImageDrawable(offlineFriendIcon);
                } else {
                    childHolder.statusView
                            .setImageDrawable(defaultStatusIcon);
                }
            }
        }

        return convertView;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * With 3 children, childPosition 3 yields 2, and childPosition -1 in a collapsed group yields
     * 0. Every other case yields 1; PinnedExpandableListView consumes the value.
     */
    @Override
    public int getHeaderState(boolean isExpanded, int groupPosition, int childPosition) {
        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount) {
            return 2;
        } else if (childPosition == -1 && !isExpanded) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void configureHeader(boolean isExpanded, View header, int groupPosition, int childPosition,
                                int alpha) {
        // Rebinds the pinned header through getGroupView with a null parent, so nothing new is
        // inflated for a non-null header. The alpha argument is not used here.
        getGroupView(groupPosition, isExpanded, header, null);
    }

    /**
     * Tags the view with status, a loader key and the id, dims it for statuses 4, 5 or 6 or when
     * offline, loads the avatar and makes it open the employee's profile.
     */
    private void loadHeadImage(ImageView headIconView, final long imId,
                               String md5, int friendship) {
        headIconView.setTag(R.id.tag_second, friendship);
        headIconView.setTag(R.id.tag_imageview_tag, "DepartmentAndEmployeeListAdapter" + imId);
        headIconView.setTag(R.id.tag_imageview_id, imId);
        // setAlpha takes 0 to 255 here, so 65 is about a quarter of full opacity.
        if (friendship == 5 || friendship == 6 || friendship == 4
                || HiApplication.getAppStatus2() == HiApplication.AppStatus.OFFLINE) {
            headIconView.setAlpha(65);
        } else {
            headIconView.setAlpha(255);
        }

        ImageLoader2.getInstance()
                .loadImage(md5, ContactManager.getDefaultHeadResId(mContext), headIconView, imId, true, "DepartmentAndEmployeeListAdapter");
        // A new listener is attached on every bind, capturing this row's imId so a recycled view
        // opens the right profile.
        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra("im_id", imId);
                mContext.startActivity(intent);
            }
        });
    }
}
