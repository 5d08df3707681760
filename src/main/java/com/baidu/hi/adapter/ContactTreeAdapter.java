/*
 * Drives an expandable company contact tree. Departments are the groups, sorted by order and then
 * display name, and lists of FriendSelect entries are the children, with both lists matched by
 * index. It also serves as the pinned-header adapter of a PinnedExpandableListView, redrawing the
 * header through getGroupView. In checkbox mode each child's box shows disabled, checked or
 * unchecked from the forbidden, excluded and selected id lists, and that state is written back
 * into the FriendSelect entry. Each notifyDataSetChanged redraws at once and then, after 100 ms on
 * a thread pool, sorts a copy of the groups so followed people come first. It applies that order
 * on the main thread only if no newer refresh came and the same group list is still in use.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.FriendSelect;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.PinnedExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * 企业服务器通讯录界面
 */
public class ContactTreeAdapter extends BaseExpandableListAdapter
        implements PinnedExpandableListView.PinnedHeaderAdapter {

    final Context mContext;
    /**
     * Sorted in place by setDepartments. A group position is an index into this list.
     */
    private List<DepartmentEntity> departments = new ArrayList<>();
    /**
     * Index-aligned with departments. A null inner list is treated as an empty group by
     * getChildrenCount.
     */
    private List<List<FriendSelect>> friendGroups = new ArrayList<>(); // group member list
    private String directStaffLabel = "";

    private final PinnedExpandableListView listView;

    private final LayoutInflater mInflater;

    /**
     * Department id to member count. A positive entry here takes precedence over the department's
     * own getCountEmp when a group row shows its count.
     */
    private final LongSparseArray<Integer> departmentCounts = new LongSparseArray<>();

    private Drawable expandedIndicator;
    private Drawable collapsedIndicator;
    private Drawable disabledCheckDrawable;
    private Drawable checkedDrawable;
    private Drawable uncheckedDrawable;
    /**
     * Only read when a child row is bound, so changing it takes effect on the next redraw.
     */
    private boolean isChecked = false;//checkbox可见状态
    /**
     * Ids of currently selected people, held by reference, so changes the caller makes show on the
     * next bind.
     */
    private List<Long> mAllFriendSelectList = new ArrayList();
    /**
     * Append-only lists. Duplicates are kept, and nothing here clears them.
     */
    private final List<Long> forbiddenIds = new ArrayList<>();
    private final List<Long> excludedIds = new ArrayList<>();
    /**
     * The pending delayed sort from the latest notifyDataSetChanged. It is cancelled when a newer
     * call arrives.
     */
    private ScheduledFuture refreshTask;
    /**
     * Incremented on every notifyDataSetChanged; a sorted copy is applied only if no newer call came.
     */
    private int refreshGeneration;
    public ContactTreeAdapter(Context context, PinnedExpandableListView list) {
        this.mContext = context;
        this.listView = list;
        mInflater = LayoutInflater.from(context);
        initDrawables();
    }

    public void setChecked(boolean isChecked) {//设置checkbox的显示状态
        this.isChecked = isChecked;
    }

    /**
     * Sorts the caller's list in place with DepartmentComparator and keeps a reference to it.
     */
    public void setDepartments(List<DepartmentEntity> departments) {
        this.departments = departments;
        Collections.sort(departments, new DepartmentComparator());
    }

    public void setFriendGroups(List<List<FriendSelect>> friendGroups) {
        this.friendGroups = friendGroups;
    }

    public void setAllFriendSelectList(List<Long> mAllFriendSelectList) {
        this.mAllFriendSelectList = mAllFriendSelectList;
    }

    /**
     * Null or empty arrays are ignored. Otherwise each id is boxed and appended.
     */
    public void addForbiddenIds(long[] ids) {
        if (ids != null && ids.length > 0) {
            List<Long> idList = new ArrayList<>();
            for (long id : ids) {
                idList.add(id);
            }
            forbiddenIds.addAll(idList);
        }
    }

    public void addExcludedIds(long[] ids) {
        if (ids != null && ids.length > 0) {
            List<Long> idList = new ArrayList<>();
            for (long id : ids) {
                idList.add(id);
            }
            excludedIds.addAll(idList);
        }
    }

    /**
     * Copies the entries, so later changes to the argument do not affect this adapter. keyAt walks
     * keys in ascending order, so append always adds at the end.
     */
    public void setDepartmentCounts(LongSparseArray<Integer> departmentCounts) {
        this.departmentCounts.clear();
        for (int i = 0; i < departmentCounts.size(); i++) {
            this.departmentCounts.append(departmentCounts.keyAt(i), departmentCounts.valueAt(i));
        }
    }

    //预先把所有的Drawable缓存起来，毕竟经常被刷新，省得重复获取
    private void initDrawables() {

        // Loaded once through the application context instead of on every bind.
        directStaffLabel = HiApplication.context.getResources().
                getString(R.string.corp_directly_staff);
        expandedIndicator = HiApplication.context.getResources().
                getDrawable(R.drawable.list_indicator_expanded);
        collapsedIndicator = HiApplication.context.getResources().
                getDrawable(R.drawable.list_indicator_normal);
        disabledCheckDrawable = HiApplication.context.getResources().
                getDrawable(R.drawable.chk_contacts_select_disabled);
        checkedDrawable = HiApplication.context.getResources().
                getDrawable(R.drawable.chk_contacts_select_checked);
        uncheckedDrawable = HiApplication.context.getResources().
                getDrawable(R.drawable.chk_contacts_select_unchecked);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupCount() {
        return departments.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any negative or out-of-range position, or a null group, counts as 0 children.
        return groupPosition >= 0 && groupPosition < friendGroups.size() && null != friendGroups.get(groupPosition)
                ? friendGroups.get(groupPosition).size() : 0;
    }

    public DepartmentEntity getDepartment(int groupPosition) {
        // A position past the end returns null, and getGroupView then hands back convertView
        // unchanged.
        return departments.size() > 0 && groupPosition < departments.size() ? departments.get(groupPosition) : null;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getDepartment(groupPosition);
    }

    public Friend getFriend(int groupPosition, int childPosition) {
        // Returns the Friend wrapped by the FriendSelect at that spot. It returns null when there
        // are no groups, the group is missing or null, or the entry is null.
        return friendGroups.size() > 0 && groupPosition < friendGroups.size() && null != friendGroups.get(groupPosition)
                && friendGroups.get(groupPosition).get(childPosition) != null ? friendGroups.get(groupPosition).get(childPosition).getFriends() : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getFriend(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, matching hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TeamViewHolder teamHolder = null;
        DeptViewHolder deptHolder = null;

        DepartmentEntity dep = getDepartment(groupPosition);
        if (null != dep) {
            // 0: 直属员工分组, 1: 部门, 2: 空白占位
            int viewType = dep.getViewType();

            // A fresh view is built for view type 0 (direct staff), 1 (department) or 2 (blank
            // FrameLayout placeholder).
            if (null == convertView) {
                if (viewType == 0) {
                    convertView = mInflater.inflate(R.layout.direct_staff_item, parent, false);
                    teamHolder = new TeamViewHolder();
                    teamHolder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator);
                    teamHolder.nameView = (TextView) convertView.findViewById(R.id.team_name);
                    teamHolder.countView = (TextView) convertView.findViewById(R.id.team_online_and_total_number);
                    convertView.setTag(teamHolder);
                } else if (viewType == 1) {
                    convertView = mInflater.inflate(R.layout.dept_item, parent, false);
                    deptHolder = new DeptViewHolder();
                    deptHolder.nameView = (TextView) convertView.findViewById(R.id.dept_name);
                    deptHolder.countView = (TextView) convertView.findViewById(R.id.dept_total_number);
                    convertView.setTag(deptHolder);
                } else if (viewType == 2) {
                    convertView = new FrameLayout(mContext);
                    convertView.setTag(null);
                }
            } else {
                // A recycled view is kept only when its tag is the holder class for this type.
                // Otherwise the layout is inflated again. Type 2 always gets a new FrameLayout
                // with a null tag.
                if (viewType == 0) {
                    Object holder = convertView.getTag();
                    if (holder instanceof TeamViewHolder) {
                        teamHolder = (TeamViewHolder) holder;
                    } else {
                        convertView = mInflater.inflate(R.layout.direct_staff_item, parent, false);
                        teamHolder = new TeamViewHolder();
                        teamHolder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator);
                        teamHolder.nameView = (TextView) convertView.findViewById(R.id.team_name);
                        teamHolder.countView = (TextView) convertView.findViewById(R.id.team_online_and_total_number);
                        convertView.setTag(teamHolder);
                    }
                } else if (viewType == 1) {
                    Object holder = convertView.getTag();
                    if (holder instanceof DeptViewHolder) {
                        deptHolder = (DeptViewHolder) holder;
                    } else {
                        convertView = mInflater.inflate(R.layout.dept_item, parent, false);
                        deptHolder = new DeptViewHolder();
                        deptHolder.nameView = (TextView) convertView.findViewById(R.id.dept_name);
                        deptHolder.countView = (TextView) convertView.findViewById(R.id.dept_total_number);
                        convertView.setTag(deptHolder);
                    }
                } else if (viewType == 2) {
                    convertView = new FrameLayout(mContext);
                    convertView.setTag(null);
                }
            }

            if (viewType == 0) {
                teamHolder.indicatorView.setImageDrawable(isExpanded ? expandedIndicator : collapsedIndicator);
                // The type 0 row always shows the direct-staff string, whatever the department's
                // name.
                teamHolder.nameView.setText(HiApplication.getInstance().getString(R.string.corp_directly_staff));
                // The count is the map entry if it is present and above 0, then getCountEmp if
                // that is above 0, otherwise 0. For example, a map value of 0 with getCountEmp 12
                // shows "12".
                if (null != departmentCounts.get(dep.getDepartmentId()) && departmentCounts.get(dep.getDepartmentId()) > 0) {
                    teamHolder.countView.setText("" + String.valueOf(departmentCounts.get(dep.getDepartmentId())));
                } else if (dep.getCountEmp() > 0) {
                    teamHolder.countView.setText("" + dep.getCountEmp());
                } else {
                    teamHolder.countView.setText("" + 0);
                }
            } else if (viewType == 1) {
                // A null or empty department name falls back to the same direct-staff label.
                String name = (null == dep.getDepartmentName() || dep.getDepartmentName().length() == 0 ?
                        directStaffLabel : dep.getDepartmentName());
                deptHolder.nameView.setText(name);
                if (null != departmentCounts.get(dep.getDepartmentId()) && departmentCounts.get(dep.getDepartmentId()) > 0) {
                    deptHolder.countView.setText("" + String.valueOf(departmentCounts.get(dep.getDepartmentId())));
                } else if (dep.getCountEmp() > 0) {
                    deptHolder.countView.setText("" + dep.getCountEmp());
                } else {
                    deptHolder.countView.setText("" + 0);
                }
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        FriendViewHolder holder = null;
        final Friend friend = getFriend(groupPosition, childPosition);
        // With no friend at this position, convertView is returned as given. A recycled child view
        // is assumed to carry a FriendViewHolder tag.
        if (friend != null) {
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.contact_tree_list_item, parent, false);
                holder = new FriendViewHolder();
                holder.checkBox = (TextView) convertView.findViewById(R.id.friend_check_box);
                holder.headView = (ImageView) convertView.findViewById(R.id.friend_head);
                holder.friendName = (TextView) convertView.findViewById(R.id.friend_display_name);
                convertView.setTag(holder);
            } else {
                holder = (FriendViewHolder) convertView.getTag();
            }

            bindChildView(friend, holder, groupPosition, childPosition);
        }
        return convertView;
    }

    private void bindChildView(Friend friend, FriendViewHolder holder, int groupPosition, int childPosition) {
        if (friend == null || holder == null) {
            return;
        }
        String friendDisplayName = friend.getDisplayName();
        final long imuserId = friend.imId;
        // Checkbox order: forbidden, then excluded, then selected, then unchecked. Forbidden and
        // excluded entries are set unselectable, and their selected flag is left alone. Other
        // entries get their selected flag from mAllFriendSelectList. Nothing here sets selectable
        // back to true.
        if (isChecked) {//当前区分不同的checkbox是否选中
            holder.checkBox.setVisibility(View.VISIBLE);
            if (forbiddenIds.size() > 0 && forbiddenIds.contains(friend.getImid())) {
                holder.checkBox.setBackgroundDrawable(disabledCheckDrawable);
                friendGroups.get(groupPosition).get(childPosition).setSelectable(false);
            } else if (excludedIds.size() > 0 && excludedIds.contains(friend.getImid())) {
                holder.checkBox.setBackgroundDrawable(disabledCheckDrawable);
                friendGroups.get(groupPosition).get(childPosition).setSelectable(false);
            } else if (mAllFriendSelectList.contains(friend.getImid())) {
                holder.checkBox.setBackgroundDrawable(checkedDrawable);
                friendGroups.get(groupPosition).get(childPosition).setSelected(true);
            } else {
                holder.checkBox.setBackgroundDrawable(uncheckedDrawable);
                friendGroups.get(groupPosition).get(childPosition).setSelected(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // A missing name is looked up in ContactManager. If the person is not cached, a fetch is
        // requested and the row shows no name for now.
        if (friendDisplayName == null) {
            Friend finfo = ContactManager.getInstance().getFriend(imuserId);
            if (finfo != null) {
                friendDisplayName = finfo.getDisplayName();
            } else {
                ContactLogic.getInstance().requestFirstFriendById(imuserId);
            }
        }

        holder.friendName.setText(friendDisplayName);
        if (FollowLogic.getInstance().isFollowingPerson(imuserId)) {
            // Followed people get the follow star on the right with 9 dp padding. Everyone else
            // has all compound drawables cleared, so recycled rows lose an old star.
            holder.friendName.setCompoundDrawablePadding(CommonUtils.dpToPx(9.0F));
            holder.friendName.setCompoundDrawables(null, null,
                    FollowLogic.getInstance().getFollowStarDrawable(mContext), null);
        } else {
            holder.friendName.setCompoundDrawables(null, null,
                    null, null);
        }
        loadHeadImage(holder.headView, friend.imId, friend.headMd5,
                friend.status);
        // A zero info timestamp triggers another friend info request on every bind until the
        // timestamp is set.
        if (friend.getInfoTimestamp() == 0L) {
            ContactLogic.getInstance().requestSecondFriendById(imuserId);
        }
    }

    @Override
    public int getHeaderState(boolean isExpanded, int groupPosition, int childPosition) {
        // Returns 2 when childPosition equals the group's child count, 0 for a collapsed group's
        // own row (childPosition -1), and 1 otherwise. For a group with 3 children, childPosition
        // 3 gives 2.
        int size = getChildrenCount(groupPosition);
        if (childPosition == size) {
            return 2;
        } else if (childPosition == -1 && !isExpanded) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void configureHeader(boolean isExpanded, View header, int groupPosition, int childPosition, int alpha) {
        // Rebinds the pinned header through the normal group binding, passing the header as
        // convertView with no parent.
        getGroupView(groupPosition, isExpanded, header, null);
    }


    static final class FriendViewHolder {
        TextView checkBox;
        ImageView headView;
        TextView friendName;
    }

    static final class DeptViewHolder {
        TextView nameView;
        TextView countView;
    }

    static final class TeamViewHolder {
        TextView nameView;
        TextView countView;
        ImageView indicatorView;
    }

    /**
     * Raw Comparator, so every element sorted with it must be a DepartmentEntity or null.
     */
    class DepartmentComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDepartments((DepartmentEntity) lhs, (DepartmentEntity) rhs);
        }

        /**
         * Null departments sort first, then lower getOrder values. Ties go to display name, with
         * null names first and then String.compareTo. For example, order 1 sorts before order 2
         * whatever the names.
         */
        public int compareDepartments(DepartmentEntity lhs, DepartmentEntity rhs) {
            if (lhs == null && rhs != null) {
                return -1;
            }

            if (lhs != null && rhs == null) {
                return 1;
            }

            if (null == lhs) {
                return 0;
            }

            if (lhs.getOrder() < rhs.getOrder()) {
                return -1;
            }

            if (lhs.getOrder() > rhs.getOrder()) {
                return 1;
            }

            if (lhs.getDisplayName() == null && rhs.getDisplayName() != null) {
                return -1;
            }

            if (lhs.getDisplayName() != null && rhs.getDisplayName() == null) {
                return 1;
            }

            if (lhs.getDisplayName() == null && rhs.getDisplayName() == null) {
                return 0;
            }
            return lhs.getDisplayName().compareTo(rhs.getDisplayName());
        }
    }


    /**
     * selectedPosition is compared with the list's visible flat positions. The child view is found
     * at offset +1 from the first visible one, and selectedPosition is also used as the child
     * index in group 0. Only a FriendViewHolder row is updated, using that entry's selected flag.
     */
    public void refreshCheckBox(int selectedPosition) {
        final int firstVisiblePosition = listView.getFirstVisiblePosition();
        final int lastVisiblePosition = listView.getLastVisiblePosition();
        //当前位置可见
        if (selectedPosition >= firstVisiblePosition
                && selectedPosition <= lastVisiblePosition) {
            //self点击数据，点击之后更新checkBox
            View view = listView.getChildAt(selectedPosition - firstVisiblePosition + 1);

            Object obect = view.getTag();
            //选中的视图类型是FriendViewHolder，更新视图控件
            if (obect instanceof FriendViewHolder) {
                final FriendViewHolder tag = (FriendViewHolder) view.getTag();

                if (tag != null) {
                    if (friendGroups.get(0).get(selectedPosition).isSelected()) {
                        tag.checkBox.setBackgroundResource(R.drawable.chk_contacts_select_checked);
                    } else {
                        tag.checkBox.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
                    }
                }
            }
        }

    }

    /**
     * Status, a per-person tag string and the imid are stored on the ImageView before loading,
     * with the default head resource as the fallback image.
     */
    private void loadHeadImage(ImageView headImage, final long imId, String url, int status) {
        headImage.setTag(R.id.tag_second, status);
        headImage.setTag(R.id.tag_imageview_tag, "ContactTreeAdapter" + imId);
        headImage.setTag(R.id.tag_imageview_id, imId);

        ImageLoader2.getInstance().loadImage(url,
                ContactManager.getDefaultHeadResId(HiApplication.context), headImage, imId, true, "ContactTreeAdapter");
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping your own avatar opens SelfData with info_type 0. Any other avatar opens
                // FriendData with info_type 1 and its im_id.
                if (imId == AccountUtil.getInstance().getImid()) {//如果点击的是自己
                    Intent self = new Intent(mContext, SelfData.class);
                    self.putExtra("info_type", 0);
                    mContext.startActivity(self);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", imId);
                    mContext.startActivity(intent);
                }
            }
        });
    }


    @Override
    public void notifyDataSetChanged() {
        // The list redraws right away with the current order. The sorted order follows later.
        super.notifyDataSetChanged();
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        // The generation and the list reference are captured so the main-thread step can tell
        // whether this refresh is still the newest.
        final int generation = ++refreshGeneration;
        final List<List<FriendSelect>> groups = friendGroups;
        // The background thread sorts a copy, so the live lists the UI reads are never rearranged
        // while it draws.
        final List<List<FriendSelect>> sorted = copyFriendGroups(groups);
        refreshTask = ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
            @Override
            public void run() {
                // 执行数据处理
                sortGroups(sorted);
                // 处理完再刷新，确保不出现同时处理数据及刷新
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // With two calls in quick succession, the first task sees generation 1
                        // against refreshGeneration 2 and skips applying. Replacing friendGroups
                        // through setFriendGroups also skips it.
                        if (generation == refreshGeneration && groups == friendGroups) {
                            applySortedGroups(groups, sorted);
                        }
                        // The redraw happens even when the sorted order is skipped.
                        ContactTreeAdapter.this.notifyDataSetChangedOnUi();
                    }
                });
            }
        }, 100L);

    }

    /**
     * Calls the base notify directly, so this redraw does not schedule another sort. Going through
     * the override would reschedule sorts without end.
     */
    void notifyDataSetChangedOnUi() {
        super.notifyDataSetChanged();

    }

    /**
     * Shallow copy: the inner lists are new, the FriendSelect objects are shared, and null groups
     * stay null.
     */
    private static List<List<FriendSelect>> copyFriendGroups(List<List<FriendSelect>> groups) {
        List<List<FriendSelect>> copy = new ArrayList<>();
        if (groups != null) {
            for (List<FriendSelect> group : groups) {
                copy.add(group == null ? null : new ArrayList<FriendSelect>(group));
            }
        }
        return copy;
    }

    /**
     * Writes the sorted order element by element into the existing inner lists, so anything
     * holding those lists sees the new order. A group whose size changed since the copy is left as
     * it is, for example one that grew from 5 to 6.
     */
    private static void applySortedGroups(List<List<FriendSelect>> groups, List<List<FriendSelect>> sorted) {
        for (int i = 0; groups != null && i < groups.size() && i < sorted.size(); i++) {
            List<FriendSelect> group = groups.get(i);
            List<FriendSelect> sortedGroup = sorted.get(i);
            if (group != null && sortedGroup != null && group.size() == sortedGroup.size()) {
                for (int j = 0; j < group.size(); j++) {
                    group.set(j, sortedGroup.get(j));
                }
            }
        }
    }

    /**
     * 对每个分组内的好友排序，已关注的排在前面。
     */

    @WorkerThread
    void sortFriendGroups() {
        // Sorts the live lists on the calling thread.
        sortGroups(friendGroups);
    }

    @WorkerThread
    private static void sortGroups(List<List<FriendSelect>> groups) {
        if (groups == null || groups.isEmpty()) {
            return;
        }

        for (int i = 0; i < groups.size(); i++) {
            List<FriendSelect> contactIds = groups.get(i);
            if (contactIds == null) {
                continue;
            }
            // Collections.sort is stable, so people keep their current relative order within the
            // followed and not-followed sets. Null entries or entries without a Friend compare as
            // equal.
            Collections.sort(contactIds, new Comparator<FriendSelect>() {
                @Override
                public int compare(FriendSelect o1, FriendSelect o2) {
                    if (o1 == null || o2 == null || o1.getFriends() == null || o2.getFriends() == null) {
                        return 0;
                    }
                    boolean is1 = FollowLogic.getInstance().isFollowingPerson(o1.getFriends().imId);
                    boolean is2 = FollowLogic.getInstance().isFollowingPerson(o2.getFriends().imId);
                    if (is1 != is2) {
                        return is1 ? -1 : 1;
                    }
                    return 0;
                }
            });
        }
    }

}
