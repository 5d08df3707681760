/*
 * Backs an expandable contact list whose groups are friend teams, optionally led by a synthetic
 * followed-persons group with team id -1010. A ListUpdateHelper subclass calls the listener built
 * in createDataListener. loadListData assembles TeamData from FollowLogic and ContactLogic,
 * updateListData publishes it, and notifyDataChanged refreshes the view. Publishing replaces three
 * parallel structures indexed by group position: groups, listData and the SelectableContact index
 * in list. It also rebuilds friendMap. In select mode each child row shows a check box whose state
 * lives in the SelectableContact, not in the view. syncSelection uses this to copy one contact's
 * selection to every row of the same contact.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.OnFinishCallback;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.entity.TeamData;
import com.baidu.hi.entity.TeamInfo;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ListUpdateHelper;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.widget.PinnedExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人列表 Adapter
 */
public class TeamAndFriendListAdapter extends BaseExpandableListAdapter
        implements PinnedExpandableListView.PinnedHeaderAdapter {

    private static final String TAG = "TeamAndFriendListAdapter";

    /**
     * Used for inflating rows, reading strings and starting the friend details activity.
     */
    final Context mContext;
    private final LayoutInflater mInflater;

    /**
     * Holds the TeamInfo of each entry in listData at the same index; rebuilt together with
     * listData in updateListData.
     */
    List<TeamInfo> groups = new ArrayList<>();
    /**
     * Indexed by group position, then child position, holding one SelectableContact per member of
     * the matching listData entry.
     */
    SparseArray<List<SelectableContact>> list;
    List<TeamData> listData = new ArrayList<>();// 分组列表

    // 选人聊天和创建群中的所需字段
    SelectParameters selectParameters;
    /**
     * Controls check box visibility in getChildView and blocks the head image click from opening
     * friend details.
     */
    boolean selectMode = false; // 选人模式，显示复选框
    /**
     * Read only in bindHeadImage; rows bound while false get no click listener.
     */
    private boolean clickEnabled = true; // 是否可点击头像打开个人信息

    // 联系人数据获取task
    private final ContactListTask task;
    com.baidu.hi.ui.DataSetChangeListener adapterNotifier;

    /**
     * Created once by createDataListener and handed to the update task.
     */
    private UpdateListDataListener<TeamData> listener;

    private Drawable expandedIndicator;
    private Drawable normalIndicator;
    private Drawable blockIcon;
    private Drawable onlineIcon;
    private Drawable phoneIcon;
    private Drawable offlineIcon;

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public TeamAndFriendListAdapter(Context context) {
        // Passing null leaves selectParameters unset, so the follow group keeps every followed
        // friend.
        this(context, null);
    }

    /**
     * selectParams: 创建群或发起单聊时，数据过滤条件
     */
    public TeamAndFriendListAdapter(Context context, SelectParameters selectParams) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        selectParameters = selectParams;
        // createDataListener runs before the task exists, so the helper receives a listener that
        // is already built.
        task = new ContactListTask(createDataListener());
        // The icons are loaded once here and shared by all rows.
        loadIndicatorDrawables(context);
    }

    /**
     * @param mHostActivity
     *            finish 回调
     */
    public void setHostActivity(OnFinishCallback mHostActivity) {
        // Called from updateListData each time new data is published.
        this.hostActivity = mHostActivity;
    }

    private OnFinishCallback hostActivity;

    public void setSelectMode(boolean isSelectMode) {
        this.selectMode = isSelectMode;
    }

    /**
     * 加载各种小图标
     */
    private void loadIndicatorDrawables(Context context) {
        expandedIndicator = context.getResources().getDrawable(R.drawable.list_indicator_expanded);
        normalIndicator = context.getResources().getDrawable(R.drawable.list_indicator_normal);
        blockIcon = context.getResources().getDrawable(R.drawable.iv_status_block);
        onlineIcon = context.getResources().getDrawable(R.drawable.iv_status_online);
        phoneIcon = context.getResources().getDrawable(R.drawable.iv_status_phone);
        offlineIcon = context.getResources().getDrawable(R.drawable.iv_status_offline);
    }

    /**
     * 设置通知更新类
     * 
     * @param adapterNotifier
     */
    public void setAdapterNotifier(com.baidu.hi.ui.DataSetChangeListener adapterNotifier) {
        this.adapterNotifier = adapterNotifier;
    }

    /**
     * 创建通讯录数据的加载与更新监听
     */
    private UpdateListDataListener<TeamData> createDataListener() {
        // Memoized so repeated calls return the same listener instance.
        if (listener == null) {
            listener = new UpdateListDataListener<TeamData>() {
                @Override
                public List<TeamData> loadListData(int stateId) {
                    LogUtil.i(TAG, "ContactOpt::getListDataFromDB");
                    List<TeamData> listData = new ArrayList<>();
                    // 从本地获取特别关注数据
                    // 查找出特别关注显示模块
                    if (!FollowLogic.getInstance().getFollowedPersonIds().isEmpty()) {
                        TeamData followData = new TeamData();
                        List<Friend> mFollowFriends = FollowLogic.getInstance().getFollowedPersons();
                        // 只保留符合选人条件的特别关注好友
                        if (selectParameters != null && selectParameters.isVipOnly()) {
                            List<Friend> friends = new ArrayList<Friend>();
                            for (int i = 0; i < mFollowFriends.size(); i++) {
                                Friend contact = mFollowFriends.get(i);
                                if (contact.isVip()) {
                                    friends.add(contact);
                                }
                            }
                            followData.members = friends;
                        } else {
                            followData.members = mFollowFriends;
                        }
                        // Counts online members after filtering, so the header's online figure
                        // matches the members shown.
                        int memberCount = 0;
                        for (Friend friend : followData.members) {
                            if (friend != null && friend.isOnline()) {
                                memberCount++;
                            }
                        }
                        TeamInfo teamInfo = new TeamInfo();
                        // -1010 marks this synthetic group; getGroupView checks it to attach the
                        // follow star icon.
                        teamInfo.teamId = -1010L;
                        teamInfo.teamName = mContext.getString(R.string.follow_title);
                        teamInfo.displayName = teamInfo.teamName;
                        teamInfo.memberCount = memberCount;
                        teamInfo.totalCount = followData.members.size();
                        followData.teamInfo = teamInfo;
                        // getGroupView reads counts from these shared ContactLogic maps, so the
                        // follow group's counts must be registered under its id there.
                        ContactLogic.getInstance().groupOnlineCounts.put(teamInfo.teamId, teamInfo.memberCount);
                        ContactLogic.getInstance().groupTotalCounts.put(teamInfo.teamId, teamInfo.totalCount);
                        listData.add(followData);
                    }

                    // 组装用户分组和好友数据
                    listData.addAll(ContactLogic.getInstance().getGroupedContacts(selectParameters));
                    return listData;
                }

                @Override
                public boolean isListDataEmpty() {
                    // Either structure being null or empty counts as empty, since groups and
                    // listData are always replaced together.
                    boolean isEmpty = groups == null || groups.size() == 0 || (listData == null)
                            || listData.size() == 0;
                    LogUtil.i(TAG, "ContactOpt::isListDataEmpty" + " " + isEmpty);
                    return isEmpty;
                }

                @Override
                public synchronized void updateListData(List<TeamData> data) {
                    // Builds groups from each TeamData's teamInfo in order, keeping it
                    // index-aligned with listData.
                    List<TeamInfo> infoList = new ArrayList<>();
                    for (TeamData d : data) {
                        infoList.add(d.teamInfo);
                    }
                    groups = infoList;
                    listData = data;
                    // The index and friendMap are rebuilt from scratch, so selection states from
                    // earlier data are discarded.
                    list = buildFriendIndex(data);

                    // The host's finish callback runs after every publish, not only the first.
                    if (hostActivity != null) {
                        hostActivity.finish();
                    }
                    LogUtil.i(TAG, "ContactOpt::setListDataToAdapter");
                }

                @Override
                public void notifyDataChanged() {
                    if (adapterNotifier != null) {
                        // The external notifier gets 1 and the current group count before the
                        // adapter's own observers are told.
                        adapterNotifier.notifyAdapterDataSetChanged(1, groups.size());
                    }
                    notifyDataSetChanged();
                    LogUtil.i(TAG, "ContactOpt::notifyAdapterDataSetChanged");
                }
            };
        }
        return listener;
    }

    /**
     * Scans every key, because the same person gets one contact per group they appear in. A friend
     * who is both followed and in a team yields two contacts.
     */
    public List<SelectableContact> getFriendsByImid(long imid) {
        List<SelectableContact> contacts = new ArrayList<SelectableContact>();
        for (ChildKey key : friendMap.keySet()) {
            if (key.imid == imid) {
                contacts.add(friendMap.get(key));
            }
        }
        return contacts;
    }

    /**
     * Keyed by person id and group id; filled only by buildFriendIndex, so it is null until the
     * first publish.
     */
    private Map<ChildKey, SelectableContact> friendMap;

    public SelectableContact getFriend(int groupPosition, int childPosition) {
        // Reads from the index, so it returns the selectable wrapper and not the Friend.
        return list.get(groupPosition).get(childPosition);
    }

    /*
     * 同步选人列表中相同联系人的选择状态
     */
    public void syncSelection(SelectableContact friend) {
        // Walks every group, so all copies of the same contact take the new selection state.
        for (int pos = 0; pos < list.size(); ++pos) {
            for (SelectableContact contact : list.get(pos)) {
                if (ObjectUtils.equals(friend.getKey(), contact.getKey())) {
                    contact.setSelected(friend.isSelected());
                    // The view was recorded by setItemView during getChildView; rows never bound
                    // have no view and only their state changes.
                    View view = contact.getView();
                    if (view != null) {
                        FriendViewHolder holder = (FriendViewHolder)view.getTag();
                        if (friend.isSelected()) {
                            holder.checkBox.setChecked(true);
                        } else {
                            holder.checkBox.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * 初始化加载数据
     */
    public void initTaskData() {
        LogUtil.d(TAG, "ContactOpt::initTaskListData");
        if (task != null) {
            // Asks the helper to load right away instead of waiting for a scheduled update.
            task.requestImmediateUpdate();
        }
    }

    /**
     * 更新数据
     */
    public void updateTaskData() {
        LogUtil.d(TAG, "ContactOpt::updateTaskListData");
        if (task != null) {
            task.requestUpdate();
        }
    }

    /**
     * 设置列表是否处于滚动（忙碌）状态
     */
    public void setBusy(boolean isBusy) {
        LogUtil.d(TAG, "ContactOpt::setIsBusy: " + isBusy);
        if (task != null) {
            // Passes the scrolling flag on to the helper.
            task.setScrolling(isBusy);
        }
    }

    /**
     * 用于更新联系人列表数据
     * 
     */
    private static class ContactListTask extends ListUpdateHelper<TeamData> {

        ContactListTask(UpdateListDataListener<TeamData> adapter) {
            super(adapter);
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Negative positions yield zero children instead of an index error.
        if (groupPosition >= 0) {
            TeamData t = listData.get(groupPosition);
            if (t == null || t.members == null) {
                return 0;
            } else {
                return t.members.size();
            }
        }

        return 0;

    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupData(groupPosition);
    }

    public TeamInfo getGroupData(int groupPosition) {
        if (groupPosition >= 0) {
            return groups.get(groupPosition);
        }
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildData(groupPosition, childPosition);
    }

    public Friend getChildData(int groupPosition, int childPosition) {
        if (groupPosition >= 0) {
            TeamData t = listData.get(groupPosition);
            if (t == null || t.members == null) {
                return null;
            } else {
                return t.members.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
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

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        GroupViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.team_item, parent, false);
            holder = new GroupViewHolder();
            holder.indicatorImage = (ImageView)view.findViewById(R.id.indicator);
            holder.teamNameText = (TextView)view.findViewById(R.id.team_name);
            holder.onlineCountText = (TextView)view.findViewById(R.id.team_online_and_total_number);
            view.setTag(holder);
        } else {
            Object tag = view.getTag();
            // A view given back without a GroupViewHolder tag still gets one below, so it is never
            // bound with a null holder.
            if (tag instanceof GroupViewHolder) {
                holder = (GroupViewHolder)tag;
            }
        }
        if (holder == null) {
            holder = new GroupViewHolder();
            holder.indicatorImage = (ImageView)view.findViewById(R.id.indicator);
            holder.teamNameText = (TextView)view.findViewById(R.id.team_name);
            holder.onlineCountText = (TextView)view.findViewById(R.id.team_online_and_total_number);
            view.setTag(holder);
        }
        TeamInfo groupData = getGroupData(groupPosition);
        if (groupData != null) {
            holder.indicatorImage.setImageDrawable(isExpanded ? expandedIndicator : normalIndicator);
            long teamId = groupData.teamId;
            // Team id 0 is shown with the default team name string instead of its stored name.
            if (teamId == 0L) {
                String s = mContext.getResources().getString(R.string.default_team_name);
                holder.teamNameText.setText(s);
            } else {
                holder.teamNameText.setText(groupData.teamName);
            }
            // 特别关注分组
            if (teamId == -1010L) {
                Drawable followIcon = FollowLogic.getInstance().getFollowStarDrawable(view.getContext());
                holder.teamNameText.setCompoundDrawables(null, null, followIcon, null);
            } else {
                // Drawables are cleared for other groups so a recycled header does not keep the
                // star.
                holder.teamNameText.setCompoundDrawables(null, null, null, null);
            }
            // Missing entries in the shared count maps are read as 0.
            int onlienCount = ContactLogic.getInstance().groupOnlineCounts.get(teamId) == null ? 0
                    : ContactLogic.getInstance().groupOnlineCounts.get(teamId);
            int totalCount = ContactLogic.getInstance().groupTotalCounts.get(teamId) == null ? 0
                    : ContactLogic.getInstance().groupTotalCounts.get(teamId);
            // While the app is offline every group shows zero online. For example, 3 online out of
            // 10 is formatted as 0 and 10.
            if (HiApplication.AppStatus.OFFLINE == HiApplication.getAppStatus2()) {
                onlienCount = 0;
            }
            String numberFormat = String.format(mContext.getString(R.string.friend_online_and_total), onlienCount,
                    totalCount);
            holder.onlineCountText.setText(numberFormat);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = convertView;
        FriendViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.friend_list_item, parent, false);
            holder = new FriendViewHolder();
            holder.checkBox = (CheckBox)view.findViewById(R.id.friend_check_box);
            // Visibility is set again on every bind below; this only covers the freshly inflated
            // view.
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            holder.headImage = (ImageView)view.findViewById(R.id.friend_head);
            holder.friendName = (TextView)view.findViewById(R.id.friend_display_name);
            holder.statusImage = (ImageView)view.findViewById(R.id.friend_status);
            holder.signatureText = (TextView)view.findViewById(R.id.friend_signature);
            view.setTag(holder);
        } else {
            holder = (FriendViewHolder)view.getTag();
        }
        Friend childData = getChildData(groupPosition, childPosition);
        if (childData != null && holder != null) {
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The checked state comes from the SelectableContact at the same position, not
                // from the recycled view.
                if (isChildSelected(groupPosition, childPosition)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            holder.friendName.setText(childData.getSubtitle());
            holder.signatureText.setText(childData.signature);
            bindHeadImage(holder.headImage, childData.imId, childData.headIcon, childData.status);
            boolean isUnknowFriend = ContactLogic.isUnknownFriend(childData.imId);

            // 状态图标始终显示
            holder.statusImage.setVisibility(View.VISIBLE);
            // Unknown friends always get the block icon first; the client type checks run only for
            // status 1. Any other status uses ContactManager's icon when it has an id for it, and
            // the offline icon otherwise.
            if (isUnknowFriend) {
                holder.statusImage.setImageDrawable(blockIcon);
            } else if ((childData.getClientType() == 1 || childData.getClientType() == 0) && childData.status == 1) {
                holder.statusImage.setImageDrawable(onlineIcon);
            } else if (childData.getClientType() == 4 && childData.status == 1) {
                holder.statusImage.setImageDrawable(phoneIcon);
            } else if (childData.getClientType() == 2 && childData.status == 1) {
                holder.statusImage.setImageDrawable(onlineIcon);
            } else if (ContactManager.getStatusIconId(childData.status) != 0) {
                holder.statusImage.setImageDrawable(ContactManager.getStatusIcon(mContext, childData.status));
            } else {
                holder.statusImage.setImageDrawable(offlineIcon);
            }
            // 若处于离线状态，显示全为离线
            if (HiApplication.AppStatus.OFFLINE == HiApplication.getAppStatus2()) {
                if (isUnknowFriend) {
                    holder.statusImage.setImageDrawable(blockIcon);
                } else {
                    holder.statusImage.setImageDrawable(offlineIcon);
                }
            }
        }
        // Records this view on the SelectableContact so syncSelection can update its check box
        // later.
        setItemView(groupPosition, childPosition, view);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getHeaderState(boolean isGroupExpanded, int groupPosition, int childPosition) {
        // Returns 2 when childPosition equals the child count, 0 for a collapsed group's header
        // position -1, and 1 otherwise.
        int count = getChildrenCount(groupPosition);
        if (childPosition == count) {
            return 2;
        } else if (childPosition == -1 && !isGroupExpanded) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void configureHeader(boolean isGroupExpanded, View header, int groupPosition, int childPosition,
            int alpha) {
        // Reuses the group row binding on the pinned header view with a null parent.
        getGroupView(groupPosition, isGroupExpanded, header, null);
    }

    /**
     * 绑定好友头像和事件
     * 
     * @param imageView
     * @param imId
     */
    private void bindHeadImage(ImageView imageView, final long imId, String headImageMsgId, int statusValue) {
        // Both tags are set before the image load so the loader can compare them with the row the
        // view now shows.
        imageView.setTag(R.id.tag_second, statusValue);
        // 用于在图片加载后验证该View是否已被移用到别的位置
        imageView.setTag(R.id.tag_imageview_id, imId);

        // 给不是在线的人头像加在线灰色蒙版
        if ((statusValue == 5 || statusValue == 6 || statusValue == 4)
                || HiApplication.AppStatus.OFFLINE == HiApplication.getAppStatus2()) {
            imageView.setAlpha(65);
        } else {
            imageView.setAlpha(255);
        }
        ImageLoader2.getInstance().loadImageWithDrawable(headImageMsgId, ContactManager.getDefaultHeadIcon(mContext),
                imageView, imId, true, TAG);
        // The listener is attached only while clicks are enabled, and it also checks selectMode
        // when clicked, so select mode never opens details.
        if (clickEnabled) {
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!selectMode) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, FriendData.class);
                        // FriendData is started with info type 1 and the friend's id.
                        intent.putExtra("info_type", 1);
                        intent.putExtra("im_id", imId);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * 构建索引
     * 
     * @param teams
     *            分组数据
     * @return 按分组位置索引的可选联系人
     */
    SparseArray<List<SelectableContact>> buildFriendIndex(List<TeamData> teams) {
        SparseArray<List<SelectableContact>> result = new SparseArray<>();
        friendMap = new HashMap<>();
        int i = 0;
        // Group i of the result matches position i of teams, and member order is kept so child
        // positions line up with listData.
        for (; i < teams.size(); ++i) {
            List<SelectableContact> contacts = new ArrayList<>();
            TeamData data = teams.get(i);
            for (Friend f : data.members) {
                long imid = f.getImid();
                String heading = f.headIcon;
                // Each member gets a fresh wrapper, so a person in two groups has two
                // independently selectable contacts.
                SelectableContact contact = new SelectableContact(imid, 1, heading);
                contacts.add(contact);
                // The key pairs the person with the group id.
                friendMap.put(new ChildKey(imid, data.teamInfo.teamId), contact);
            }
            result.put(i, contacts);
        }
        return result;
    }

    private void setItemView(int groupPosition, int childPosition, View v) {
        // Requires buildFriendIndex to have run for the current data; getChildView calls this for
        // every bound row.
        list.get(groupPosition).get(childPosition).setView(v);
    }

    private boolean isChildSelected(int groupPosition, int childPosition) {
        return list.get(groupPosition).get(childPosition).isSelected();
    }

    /**
     * 停止 Task
     */
    public void stopTask() {
        if (task != null) {
            // Cancels the helper's timer so no more scheduled updates run.
            task.cancelTimer();
        }
    }

    static final class FriendViewHolder {

        /**
         * 头像
         */
        ImageView headImage;

        /**
         * name
         */
        TextView friendName;

        /**
         * checkBox
         */
        CheckBox checkBox;

        /**
         * statusImage
         */
        ImageView statusImage;

        /**
         * 签名
         */
        TextView signatureText;
    }

    static final class GroupViewHolder {

        /**
         * 名称
         */
        TextView teamNameText;

        /**
         * 上下箭头
         */
        ImageView indicatorImage;

        TextView onlineCountText;
    }

    /**
     * Inner class with no equals or hashCode, so friendMap compares keys by identity and is only
     * iterated, never looked up by key.
     */
    class ChildKey {

        private long teamId;
        long imid;

        ChildKey(long imid, long teamId) {
            this.imid = imid;
            this.teamId = teamId;

        }
    }
}
