/*
 * Shows the members of one group as a sorted list and works in two modes, chosen by the launching
 * intent's action. In normal mode, tapping a member opens a chat, and long-pressing offers delete
 * or manager changes depending on both members' identityType. In selection mode, started through
 * selectGroupMembers, tapping a member asks to confirm transferring the group to them. Handler
 * messages, card fetches and bus events all funnel into refreshGroupMembers. That method waits 200
 * ms, reads the members from the database, sorts them, then hands them to the adapter and rebuilds
 * the title and navigation bar on the list view's thread.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupMemberListAdapter;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.eapp.event.GetAllEmployeeFinishEvent;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.api.GroupCardManager;
import com.baidu.hi.group.card.GroupCard;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.DelayedTask;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
* 作用: 显示群组成员Activity
*/
public class GroupMembers extends BaseActivity implements View.OnClickListener, GroupCardManager.GroupCardCallback, DataLoadListener {
    /**
     * 启动查找成员的action
     */
    private static final String ACTION_SELECT_MEMBER = "ACTION_SELECT_MEMBER";
    /**
     * Request code used when the navigation bar's forward button starts the contact picker to add
     * members to this group.
     */
    private static final int REQUEST_CODE_ADD_MEMBERS = 0x10;
    private static final String TAG = "GroupMember";
    /**
     * Id handed to DataLoader; loadData and loadFinish both switch on it to run and then apply the
     * manager-rights query.
     */
    private static final int QUERY_GROUP_MANAGER_AUTH = 100;
    Context context;
    /**
     * Stays false unless the intent action equals ACTION_SELECT_MEMBER; when true, the current
     * account is hidden from the list and taps pick a transfer target instead of opening a chat.
     */
    boolean isSelectMemberAction = false;

    LinearLayout mainPage;
    FrameLayout mainFrame;
    NaviBar naviBar;
    ListView groupMember;
    GroupMemberListAdapter membersAdapter;
    private ProgressDialog dialog;
    private TextView searchTv;

    //查询控制浮层
    SearchOverlay searchListView;
    // 记录当前群
    Group group = new Group();


    // 记录群成员信息
    List<GroupMember> groupMembersList;


    /**
     * Passed to the adapter so avatar responses come back here and are painted into the matching
     * row.
     */
    private final MemberHeadImageCallback memberHeadImage = new MemberHeadImageCallback();
    /**
     * Pending debounced reload; refreshGroupMembers cancels it before scheduling a new one, so
     * several triggers within 200 ms cause a single database read.
     */
    private DelayedTask lastRefreshTimer;
    /**
     * memberCount and memberOnline are the two numbers shown in the title as "(online/total)".
     */
    int memberCount = 0;
    int memberOnline = 0;
    /**
     * Imid of the member last long-pressed, read later by the options dialog listener; 0 means no
     * member is selected.
     */
    Long selectedMemberId = 0L;

    /**
     * Written by loadData and read by loadFinish to decide whether the add-member button is shown.
     */
    private boolean isGroupManager;

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * Enables or disables the forward button, which adds members in normal mode and cancels in
     * selection mode.
     */
    public void setNaviBarEnable(boolean enable) {
        naviBar.setForwardEnable(enable);
    }

    @Override
    public void loadData(int id) {
        switch (id) {
            case QUERY_GROUP_MANAGER_AUTH:
                isGroupManager = GroupMemberLogic.getInstance().isGroupMemberFlagged(group.gid, AccountUtil.getInstance().getImid());
                break;
        }
    }


    @Override
    public void loadFinish(int id) {
        // Managers get the add-member icon. Other members get INVISIBLE rather than GONE, so the
        // button keeps its space in the bar.
        switch (id) {
            case QUERY_GROUP_MANAGER_AUTH:
                if (isGroupManager) {
                    naviBar.setForwardImg(R.drawable.ic_group_add_member_selector);
                    naviBar.setForwardVisibility(View.VISIBLE);
                } else {
                    naviBar.setForwardVisibility(View.INVISIBLE);
                }
                break;
        }
    }


    /**
     * 创建
     *
     * @param savedInstanceState 键值对
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is assigned first so it is non-null wherever it is used later, such as the
        // ProgressDialog built in openDialog.
        context = this;
        super.onCreate(savedInstanceState);
        // Registration is needed for onGetAllEmployeeFinishEvent to be delivered; onDestroy undoes
        // it.
        HiApplication.getInstance().registerBus(this);
        // initParam may replace group with null when the group is not stored, hence the check.
        if (group != null) {
            GroupMemberLogic.getInstance().ensureGroupOwner(group.gid);
            // A true result means a member request is under way, so the progress dialog stays up
            // until the handler closes it on the failure or completion message; otherwise any
            // showing dialog is dismissed.
            if (GroupMemberLogic.getInstance().getGroupMember(group.gid, 0, group.memberTimestamp)) {
                openDialog();
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would stay attached to the window of a destroyed activity, so it
        // is dismissed before the superclass tears down.
        closeDialogAndAnimation();
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    /**
     * 初始化所有控件
     *
     * @param context this
     */
    @Override
    protected void initView(final Context context) {


        // Reads the "group_id" extra, the same key selectGroupMembers writes; initParam later
        // swaps this placeholder group for the stored one.
        group.gid = ActivityNavigator.getLongExtra(this, "group_id");


        // The action is compared only when it is non-blank; otherwise isSelectMemberAction keeps
        // its default false.
        if (getIntent() != null && StringUtil.isNotBlank(getIntent().getAction())) {
            isSelectMemberAction = getIntent().getAction().equals(ACTION_SELECT_MEMBER);
        }

        //返回控制条
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // the bar takes the status bar's place, which the search overlay slides away with it
        setCustomizeNaviBar(R.id.navibar_layout);

        //群组成员列表
        groupMember = (ListView) findViewById(R.id.groupMember_listView);

        //搜索框
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        // The real edit box is hidden and this text view takes its place; tapping it opens the
        // search overlay, wired in initListener.
        searchTv = (TextView) this.findViewById(R.id.search_tv);
        searchTv.setVisibility(View.VISIBLE);

        groupMember.setHeaderDividersEnabled(true);
        // The empty view covers the time before the first refresh as well as a group with no
        // listed members.
        groupMember.setEmptyView(findViewById(R.id.no_msg));
        //创建成员adapter
        membersAdapter = new GroupMemberListAdapter(context, null, this.memberHeadImage);
        groupMember.setAdapter(membersAdapter);
        groupMember.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Avatar loading pauses while the user drags or flings, so rows scrolling past are
                // not decoded. When scrolling stops, loading resumes and notifyDataSetChanged
                // rebinds the visible rows, so their skipped avatars are requested again.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                        ImageLoader2.getInstance().pause();
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                        ImageLoader2.getInstance().pause();
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        ImageLoader2.getInstance().resume();
                        membersAdapter.notifyDataSetChanged();
                    }
                    default:
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Selection mode uses a fixed title. Otherwise a pool task counts online members and builds
     * the name plus counts. For example, a name longer than 12 bytes is cut, gets "…", and with 3
     * of 10 members online ends in "(3/10)". The result is posted back to the bar, because the
     * task does not run on the UI thread.
     */
    void initTitle() {
        if (isSelectMemberAction) {
            naviBar.setTitle(getString(R.string.select_transfer_member));
        } else {
            if (group != null) {
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        // Before the first refresh the list is null, so memberCount keeps its
                        // earlier value.
                        if (groupMembersList != null) {
                            memberCount = groupMembersList.size();
                        }
                        memberOnline = GroupMemberDBUtil.getInstance().countOnlineMembers(group.gid);
                        String groupName = group.groupName;

                        // If truncation throws, the full group name is kept and the error is only
                        // logged.
                        try {
                            groupName = CommonUtils.truncateByBytes(group.groupName, 12, "");
                        } catch (Exception e) {
                            LogUtil.e(TAG, "", e);
                        }
                        final StringBuilder builder = new StringBuilder(groupName);
                        // A changed length is how truncation is detected, and only then is the
                        // ellipsis added.
                        if (groupName.length() != group.groupName.length()) {
                            builder.append("…");
                        }
                        builder.append(String.format(Locale.getDefault(), "(%1$d/%2$d)", memberOnline, memberCount));
                        naviBar.post(new Runnable() {
                            @Override
                            public void run() {
                                naviBar.setTitle(builder.toString());
                            }
                        });
                    }
                });

            } else {
                naviBar.setTitle(getResources().getString(R.string.group_member_title_hint));
            }
        }
    }

    /**
     * 初始化布局变量
     *
     * @param context this
     */
    @Override
    protected void initParam(final Context context) {
        // Replaces the placeholder group with the stored group for the gid. If it is missing, the
        // method returns before the bar listener and the first refresh are set up, so the list
        // stays empty.
        if (group == null) {
            return;
        }
        // A gid of 0 means no id arrived with the intent, and the placeholder is kept.
        if (group.gid != 0L) {
            LogUtil.i(TAG, "获取群成员::" + group.gid);
            group = GroupLogic.getInstance().getGroup(group.gid);
        }

        if (group == null) {
            return;
        }

        LogUtil.i(TAG, "group::" + group.toString());
        if (isSelectMemberAction) {
            naviBar.setTitle(getString(R.string.select_transfer_member));
        } else if (!StringUtil.isNull(group.groupName)) {
            initTitle();
        } else {
            naviBar.setTitle(getResources().getString(R.string.group_member_title_hint));
        }
        initNaviBarListener();
        refreshGroupMembers();
    }

    /**
     * Runs from initParam and again after every refresh, so in normal mode the manager-rights
     * query is reissued each time and the add button follows role changes. Each call replaces the
     * previous forward listener.
     */
    void initNaviBarListener() {
        if (isSelectMemberAction) {
            naviBar.setForwardVisibility(View.VISIBLE);
            naviBar.setForwardTitle(getString(R.string.cancel));
        } else {
            DataLoader.getInstance().loadWithCallback(this, QUERY_GROUP_MANAGER_AUTH, this);
        }
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectMemberAction) {
                    setGroupMemberSelectResult(0);
                } else {
                    ActivityNavigator.ContactsSelectBuilder builder = new ActivityNavigator.ContactsSelectBuilder(GroupMembers.this)
                            .setStartFrom("start_from_group_add_member").setImId(group.gid);
                    // Once members are loaded, their ids are passed as unselectable and their
                    // count as the selected number; before that, the picker opens without
                    // restrictions.
                    if (groupMembersList != null && groupMembersList.size() > 0) {
                        long[] friendIds = getGroupMembersId();
                        builder.setCannotSelectFriends(friendIds)
                                .setSelectMemberNum(friendIds.length);
                    }
                    builder.startForResult(REQUEST_CODE_ADD_MEMBERS);
                }
            }
        });

    }

    /**
     * Every path that reloads the list comes through here. The database read runs after a 200 ms
     * delay, and any earlier pending read is cancelled first.
     */
    void refreshGroupMembers() {
        if (lastRefreshTimer != null) {
            lastRefreshTimer.cancel();
        }
        lastRefreshTimer = new DelayedTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "GroupMembers::refreshGroupMembers");
                List<Long> hideFriends = new ArrayList<>();
                if (isSelectMemberAction) {
                    // In selection mode the current account is left out, so the owner cannot pick
                    // themselves as the transfer target.
                    hideFriends.add(AccountUtil.getInstance().getImid());
                }
                groupMembersList = GroupMemberDBUtil.getInstance().getGroupMembers(group.gid, hideFriends);
                LogUtil.d(TAG, "refreshGroupMembers size:" + groupMembersList.size());
                LogUtil.d(TAG, "refreshGroupMembers list:" + groupMembersList.toString());
                GroupMemberListAdapter.sortGroupMembers(groupMembersList);
                // Whatever thread DelayedTask uses, the adapter, bar and title are only touched
                // inside this posted runnable. The list is sorted before it is handed over.
                groupMember.post(new Runnable() {
                    @Override
                    public void run() {
                        membersAdapter.setGroupMembers(groupMembersList);
                        membersAdapter.notifyDataSetChanged();
                        initNaviBarListener();
                        initTitle();
                    }
                });
            }
        }, 200);
    }

    /**
     * Cards are fetched only when the group still exists in the store. onSuccess answers with a
     * refresh when any cards arrive.
     */
    void getGroupCards() {
        if (group != null) {
            Group realGroup = GroupLogic.getInstance().getGroup(group.gid);
            if (realGroup != null) {
                GroupCardManager.getInstance().fetchCards(group.gid, group.cardTimestamp, this);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.group_member_layout_main;
    }

    /**
     * 点击搜索时的相应方法
     */
    void onSearchGroupMemberClick() {
        // The layouts are looked up on the first search tap. Until then mainPage is null, and
        // onKeyDown leaves the back key to the default handling.
        mainPage = (LinearLayout) findViewById(R.id.groupMember_mainLayout);
        mainFrame = (FrameLayout) findViewById(R.id.groupMember_frame_layout);

        RelativeLayout view = (RelativeLayout) findViewById(R.id.search_box2);
        // The search box's top edge is the position from which the overlay slides in.
        float posY = view.getTop();

        // The overlay is built once and reused; later taps only show it again.
        if (searchListView == null) {
            searchListView = new SearchOverlay(this, mainFrame, mainPage, posY, new SearchOverlay.SearchEventListener() {
                @Override
                public void onQueryChanged(String query) {
                    // Every change to the query runs a member search limited to this group, also
                    // passing the selection-mode flag, and sends results to the overlay's own
                    // listener.
                    ContactLogic.getInstance().searchGroupMembers(query, group.gid, isSelectMemberAction, searchListView.getGlobalSearchListener(), false);
                }

                @Override
                public void onResultClick(AdapterView<?> l, View v, int position, long id) {
                    if (v == null) {
                        LogUtil.i("NullP", "View isNull");
                    } else {
                        View textG = v.findViewById(R.id.friend_head);
                        LogUtil.i("NullP", "View ?:" + textG);
                        // The member id is read from a tag on the avatar view. Taps on the current
                        // account are ignored, and otherwise behave like taps in the main list.
                        long curFid = (Long) textG.getTag(R.id.tag_imageview_id);
                        LogUtil.i("NullP", "USER ?:" + AccountUtil.getInstance().getNowUser());
                        if (curFid != AccountUtil.getInstance().getImid()) {
                            if (isSelectMemberAction) {
                                setGroupMemberSelectResult(curFid);
                            } else {
                                ActivityNavigator.startActivityWithLongExtra(context, Chat.class, "chatUserImid", curFid);
                            }
                        }
                    }
                }

                @Override
                public void onResultLongClick(AdapterView<?> l, View v, int position, long id) {
                }

                @Override
                public void showAmEndProcessor() {
                    searchTv.setVisibility(View.VISIBLE);
                }

                @Override
                public void hideAmEndProcessor() {
                    // the overlay's field takes the search line's place
                    searchTv.setVisibility(View.INVISIBLE);
                }
            });
        }

        searchListView.showWithHint(getString(R.string.group_member_search_hint));
        // 显示取消字样
        searchListView.setCancelVisible(true);

    }

    /**
     * The handler holds the activity only weakly, so queued messages do not keep a finished page
     * alive; messages arriving after collection are dropped.
     */
    private final MembersHandler groupMemberHandler = new MembersHandler(this);

    @Override
    protected Handler initHandler() {
        return groupMemberHandler;
    }

    private static class MembersHandler extends Handler {
        final WeakReference<GroupMembers> activityRef;

        MembersHandler(GroupMembers curAct) {
            this.activityRef = new WeakReference<>(curAct);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupMembers curAct = this.activityRef.get();
            if (curAct != null) {
                LogUtil.i(TAG, "msg.what:" + msg.what);
                // These three codes only trigger a debounced reload.
                switch (msg.what) {
                    case 4113:
                    case 4114:
                    case 66045: {
                        curAct.refreshGroupMembers();
                        break;
                    }

                    // Failure closes the progress dialog that onCreate or buttonRefresh opened and
                    // shows the failure toast.
                    case 4115: {
                        LogUtil.i(TAG, "data::GROUP_MEMBER_FAILED");
                        curAct.closeDialogAndAnimation();
                        CommonUtils.showToast(R.string.group_member_get_failed);
                        break;
                    }

                    case 4116: {
                        CommonUtils.showToast(R.string.group_member_get_refresh);
                        break;
                    }

                    case 99: {//群组被解散
                        if (curAct.group == null) {
                            break;
                        }
                        // The page finishes only when the id carried by the message equals this
                        // group's gid; dissolution of any other group only logs.
                        if (UIEvent.getInstance().getFriendId(msg) == curAct.group.gid) {
                            CommonUtils.showToast(R.string.chat_group_removed);
                            curAct.finish();
                        }
                        LogUtil.i(TAG, "msg.arg1::" + msg.arg1 + ":gid::" + curAct.group.gid);
                        break;
                    }

                    // Member data is reloaded, the dialog is closed, and only then are group cards
                    // fetched, whose success triggers another refresh.
                    case 4121: {
                        curAct.refreshGroupMembers();
                        curAct.closeDialogAndAnimation();
                        curAct.getGroupCards();
                        break;
                    }

                    case 66036: {// 设置管理员结果
                        // Only an Integer payload produces a toast: 200 shows success, 402 the
                        // limit message, 401 the no-permission message, and any other value the
                        // failure toast.
                        if (msg.obj instanceof Integer) {
                            int status = (int) msg.obj;
                            if (status == 200) {
                                CommonUtils.showToast(R.string.group_add_manager_success);
                            } else if (status == 402) {
                                CommonUtils.showToast(R.string.group_manage_reach_limit);
                            } else if (status == 401) {
                                CommonUtils.showToast(R.string.group_cancel_manager_no_permissions);
                            } else {
                                CommonUtils.showToast(R.string.group_add_manager_failure);
                            }
                        }
                        break;
                    }

                    case 66037: {// 取消管理员结果
                        // Same pattern as the add result, with no limit case: 200 success, 401 no
                        // permission, anything else failure.
                        if (msg.obj instanceof Integer) {
                            int status = (int) msg.obj;
                            if (status == 200) {
                                CommonUtils.showToast(R.string.group_cancel_manager_success);
                            } else if (status == 401) {
                                CommonUtils.showToast(R.string.group_cancel_manager_no_permissions);
                            } else {
                                CommonUtils.showToast(R.string.group_cancel_manager_failure);
                            }
                        }
                        break;
                    }
                    case 66039: {
                        CommonUtils.showToast(R.string.group_manager_operation_timeout);
                    }
                    default:
                        break;
                }

                // Runs after every message, including unknown codes, so the title counts follow
                // whatever changed.
                curAct.initTitle();
            }
        }
    }

    /**
     * 注册相应事件的监听器
     *
     * @param context this
     */
    @Override
    protected void initListener(final Context context) {
        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchGroupMemberClick();
            }
        });

        groupMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // Rows without a view, or without the avatar view holding the id tag, are ignored.
                // So is the current account's own row when a user is logged in.
                if (v == null) {
                    LogUtil.i("NullP", "View isNull");
                    return;
                }
                View textG = v.findViewById(R.id.friend_head);
                LogUtil.i("NullP", "View ?:" + textG);
                if (textG == null) {
                    return;
                }
                long curFid = (Long) textG.getTag(R.id.tag_imageview_id);
                LogUtil.i("NullP", "USER ?:" + AccountUtil.getInstance().getNowUser());
                if (AccountUtil.getInstance().getNowUser() != null && curFid == AccountUtil.getInstance().getImid()) {
                    return;
                }
                if (isSelectMemberAction) {
                    setGroupMemberSelectResult(curFid);
                } else {
                    // Every Chat still open in the shared activities list is finished first, so
                    // the new chat does not stack on top of an older one.
                    for (Activity temp : GroupMembers.activities) {
                        if (temp instanceof Chat) {
                            temp.finish();
                        }
                    }

                    ActivityNavigator.startActivityWithLongExtra(context, Chat.class, "chatUserImid", curFid);
                }
            }
        });

        groupMember.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

                // Returning true consumes the long press, so no click follows. Selection mode
                // offers no options.
                if (isSelectMemberAction) {
                    return true;
                }

                // The position indexes the adapter's sorted list directly, so it must be the same
                // list the rows were built from.
                GroupMember member = membersAdapter.getGroupMembers().get(position);
                if (member == null) {
                    return true;
                }
                selectedMemberId = member.imid;
                if (AccountUtil.getInstance().getNowUser() != null && selectedMemberId == AccountUtil.getInstance().getImid()) {
                    return true;
                }
                int memberRule = member.identityType;

                if (AccountUtil.getInstance().getNowUser() == null) {
                    return true;
                }
                long selfId = AccountUtil.getInstance().getNowUser().imid;
                GroupMember mySelf = GroupMemberDBUtil.getInstance().getMember(group.gid, selfId);
                GroupMember selectedMember = GroupMemberDBUtil.getInstance().getMember(group.gid, selectedMemberId);
                String uiDisplayName = member.getDisplayName();

                List<String> options = new ArrayList<>();

                // Delete is offered when my identityType is strictly greater than the target's.
                // The manager toggle appears only when mine is 2: cancel if the target's is 1,
                // otherwise add. For example, me 2 and target 1 gives delete and cancel-manager,
                // while me 1 and target 1 gives no options.
                if (mySelf != null) {
                    if (mySelf.identityType > memberRule) {
                        options.add(getString(R.string.group_member_delete));
                    }
                    if (mySelf.identityType == 2 && selectedMember != null) {
                        if (selectedMember.identityType == 1) {
                            options.add(getString(R.string.group_cancel_manager));
                        } else {
                            options.add(getString(R.string.group_add_manager));
                        }
                    }
                }

                // Newlines are flattened so the display name fits on the dialog's one title line.
                String title = uiDisplayName.trim().replace("\n", " ");
                // Without any options, the long press is consumed silently and no dialog is shown.
                if (options.size() > 0) {
                    String[] optionsArray = options.toArray(new String[0]);
                    DialogLogic.getInstance().showListDialog(GroupMembers.this, title, optionsArray, groupMemberOptionsClickListener);
                }
                return true;
            }
        });
    }

    // 长按项目后点击功能按钮执行方法
    final AdapterView.OnItemClickListener groupMemberOptionsClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
            // The tapped item is matched by comparing its text with the string resources, so the
            // labels must equal the strings added in the long-press handler. Manager requests are
            // sent only when connected. Only delete clears selectedMemberId, once the delete page
            // is started.
            if (adapterView == null || adapterView.getAdapter() == null || !(adapterView.getAdapter() instanceof BaseAdapter)) {
                return;
            }
            BaseAdapter adapter = (BaseAdapter) adapterView.getAdapter();
            if (adapter == null || adapter.getItem(which) == null) {
                return;
            }
            String clickItem = adapter.getItem(which).toString();
            if (clickItem.equals(getString(R.string.group_member_delete))) {
                if (selectedMemberId != 0L) {
                    ActivityNavigator.startActivityWithTwoLongExtras(GroupMembers.this,
                            DeleteGroupMember.class, "imId", selectedMemberId, "gid", group.gid);
                    selectedMemberId = 0L;
                }
            } else if (clickItem.equals(getString(R.string.group_cancel_manager))) {
                if (selectedMemberId != 0L && NetworkUtil.checkConnectedWithToast()) {
                    GroupMemberLogic.getInstance().requestDeleteManager(group.gid, selectedMemberId);
                }
            } else if (clickItem.equals(getString(R.string.group_add_manager))) {
                if (selectedMemberId != 0L && NetworkUtil.checkConnectedWithToast()) {
                    GroupMemberLogic.getInstance().requestAddManager(group.gid, selectedMemberId);
                }
            }
        }
    };

    /**
     * The method is for fling finish activity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatchTouchProcess(event);
    }

    /**
     * Handle fling
     *
     * @param gesture 手势类型，为 4 时关闭页面
     */
    @Override
    protected void checkFling(int gesture) {
        // Any other gesture value is ignored here.
        if (gesture == 4) {
            finish();
        }
    }

    //刷新按钮
    public void buttonRefresh(View view) {
        // Needs a known gid and an online app. The dialog opens before the request and closes at
        // once if getGroupMember reports no request; otherwise the handler closes it later.
        if (group != null && group.gid != 0L && HiApplication.isOnline()) {
            openDialog();
            if (!GroupMemberLogic.getInstance().getGroupMember(group.gid, 0, group.memberTimestamp)) {
                closeDialogAndAnimation();
            }
        }
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the search overlay is showing, back is forwarded to it, the overlay is marked
        // hidden and the list is redrawn. The key is consumed, so the page stays open.
        if (mainPage != null && mainPage.isShown()) {
            if (keyCode == KeyEvent.KEYCODE_BACK && searchListView != null
                    && searchListView.getSearchShown()) {
                searchListView.dispatchKey(event);
                searchListView.setSearchShown(false);
                membersAdapter.notifyDataSetChanged();

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //打开Dialog
    private void openDialog() {

        // The dialog is created on the first call and reused afterwards; it is cancelable so the
        // user can dismiss it while waiting.
        if (dialog == null) {

            String checkout = getResources().getString(R.string.group_member_searching);

            dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            dialog.setMessage(checkout);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
        }
        dialog.show();
    }

    //关闭进度条
    void closeDialogAndAnimation() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onSuccess(List<GroupCard> cards) {
        // A null or empty card list causes no refresh. Otherwise the refresh is moved onto the UI
        // thread, since this callback's thread is not fixed.
        if (cards != null && !cards.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshGroupMembers();
                }
            });
        }
    }

    /**
     * 启动查找群成员Activity，处理来自结果
     *
     * @param activity    当前Activity
     * @param gid         请求群组id
     */
    public static void selectGroupMembers(Activity activity, long gid) {
        // The action marks selection mode and the gid goes under the "group_id" key read in
        // initView. The request code is 0.
        Intent intent = new Intent(activity, GroupMembers.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("group_id", gid);
        intent.setAction(ACTION_SELECT_MEMBER);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * 确认将群转让给所选成员；fid 不大于 0 时直接关闭群成员Activity
     *
     * @param fid 选择的群组成员id
     */
    void setGroupMemberSelectResult(final long fid) {

        // The forward "cancel" button passes 0, which lands here and closes the page. A member
        // missing from the database makes the tap do nothing.
        if (fid > 0) {

            // 这里直接获取到当前点击的那个人
            GroupMember member = GroupMemberDBUtil.getInstance().getMember(group.gid, fid);
            Friend friend = ContactManager.getInstance().getFriend(fid);

            // The name comes from the member record, falling back to the friend's display name,
            // with newlines removed. A corpId above 0 picks the corporate tip. Confirming starts
            // the transfer and closes the page; cancel only closes the dialog.
            if (member != null) {
                String memberName = member.getDisplayName();
                if (memberName == null && friend != null) {
                    memberName = friend.getDisplayName();
                }

                if (memberName != null) {
                    memberName = memberName.replace("\n", "");
                }
                String tips;
                if (group.corpId > 0) {
                    tips = getString(R.string.corp_group_transfer_tip, group.groupName, memberName);
                } else {
                    tips = getString(R.string.group_transfer_tip, group.groupName, memberName);
                }
                DialogLogic.getInstance().showTwoButtonDialog("", tips, getString(R.string.button_cancel),
                        getString(R.string.button_confirm), new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                GroupLogic.getInstance().transferGroup(group.gid, fid);
                                finish();
                                return true;
                            }
                        });
            }
        } else {
            finish();
        }
    }

    /**
     * Returns null before the first load. Otherwise the ids follow the sorted list's order, and an
     * empty list gives an empty array.
     */
    long[] getGroupMembersId() {
        if (groupMembersList == null) {
            return null;
        } else {
            long[] ids = new long[groupMembersList.size()];
            int i = 0;
            for (GroupMember member : groupMembersList) {
                ids[i] = member.imid;
                i++;
            }
            return ids;
        }
    }

    /**
     * eapp初始化完成后刷新一下群成员列表
     */
    @Subscribe
    public void onGetAllEmployeeFinishEvent(final GetAllEmployeeFinishEvent event) {
        // Each employee-load event goes through the debounced refresh, so several events in quick
        // succession still cause one read.
        if (event != null) {
            refreshGroupMembers();
        }
    }

    /**
     * 用户头像获取回调函数
     */
    public class MemberHeadImageCallback implements ImageCallback {

        /**
         * Handles responses on the main thread and acts only on successful type-4 requests. The
         * target ImageView is the row view tagged with the request's target id. If that row has
         * been scrolled away or reused, no view matches and the bitmap is dropped.
         */
        @Override
        public void onImageResponse(final ImageResult result) {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (result.isSucceeded()) {
                        switch (result.getImageRequest().displayImageType) {
                            case 4:
                                long targetId = result.getImageRequest().targetId;
                                ImageView imageView = (ImageView) groupMember.findViewWithTag(targetId);
                                if (imageView != null && result.getBitmap() != null) {
                                    Bitmap target = result.getBitmap();
                                    imageView.setImageBitmap(target);
                                    // The bitmap is cached under the file's full name plus the
                                    // "@7" suffix before any graying, so the cache keeps the
                                    // colored image.
                                    ImageLoader2.getInstance().cacheBitmap(result.getImageRequest().fileFullName + "@7", target);

                                    // 标记为 5、6 或离线时头像置灰
                                    Object second = imageView.getTag(R.id.tag_second);
                                    if (second != null) {
                                        int flag = (Integer) second;
                                        if (flag == 5
                                                || flag == 6
                                                || HiApplication.getAppStatus2() == HiApplication.AppStatus.OFFLINE) {
                                            imageView.setImageDrawable(CommonUtils.toGrayDrawable(imageView.getDrawable()));
                                        }
                                    }
                                }
                                break;
                            default:
                                // Not supported.
                                break;
                        }
                    }
                }
            });
        }
    }
}
