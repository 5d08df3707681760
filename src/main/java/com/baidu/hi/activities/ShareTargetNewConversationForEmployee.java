/*
 * An activity that shows the user's contacts as paged tabs (friends, groups, topics, public
 * accounts and, when the current company is authenticated, colleagues) and reports one picked
 * target to a host SelectActivity. initParam reads the SelectParameters and the host, initView and
 * initListener find and wire the tab bar and PageContainer, and onCreate then calls initHeader,
 * which decodes the select type into tabs, adds one page per tab and records each tab's page
 * position in scrollerIndex. A tap in a tab list or in the search overlay ends in select, which
 * passes ids grouped by type code to the host's onSelectFinish. A ContactTreeActivity opened from
 * the colleagues page returns its result through a callback to the same host. Data refreshes
 * arrive through the weak handler, the Otto bus and the DataSetChangeListener callback.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.DepartmentAndEmployeeListAdapter;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.adapter.GroupAdapter;
import com.baidu.hi.adapter.PublicAccountAdapter;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.adapter.TopicListAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 展示内部用户通讯录
 */
public class ShareTargetNewConversationForEmployee extends BaseActivity implements DataSetChangeListener, PageContainer.PageListener {
    
    /**
     * 类名
     */
    private static final String TAG = "ShareTargetNewConversationForEmployee";
    
    /** 弱引用handler **/
    private static class WeakHandler extends Handler {
        
        /**
         * A weak reference, so queued messages do not keep a finished activity reachable.
         */
        private final WeakReference<ShareTargetNewConversationForEmployee> employeeRef;
        
        WeakHandler(ShareTargetNewConversationForEmployee employee) {
            employeeRef = new WeakReference<>(employee);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, get returns null and the message is dropped.
            ShareTargetNewConversationForEmployee employee = employeeRef.get();
            if (employee != null) {
                employee.handleMessage(msg);
            }
        }
    }
    
    /**
     * 顶部导航
     */
    private NaviBar navibarLayout;
    /**
     * 联系人
     */
    PinnedExpandableListView teamAndFriendList;
    /**
     * Created once in initFriendsListView; later calls only refresh its data, and onDestroy stops
     * its task.
     */
    TeamAndFriendListAdapter teamAdapter;
    /**
     * 我的群组
     **/
    private ListView groupListView;
    private final GroupLogic groupLogic = GroupLogic.getInstance();
    /**
     * Cursor over the unvalidated groups; it is replaced on each group refresh message and closed
     * in onDestroy, so it must always be the cursor the adapter currently holds.
     */
    private Cursor groupCursor;
    private GroupAdapter groupAdapter;
    /**
     * 我的话题
     */
    private ListView topicListView;
    private TopicListAdapter topicAdapter;
    /**
     * 公共账号
     */
    private ListView publicAccountListView;
    private PublicAccountAdapter publicAccountAdapter;
    
    /**
     * 同事暂无数据的显示
     */
    private EmptyView noColleagues;
    /**
     * 联系人暂无数据的显示
     */
    private EmptyView noContact;
    /**
     * 群组暂无数据的显示
     */
    private EmptyView no_groups;
    /**
     * 话题暂无数据的显示
     */
    private EmptyView noTopic;
    /**
     * 公共账号暂无数据的显示
     */
    private EmptyView no_publicAccount;
    
    /**
     * 上方tab栏 my friends
     */
    private LinearLayout friendsTabView;
    /**
     * 上方tab栏 colleagues
     */
    private LinearLayout colleaguesTabView;
    /**
     * 上方tab栏 my groups
     */
    private LinearLayout groupsTabView;
    /**
     * 上方tab栏 my topics
     */
    private LinearLayout topicTabView;
    /**
     * 上方tab栏 my public account
     */
    private LinearLayout publicAccountTabView;
    
    /**
     * tab栏与联系人列表的实现手势切换
     */
    PageContainer scrollViews;
    /**
     * Maps each tab view id to the index of its page in scrollViews. initHeader fills it in the
     * same order it adds the pages, so each value equals the page's child position.
     * SparseIntArray.get returns 0 for an id never put, so such a tab would jump to the first
     * page.
     */
    final SparseIntArray scrollerIndex = new SparseIntArray();
    
    /**
     * 取消监听
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (selectActivity != null) {
                // A cancel is reported to the host as a finish with null targets, with this
                // activity in the array of screens.
                selectActivity.onSelectFinish(new Activity[]{ShareTargetNewConversationForEmployee.this}, null);
            }
            StatEventReportUtil.reportVcardSelectorCancel();
            // The bridge's second activity is finished as well, so cancel leaves the whole
            // selection flow and not just this screen.
            if (BaseBridgeActivity.getSecondActivity() != null) {
                BaseBridgeActivity.getSecondActivity().finish();
            }
            finish();
        }
    };
    /**
     * Built with the instance so initHandler can hand out the same handler that messages are
     * posted to.
     */
    private final Handler handler = new WeakHandler(this);
    
    /**
     * 联系人分享回调接口
     */
    SelectActivity selectActivity;
    
    public SparseIntArray getScrollerIndex() {
        // Returns the live map, not a copy; changes made through it affect tab switching.
        return scrollerIndex;
    }
    
    void handleMessage(Message msg) {
        // Each branch does nothing if that tab's adapter was never built because the select type
        // left the tab out.
        switch (msg.what) {
        // 更新组信息数据
            case 4122:
                if (null != groupAdapter) {
                    // The old cursor's data is stale, so the groups are queried again; groupCursor
                    // must track the new cursor so onDestroy closes it.
                    groupCursor = groupLogic.queryUnvalidatedGroups();
                    groupAdapter.changeCursor(groupCursor);
                }
                break;
            
            // 更新话题list数据
            case 4373:
                if (topicAdapter != null) {
                    topicAdapter.notifyDataSetChanged();
                }
                break;
            
            case 4377:
                if (teamAdapter != null) {
                    teamAdapter.updateTaskData();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * 请求选择选择的联系人
     */
    private final SparseArray<List<Long>> selectedIds = new SparseArray<>();
    
    /**
     * 请求选择的参数
     */
    SelectParameters mSelectParameters;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        HiApplication.getInstance().registerBus(this);
        // initHeader uses the tab views and scrollViews found in initView and the parameters read
        // in initParam; without parameters no tab page is created at all.
        if (mSelectParameters != null) {
            initHeader(mSelectParameters.getSelectType());
            // Only a non-null title replaces the default navigation title.
            if (mSelectParameters.getTitle()!= null)
                navibarLayout.setTitle(mSelectParameters.getTitle());
            
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The status bar color is set before the base class finishes its post-create work.
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    /**
     * 上方tab栏顺序的初始化
     * @param type 类型
     */
    public void initHeader(int type) {
        // Reads type as a bit mask from the lowest bit up; index is the bit position plus one, so
        // bit 0 is ignored and bits 1 to 5 select friends, groups, topics, company public accounts
        // and followed public accounts. Example: type 14 (binary 1110) adds friends as page 0,
        // groups as page 1 and topics as page 2, and an authenticated company then adds colleagues
        // as page 3.
        int index = 0;
        int maxSetNum = 0;
        while (type != 0) {
            // The increment comes before the test so that index names the bit being read in this
            // pass.
            index++;
            if (type % 2 == 1) {
                // Every init method appends its page to scrollViews, so the post-incremented
                // maxSetNum stays equal to the new page's position.
                switch(index) {
                    case 2 :
                        scrollerIndex.put(R.id.new_conversation_friends, maxSetNum++);
                        initFriendsListView();
                        break;
                    case 3 :
                        scrollerIndex.put(R.id.new_conversation_groups, maxSetNum++);
                        initGroupsListView();
                        break;
                    case 4 :
                        scrollerIndex.put(R.id.new_conversation_topic, maxSetNum++);
                        initTopicListView();
                        break;
                    case 5 :
                        scrollerIndex.put(R.id.new_conversation_public_account, maxSetNum++);
                        initPublicAccountView(false);
                        break;
                    case 6 :
                        scrollerIndex.put(R.id.new_conversation_public_account, maxSetNum++);
                        initPublicAccountView(true);
                        break;
                    default :
                        break;
                }
            }
            // Integer halving moves the next bit into the lowest place; the loop ends once no set
            // bits remain.
            type = type / 2;
        }
        // Colleagues are not part of the mask: that page always comes last and exists only for an
        // authenticated company.
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            scrollerIndex.put(R.id.new_conversation_colleagues, maxSetNum++);
            initColleaguesListView();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the friends adapter's task so it no longer works for a destroyed screen.
        if (teamAdapter != null)
            teamAdapter.stopTask();
        // Only the cursor last handed to the group adapter is closed here.
        if (groupCursor != null)
            groupCursor.close();
        // Pairs with registerBus in onCreate, so Otto stops delivering AuthedChangeEvent to this
        // activity.
        HiApplication.getInstance().unregisterBus(this);
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.share_target_new_conversation;
    }
    
    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {
        
        // initListener and initHeader dereference the views found here, so this method must have
        // run before them.
        navibarLayout = (NaviBar) findViewById(R.id.navibar_layout);
        // the bar takes the status bar's place, which the search overlay slides away with it
        setCustomizeNaviBar(R.id.navibar_layout);
        
        // The search edit field is hidden and a tappable label shown in its place; tapping the
        // label opens the overlay through startSearch.
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        tvContactSearch = (TextView) findViewById(R.id.search_tv);
        tvContactSearch.setVisibility(View.VISIBLE);
        // The top edge of searchBox later sets where the overlay starts.
        searchBox = (RelativeLayout) findViewById(R.id.search_box);
        
        scrollViews = (PageContainer) findViewById(R.id.scrollviews);
        
        friendsTabView = (LinearLayout) findViewById(R.id.new_conversation_friends);
        colleaguesTabView = (LinearLayout) findViewById(R.id.new_conversation_colleagues);
        groupsTabView = (LinearLayout) findViewById(R.id.new_conversation_groups);
        topicTabView = (LinearLayout) findViewById(R.id.new_conversation_topic);
        publicAccountTabView = (LinearLayout) findViewById(R.id.new_conversation_public_account);
        
        // 设置顶部导航titlebar
        navibarLayout.setForwardTitle(getResources().getString(R.string.forward_cancel));
        // The forward button acts as the cancel button.
        navibarLayout.setForwardVisibility(View.VISIBLE);
        navibarLayout.setForwardListener(cancelListener);
        
    }
    
    @Override
    protected void initParam(Context context) {
        // 获取分享的内容对象和 目标类型
        Bundle bundle = getIntent().getExtras();
        // The "parameters" extra holds the SelectParameters; without it mSelectParameters stays
        // null and onCreate builds no tabs.
        if (bundle != null && bundle.getParcelable("parameters") != null) {
            mSelectParameters = bundle.getParcelable("parameters");
        }
        // The host is the bridge's second activity. The cast throws ClassCastException if that
        // activity is not a SelectActivity, and with no such activity selectActivity stays null,
        // so select sends nothing.
        BaseBridgeActivity baseActivity = BaseBridgeActivity.getSecondActivity();
        if (baseActivity != null)
            selectActivity = (SelectActivity) baseActivity;
    }
    
    /**
     * 获取handler
     * 
     * @return handler
     */
    @Override
    protected Handler initHandler() {
        // Returns the weak handler field, so the base class posts this screen's messages through
        // WeakHandler.
        return handler;
    }
    
    /**
     * 为list_friends，list_groups，list_topic添加相应的监听
     */
    @Override
    protected void initListener(Context context) {
        
        // Page changes are reported to page(), which ignores them; the tab highlight only changes
        // on taps.
        scrollViews.setPageListener(this);
        // All five tabs share one listener that switches on the view id.
        friendsTabView.setOnClickListener(tabViewClickListener);
        colleaguesTabView.setOnClickListener(tabViewClickListener);
        groupsTabView.setOnClickListener(tabViewClickListener);
        topicTabView.setOnClickListener(tabViewClickListener);
        publicAccountTabView.setOnClickListener(tabViewClickListener);
        
        tvContactSearch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
    }
    
    /**
     * tab 的点击事件监听
     */
    private final View.OnClickListener tabViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            scrollViews.requestLayout();
            
            // Each case first highlights its tab and then scrolls to the page index stored by
            // initHeader. Example: with type 14 and no authenticated company, tapping the topics
            // tab scrolls to page 2.
            switch (view.getId()) {
                case R.id.new_conversation_friends:
                    changeTabsSelect(R.id.new_conversation_friends);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_friends));
                    break;
                
                case R.id.new_conversation_colleagues:
                    changeTabsSelect(R.id.new_conversation_colleagues);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_colleagues));
                    break;
                
                case R.id.new_conversation_groups:
                    changeTabsSelect(R.id.new_conversation_groups);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_groups));
                    break;
                
                case R.id.new_conversation_topic:
                    changeTabsSelect(R.id.new_conversation_topic);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_topic));
                    break;

                case R.id.new_conversation_public_account:
                    changeTabsSelect(R.id.new_conversation_public_account);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_public_account));
                    break;
                
                default:
                    break;
            }
            
        }
    };
    
    @Override
    protected void checkFling(int velocityX) {
        
    }
    
    @Override
    public void onBackPressed() {
        // rootLayout is only set once startSearch has run. A layout_root view found under it is
        // taken to mean the overlay is open, so back closes the search instead of leaving the
        // screen.
        if (rootLayout != null && rootLayout.findViewById(R.id.layout_root) != null && searchListView != null) {
            searchListView.closeSearch();
        } else
            finish();
    }
    
    /**
     * 内部联系人的初始化
     */
    @SuppressLint("InflateParams")
    private void initColleaguesListView() {
        // Inflated with a null parent (hence the InflateParams suppression) and appended as the
        // next page, matching the index initHeader has just stored.
        RelativeLayout colleaguesView = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.share_target_tab_colleagues, null);
        scrollViews.addView(colleaguesView);
        // Looked up only once; notifyAdapterDataSetChanged with list tag 2 shows or hides it
        // later.
        if (noColleagues == null) {
            noColleagues = (EmptyView) colleaguesView.findViewById(R.id.no_contact);
            noColleagues.setVisibility(View.GONE);
        }
        colleaguesTabView.setVisibility(View.VISIBLE);
        PinnedExpandableListView colleaguesListView = (PinnedExpandableListView) colleaguesView
                .findViewById(R.id.list_expandable_friends);
        LinearLayout headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.contact_tree_entrance, null);
        // The header is added before any adapter is set, which ListView requires on older Android
        // versions.
        colleaguesListView.addHeaderView(headerView);
        
        // The cast picks the ExpandableListView overload of setAdapter; with no adapter the list
        // shows only its header with the company entrance.
        colleaguesListView.setAdapter((DepartmentAndEmployeeListAdapter) null);
        LinearLayout contentView = (LinearLayout) colleaguesView.findViewById(R.id.contact_type_lay);
        LinearLayout contactTreeEntranceLayout = (LinearLayout) colleaguesView
                .findViewById(R.id.contact_tree_entrance_layout);
        mCompanyNameLayout = (LinearLayout) colleaguesView.findViewById(R.id.company_name_layout);
        mTriangleIndicator = (ImageView) colleaguesView.findViewById(R.id.triangle_indicator);
        mCorpRedirectLayout = (LinearLayout) colleaguesView.findViewById(R.id.corp_redirect_layout);
        mContactTreeLayout = (RelativeLayout) colleaguesView.findViewById(R.id.corp_contact_tree_layout);
        mCurrentDeptLayout = (RelativeLayout) colleaguesView.findViewById(R.id.current_department_layout);
        mCurrentCompanyName = (TextView) colleaguesView.findViewById(R.id.company_name);
        mCurrentDeptName = (TextView) colleaguesView.findViewById(R.id.current_department);
        // These rows appear only for an authenticated company and start expanded, matching the
        // initial value of isCompanyExpandedFlag.
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            contentView.setVisibility(View.VISIBLE);
            contactTreeEntranceLayout.setVisibility(View.VISIBLE);
            mTriangleIndicator.setImageResource(R.drawable.list_indicator_expanded);
            mCorpRedirectLayout.setVisibility(View.VISIBLE);
            // Names are filled in from a background task; the listeners then let the rows open the
            // contact tree.
            getCompanyDeptInfo();
            initContactTreeListener();
        }
    }

    /**
     * 搜索相关数据
     */
    SearchOverlay searchListView;
    /**
     * Set by startSearch; onBackPressed uses it to tell whether the overlay has been opened.
     */
    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private RelativeLayout searchBox;
    private TextView tvContactSearch;
    
    /**
     * 点击搜索的监听
     */
    void startSearch() {
        // The layouts are looked up on every call, but the overlay itself is built only on the
        // first call and reused afterwards.
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        
        // The overlay is placed from the top edge of the search box.
        float top = (float) searchBox.getTop();
        
        if (searchListView == null)
            searchListView = new SearchOverlay(this, rootLayout, contentLayout, top, new SearchOverlay.SearchEventListener() {
                
                @Override
                public void onQueryChanged(String query) {
                    // Each query runs with the same SelectParameters as the tabs, and results go
                    // to the overlay's own listener.
                    ContactLogic.getInstance().searchByParameters(mSelectParameters, query, searchListView.getGlobalSearchListener(), false);
                }
                
                @Override
                public void onResultLongClick(AdapterView<?> parent, View view, int position, long id) {
                }
                
                @Override
                public void onResultClick(AdapterView<?> parent, View view, int position, long id) {
                    LogUtil.d("shareTargetNewConversationForEm", "searchList is clicked");
                    GlobalSearchAdapter.BaseHolder baseHolder = (GlobalSearchAdapter.BaseHolder) view.getTag();
                    // Both stay at -1 when the holder's type matches no case, and the -1 check
                    // below then ignores the tap.
                    long imid = -1;
                    int type = -1;
                    // Maps the result type to the type codes the tab lists pass to select: friends
                    // and staff 1, groups 2, topics 6, public accounts 7.
                    String type2 = baseHolder.type;
                    switch (type2) {
                        case "friends":
                            imid = baseHolder.id;
                            type = 1;
                            break;
                        case "staffs":
                            imid = baseHolder.id;
                            type = 1;
                            break;
                        case "groups":
                            imid = baseHolder.id;
                            type = 2;
                            break;
                        case "topics":
                            imid = baseHolder.id;
                            type = 6;
                            break;
                        case "public":
                            imid = baseHolder.id;
                            type = 7;
                            break;
                        // Phone contacts carry a number instead of an id, so they go to the string
                        // select and skip the id checks below.
                        case "hi_phone_contact":
                            type = 11; // PHONE_CONTACT
                            GlobalSearchAdapter.PhoneContactHolder contactHolder = (GlobalSearchAdapter.PhoneContactHolder)baseHolder;
                            String phoneNum = contactHolder.phoneNum;
                            select(phoneNum, type);
                            return;
                    }
                    // Picking one's own account is refused before the unbound and unmatched
                    // checks.
                    if (imid == AccountUtil.getInstance().getImid()) {
                        Toast.makeText(ShareTargetNewConversationForEmployee.this, R.string.self_selected, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (imid == 0) {// 未绑定，非法id
                        Toast.makeText(ShareTargetNewConversationForEmployee.this, R.string.bdstaff_search_nobind, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (imid == -1) {// 未匹配的itme，忽略
                        return;
                    }
                    String baiduId = null;
                    String baiduUname = null;
                    // Only staff results carry these fields; for every other result both stay
                    // null.
                    if (baseHolder instanceof GlobalSearchAdapter.StaffListHolder) {
                        GlobalSearchAdapter.StaffListHolder staffHolder = (GlobalSearchAdapter.StaffListHolder)baseHolder;
                        baiduId = staffHolder.baiduId;
                        baiduUname = staffHolder.baiduId;
                    }
                    // The staff cache is written for this imid before select hands the id to the
                    // host.
                    ContactManager.getInstance().cacheStaffInfo(imid, baiduId, null, baiduUname);
                    select(imid, type);
                }
                
                @Override
                public void showAmEndProcessor() {
                    ShareTargetNewConversationForEmployee.this.showAmEndProcessor();
                }
                
                @Override
                public void hideAmEndProcessor() {
                    ShareTargetNewConversationForEmployee.this.hideAmEndProcessor();
                }
            });
        searchListView.showWithHint(ShareTargetNewConversationForEmployee.this.getString(R.string.hint_search_btn));
        searchListView.setCancelVisible(true);
        searchListView.setStaffSearchEnabled(true);
    }
    
    /**
     * Called through the overlay's listener; pins contentLayout full size to its parent's top and
     * shows the search label again. contentLayout is only set by startSearch, so this must not run
     * before it.
     */
    void showAmEndProcessor() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLayout.setLayoutParams(params);
        tvContactSearch.setVisibility(View.VISIBLE);
    }
    
    /**
     * 常联系人tab栏列表
     */
    private void initFriendsListView() {
        // Inflated with a null parent and appended as the next page, in the order initHeader
        // counts.
        RelativeLayout friendsView = (RelativeLayout) getLayoutInflater().inflate(R.layout.share_target_tab_friends,
                null);
        scrollViews.addView(friendsView);
        if (noContact == null) {
            noContact = (EmptyView) friendsView.findViewById(R.id.no_contact);
        }
        friendsTabView.setVisibility(View.VISIBLE);
        // Only the tab itself is marked, not its first child as changeTabsSelect does; if the
        // friends bit is absent, no tab starts selected.
        friendsTabView.setSelected(true);
        teamAndFriendList = (PinnedExpandableListView) friendsView.findViewById(R.id.list_expandable_friends);
        // A second call reuses the adapter and only refreshes its data.
        if (teamAdapter != null)
            teamAdapter.updateTaskData();
        else {
            teamAdapter = new TeamAndFriendListAdapter(this, mSelectParameters);
            teamAdapter.setClickEnabled(false);
            // The pinned header is inflated against the list with attachToRoot false, so it gets
            // the list's layout params without being added to it.
            teamAndFriendList.setPinnerHeaderView(LayoutInflater.from(this).inflate(R.layout.direct_staff_item,
                    teamAndFriendList, false));
            teamAndFriendList.setAdapter(teamAdapter);
            teamAdapter.initTaskData();
        }
        teamAndFriendList.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pinned header mirrors the first visible group, so tapping it collapses or
                // expands that group; the guards skip a negative group index.
                long pos = teamAndFriendList.getExpandableListPosition(teamAndFriendList
                        .getFirstVisiblePosition());
                int firstvisiblegroupIndex = ExpandableListView.getPackedPositionGroup(pos);
                if (teamAndFriendList.isGroupExpanded(firstvisiblegroupIndex)) {
                    teamAdapter.notifyDataSetChanged();
                    if (firstvisiblegroupIndex >= 0) {
                        teamAndFriendList.collapseGroup(firstvisiblegroupIndex);
                    }
                } else {
                    teamAdapter.notifyDataSetChanged();
                    if (firstvisiblegroupIndex >= 0) {
                        teamAndFriendList.expandGroup(firstvisiblegroupIndex);
                    }
                }
                
            }
        });
        teamAndFriendList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                // The friend's imid is stored in the head image's tag; returning true marks the
                // click as handled.
                Long friendId = (Long) v.findViewById(R.id.friend_head).getTag(R.id.tag_imageview_id);
                select(friendId, 1);
                return true;
            }
        });
        teamAndFriendList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // While the list is idle, image loading and second-friend loading resume and
                    // the adapter leaves busy mode; touch scrolling and flinging pause both and
                    // set it busy.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        ImageLoader2.getInstance().resume();
                        ContactLogic.getInstance().resumeSecondFriends();
                        if (ShareTargetNewConversationForEmployee.this.teamAdapter != null) {
                            ShareTargetNewConversationForEmployee.this.teamAdapter.setBusy(false);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        ImageLoader2.getInstance().pause();
                        ContactLogic.getInstance().pauseSecondFriends();
                        if (ShareTargetNewConversationForEmployee.this.teamAdapter != null) {
                            ShareTargetNewConversationForEmployee.this.teamAdapter.setBusy(true);
                        }
                        break;
                    default:
                        break;
                }
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Runs on every scroll so the pinned header always shows the group and child of
                // the first visible row.
                long pos = teamAndFriendList.getExpandableListPosition(firstVisibleItem);
                int group = ExpandableListView.getPackedPositionGroup(pos);
                int child = ExpandableListView.getPackedPositionChild(pos);
                teamAndFriendList.updatePinnedHeader(group, child);
            }
        });
        
    }

    /**
     * 我的群组
     */
    private void initGroupsListView() {
        RelativeLayout groupsView = (RelativeLayout) getLayoutInflater().inflate(R.layout.share_target_tab_groups,
                null);
        // Appended as the next page, in the order initHeader counts.
        scrollViews.addView(groupsView);
        if (groupListView == null)
            groupListView = (ListView) groupsView.findViewById(R.id.list_groups);

        groupsTabView.setVisibility(View.VISIBLE);
        if (no_groups == null) {
            // Looked up on the whole window rather than on groupsView; this only finds it because
            // the page was added to scrollViews just above.
            no_groups = (EmptyView) findViewById(R.id.no_group);
        }
        // The cursor is queried once here; later refreshes come through the handler.
        if (groupCursor == null) {
            groupCursor = groupLogic.queryUnvalidatedGroups();
        }
        // An empty cursor shows the empty view with its text; any rows hide it.
        if (groupCursor.getCount() != 0) {
            no_groups.setVisibility(View.GONE);
        } else {
            no_groups.setVisibility(View.VISIBLE);
            no_groups.setText(getString(R.string.no_group));
        }
        // The adapter is created once, while setAdapter and the listener are applied on every
        // call.
        if (groupAdapter == null) {
            groupAdapter = new GroupAdapter(this, groupCursor);
            groupAdapter.setClickEnabled(false);
        }
        this.groupListView.setAdapter(groupAdapter);
        this.groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupAdapter.GroupViewHolder holder = (GroupAdapter.GroupViewHolder) view.getTag();
                // The group id is stored in the head view's tag; 2 is the group type code used
                // throughout.
                Long groupId = (Long) holder.headView.getTag(R.id.tag_imageview_id);
                select(groupId, 2);
            }
        });
        
    }

    /**
     * 公共账号
     */
    private void initPublicAccountView(boolean isFollow) {
        RelativeLayout publicAccountView = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.share_target_tab_public_account, null);
        // Appended as the next page, in the order initHeader counts.
        scrollViews.addView(publicAccountView);
        if (publicAccountListView == null)
            publicAccountListView = (ListView) publicAccountView.findViewById(R.id.list_public);

        publicAccountTabView.setVisibility(View.VISIBLE);
        if (no_publicAccount == null) {
            // Found on the whole window, which works because the page was added to scrollViews
            // above.
            no_publicAccount = (EmptyView) findViewById(R.id.no_public);
        }
        List<PublicAccount> publicAccounts;
        // isFollow true lists the followed accounts and false the company's followed accounts;
        // initHeader passes true for bit 5 and false for bit 4.
        if (isFollow)
            publicAccounts = PublicAccountLogic.getInstance().getFollowedAccounts();
        else
            publicAccounts = PublicAccountLogic.getInstance().getCorpFollowedAccounts();
        // A null or empty list shows the empty view.
        if (publicAccounts != null && publicAccounts.size() != 0) {
            no_publicAccount.setVisibility(View.GONE);
        } else {
            no_publicAccount.setVisibility(View.VISIBLE);
            no_publicAccount.setText(getString(R.string.no_public));
        }
        // Only the first call creates the adapter, so a later call keeps showing the first call's
        // list.
        if (publicAccountAdapter == null) {
            publicAccountAdapter = new PublicAccountAdapter(this, publicAccounts);
        }
        this.publicAccountListView.setAdapter(publicAccountAdapter);
        this.publicAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.i(TAG,
                        "ShareTargetNewConversationForEmployee::initListView::onItemClick position->" + position);
                PublicAccountAdapter.AccountViewHolder holder = (PublicAccountAdapter.AccountViewHolder) view.getTag();
                // The account id is read from the header image's tag and passed with type code 7.
                Long groupId = (Long) holder.headerView.getTag(R.id.tag_imageview_id);
                select(groupId, 7);
            }
        });
        
    }

    /**
     * 我的话题
     */
    private void initTopicListView() {
        RelativeLayout topicView = (RelativeLayout) getLayoutInflater().inflate(R.layout.share_target_tab_topic, null);
        // Appended as the next page, in the order initHeader counts.
        scrollViews.addView(topicView);
        if (topicListView == null)
            topicListView = (ListView) topicView.findViewById(R.id.list_topic);

        topicTabView.setVisibility(View.VISIBLE);
        if (noTopic == null) {
            // Found on the whole window, which works because the page was added to scrollViews
            // above.
            noTopic = (EmptyView) findViewById(R.id.no_topic);
        }
        List<Topic> topicList = TopicLogic.getInstance().getTopicList();
        // A null or empty topic list shows the empty view.
        if (topicList != null && topicList.size() != 0) {
            noTopic.setVisibility(View.GONE);
        } else {
            noTopic.setVisibility(View.VISIBLE);
            noTopic.setText(getString(R.string.no_topic));
        }
        // The adapter is created once with the list read on that call; later calls reuse it.
        if (topicAdapter == null) {
            topicAdapter = new TopicListAdapter(this, topicList);
            topicAdapter.setAvatarClickable(false);
        }
        this.topicListView.setAdapter(topicAdapter);
        this.topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TopicListAdapter.ViewHolder holder = (TopicListAdapter.ViewHolder) view.getTag();
                // The topic id is read from the head image's tag and passed with type code 6.
                Long groupId = (Long) holder.headImage.getTag(R.id.tag_imageview_id);
                select(groupId, 6);
            }
        });
    }

    /**
     * Restores the content layout to full size
     */
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    void hideAmEndProcessor() {
        // Full-size params without the ALIGN_PARENT_TOP rule; the label is made INVISIBLE rather
        // than GONE, so it keeps its space in the layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(params);
        // the overlay's field takes the search line's place
        tvContactSearch.setVisibility(View.INVISIBLE);
    }
    

    
    /**
     * 切换顶部的tab 到展示options
     */
    void changeTabsSelect(int viewId) {
        // Marks the given tab and its first child selected and clears the other four, so exactly
        // one tab shows as selected; an unknown id changes nothing. Each tab layout needs at least
        // one child, or getChildAt(0) returns null.
        switch (viewId) {
            case R.id.new_conversation_friends:
                friendsTabView.setSelected(true);
                colleaguesTabView.setSelected(false);
                groupsTabView.setSelected(false);
                topicTabView.setSelected(false);
                publicAccountTabView.setSelected(false);
                friendsTabView.getChildAt(0).setSelected(true);
                colleaguesTabView.getChildAt(0).setSelected(false);
                groupsTabView.getChildAt(0).setSelected(false);
                topicTabView.getChildAt(0).setSelected(false);
                publicAccountTabView.getChildAt(0).setSelected(false);
                break;
            
            case R.id.new_conversation_colleagues:
                friendsTabView.setSelected(false);
                colleaguesTabView.setSelected(true);
                groupsTabView.setSelected(false);
                topicTabView.setSelected(false);
                publicAccountTabView.setSelected(false);
                friendsTabView.getChildAt(0).setSelected(false);
                colleaguesTabView.getChildAt(0).setSelected(true);
                groupsTabView.getChildAt(0).setSelected(false);
                topicTabView.getChildAt(0).setSelected(false);
                publicAccountTabView.getChildAt(0).setSelected(false);
                break;
            
            case R.id.new_conversation_groups:
                friendsTabView.setSelected(false);
                colleaguesTabView.setSelected(false);
                groupsTabView.setSelected(true);
                topicTabView.setSelected(false);
                publicAccountTabView.setSelected(false);
                friendsTabView.getChildAt(0).setSelected(false);
                colleaguesTabView.getChildAt(0).setSelected(false);
                groupsTabView.getChildAt(0).setSelected(true);
                topicTabView.getChildAt(0).setSelected(false);
                publicAccountTabView.getChildAt(0).setSelected(false);
                break;
            
            case R.id.new_conversation_public_account:
                friendsTabView.setSelected(false);
                colleaguesTabView.setSelected(false);
                groupsTabView.setSelected(false);
                topicTabView.setSelected(false);
                publicAccountTabView.setSelected(true);
                friendsTabView.getChildAt(0).setSelected(false);
                colleaguesTabView.getChildAt(0).setSelected(false);
                groupsTabView.getChildAt(0).setSelected(false);
                topicTabView.getChildAt(0).setSelected(false);
                publicAccountTabView.getChildAt(0).setSelected(true);
                break;
            
            case R.id.new_conversation_topic:
                friendsTabView.setSelected(false);
                colleaguesTabView.setSelected(false);
                groupsTabView.setSelected(false);
                topicTabView.setSelected(true);
                publicAccountTabView.setSelected(false);
                friendsTabView.getChildAt(0).setSelected(false);
                colleaguesTabView.getChildAt(0).setSelected(false);
                groupsTabView.getChildAt(0).setSelected(false);
                topicTabView.getChildAt(0).setSelected(true);
                publicAccountTabView.getChildAt(0).setSelected(false);
                break;
            
            default:
                break;
        }
    }
    
    /**
     * PageContainer reports page changes here and they are ignored, so swiping alone does not move
     * the tab highlight.
     */
    @Override
    public void page(int index, boolean isScrolling) {
    }

    /**
     * 当前的公司名字
     */
    String mCorpName;
    /**
     * 当前的根部门id
     */
    long mDeptId;
    /**
     * 当前根部门名字
     */
    String mDeptName;
    /**
     * company_name
     */
    TextView mCurrentCompanyName;
    /**
     * current_dpt_name
     */
    TextView mCurrentDeptName;
    /**
     * 公司名字部分
     */
    private LinearLayout mCompanyNameLayout;
    /**
     * 进入公司的信息
     */
    private RelativeLayout mContactTreeLayout;
    
    /**
     * 当前部门的布局
     */
    RelativeLayout mCurrentDeptLayout;
    /**
     * 三角标
     */
    ImageView mTriangleIndicator;
    /**
     * 公司重定向屏幕
     */
    LinearLayout mCorpRedirectLayout;
    
    /**
     * 标记公司展开的初始状态
     */
    boolean isCompanyExpandedFlag = true;
    
    /**
     * Wires the three rows of the colleagues header; it needs the views that
     * initColleaguesListView has just looked up.
     */
    private void initContactTreeListener(){
        //公司名字点击
        mCompanyNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and shows or hides the redirect rows with the matching
                // arrow image.
                isCompanyExpandedFlag = !isCompanyExpandedFlag;
                if (isCompanyExpandedFlag) {
                    mTriangleIndicator.setImageResource(R.drawable.list_indicator_expanded);
                    mCorpRedirectLayout.setVisibility(View.VISIBLE);
                } else {
                    mTriangleIndicator.setImageResource(R.drawable.list_indicator_normal);
                    mCorpRedirectLayout.setVisibility(View.GONE);
                }
            }
        });
        //公司联系人入口点击
        mContactTreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ShareTargetNewConversationForEmployee.this, ContactTreeActivity.class);
                intent.putExtra("employee_forward", true);
                redirectToContactTreeActivity(intent);
            }
        });
        //当前部门点击
        mCurrentDeptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareTargetNewConversationForEmployee.this, ContactTreeActivity.class);
                // The department extras are only sent once getCompanyDeptInfo has loaded an id
                // above -1 and a non-empty name; otherwise the tree opens without them.
                if (mDeptId > -1 && !TextUtils.isEmpty(mDeptName)) {
                    intent.putExtra("dept_id", mDeptId);
                    intent.putExtra("dept_name", mDeptName);
                }
                intent.putExtra("employee_forward", true);
                redirectToContactTreeActivity(intent);
            }
        });
    }
    
    /**
     * Passes the same parameters onward and registers a callback before starting
     * ContactTreeActivity, so a selection made there is forwarded to the host.
     */
    void redirectToContactTreeActivity(Intent intent){
        intent.putExtra("parameters", mSelectParameters);
        setSelectCallback(new SelectCallback<Long>() {
            @Override
            public int describeContents() {
                // The Parcelable methods write nothing; the callback carries no state of its own.
                return 0;
            }
            
            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
            
            @Override
            public void onSelectFinish(Activity[] pre, SparseArray<List<Long>> targets) {
                // Appends this activity to the screens handed over: pre [A] becomes [A, this], and
                // a null pre becomes [this].
                if (pre == null)
                    pre = new Activity[]{};
                Activity[] activities = new Activity[pre.length + 1];
                System.arraycopy(pre, 0, activities, 0, activities.length - 1);
                activities[activities.length - 1] = ShareTargetNewConversationForEmployee.this;
                if (selectActivity != null) {
                    // If the host has no select callback yet, ShareLogic sets it up as a vCard
                    // target before the result is delivered.
                    if (selectActivity.getSelectCallback() == null) {
                        ShareLogic.getInstance().selectVCardTarget(selectActivity);
                    }
                    selectActivity.onSelectFinish(activities, targets);
                }
            }
            
        });
        startActivity(intent);
    }
    
    private void getCompanyDeptInfo() {
        // The names are read on a pool thread, and the views are updated on the main thread, the
        // only thread allowed to change them.
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                // The company name comes from the root department, while the current department's
                // id and name come from the cached root department.
                DepartmentEntity rootDept = EmployeeLogic.getInstance().getRootDepartment();
                if (rootDept != null) {
                    mCorpName = rootDept.getDepartmentName();
                }
                DepartmentEntity cacheRootDpt = EmployeeLogic.getInstance().getCachedRootDepartment();
                if (cacheRootDpt != null) {
                    mDeptId = cacheRootDpt.getDepartmentId();
                    mDeptName = cacheRootDpt.getDepartmentName();
                }
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentCompanyName.setText(mCorpName);
                        // An empty department name hides the current-department row, so its click
                        // listener cannot be reached without a name.
                        if (!TextUtils.isEmpty(mDeptName)){
                            mCurrentDeptName.setText(mDeptName);
                            mCurrentDeptLayout.setVisibility(View.VISIBLE);
                        }
                        else{
                            mCurrentDeptLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Otto delivers this while the activity is registered (onCreate to onDestroy); an event makes
     * an already built overlay run its staff search again.
     */
    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        if (event != null) {
            if (searchListView != null) {
                searchListView.searchStaff();
            }
        }
    }
    
    @Override
    public void notifyAdapterDataSetChanged(int listTag, int count) {
        LogUtil.d("ShareTargetNewConversationForEmployee", "ContactOpt::notifyAdapterDataSetChanged: " + listTag
                + "|" + count);
        // List tag 2 drives the colleagues empty view and tag 1 the contacts empty view; a count
        // of 0 shows it with its text, a positive count hides it, and other tags are ignored.
        if (2 == listTag) {
            if (noColleagues != null) {
                if (count > 0) {
                    noColleagues.setVisibility(View.GONE);
                } else {
                    noColleagues.setVisibility(View.VISIBLE);
                    noColleagues.setText(getString(R.string.no_colleague));
                }
            }
        } else if (1 == listTag) {
            if (noContact != null) {
                if (count > 0) {
                    noContact.setVisibility(View.GONE);
                } else {
                    noContact.setVisibility(View.VISIBLE);
                    noContact.setText(getString(R.string.no_contact));
                }
            }
        }
    }

    /**
     * result
     * 
     * @param phoneNum 电话号
     */
    void select(String phoneNum, int type) {
        LogUtil.i(TAG, "shareTargetNewConversationForEm::select" + " phoneNum->" + phoneNum + "type->" + type);
        // Groups the phone number under its type code, so type 11 gives {11: [number]}.
        SparseArray<List<String>> targetWithType = new SparseArray<>();
        List<String> ids = new ArrayList<>();
        ids.add(phoneNum);
        targetWithType.put(type, ids);
        // Only a single-pick request with a host is answered; with any other limit or no host, the
        // tap has no effect.
        if (mSelectParameters.getLimit() == 1 && selectActivity != null) {
            if (selectActivity.getSelectCallback() == null) {
                ShareLogic.getInstance().selectVCardTarget(selectActivity);
            }
            // The array holds this activity so the host knows which screen the result came from.
            selectActivity.onSelectPhoneNumFinish(new SelectActivity[]{this}, targetWithType);
        }
    }

    /**
     * result
     * 
     * @param imid 人的id
     */
    void select(long imid, int type) {
        LogUtil.d("shareTargetNewConversationForEm", "imid->" + imid);
        LogUtil.i(TAG, "ShareTargetNewConversationForEmployee::select" + " imid->" + imid + "type->" + type);
        /** 单选最简单 **/
        selectedIds.clear();
        // After clear the lookup always misses, so each call holds a single id: select(42, 2)
        // leaves {2: [42]}.
        List<Long> ids = selectedIds.get(type);
        if (ids == null)
            ids = new ArrayList<>();
        ids.add(imid);
        selectedIds.put(type, ids);
        
        // Same gate as the phone-number version; with a limit other than 1 the id is stored but
        // nothing is sent.
        if (mSelectParameters.getLimit() == 1 && selectActivity != null) {
            // 回到宿主activity
            if (selectActivity.getSelectCallback() == null) {
                ShareLogic.getInstance().selectVCardTarget(selectActivity);
            }
            selectActivity.onSelectFinish(new Activity[]{this}, selectedIds);
        }
    }
}
