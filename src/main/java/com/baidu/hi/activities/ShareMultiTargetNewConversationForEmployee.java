/*
 * Runs a picker where the user chooses several share targets: friends or staff, groups, topics and
 * public accounts, each on a tabbed page, plus a colleague entrance and a search overlay.
 * initParam reads the select parameters and any ids chosen on an earlier screen. onCreate turns
 * the select-type bits into pages through initHeader, and every page's adapter is kept in step
 * with a strip of selected avatars at the bottom. The strip's child callbacks are what write
 * selectedIds, a SparseArray of chosen imids keyed by type code (1 friend or staff, 2 group, 6
 * topic, 7 public account). The complete button and the cancel button report to the bridge
 * activity's onSelectFinish, while back and the contact-tree entrance pass a copy of selectedIds
 * on to the next screen.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.baidu.hi.adapter.GroupListAdapter;
import com.baidu.hi.adapter.PublicAccountAdapter;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.adapter.TopicListAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.CopyableSparseArray;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ShareMultiActionReportUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Each list click handler and the search result handler refuse a new pick once the avatar strip
 * holds nine children, showing a dialog and bumping ShareMultiActionReportUtil.numAlarmCount
 * instead. Restoring earlier selections through the update...ListContainer methods does not check
 * that cap.
 */
public class ShareMultiTargetNewConversationForEmployee extends BaseActivity
        implements DataSetChangeListener, ContactsSelectHeaderContainer.ChildChangeListener,
        PageContainer.PageListener {

    private static final String TAG = "ShareMultiTargetNewConversationForEmployee";
    private EmptyView noContact;
    private TextView tvContactSearch;
    /**
     * Created lazily on the first startSearch call and reused after that. It stays null until the
     * user opens search, and onBackPressed relies on that to decide whether back closes the
     * overlay or leaves the screen.
     */
    SearchOverlay searchListView;
    private RelativeLayout searchBox;
    private NaviBar navibarLayout;
    /**
     * Pages are added to this container in the order initHeader builds them. scrollerIndex records
     * those positions, so the two must stay in step.
     */
    PageContainer scrollViews;
    GroupListAdapter groupAdapter;
    TeamAndFriendListAdapter teamAdapter;
    TopicListAdapter topicAdapter;
    PublicAccountAdapter publicAccountAdapter;
    PinnedExpandableListView teamAndFriendList;
    /**
     * The bridge activity returned by BaseBridgeActivity.getSecondActivity. It is taken in
     * initParam and fetched again before the complete button reports. It stays null when there is
     * no bridge activity, and then cancel and complete skip onSelectFinish.
     */
    SelectActivity selectActivity;
    /**
     * Read from the intent extra "parameters". It supplies the select-type bits, the title and the
     * limit, and it is forwarded unchanged to the contact tree, the select screen and every search
     * query.
     */
    SelectParameters mSelectParameters;
    private ListView groupListView;
    private ListView publicAccountListView;

    private EmptyView no_groups;
    private EmptyView no_publicAccount;
    private LinearLayout friendsTabView;
    private LinearLayout colleaguesTabView;
    private LinearLayout groupsTabView;
    private LinearLayout topicTabView;
    private LinearLayout publicAccountTabView;
    private EmptyView noColleagues;

    private LinearLayout contentLayout;
    private LinearLayout mCompanyNameLayout;
    LinearLayout mCorpRedirectLayout;
    TextView mCurrentCompanyName;
    ImageView mTriangleIndicator;
    TextView mCurrentDeptName;
    RelativeLayout mCurrentDeptLayout;
    private RelativeLayout mContactTreeLayout;
    private RelativeLayout rootLayout;
    /**
     * mDeptId, mDeptName and mCorpName are written on a pool thread in getCompanyDeptInfo and read
     * on the main thread. mDeptId keeps its default 0 until that worker finds a cached root
     * department.
     */
    long mDeptId;
    String mDeptName;
    String mCorpName;
    /**
     * Starts true to match the expanded indicator and the visible redirect row that
     * initColleaguesListView sets up. Each click on the company row flips it.
     */
    boolean isCompanyExpandedFlag = true;
    private ListView topicListView;

    private EmptyView no_topic;

    // contacts select
    private HorizontalSmoothScrollView contacts_select_scroll;
    ContactsSelectHeaderContainer contacts_select_header_container;
    private Button btn_contacts_select;

    /**
     * Returns the live map, not a copy, so any change a caller makes also changes where tab clicks
     * scroll to.
     */
    public SparseIntArray getScrollerIndex() {
        return scrollerIndex;
    }

    /**
     * Maps a tab view id to that tab's page index in scrollViews, and is filled only by
     * initHeader. SparseIntArray.get returns 0 for a missing key, so a click on a tab that was
     * never registered scrolls to the first page.
     */
    final SparseIntArray scrollerIndex = new SparseIntArray();

    /**
     * Cancel reports the finish with a null id array, so the bridge activity receives no
     * selection. It then logs the cancel statistic and finishes the bridge activity before
     * finishing this one.
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (selectActivity != null) {
                selectActivity.onSelectFinish(new Activity[] { ShareMultiTargetNewConversationForEmployee.this }, null);
            }
            StatEventReportUtil.reportVcardSelectorCancel();
            BaseBridgeActivity secondBaseActivity = BaseBridgeActivity.getSecondActivity();
            if (secondBaseActivity != null) {
                // 把transit Activity 结束
                secondBaseActivity.finish();
            }
            ShareMultiTargetNewConversationForEmployee.this.finish();
        }
    };

    /**
     * The handler holds this activity only through a weak reference, and initHandler hands it to
     * the base class.
     */
    private final Handler handler = new EmployeeHandler(this);

    /**
     * Asks for a fresh layout of the page container, highlights the tapped tab, then jumps to the
     * page index that initHeader recorded for that tab id.
     */
    private final View.OnClickListener tabViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            scrollViews.requestLayout();
            switch (v.getId()) {
                case R.id.new_conversation_friends:
                    changeTabsSelect(R.id.new_conversation_friends);
                    scrollViews.setToScreen(scrollerIndex.get(
                            R.id.new_conversation_friends));
                    break;
                case R.id.new_conversation_colleagues:
                    changeTabsSelect(R.id.new_conversation_colleagues);
                    scrollViews.setToScreen(scrollerIndex.get(
                            R.id.new_conversation_colleagues));
                    break;
                case R.id.new_conversation_groups:
                    changeTabsSelect(R.id.new_conversation_groups);
                    scrollViews.setToScreen(scrollerIndex.get(
                            R.id.new_conversation_groups));
                    break;
                case R.id.new_conversation_topic:
                    changeTabsSelect(R.id.new_conversation_topic);
                    scrollViews.setToScreen(scrollerIndex.get(
                            R.id.new_conversation_topic));
                    break;
                case R.id.new_conversation_public_account:
                    changeTabsSelect(R.id.new_conversation_public_account);
                    scrollViews.setToScreen(scrollerIndex.get(
                            R.id.new_conversation_public_account));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the chosen imids per type code. When it is changed only through select and
     * removeSelect, no list repeats an id and no key maps to an empty list. initParam can replace
     * it with the array taken from the intent, unchanged.
     */
    SparseArray<List<Long>> selectedIds = new SparseArray<>(); // imids

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        // The bus is registered here and unregistered in onDestroy, and onAuthedChangeEvent relies
        // on this registration.
        HiApplication.getInstance().registerBus(this);

        // Pages are built only when initParam found parameters, so without them the screen shows
        // no tab pages at all. The parameters' title overrides the bar title only when it is
        // non-null.
        if (mSelectParameters != null) {
            initHeader(mSelectParameters.getSelectType());
            if (mSelectParameters.getTitle() != null)
                navibarLayout.setTitle(mSelectParameters.getTitle());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Sets the status bar colour before calling super.onPostCreate.
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    // Each set bit of the select type enables one tab, in bit order
    private void initHeader(int type) {
        // Reads the type from its lowest bit up, and i is that bit's 1-based position. Positions
        // 2, 3, 4, 5 and 6 (values 2, 4, 8, 16, 32) build pages, while position 1 and positions
        // above 6 build nothing. index counts the pages added so far, so each tab's recorded
        // number equals its page position. Example: type 6, binary 110: at i=1 the bit is 0; at
        // i=2 friends get page 0; at i=3 groups get page 1. The loop then ends, and an authed corp
        // adds colleagues as page 2.
        int index = 0;
        int selectedType = type;
        int i = 0;
        while (selectedType != 0) {
            i++;
            int bit = selectedType % 2;
            if (bit == 1) {
                switch (i) {
                case 2:
                    //好友category
                    scrollerIndex.put(R.id.new_conversation_friends, index++);
                    initFriendsListView();
                    break;
                case 3:
                    //群组category
                    scrollerIndex.put(R.id.new_conversation_groups, index++);
                    initGroupsListView();
                    break;
                case 4:
                    //话题category
                    scrollerIndex.put(R.id.new_conversation_topic, index++);
                    initTopicListView();
                    break;
                // Positions 5 and 6 both build a public account page: true for position 6 loads
                // followed accounts, and position 5 loads corp followed accounts. When both bits
                // are set, the method runs twice and the tab key keeps the later index.
                case 5:
                case 6:
                    //公众号category
                    scrollerIndex.put(R.id.new_conversation_public_account, index++);
                    initPublicAccountView(i == 6);
                    break;
                }
            }
            selectedType /= 2;
        }
        // The colleagues page does not depend on the select-type bits. It is added last, and only
        // when the current corp is authed.
        if(CorpLogic.getInstance().isCurrentCorpAuthed()){
            scrollerIndex.put(R.id.new_conversation_colleagues, index++);
            initColleaguesListView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The friends adapter exists only if the friends page was built, hence the null check
        // before stopping its task.
        if (teamAdapter != null) {
            teamAdapter.stopTask();
        }
        HiApplication.getInstance().unregisterBus(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_target_new_conversation;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {
        navibarLayout = (NaviBar) findViewById(R.id.navibar_layout);
        // the bar takes the status bar's place, which the search overlay slides away with it
        setCustomizeNaviBar(R.id.navibar_layout);
        // The editable search field is hidden and a static search line is shown instead. A tap on
        // that line opens the overlay (see initListener).
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        tvContactSearch = (TextView) findViewById(R.id.search_tv);
        tvContactSearch.setVisibility(View.VISIBLE);
        searchBox = (RelativeLayout) findViewById(R.id.search_box);
        scrollViews = (PageContainer) findViewById(R.id.scrollviews);
        friendsTabView = (LinearLayout) findViewById(R.id.new_conversation_friends);
        colleaguesTabView = (LinearLayout) findViewById(R.id.new_conversation_colleagues);
        groupsTabView = (LinearLayout) findViewById(R.id.new_conversation_groups);
        topicTabView = (LinearLayout) findViewById(R.id.new_conversation_topic);
        publicAccountTabView = (LinearLayout) findViewById(R.id.new_conversation_public_account);
        // The bar's forward button becomes a cancel button that runs cancelListener.
        navibarLayout.setForwardTitle(getResources().getString(R.string.forward_cancel));
        navibarLayout.setForwardVisibility(View.VISIBLE);
        navibarLayout.setForwardListener(cancelListener);

        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        // The bottom layout holds the avatar strip and the complete button. showAmEndProcessor
        // anchors the content above it.
        bottomLayout.setVisibility(View.VISIBLE);

        // for contact select
        contacts_select_scroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contacts_select_header_container = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        btn_contacts_select = (Button) findViewById(R.id.btn_contacts_select);
    }

    @Override
    protected void initParam(final Context context) {
        Bundle bundle = getIntent().getExtras();

        // Previously chosen ids are read only when parameters are present. The cast to
        // SparseArray<List<Long>> is unchecked, and the stored object is used as it arrives.
        if (bundle != null && bundle.getParcelable("parameters") != null) {
            mSelectParameters = bundle.getParcelable("parameters");
            if (bundle.get("multi_select_id_key") != null) {
                selectedIds = (SparseArray<List<Long>>) bundle.get("multi_select_id_key");
            }
        }

        // When no bridge activity exists, selectActivity keeps its earlier value, which is null on
        // a fresh screen.
        BaseBridgeActivity secondBaseActivity = BaseBridgeActivity.getSecondActivity();
        if (secondBaseActivity != null) {
            selectActivity = secondBaseActivity;
        }

        // For any language tag other than "zh", the complete button is widened to 105dp, converted
        // to pixels with dip2px.
        if (!PreferenceUtil.getLanguageTag().equals("zh")) {
            ViewGroup.LayoutParams params = btn_contacts_select.getLayoutParams();
            params.width = CommonUtils.dip2px(this, 105);
            btn_contacts_select.setLayoutParams(params);
        }
    }

    /**
     * Restores friend and staff selections carried over in selectedIds. Only key 1 is acted on.
     * For each id, every matching adapter entry is marked and synced, and the strip gets one
     * avatar. An id that the adapter does not hold is rebuilt from ContactManager's title and
     * shown only in the strip.
     */
    void updateTeamAndFriendListContainer(SparseArray<List<Long>> selectedIds) {
        for (int index = 0; index < selectedIds.size(); index++) {
            for (Long imid : selectedIds.valueAt(index)) {
                SelectableContact contact = null;

                if (selectedIds.keyAt(index) == 1) { // friend or staff

                    List<SelectableContact> friends = teamAdapter.getFriendsByImid(imid);

                    if (!friends.isEmpty()) {
                        for (SelectableContact friend : friends) {
                            contact = friend;
                            contact.setSelected(true);
                            teamAdapter.syncSelection(contact);
                            // The strip is checked again for every entry. After the first entry
                            // adds an avatar, later entries with the same imid find it, so an id
                            // listed under two sections still yields one avatar.
                            if(getHeaderWapperByOppositeUid(imid) == null){
                                addSelectedFriend(contact, -1);
                            }
                        }
                        continue;
                    } else {
                        // A synthetic SelectableContact is built with the key as its type and the
                        // contact's title as its name. It goes into the strip, but no adapter row
                        // is marked for it.
                        if (getHeaderWapperByOppositeUid(imid) == null) {
                            String name = ContactManager.getInstance().findContact(imid).getTitle();
                            contact = new SelectableContact(imid, selectedIds.keyAt(index), name);
                            contact.setSelected(true);
                            addSelectedFriend(contact, -1);
                        }
                    }
                }

            }
        }
    }

    /**
     * Restores topic selections, acting only on key 6. Ids that topicAdapter.findById cannot find
     * are skipped. For other keys contact stays null, so the strip check below adds nothing for
     * them.
     */
    private void updateTopicListContainer(SparseArray<List<Long>> selectedIds) {
        for (int index = 0; index < selectedIds.size(); index++) {
            for (Long imid : selectedIds.valueAt(index)) {
                SelectableContact contact = null;
                if (selectedIds.keyAt(index) == 6) { // topic
                    contact = topicAdapter.findById(imid);
                    if (contact != null) {
                        contact.setSelected(true);
                        topicAdapter.syncSelection(contact);
                    }
                }

                if(getHeaderWapperByOppositeUid(imid) == null &&
                        contact!= null){
                    addSelectedFriend(contact, -1);
                }
            }
        }
    }

    /**
     * Restores group selections, acting only on key 2 through findItemById. Ids that are not found
     * are skipped, and an id already in the strip is not added twice.
     */
    private void updateGroupListContainer(SparseArray<List<Long>> selectedIds) {
        for (int index = 0; index < selectedIds.size(); index++) {
            for (Long imid : selectedIds.valueAt(index)) {
                SelectableContact contact = null;
                if (selectedIds.keyAt(index) == 2) { // group
                    contact = groupAdapter.findItemById(imid);
                    if (contact != null) {
                        contact.setSelected(true);
                        groupAdapter.syncSelection(contact);
                    }
                }
                if (getHeaderWapperByOppositeUid(imid) == null &&
                        contact != null) {
                    addSelectedFriend(contact, -1);
                }
            }
        }
    }

    /**
     * Restores public account selections, acting only on key 7 through
     * publicAccountAdapter.findById. Missing ids and ids already in the strip add nothing.
     */
    private void updatePublicAccountListContainer(SparseArray<List<Long>> selectedIds) {
        for (int index = 0; index < selectedIds.size(); index++) {
            for (Long imid : selectedIds.valueAt(index)) {
                SelectableContact contact = null;
                if (selectedIds.keyAt(index) == 7) { // public account
                    contact = publicAccountAdapter.findById(imid);
                    if (contact != null) {
                        contact.setSelected(true);
                        publicAccountAdapter.syncSelection(contact);
                    }
                }
                if (getHeaderWapperByOppositeUid(imid) == null &&
                        contact != null) {
                    addSelectedFriend(contact, -1);
                }
            }
        }
    }

    @Override
    public void onChildAdded() {
        // 每当添加一个元素就把滑动器滑动到最右边, 因为最新添加的在最右侧
        contacts_select_scroll.scrollSmoothlyTo(contacts_select_header_container.getWidth(), 0);
    }

    @Override
    public void onChildNumChanged() {
        // The strip's child count fills the complete button's format string. The button is
        // disabled at zero, so it cannot be tapped while nothing is selected.
        int selectNum = contacts_select_header_container.getChildCount();
        btn_contacts_select.setText(String.format(getResources().getString(R.string.contacts_select_complete), selectNum));
        if (selectNum > 0) {
            btn_contacts_select.setEnabled(true);
        } else {
            btn_contacts_select.setEnabled(false);
        }
    }

    @Override
    public void onChildRemoved(View view) {
        // Undoes a pick when its avatar leaves the strip. The id is dropped from selectedIds, the
        // contact's flag is cleared, and the adapter for its type is synced and redrawn. Views
        // that are not wrappers, or that carry no contact, are ignored.
        if (view instanceof ContactsSelectHeaderWapper) {
            SelectableContact contactsSelectSort = ((ContactsSelectHeaderWapper) view)
                    .getShareContactsSelectSort();
            if (contactsSelectSort != null) {
                removeSelect(contactsSelectSort.getImid(), contactsSelectSort.getType());
                contactsSelectSort.setSelected(false);
                // 同步状态
                if (contactsSelectSort.getType() == 1) { // friend / staff
                    teamAdapter.syncSelection(contactsSelectSort);
                    teamAdapter.notifyDataSetChanged();
                } else if (contactsSelectSort.getType() == 2) { // group
                    groupAdapter.syncSelection(contactsSelectSort);
                    groupAdapter.notifyDataSetChanged();
                } else if (contactsSelectSort.getType() == 6) { // topic
                    topicAdapter.syncSelection(contactsSelectSort);
                    topicAdapter.notifyDataSetChanged();
                } else if (contactsSelectSort.getType() == 7) { // public
                    publicAccountAdapter.syncSelection(contactsSelectSort);
                    publicAccountAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onChildAdded(View view) {
        // Here, not in addSelectedFriend, selectedIds gains the id. The contact is marked selected
        // and the adapter for its type is synced and redrawn.
        if (view instanceof ContactsSelectHeaderWapper) {
            SelectableContact contactsSelectSort = ((ContactsSelectHeaderWapper) view)
                    .getShareContactsSelectSort();
            if (contactsSelectSort != null) {
                select(contactsSelectSort.getImid(), contactsSelectSort.getType());
                contactsSelectSort.setSelected(true);
                // 同步状态
                if (contactsSelectSort.getType() == 1) { // friend / staff
                    teamAdapter.syncSelection(contactsSelectSort);
                    teamAdapter.notifyDataSetChanged();
                    // For a friend or staff pick with a positive imid under an authed corp, a
                    // contact that isContactItemInCurrentCorp rejects triggers an employee query.
                    // An imid of zero or below is never queried.
                    if (CorpLogic.getInstance().isCurrentCorpAuthed()
                            && contactsSelectSort.getType() == 1 && contactsSelectSort.getImid() > 0) {
                        if (!CorpLogic.getInstance()
                                .isContactItemInCurrentCorp(contactsSelectSort)) {
                            // get employee info
                            EmployeeLogic.getInstance().queryEmployee(contactsSelectSort.getImid());
                        }
                    }
                } else if (contactsSelectSort.getType() == 2) { // group
                    groupAdapter.syncSelection(contactsSelectSort);
                    groupAdapter.notifyDataSetChanged();
                } else if (contactsSelectSort.getType() == 6) { // topic
                    topicAdapter.syncSelection(contactsSelectSort);
                    topicAdapter.notifyDataSetChanged();
                } else if (contactsSelectSort.getType() == 7) { // public
                    publicAccountAdapter.syncSelection(contactsSelectSort);
                    publicAccountAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Routes messages forwarded by EmployeeHandler. Each message code refreshes one adapter, and
     * the null checks skip tabs that were never built. The friends code reloads the adapter's task
     * data rather than just redrawing it.
     */
    void handleMessage(final Message msg) {
        switch (msg.what) {
            case 4122:
                if (groupAdapter != null) {
                    groupAdapter.notifyDataSetChanged();
                }
                break;
            case 4377:
                if (teamAdapter != null) {
                    teamAdapter.updateTaskData();
                }
                break;
            case 4373:
                if (topicAdapter != null) {
                    topicAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(final Context context) {
        // Hooks the page container, all five tabs, the search line, the back button and the
        // strip's child callbacks to this activity. Tabs that stay hidden still get the listener.
        scrollViews.setPageListener(this);
        friendsTabView.setOnClickListener(tabViewClickListener);
        colleaguesTabView.setOnClickListener(tabViewClickListener);
        groupsTabView.setOnClickListener(tabViewClickListener);
        topicTabView.setOnClickListener(tabViewClickListener);
        publicAccountTabView.setOnClickListener(tabViewClickListener);
        tvContactSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startSearch();
            }
        });

        navibarLayout.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        contacts_select_header_container.setOnChildChangedNotify(this);
        // The complete button acts only when the parameters' limit is 1; with any other limit a
        // tap does nothing. The bridge activity is fetched again first. When it has no select
        // callback, ShareLogic.selectVCardTarget is called on it before onSelectFinish receives
        // this activity and selectedIds.
        btn_contacts_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectParameters.getLimit() == 1) {
                    BaseBridgeActivity secondBaseActivity = BaseBridgeActivity
                            .getSecondActivity();
                    if (secondBaseActivity != null) {
                        selectActivity = secondBaseActivity;
                    }
                    if (selectActivity != null) {
                        if (selectActivity.getSelectCallback() == null) {
                            ShareLogic.getInstance().selectVCardTarget(selectActivity);
                        }
                        selectActivity.onSelectFinish(
                                new Activity[]{ShareMultiTargetNewConversationForEmployee.this}, selectedIds);
                    }
                }
            }
        });
    }

    @Override
    protected void checkFling(int mCheckFlingSpeed) {

    }

    @Override
    public void onBackPressed() {
        // rootLayout is set only by startSearch, so before the first search back always leaves the
        // screen. After that, back closes the overlay while a view with id layout_root is found
        // under the root layout.
        if (rootLayout != null && rootLayout.findViewById(R.id.layout_root) != null
                && searchListView != null) {
            searchListView.closeSearch();
        } else {
            // The ids are copied into a CopyableSparseArray and stored as a serializable under the
            // same key that initParam reads. An empty selection stores no key, so the select
            // screen starts empty. That screen is launched with the same parameters, and then this
            // activity finishes.
            Bundle bundle = new Bundle();
            if(selectedIds.size()> 0) {
                CopyableSparseArray copySparse = new CopyableSparseArray(selectedIds.size());
                copySparse.putAll(selectedIds);
                bundle.putSerializable("multi_select_id_key", copySparse);
            }
            ActivityNavigator.startShareMultiTargetSelect(this, mSelectParameters, bundle);
            finish();
        }

    }

    @SuppressLint("InflateParams")
    private void initColleaguesListView() {
        // Each page is inflated without a parent and appended to the page container right away.
        // The append must happen here, in initHeader's order, for scrollerIndex to match.
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.share_target_tab_colleagues, null);
        scrollViews.addView(layout);
        // The empty view is looked up once and hidden. It becomes visible only when
        // notifyAdapterDataSetChanged reports zero colleagues.
        if (noColleagues == null) {
            noColleagues = (EmptyView) layout.findViewById(R.id.no_contact);
            noColleagues.setVisibility(View.GONE);
        }
        colleaguesTabView.setVisibility(View.VISIBLE);
        PinnedExpandableListView listExpandable = (PinnedExpandableListView) layout
                .findViewById(R.id.list_expandable_friends);
        LinearLayout containerView = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.contact_tree_entrance, null);
        listExpandable.addHeaderView(containerView);
        // The list gets the contact-tree entrance as a header and no data adapter. Casting null
        // chooses which setAdapter overload the call resolves to.
        listExpandable.setAdapter((DepartmentAndEmployeeListAdapter) null);

        LinearLayout contactTypeLayout = (LinearLayout) layout.findViewById(R.id.contact_type_lay);
        LinearLayout contactTreeLayout = (LinearLayout) layout.findViewById(R.id.contact_tree_entrance_layout);
        mCompanyNameLayout = (LinearLayout) layout.findViewById(R.id
                .company_name_layout);
        mTriangleIndicator = (ImageView) layout.findViewById(R.id.triangle_indicator);
        mCorpRedirectLayout = (LinearLayout) layout.findViewById(R.id
                .corp_redirect_layout);
        mContactTreeLayout = (RelativeLayout) layout.findViewById(R.id.corp_contact_tree_layout);
        mCurrentDeptLayout = (RelativeLayout) layout.findViewById(R.id
                .current_department_layout);
        mCurrentCompanyName = (TextView) layout.findViewById(R.id.company_name);
        mCurrentDeptName = (TextView) layout.findViewById(R.id.current_department);
        // 当前账号已经绑定企业时显示入口
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            contactTypeLayout.setVisibility(View.VISIBLE);
            contactTreeLayout.setVisibility(View.VISIBLE);
            mTriangleIndicator.setImageResource(R.drawable.list_indicator_expanded);
            mCorpRedirectLayout.setVisibility(View.VISIBLE);

            // Company and department names load in the background, and the rows get their click
            // handlers. initHeader calls this method only for an authed corp, so this block runs
            // whenever the page exists.
            getCompanyDeptInfo();
            initContactTreeListener();
        }
    }

    private void getCompanyDeptInfo() {

        // The department lookups run on the pool thread. Only their results are posted back to the
        // main thread for the views.
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                // The root department's name becomes the company name. The cached root department
                // supplies the id and name for the department row. A null result leaves the
                // earlier values in place.
                DepartmentEntity corpEntity = EmployeeLogic.getInstance().getRootDepartment();
                if (corpEntity != null) {
                    mCorpName = corpEntity.getDepartmentName();
                }

                final DepartmentEntity deptEntity = EmployeeLogic.getInstance()
                        .getCachedRootDepartment();
                if (deptEntity != null) {
                    mDeptId = deptEntity.getDepartmentId();
                    mDeptName = deptEntity.getDepartmentName();
                }
                // View updates go to the main thread. The department row is shown only when a
                // department name was found, and hidden otherwise.
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentCompanyName.setText(mCorpName);
                        if (!TextUtils.isEmpty(mDeptName)) {
                            mCurrentDeptName.setText(mDeptName);
                            mCurrentDeptLayout.setVisibility(View.VISIBLE);
                        } else {
                            mCurrentDeptLayout.setVisibility(View.GONE);
                        }
                    }
                });

            }
        });
    }

    private void initContactTreeListener() {
        mCompanyNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and shows or hides the redirect row together with the
                // matching indicator icon.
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
        // The whole-tree row opens the contact tree with employee_forward set and without a
        // starting department.
        mContactTreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent targetIntent = new Intent();
                targetIntent.setClass(ShareMultiTargetNewConversationForEmployee.this, ShareMultiContactTreeActivity.class);
                targetIntent.putExtra("employee_forward", true);
                redirectToContactTreeActivity(targetIntent);
            }
        });
        mCurrentDeptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent targetIntent = new Intent(ShareMultiTargetNewConversationForEmployee.this, ShareMultiContactTreeActivity.class);
                // The department is passed only when mDeptId is above -1 and a name exists.
                // Because mDeptId is 0 until the worker sets it, the name check is what decides
                // before the lookup finishes.
                if (mDeptId > -1 && !TextUtils.isEmpty(mDeptName)) {
                    targetIntent.putExtra("dept_id", mDeptId);
                    targetIntent.putExtra("dept_name", mDeptName);
                }
                targetIntent.putExtra("employee_forward", true);
                redirectToContactTreeActivity(targetIntent);
            }
        });
    }

    /**
     * Forwards the parameters and a copy of the current ids, registers a callback that relays the
     * tree screen's result, then starts the tree and finishes this activity. The callback is
     * registered before the tree starts.
     */
    void redirectToContactTreeActivity(Intent targetIntent) {
        targetIntent.putExtra("parameters", mSelectParameters);
        Bundle bundle = new Bundle();
        if(selectedIds.size()> 0) {
            CopyableSparseArray copySparse = new CopyableSparseArray(selectedIds.size());
            copySparse.putAll(selectedIds);
            bundle.putSerializable("multi_select_id_key", copySparse);
        }
        targetIntent.putExtras(bundle);
        // The callback is Parcelable through SelectCallback, but it writes nothing to the parcel
        // and reports no special contents.
        setSelectCallback(new SelectCallback<Long>() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            public void onSelectFinish(Activity[] activities, SparseArray<List<Long>> id) {
                // The array is rebuilt with this activity appended last. Example: a null array
                // becomes length 0, so ret has length 1 and holds only this activity. Two incoming
                // activities give three, with this one at index 2.
                if (activities == null) {// 前面没有走过
                    activities = new Activity[0];
                }
                Activity[] ret = new Activity[activities.length + 1];
                System.arraycopy(activities, 0, ret, 0, ret.length - 1);
                ret[ret.length - 1] = ShareMultiTargetNewConversationForEmployee.this;
                // Relays the result the same way as the complete button, calling selectVCardTarget
                // first when the bridge activity has no select callback.
                if (selectActivity != null) {
                    if (selectActivity.getSelectCallback() == null) {
                        ShareLogic.getInstance().selectVCardTarget(selectActivity);
                    }
                    selectActivity.onSelectFinish(ret, id);
                }
            }
        });
        startActivity(targetIntent);
        finish();
    }

    @SuppressLint("InflateParams")
    private void initFriendsListView() {
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.share_target_tab_friends, null);
        scrollViews.addView(layout);
        if (noContact == null) {
            noContact = (EmptyView) layout.findViewById(R.id.no_contact);
        }
        friendsTabView.setVisibility(View.VISIBLE);
        // The friends tab is marked selected as it is built. No other page builder does this, so
        // when friends are present their tab starts highlighted.
        friendsTabView.setSelected(true);

        teamAndFriendList = (PinnedExpandableListView) layout
                .findViewById(R.id.list_expandable_friends);
        // A second call reuses the existing adapter and only reloads its task data. The first call
        // creates it in select mode with row clicks off and a pinned header, reports counts to
        // this activity, and starts its data task.
        if (teamAdapter != null) {
            teamAdapter.updateTaskData();
        } else {
            teamAdapter = new TeamAndFriendListAdapter(this, mSelectParameters);
            teamAdapter.setSelectMode(true);
            teamAdapter.setClickEnabled(false);
            teamAndFriendList.setPinnerHeaderView(LayoutInflater.from(this).inflate(
                    R.layout.direct_staff_item, teamAndFriendList, false));
            teamAndFriendList.setAdapter(teamAdapter);
            teamAdapter.setAdapterNotifier(this);
            teamAdapter.initTaskData();
            // When the adapter invokes this callback's finish, the carried-over friend ids are
            // restored into the adapter and the strip.
            teamAdapter.setHostActivity(new OnFinishCallback() {

                @Override
                public void finish() {
                    updateTeamAndFriendListContainer(selectedIds);
                }

            });

        }

        teamAndFriendList.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the section of the first visible row and toggles it open or closed. The
                // non-negative check skips the toggle when no section position was found.
                final long flatPosition = teamAndFriendList.getExpandableListPosition(
                        teamAndFriendList.getFirstVisiblePosition());
                final int groupPosition = ExpandableListView.getPackedPositionGroup(flatPosition);
                if (teamAndFriendList.isGroupExpanded(groupPosition)) {
                    teamAdapter.notifyDataSetChanged();
                    if (groupPosition >= 0) {
                        teamAndFriendList.collapseGroup(groupPosition);
                    }
                } else {
                    teamAdapter.notifyDataSetChanged();
                    if (groupPosition >= 0) {
                        teamAndFriendList.expandGroup(groupPosition);
                    }
                }
            }
        });

        teamAndFriendList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                SelectableContact friend = teamAdapter
                        .getFriend(groupPosition, childPosition);

                // A row that is already selected can always be unselected, even at the cap. Only
                // new picks are refused.
                if (contacts_select_header_container.getChildCount() >= 9 && !friend.isSelected()) {
                    DialogLogic.getInstance()
                            .showTopDialogCancelable(
                                    null,
                                    getString(R.string.share_multi_conf_max_members_tips),
                                    getString(R.string.button_iknow), null, false);
                    ShareMultiActionReportUtil.numAlarmCount++;
                } else {
                    // Unselecting removes the matching avatar from the strip, and the flag is
                    // cleared only when an avatar was found. Selecting adds an avatar that stores
                    // the child position.
                    if (friend.isSelected()) {
                        View wapper = getHeaderWapperByOppositeUid(friend.getImid());

                        if (wapper != null) {
                            contacts_select_header_container.removeView(wapper);
                            friend.setSelected(false);
                        }
                    } else {
                        addSelectedFriend(friend, childPosition);
                    }
                    // The tapped row view is stored on the contact before the adapter syncs and
                    // redraws. Returning true marks the click as handled.
                    friend.setView(v);
                    teamAdapter.syncSelection(friend);
                    teamAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        teamAndFriendList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the list scrolls or flings, image loading and second-friend loading are
                // paused and the adapter is flagged busy. Both resume when scrolling stops.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        ImageLoader2.getInstance().resume();
                        ContactLogic.getInstance().resumeSecondFriends();
                        if (teamAdapter != null) {
                            teamAdapter.setBusy(false);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        ImageLoader2.getInstance().pause();
                        ContactLogic.getInstance().pauseSecondFriends();
                        if (teamAdapter != null) {
                            teamAdapter.setBusy(true);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // 获取第一个显示结果的flatPosition
                long flatPosition = teamAndFriendList
                        .getExpandableListPosition(firstVisibleItem);
                // 获取第一个显示结果的group的id
                int groupId = ExpandableListView.getPackedPositionGroup(flatPosition);
                // 通过拿到的flatPosition获取child的id
                int childId = ExpandableListView.getPackedPositionChild(flatPosition);
                //更新groupId，childId
                teamAndFriendList.updatePinnedHeader(groupId, childId);
            }
        });
    }

    @SuppressLint("InflateParams")
    private void initGroupsListView() {
        // Builds the groups page. The list view, empty view and adapter are bound only on the
        // first call, and later calls reuse them.
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.share_target_tab_groups, null);
        scrollViews.addView(layout);
        if (groupListView == null) {
            groupListView = (ListView) layout.findViewById(R.id.list_groups);
        }

        groupsTabView.setVisibility(View.VISIBLE);
        if (no_groups == null) {
            // The empty view is found through the whole activity, not the inflated page. The page
            // has already been added to the container at this point.
            no_groups = (EmptyView) findViewById(R.id.no_group);
        }
        // The same group list decides the empty view and feeds the adapter. Once the adapter
        // exists, a newer list changes only the empty view.
        List<Group> groupList = GroupLogic.getInstance().listUnvalidatedGroups();
        if (groupList == null || groupList.size() == 0) {
            no_groups.setVisibility(View.VISIBLE);
            no_groups.setText(getString(R.string.no_group));
        } else {
            no_groups.setVisibility(View.GONE);
        }
        if (groupAdapter == null) {
            groupAdapter = new GroupListAdapter(this, groupList);
            groupAdapter.setHeadClickable(false);
            groupAdapter.setEditMode(true);
        }
        groupListView.setAdapter(groupAdapter);
        // Carried-over group ids are restored after the adapter is attached, so the marked rows
        // show.
        updateGroupListContainer(selectedIds);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Toggles a group at the tapped position under the nine-avatar cap, then redraws
                // that row through updateItem.
                final SelectableContact entity = groupAdapter.getItemAt(position);
                if (contacts_select_header_container.getChildCount() >= 9
                        && !entity.isSelected()) {
                    DialogLogic.getInstance()
                            .showTopDialogCancelable(
                                    null,
                                    getString(R.string.share_multi_conf_max_members_tips),
                                    getString(R.string.button_iknow), null, false);
                    ShareMultiActionReportUtil.numAlarmCount++;
                } else {
                    if (entity.isSelected()) {

                        View wapper = getHeaderWapperByOppositeUid(entity.getImid());
                        if(wapper!=null) {
                            contacts_select_header_container.removeView(wapper);
                            entity.setSelected(false);
                        }
                    } else {
                        addSelectedFriend(entity, position);
                    }
                    groupAdapter.updateItem(position, entity);
                }
            }
        });

    }

    @SuppressLint("InflateParams")
    private void initPublicAccountView(boolean isAppAccount) {
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(
            R.layout.share_target_tab_public_account, null);
        scrollViews.addView(layout);
        if (publicAccountListView == null) {
            publicAccountListView = (ListView) layout.findViewById(R.id.list_public);
        }
        publicAccountTabView.setVisibility(View.VISIBLE);
        if (no_publicAccount == null) {
            no_publicAccount = (EmptyView) findViewById(R.id.no_public);
        }
        List<PublicAccount> accountList = null;
        if (isAppAccount) {
            accountList = PublicAccountLogic.getInstance().getFollowedAccounts();
        } else {
            accountList = PublicAccountLogic.getInstance().getCorpFollowedAccounts();
        }

        if (accountList == null || accountList.size() == 0) {
            no_publicAccount.setVisibility(View.VISIBLE);
            no_publicAccount.setText(getString(R.string.no_public));
        } else {
            no_publicAccount.setVisibility(View.GONE);
        }
        if (publicAccountAdapter == null) {
            publicAccountAdapter = new PublicAccountAdapter(this, accountList);
            publicAccountAdapter.setSelectable(true);
        }
        publicAccountListView.setAdapter(publicAccountAdapter);
        updatePublicAccountListContainer(selectedIds);

        publicAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                LogUtil.i(TAG,
                        "ShareTargetNewConversationForEmployee::initListView::onItemClick position->" + position);
                // Uses the same toggle as the other pages, but reads the entry through
                // getSelectionAt and redraws it with updateItem.
                final SelectableContact entity = publicAccountAdapter.getSelectionAt(position);
                if (contacts_select_header_container.getChildCount() >= 9
                        && !entity.isSelected()) {
                    DialogLogic.getInstance()
                            .showTopDialogCancelable(
                                    null,
                                    getString(R.string.share_multi_conf_max_members_tips),
                                    getString(R.string.button_iknow), null, false);
                    ShareMultiActionReportUtil.numAlarmCount++;
                } else {
                    if (entity.isSelected()) {

                        View wapper = getHeaderWapperByOppositeUid(entity.getImid());
                        if(wapper!=null) {
                            contacts_select_header_container.removeView(wapper);
                            entity.setSelected(false);
                        }
                    } else {
                        addSelectedFriend(entity, position);
                    }
                    publicAccountAdapter.updateItem(position, entity);
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    private void initTopicListView() {
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.share_target_tab_topic, null);
        scrollViews.addView(layout);
        if (topicListView == null) {
            topicListView = (ListView) layout.findViewById(R.id.list_topic);
        }
        topicTabView.setVisibility(View.VISIBLE);
        if (no_topic == null) {
            no_topic = (EmptyView) findViewById(R.id.no_topic);
        }
        List<Topic> topicList = TopicLogic.getInstance().getTopicList();
        if (topicList == null || topicList.size() == 0) {
            no_topic.setVisibility(View.VISIBLE);
            no_topic.setText(getString(R.string.no_topic));
        } else {
            no_topic.setVisibility(View.GONE);
        }
        if (topicAdapter == null) {
            topicAdapter = new TopicListAdapter(this, topicList);
            topicAdapter.setAvatarClickable(false);
            topicAdapter.setSelectionMode(true);
        }

        topicListView.setAdapter(topicAdapter);
        // Carried-over topic ids are restored once the adapter is attached.
        updateTopicListContainer(selectedIds);

        topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the topic at the tapped position, refusing new picks at nine avatars,
                // then redraws that row.
                final SelectableContact entity = topicAdapter.getEntity(position);
                if (contacts_select_header_container.getChildCount() >= 9
                        && !entity.isSelected()) {
                    DialogLogic.getInstance()
                            .showTopDialogCancelable(
                                    null,
                                    getString(R.string.share_multi_conf_max_members_tips),
                                    getString(R.string.button_iknow), null, false);
                    ShareMultiActionReportUtil.numAlarmCount++;
                } else {
                    if (entity.isSelected()) {

                        View wapper = getHeaderWapperByOppositeUid(entity.getImid());
                        if(wapper!=null) {
                            contacts_select_header_container.removeView(wapper);
                            entity.setSelected(false);
                        }
                    } else {
                        addSelectedFriend(entity, position);
                    }
                    topicAdapter.updateItem(position, entity);
                }
            }
        });
    }

    /**
     * Highlights the given tab and its first child and clears the other four the same way. Every
     * tab view must have at least one child. An id outside the five tabs changes nothing.
     */
    void changeTabsSelect(int colleagues) {
        switch (colleagues) {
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
        }
    }

    @Override
    public void page(final int newPage, final boolean isLastPage) {
    }

    void startSearch() {
        // The layout lookups run on every call, but searchBoxTop is used only when the overlay is
        // created on the first call.
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        final float searchBoxTop = searchBox.getTop();

        if (searchListView == null) {
            searchListView = new SearchOverlay(
                    this, rootLayout, contentLayout, searchBoxTop,
                    new SearchOverlay.SearchEventListener() {
                        @Override
                        public void onQueryChanged(final String query) {
                            // Each query change searches under the current parameters and sends
                            // results to the overlay's own listener.
                            ContactLogic.getInstance().searchByParameters(mSelectParameters, query,
                                    searchListView.getGlobalSearchListener(), false);
                        }

                        @Override
                        public void onResultClick(AdapterView<?> parent,
                                                  View view, int position, long id) {
                            LogUtil.d("shareTargetNewConversationForEm", "searchList is clicked");
                            // The holder comes from the row's tag, and a row without a holder is
                            // ignored.
                            GlobalSearchAdapter.BaseHolder holder = (GlobalSearchAdapter.BaseHolder) view.getTag();
                            if (null != holder) {
                                long imid = -1;
                                String uname = "";
                                if (holder.targetKey != null) {
                                    uname = holder.targetKey;
                                }
                                int selectType = -1;
                                // Maps the result kind to an id and a type code. Any other kind
                                // leaves imid at -1, and the click then does nothing.
                                switch(holder.type){
                                    case "staffs":
                                        imid = holder.id;
                                        selectType = 1;
                                        break;
                                    case "friends":
                                        imid = holder.id;
                                        selectType = 1;
                                        break;
                                    case "groups":
                                        imid = holder.id;
                                        selectType = 2;
                                        break;
                                    case "topics":
                                        imid = holder.id;
                                        selectType = 6;
                                        break;
                                    case "public":
                                        imid = holder.id;
                                        selectType = 7;
                                        break;
                                }
                                // Checks run in this order: the user's own imid gives a
                                // self-selected toast, 0 gives the not-bound toast, and -1 stops.
                                // Only other ids continue.
                                if (imid == AccountUtil.getInstance().getImid()) {
                                    Toast.makeText(ShareMultiTargetNewConversationForEmployee.this, R.string.self_selected, Toast.LENGTH_LONG).show();
                                } else if (imid == 0) {
                                    Toast.makeText(ShareMultiTargetNewConversationForEmployee.this, R.string.bdstaff_search_nobind, Toast.LENGTH_LONG).show();
                                } else if (imid != -1) {
                                    String baiduId = null;
                                    String hiCode = null;
                                    if(holder instanceof GlobalSearchAdapter.StaffListHolder){
                                        GlobalSearchAdapter.StaffListHolder staffListHolder = (GlobalSearchAdapter.StaffListHolder) holder;
                                        baiduId = staffListHolder.baiduId;
                                        hiCode = staffListHolder.hiCode;
                                    }
                                    // Registers the result as a temporary contact, adding Baidu id
                                    // and Hi code only for staff rows, before any cap or duplicate
                                    // check.
                                    ContactManager.getInstance().addTempContact(imid, baiduId, uname, hiCode);
                                    // Unlike the list pages, the cap applies here whether or not
                                    // the id is already chosen.
                                    if (contacts_select_header_container.getChildCount() >= 9) {
                                        DialogLogic.getInstance()
                                                .showTopDialogCancelable(
                                                        null,
                                                        getString(R.string.share_multi_conf_max_members_tips),
                                                        getString(R.string.button_iknow), null, false);
                                        ShareMultiActionReportUtil.numAlarmCount++;
                                    } else if ((getHeaderWapperByOppositeUid(imid)) == null) {//不包含才添加
                                        List<SelectableContact> friends = teamAdapter.getFriendsByImid(imid);
                                        // When the friend adapter holds this id, only a "friends"
                                        // result adds it. Otherwise the result's kind picks the
                                        // lookup. Example: a "groups" result searches
                                        // groupAdapter, and nothing is added when it is not found.
                                        if (friends != null && !friends.isEmpty()) {

                                            if (holder.type.equals("friends")) {
                                                for (SelectableContact friend : friends) {
                                                    friend.setSelected(true);
                                                    teamAdapter.syncSelection(friend);
                                                    if ((getHeaderWapperByOppositeUid(imid)) == null) {
                                                        addSelectedFriend(friend, -1);
                                                    }

                                                }
                                            }
                                        } else if (holder.type.equals("groups")) {
                                            SelectableContact contact = groupAdapter
                                                    .findItemById(imid);
                                            if (contact != null) {
                                                contact.setSelected(true);
                                                groupAdapter.syncSelection(contact);
                                                // The search row's position is stored as the
                                                // avatar's position.
                                                addSelectedFriend(contact, position);
                                            }
                                        } else if (holder.type.equals("topics")) {
                                            SelectableContact contact = topicAdapter
                                                    .findById(imid);
                                            if (contact != null) {
                                                contact.setSelected(true);
                                                topicAdapter.syncSelection(contact);
                                                addSelectedFriend(contact, position);
                                            }
                                        } else if (holder.type.equals("public")) {
                                            SelectableContact contact = publicAccountAdapter.findById(imid);
                                            if (contact != null) {
                                                contact.setSelected(true);
                                                publicAccountAdapter.syncSelection(contact);
                                                addSelectedFriend(contact, position);
                                            }
                                        } else if (holder.type.equals("staffs")) {
                                            // A staff result that is not a friend becomes a new
                                            // type-1 contact titled with the result's key. The
                                            // staff flag selects the online-avatar loader.
                                            SelectableContact staff = new SelectableContact(imid, selectType, uname);
                                            addSelectedFriend(staff, -1, true);
                                        }
                                    } else {
                                        // An id already in the strip gets a toast, with an empty
                                        // string filled into the message format.
                                        String conent = String.format(
                                                ShareMultiTargetNewConversationForEmployee.this.getResources().getString(
                                                        R.string.contacts_select_contain_current_friend),
                                                "");
                                        Toast.makeText(ShareMultiTargetNewConversationForEmployee.this.getApplication(),
                                                conent,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                        }

                        @Override
                        public void onResultLongClick(AdapterView<?> parent,
                                                      View view, int position, long id) {
                        }

                        @Override
                        public void showAmEndProcessor() {
                            ShareMultiTargetNewConversationForEmployee.this.showAmEndProcessor();
                        }

                        @Override
                        public void hideAmEndProcessor() {
                            ShareMultiTargetNewConversationForEmployee.this.hideAmEndProcessor();
                        }

                    }
            );
        }
        // Every call shows the overlay again with the hint text, staff search, the cancel button
        // and the bottom margin turned on.
        searchListView.showWithHint(getString(R.string.hint_search_btn));
        searchListView.setStaffSearchEnabled(true);
        searchListView.setCancelVisible(true);
        searchListView.setBottomMarginEnabled(true);
    }


    /**
     * Restores the content's anchoring above the bottom layout and at the top of the parent, and
     * shows the static search line.
     */
    void showAmEndProcessor() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLayout.setLayoutParams(params);
        tvContactSearch.setVisibility(View.VISIBLE);
    }

    void hideAmEndProcessor() {
        // Replaces the content's layout params with ones that have no anchoring rules.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(params);
        // the overlay's field takes the search line's place
        tvContactSearch.setVisibility(View.INVISIBLE);
    }

    /**
     * Scans the strip for the avatar whose contact has this imid. It matches on imid alone,
     * whatever the type, and every child is cast to ContactsSelectHeaderWapper. Returns null when
     * none matches.
     */
    View getHeaderWapperByOppositeUid(long imid) {
        final int count = contacts_select_header_container.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = contacts_select_header_container.getChildAt(i);
            if (((ContactsSelectHeaderWapper) view).getShareContactsSelectSort() != null) {

                if (((ContactsSelectHeaderWapper) view).getShareContactsSelectSort().getImid() == imid) {
                    return view;
                }
            }
        }
        return null;
    }

    void addSelectedFriend(SelectableContact friend, int position) {
        addSelectedFriend(friend, position, false);
    }

    /**
     * Builds one avatar of chat_head size with a px_15 left margin, loads its image by type, ties
     * it to the contact, adds it to the strip and marks the contact selected. It does not touch
     * selectedIds.
     */
    void addSelectedFriend(SelectableContact friend, int position, boolean isStaffSelect) {
        final ContactsSelectHeaderWapper wapper = new ContactsSelectHeaderWapper(this,
                contacts_select_header_container, true);
        final int size = getResources().getDimensionPixelSize(R.dimen.chat_head);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        wapper.setLayoutParams(lp);
        int type = friend.getType();
        long imid = friend.getImid();
        // The contact's title is what the image loaders receive as their source.
        String headUrl = friend.getTitle();
        // Chooses the avatar by type: public accounts use the stored account's status text, or an
        // empty string when it is not found. Groups use the group's display name, topics have two
        // fallback images, staff use the online loader, and all others use the plain loader.
        if(type == 7) { // public account
            PublicAccount publicAccount = PublicAccountDBUtil.getInstance().findById(imid);
            if (null != publicAccount) {
                ImageLoaderManager.getInstance().displayHeadiconPublic(
                            publicAccount.getStatusText(), wapper);
            } else {
                ImageLoaderManager.getInstance().displayHeadiconPublic("", wapper);
            }
        } else if(type == 2) {
            Group group = GroupLogic.getInstance().getGroupFromDb(imid);
            ImageLoader2.getInstance().loadImageWithUrl(headUrl,
                    group == null ? "" : group.getDisplayName(),
                    R.drawable.default_headicon_group, wapper,
                    imid, true, TAG);
        } else if(type == 6) { //topic
            ImageLoader2.getInstance().loadImageWithFallback(headUrl,
                    R.drawable.default_headicon_group,
                    R.drawable.ic_default_headicon_topic,
                    wapper, imid, false, TAG);
        } else if(isStaffSelect){
            ImageLoaderManager.getInstance().displayHeadiconOnline(headUrl, wapper);
        }
        else{
            ImageLoader2.getInstance().loadImage(headUrl,
                    R.drawable.default_headicon_online, wapper, imid, true, TAG);
        }
        // Restores and staff picks pass -1 as the position, and list clicks pass the row index.
        wapper.setPosition(position);
        wapper.setContainer(contacts_select_header_container);
        wapper.setShareContactsSelectSort(friend);

        contacts_select_header_container.addView(wapper);
        friend.setSelected(true);
    }

    /**
     * Adds an imid under its type code. An id already listed is not added again. Since the list
     * holds at least this id afterwards, the put branch always runs here.
     */
    private void select(long imid, int type) {

        LogUtil.d("shareTargetNewConversationForEm", "imid->" + imid);
        LogUtil.i(TAG, "ShareTargetNewConversationForEmployee::select imid->" + imid + "type->"
                + type);

        List<Long> idList = selectedIds.get(type);

        if (idList == null) {
            idList = new ArrayList<>();
        }

        if (!idList.contains(imid)) {
            idList.add(imid);
        }
        if (idList.size() != 0) {
            selectedIds.put(type, idList);
        } else {
            selectedIds.remove(type);
        }
    }

    /**
     * Drops an imid from its type's list, and removes the key once the list is empty. A type with
     * no list does nothing beyond that.
     */
    private void removeSelect(long imid, int type) {

        LogUtil.d("shareTargetNewConversationForEm", "imid->" + imid);
        LogUtil.i(TAG, "ShareTargetNewConversationForEmployee::removeSelect imid->" + imid
                + "type->" + type);

        List<Long> idList = selectedIds.get(type);

        if (idList == null) {
            idList = new ArrayList<>();
        }

        // Boxing to Long picks remove(Object), so the id value is removed rather than the element
        // at that index.
        idList.remove(Long.valueOf(imid));
        if (idList.size() != 0) {
            selectedIds.put(type, idList);
        } else {
            selectedIds.remove(type);
        }
    }

    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        if (event == null) {
            return;
        }
        if (searchListView != null) {
            // 触发搜索开始
            searchListView.searchStaff();
        }
    }

    @Override
    public void notifyAdapterDataSetChanged(int tab, int num) {
        LogUtil.d(TAG, "ContactOpt::notifyAdapterDataSetChanged: " + tab + "|" + num);
        if (2 == tab) {
            if (noColleagues != null) {
                if (num > 0) {
                    noColleagues.setVisibility(View.GONE);
                } else {
                    noColleagues.setVisibility(View.VISIBLE);
                    noColleagues.setText(getString(R.string.no_colleague));
                }
            }
        } else if (1 == tab) {
            if (noContact != null) {
                if (num > 0) {
                    noContact.setVisibility(View.GONE);
                } else {
                    noContact.setVisibility(View.VISIBLE);
                    noContact.setText(getString(R.string.no_contact));
                }
            }
        }
    }

    /**
     * Forwards messages to the activity's handleMessage. It keeps only a weak reference, so queued
     * messages do not keep the activity reachable, and once the activity is collected its messages
     * are dropped.
     */
    private static class EmployeeHandler extends Handler {
        private final WeakReference<ShareMultiTargetNewConversationForEmployee> employeeRef;

        EmployeeHandler(ShareMultiTargetNewConversationForEmployee employee) {
            employeeRef = new WeakReference<>(employee);
        }

        @Override
        public void handleMessage(Message msg) {
            ShareMultiTargetNewConversationForEmployee employee = employeeRef.get();
            if (employee != null) {
                employee.handleMessage(msg);
            }
        }
    }
}
