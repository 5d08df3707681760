/*
 * Renders the contacts tab, showing one of two lists depending on whether the signed-in user has a
 * current corp. With no corp, a pinned-header expandable friend list backed by
 * TeamAndFriendListAdapter is shown. With a corp, a recent-contact ListView backed by
 * RecentContactAdapter is shown, and one shared header and footer view are moved onto whichever
 * list is active. Updates arrive as UIEvent Handler messages and Otto bus events; most of them
 * lead to refreshContactList, and some only toggle single header views. The expected order is:
 * onCreate registers on the bus, onRootViewInflated looks up views, onLazyLoad wires listeners and
 * does the first full load, and onDestroy unregisters and stops adapter tasks.
 */
package com.baidu.hi.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ContactTreeActivity;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.activities.GroupActivity;
import com.baidu.hi.activities.PhoneContactActivity;
import com.baidu.hi.activities.PublicAccountActivity;
import com.baidu.hi.activities.StaffInvitation;
import com.baidu.hi.activities.TopicActivity;
import com.baidu.hi.adapter.RecentContactAdapter;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.bean.event.PostNotificationEvent;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.event.GetAllEmployeeEvent;
import com.baidu.hi.eapp.event.GetCorpEvent;
import com.baidu.hi.eapp.event.GetGorpInfoEvent;
import com.baidu.hi.eapp.event.GetHiPhoneContactEvent;
import com.baidu.hi.eapp.event.GetManageAuthorityEvent;
import com.baidu.hi.eapp.event.GetMyselfEmployeeInfoEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 通信录
 *
 */
public class ContactFragment extends StubbedFragment implements MainActivity.ContactCallback, DataSetChangeListener {

    /**
     * Log tag used for every debug and info line of this fragment.
     */
    private static final String TAG = "ContactFragment";

    /**
     * Stored in onCreateView before the super call, so it must be set before onRootViewInflated
     * inflates the pinned header, list header and footer with it.
     */
    private LayoutInflater inflater;
    /**
     * Becomes true once onGetGorpInfoEvent receives a non-empty corp name; while it is false, each
     * authed refresh submits another root-department sync through loadCorpDataIfNeeded.
     */
    private boolean corpNameReceived = false;
    /**
     * Registered with UIEvent in onLazyLoad and unregistered in onDestroy; it forwards messages to
     * handleMessage through a weak reference.
     */
    private final Handler mUIHandler = new ContactHandler(this);
    /**
     * 好友列表适配器
     */
    TeamAndFriendListAdapter friendAdapter;
    /**
     * 员工列表适配器
     */
    RecentContactAdapter employeeAdapter;
    /**
     * 好友列表
     */
    PinnedExpandableListView mContactListView;
    /**
     * Shown only when the user has a current corp; it then carries the shared header and footer
     * and the employee adapter.
     */
    ListView recentContactList;
    /**
     * Shown only for an authed corp, and again whenever a non-empty corp name arrives.
     */
    private LinearLayout contactTreeEntrance;
    /**
     * 列表头部
     */
    private View contactListHead;
    /**
     * 列表尾部，里面放置无联系人页面
     */
    private View contactListFoot;
    /**
     * Visible under the friend list, and under the employee list only while
     * notifyAdapterDataSetChanged reports a non-empty list.
     */
    private View bottomDivider;
    /**
     * Set visible in both branches of refreshContactList.
     */
    private View contactTypeLayout;
    /**
     * 无联系人时
     */
    private EmptyView noContactDataView;
    /**
     * Text is switched between the staff, recent-contact and contact titles by refreshContactList;
     * message 10500 can also hide or show it.
     */
    private TextView contactTitle;
    /**
     * Visible only when the last GetManageAuthorityEvent reported authority; a click opens the
     * staff-management option dialog.
     */
    private TextView manageText;

    /**
     * Starts false, so the first click on the company name expands the redirect area and the next
     * click collapses it again.
     */
    boolean isCompanyExpandedFlag = false;
    private RelativeLayout companyNameLayout;
    ImageView mTriangleIndicator;
    LinearLayout mCorpRedirectLayout;
    private RelativeLayout mContactTreeLayout;
    private RelativeLayout mCurrentDeptLayout;
    private TextView mCurrentCompanyName;
    private TextView mCurrentDeptName;
    private LinearLayout phoneContactEntranceLayout;
    private RelativeLayout phoneContactLayout;
    /**
     * Hidden after every adapter data-set notification once the view is ready.
     */
    private View loadingView;
    /**
     * Hidden both by refreshContactList and by a non-empty employee list.
     */
    private View emptyView0Layout;
    /**
     * Shown only for a corp that is not yet authed; its auth button opens the corp auth page.
     */
    private View emptyView1Layout;

    /**
     * Filled from the first department of the current user's employee info; the default 0 passes
     * the greater-than -1 check, so dept_id and dept_name go to ContactTreeActivity only when a
     * non-empty name has also been read.
     */
    long mDeptId;
    String mDeptName;

    /**
     * Registers on the bus before any view exists, so event handlers can run early; the handlers
     * and refreshContactList guard against that with isViewReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HiApplication.getInstance().registerBus(this);
        super.initNotificationMaps();
    }

    /**
     * Badges are recomputed on every start, not only on the first load.
     */
    @Override
    public void onStart() {
        super.onStart();
        super.updateNotifications();
    }

    /**
     * Keeps the inflater before delegating, because the header, footer and pinned-header
     * inflations depend on it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "NEWTAB::Contact::onCreateView");
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.contact_fragment;
    }

    /**
     * The list header and footer are inflated without a parent because refreshContactList later
     * attaches them to whichever list is active; the pinned header uses the list only for layout
     * params and is not attached to it.
     */
    @Override
    @SuppressLint("InflateParams")
    protected void onRootViewInflated(View rootView) {
        mContactListView = (PinnedExpandableListView)rootView.findViewById(R.id.contact_list);
        mContactListView.setPinnerHeaderView(inflater.inflate(R.layout.team_item, mContactListView, false));
        recentContactList = (ListView)rootView.findViewById(R.id.recent_contact_list);
        bottomDivider = rootView.findViewById(R.id.bottom_divider);

        contactListHead = inflater.inflate(R.layout.contact_list_head, null);
        contactTypeLayout = contactListHead.findViewById(R.id.contact_type_lay);
        contactTitle = (TextView)contactListHead.findViewById(R.id.contact_title);
        loadingView = contactListHead.findViewById(R.id.content_loading);
        contactTreeEntrance = (LinearLayout)contactListHead.findViewById(R.id.contact_tree_entrance_layout);
        companyNameLayout = (RelativeLayout)contactListHead.findViewById(R.id.company_name_layout);
        mTriangleIndicator = (ImageView)contactListHead.findViewById(R.id.triangle_indicator);
        manageText = (TextView) contactListHead.findViewById(R.id.text_manage);
        mCorpRedirectLayout = (LinearLayout)contactListHead.findViewById(R.id.corp_redirect_layout);
        mContactTreeLayout = (RelativeLayout)contactListHead.findViewById(R.id.corp_contact_tree_layout);
        mCurrentDeptLayout = (RelativeLayout)contactListHead.findViewById(R.id.current_department_layout);
        mCurrentCompanyName = (TextView)contactListHead.findViewById(R.id.company_name);
        mCurrentDeptName = (TextView)contactListHead.findViewById(R.id.current_department);
        phoneContactEntranceLayout = (LinearLayout) contactListHead.findViewById(R.id.phone_contact_entrance_layout);
        phoneContactLayout = (RelativeLayout) contactListHead.findViewById(R.id.phone_contact_layout);
        emptyView0Layout = contactListHead.findViewById(R.id.contact_empty_0_lay);
        emptyView1Layout = contactListHead.findViewById(R.id.contact_empty_1_lay);

        contactListFoot = inflater.inflate(R.layout.contact_list_foot, null);
        noContactDataView = (EmptyView)contactListFoot.findViewById(R.id.no_contact_data);
    }

    /**
     * Order matters here: setupHeaderListeners assigns publicAccountMsgIcon, which
     * initNotificationMap then registers, and refreshContactList(true) runs last, so the first
     * full load sees every listener in place.
     */
    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        UIEvent.getInstance().registerHandler(mUIHandler);

        // 当前部门
        updateCurrentDept();

        setupListListeners();
        setupHeaderListeners();
        initContactTreeListener();

        // Initialize top entrance dynamic notification
        initNotificationMap();

        // Refresh view with latest status
        refreshContactList(true);
    }

    /**
     * Unregisters from both message sources before stopping adapter work, so no further refresh is
     * triggered on a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        UIEvent.getInstance().unregisterHandler(mUIHandler);
        HiApplication.getInstance().unregisterBus(this);

        if (employeeAdapter != null) {
            employeeAdapter.cancelListTask();
        }

        if (friendAdapter != null) {
            friendAdapter.stopTask();
        }
    }

    /**
     * Static, and holding only a weak reference, so queued messages do not keep the fragment
     * alive; once it has been collected, messages are dropped.
     */
    private static class ContactHandler extends Handler {
        private final WeakReference<ContactFragment> contactRef;

        ContactHandler(ContactFragment contactFragment) {
            this.contactRef = new WeakReference<>(contactFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ContactFragment contactFragment = contactRef.get();
            if (contactFragment != null) {
                contactFragment.handleMessage(msg);
            }
        }
    }

    /**
     * Ignores every message until the view is ready; handled codes end in a full reload (true), an
     * incremental update (false) or a single view change.
     */
    void handleMessage(Message msg) {
        if(!isViewReady()){
            return ;
        }
        switch (msg.what) {
            //登陆
            case 0:
                LogUtil.d(TAG, "LOGIN_SUCCESS");
                refreshContactList(false);
                break;
            //退出登陆
            case 36889:
                LogUtil.d(TAG, "USER_LOGOUT");
                refreshContactList(false);
                break;
            //网络变化
            case 17:
                LogUtil.d(TAG, "NETWORK_EXCEPTION");
                refreshContactList(false);
                break;

            // These codes take the incremental path, which updates adapter data without the full
            // initial load.
            case 26:
            case 4100:
            case 4372:
            case 4374:
            case 4377:
                refreshContactList(false);
                break;

            case 36887:
                if (msg.getData() != null) {
                    refreshContactList(false);
                }
                break;

            // A full employee reload runs only if the employee adapter already exists, while the
            // friend adapter's task data is reinitialised whenever that adapter exists, whichever
            // list is on screen.
            case 10496:
                if (employeeAdapter != null) {
                    refreshContactList(true);
                }
                if (friendAdapter != null) {
                    friendAdapter.initTaskData();
                }
                break;

            // A non-zero arg1 hides the title and zero shows it, but only once the employee
            // adapter has been created.
            case 10500:
                if (employeeAdapter != null && contactTitle != null) {
                    if (msg.arg1 != 0) {
                        contactTitle.setVisibility(View.GONE);
                    } else {
                        contactTitle.setVisibility(View.VISIBLE);
                    }
                }
                break;

            // Both codes force a full reload of the active list.
            case 769:
            case 12306:
                refreshContactList(true);
                break;

            case 131136:
                updatePhoneContactEntrance();
                break;

            default:
                break;
        }
    }

    /**
     * Leaves the entrance untouched when there is no current corp. For an authed corp it is hidden
     * only for a top manager while phone contacts are disabled; for example, a top manager with
     * contacts enabled sees it. An unauthed corp always hides it.
     */
    private void updatePhoneContactEntrance() {
        if (CorpLogic.getInstance().hasCurrentCorp()) {
            if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
                if (CorpLogic.getInstance().isTopManager() && !VoipConfig.isPhoneContactsEnabled()) {
                    phoneContactEntranceLayout.setVisibility(View.GONE);
                } else {
                    phoneContactEntranceLayout.setVisibility(View.VISIBLE);
                }
            } else {
                phoneContactEntranceLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While the friend list scrolls, image loading, second-friend work and adapter busy state are
     * paused, and they resume when scrolling goes idle, so rows are not loaded mid-fling.
     */
    private void setupListListeners() {
        if (mContactListView != null) {
            mContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int state) {
                    switch (state) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            ImageLoader2.getInstance().resume();
                            ContactLogic.getInstance().resumeSecondFriends();
                            if (friendAdapter != null) {
                                friendAdapter.setBusy(false);
                            }

                            break;

                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            ImageLoader2.getInstance().pause();
                            ContactLogic.getInstance().pauseSecondFriends();
                            if (friendAdapter != null) {
                                friendAdapter.setBusy(true);
                            }

                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The first visible flat position is converted to a packed group/child
                    // position, and that pair drives which group title the pinned header shows.
                    long pos = mContactListView.getExpandableListPosition(firstVisibleItem);

                    int groupId = ExpandableListView.getPackedPositionGroup(pos);
                    int childId  = ExpandableListView.getPackedPositionChild(pos);

                    // Update pinned header
                    mContactListView.updatePinnedHeader(groupId, childId);
                }
            });

            // 设置ExpandableListView组头部item点击监听
            mContactListView.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {
                // Toggles the group under the first visible row; the adapter is notified before
                // the group is collapsed or expanded in both branches.
                @Override
                public void onClick(View view) {
                    //获得当前列表第一个可见item的position
                    int firstVisiblePosition = mContactListView.getFirstVisiblePosition();
                    //将其转成packedPosition
                    long pos = mContactListView.getExpandableListPosition(firstVisiblePosition);
                    //获得packedPosition对应的groupId
                    int groupIndex = ExpandableListView.getPackedPositionGroup(pos);

                    // 伸缩组头部相关的item
                    if (mContactListView.isGroupExpanded(groupIndex)) {
                        if (friendAdapter != null) {
                            friendAdapter.notifyDataSetChanged();
                        }
                        mContactListView.collapseGroup(groupIndex);

                    } else {
                        if (friendAdapter != null) {
                            friendAdapter.notifyDataSetChanged();
                        }
                        mContactListView.expandGroup(groupIndex);
                    }
                }
            });

            // Relies on the row adapter having stored a Long user id under tag_imageview_id on the
            // friend_head view; returning false leaves default click handling in place.
            mContactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView adapterView, View childView, int i, int i2, long l) {
                    long userId = (Long)childView.findViewById(R.id.friend_head).getTag(R.id.tag_imageview_id);
                    ActivityNavigator.startActivityWithLongExtra(getActivity(), Chat.class, "chatUserImid", userId);
                    return false;
                }
            });
        }
    }
    
    /**
     * The friend, group and topic entries are null-checked, but the public-account entry is not,
     * and it assigns publicAccountMsgIcon, which initNotificationMap needs afterwards.
     */
    private void setupHeaderListeners() {
        if (contactListHead != null) {
            // Contact header entry - friend
            View friendEnter = contactListHead.findViewById(R.id.friend_enter);
            if (friendEnter != null) {
                friendEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), FriendActivity.class);
                        startActivityIntent(intent);
                    }
                });
            }

            // Contact header entry - group
            View groupEnter = contactListHead.findViewById(R.id.group_enter);
            if (groupEnter != null) {
                groupEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), GroupActivity.class);
                        startActivityIntent(intent);
                    }
                });
            }

            // Contact header entry - topic
            View topicEnter = contactListHead.findViewById(R.id.topic_enter);
            if (topicEnter != null) {
                topicEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), TopicActivity.class);
                        startActivityIntent(intent);
                    }
                });
            }

            // Contact header entry - public account
            View publicAccountEnter = contactListHead.findViewById(R.id.public_enter);
            // This badge is registered in initNotificationMap under the same preference key that
            // the click below resets to 0.
            publicAccountMsgIcon = (ImageView) publicAccountEnter.findViewById(R.id.header_public_account_msg);
            publicAccountEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    publicAccountMsgIcon.setVisibility(View.GONE);
                    PreferenceUtil.putNotificationInt("flag_contact_list_item_fourth", 0);
                    Intent intent = new Intent(getActivity(), PublicAccountActivity.class);
                    startActivityIntent(intent);
                }
            });
        }
    }

    /**
     * Wires the corp-specific header controls and the employee list; it dereferences views found
     * in onRootViewInflated, so it must run after them.
     */
    private void initContactTreeListener() {
        companyNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        phoneContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhoneContactActivity.class);
                startActivityIntent(intent);
            }
        });

        // Option 0 opens staff invitation. Option 1 opens the current corp's contact URL in the
        // web-app activity with ?hi_navi_share=false appended, and only when that URL has
        // non-blank text; the intent variable declared under case 0 is in scope for the whole
        // switch, so case 1 assigns it afresh.
        manageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogLogic.getInstance().showListDialog(getActivity(),
                        getResources().getString(R.string.staff_manage),
                        getResources().getStringArray(R.array.corp_manage_option), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(getActivity(), StaffInvitation.class);
                                startActivityIntent(intent);
                                break;

                            case 1:
                                String officeUrl = CorpLogic.getInstance().getCurrentCorp().getCorpContact();
                                if (StringUtil.hasNonBlankText(officeUrl)) {
                                    intent = new Intent(getActivity(), HiAppActivity_.class);
                                    intent.putExtra("hi_app_url", officeUrl + "?hi_navi_share=false");
                                    intent.putExtra("type", 0);
                                    startActivityIntent(intent);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
            }
        });

        mContactTreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ContactTreeActivity.class);
                startActivityIntent(intent);
            }
        });

        // Without a known department the tree opens with no extras, presumably at its default
        // level; dept_id and dept_name are added only when both pass the checks.
        mCurrentDeptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ContactTreeActivity.class);
                if (mDeptId > -1 && !TextUtils.isEmpty(mDeptName)) {
                    intent.putExtra("dept_id", mDeptId);
                    intent.putExtra("dept_name", mDeptName);
                }
                startActivityIntent(intent);
            }
        });

        // Once a header or footer is added, getAdapter returns the wrapping adapter, so position i
        // counts the header row, and header and footer rows yield null data, which the null check
        // skips. Conversations with id -101 are skipped too; others open Chat with intent type 1
        // and the unread count.
        recentContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (recentContactList != null && recentContactList.getAdapter() != null) {
                    Conversation con = (Conversation)recentContactList.getAdapter().getItem(i);
                    if (con == null || con.getId() == -101L) {
                        return;
                    }
                    long userId = con.getImid();
                    int unreadNums = con.getUnreadCount();
                    ActivityNavigator.startActivityWithIdExtras(getActivity(), Chat.class,
                            "chatUserImid", userId, "chat_intent_type", 1, "chat_unread_nums", unreadNums);
                }
            }
        });

        // Unlike the friend list, only image loading and the employee adapter's busy flag are
        // paused here; second-friend work is left running.
        recentContactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                switch (state) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        ImageLoader2.getInstance().resume();
                        if (employeeAdapter != null) {
                            employeeAdapter.setBusy(false);
                        }
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        ImageLoader2.getInstance().pause();
                        if (employeeAdapter != null) {
                            employeeAdapter.setBusy(true);
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                // Do nothing here
            }
        });
    }

    /**
     * Main refresh work here
     */
    private void refreshContactList(boolean doNotify){
        // doNotify true means a full load (initListData or initTaskData) and false means an
        // incremental update (updateListData or updateTaskData); the employee adapter is loaded
        // only for an authed corp.
        LogUtil.d(TAG, "ContactOpt::refreshFriendAndEmployeeList: " + doNotify);
        if (!isViewReady()) {
            return ;
        }

        // Captured as final so the auth-button listener created below can open the auth page with
        // it.
        final Context context = getActivity();
        boolean hasCorp = CorpLogic.getInstance().hasCurrentCorp();
        boolean isAuthed = CorpLogic.getInstance().isCurrentCorpAuthed();

        // 公司员工列表
        if (hasCorp) {
            recentContactList.setVisibility(View.VISIBLE);
            // A view can have only one parent, so the shared header is removed from the friend
            // list and detached before it is added here; the check on the header count makes
            // repeated refreshes skip the move. Attaching it before setAdapter also suits older
            // Android versions, which reject addHeaderView after an adapter is set.
            if (recentContactList.getHeaderViewsCount() == 0) {
                mContactListView.removeHeaderView(contactListHead);
                detachFromParent(contactListHead);
                recentContactList.addHeaderView(contactListHead);
            }
            // Footer rows are added with null data and not selectable, so clicks on the
            // empty-state area do nothing in the list.
            if (recentContactList.getFooterViewsCount() == 0) {
                mContactListView.removeFooterView(contactListFoot);
                detachFromParent(contactListFoot);
                recentContactList.addFooterView(contactListFoot, null, false);
            }
            mContactListView.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);

            View friendEnter = contactListHead.findViewById(R.id.friend_enter);
            if (friendEnter != null) {
                friendEnter.setVisibility(View.VISIBLE);
            }

            contactTypeLayout.setVisibility(View.VISIBLE);
            // For an unauthed corp the employee adapter is removed and the tag is set to null, so
            // the next authed refresh sees a mismatch and installs the adapter again.
            if (!isAuthed) {
                // 未认证
                contactTitle.setText(R.string.tab_staff);
                contactTitle.setVisibility(View.GONE);
                contactTreeEntrance.setVisibility(View.GONE);
                phoneContactEntranceLayout.setVisibility(View.GONE);

                emptyView0Layout.setVisibility(View.GONE);
                emptyView1Layout.setVisibility(View.VISIBLE);
                emptyView1Layout.findViewById(R.id.employee_auth_1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CorpLogic.getInstance().gotoAuthPage(context);
                    }
                });
                noContactDataView.setVisibility(View.GONE);
                recentContactList.setAdapter(null);
                recentContactList.setTag(R.id.icon, "null");
            } else {
                // 已认证
                contactTitle.setText(R.string.recent_contact_title);
                contactTitle.setVisibility(View.GONE);
                contactTreeEntrance.setVisibility(View.VISIBLE);
                if (CorpLogic.getInstance().isOfficialCorpAuthed()) {
                    if (CorpLogic.getInstance().isTopManager() && !VoipConfig.isPhoneContactsEnabled()) {
                        phoneContactEntranceLayout.setVisibility(View.GONE);
                    } else {
                        phoneContactEntranceLayout.setVisibility(View.VISIBLE);
                    }
                }
                loadCorpDataIfNeeded();
                emptyView1Layout.setVisibility(View.GONE);
                if (employeeAdapter == null) {
                    employeeAdapter = new RecentContactAdapter(context);
                }
                // The R.id.icon tag records which adapter is installed (employee, friend or null);
                // setAdapter runs only on a mismatch or when no adapter is set, so an ordinary
                // refresh does not reset the list.
                String tag = (String)recentContactList.getTag(R.id.icon);
                if (recentContactList.getAdapter() == null || !("employee").equals(tag)) {
                    recentContactList.setAdapter(employeeAdapter);
                    employeeAdapter.setCallback(this);
                    recentContactList.setTag(R.id.icon, "employee");
                }

                // Re-checks management authority on every authed refresh; the manage link follows
                // GetManageAuthorityEvent.
                CorpLogic.getInstance().refreshManageAuthority();
            }
        } else {
            // 好友列表UI
            mContactListView.setVisibility(View.VISIBLE);
            contactTitle.setText(R.string.tab_contact);
            contactTitle.setVisibility(View.VISIBLE);
            contactTreeEntrance.setVisibility(View.GONE);
            phoneContactEntranceLayout.setVisibility(View.GONE);

            recentContactList.setVisibility(View.GONE);
            emptyView0Layout.setVisibility(View.GONE);
            emptyView1Layout.setVisibility(View.GONE);
            View friendEnter = contactListHead.findViewById(R.id.friend_enter);
            if (friendEnter != null) {
                friendEnter.setVisibility(View.GONE);
            }
            noContactDataView.setVisibility(View.GONE);
            contactTypeLayout.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);

            if (friendAdapter == null) {
                friendAdapter = new TeamAndFriendListAdapter(context);
            }

            // Same header and footer move as the corp branch, in the other direction, followed by
            // the friend adapter install, keyed on the friend tag.
            String tag = (String)mContactListView.getTag(R.id.icon);
            if (mContactListView.getHeaderViewsCount() == 0) {
                recentContactList.removeHeaderView(contactListHead);
                detachFromParent(contactListHead);
                mContactListView.addHeaderView(contactListHead);
            }
            if (mContactListView.getFooterViewsCount() == 0) {
                recentContactList.removeFooterView(contactListFoot);
                detachFromParent(contactListFoot);
                mContactListView.addFooterView(contactListFoot, null, false);
            }
            if (mContactListView.getAdapter() == null || !("friend").equals(tag)) {
                mContactListView.setAdapter(friendAdapter);
                friendAdapter.setAdapterNotifier(this);
                mContactListView.setTag(R.id.icon, "friend");
            }

            // The friend branch also asks for a phone-contact event, although the entrance is
            // hidden just above.
            PhoneContactLogic.getInstance().postPhoneContactEvent();
        }

        // Both branches use the same adapter null checks, so before the first refresh has created
        // an adapter these calls do nothing.
        if (doNotify) {
            LogUtil.i(TAG, "ContactOpt::employee list is visible and need refresh " + hasCorp + "|" + isAuthed);
            if (hasCorp) {
                if (employeeAdapter != null) {
                    if (isAuthed) {
                        employeeAdapter.initListData();
                    }
                }
            } else {
                if (friendAdapter != null) {
                    friendAdapter.initTaskData();
                }
            }
        } else {
            LogUtil.i(TAG, "ContactOpt::employee list is not visible or do not need to refresh " + hasCorp + "|" + isAuthed);
            if (hasCorp) {
                if (employeeAdapter != null) {
                    if (isAuthed) {
                        employeeAdapter.updateListData();
                    }
                }
            } else {
                if (friendAdapter != null) {
                    friendAdapter.updateTaskData();
                }
            }
        }
    }

    /**
     * Starts a corp sync only for an authed corp and only until a corp name has been received;
     * later refreshes then skip the network work.
     */
    private void loadCorpDataIfNeeded() {
        if (!isViewReady()) {
            return;
        }

        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            if (!corpNameReceived) {
                startCorpDataSync();
            }
        }
    }

    /**
     * removeViewInLayout removes the view without requesting a new layout pass; views with no
     * parent, or a parent that is not a ViewGroup, are left alone.
     */
    private void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeViewInLayout(view);
        }
    }

    /**
     * Runs the root-department request on a pool thread so the UI thread is not blocked; its
     * result is expected to come back through events.
     */
    private void startCorpDataSync() {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                EmployeeLogic.getInstance().postRootDeptInfo();
            }
        });
    }
    
    /**
     * Must run after setupHeaderListeners, because publicAccountMsgIcon is assigned there and
     * would otherwise be null.
     */
    private void initNotificationMap() {
        if (!isViewReady()) {
            return ;
        }
        super.addDynamicNotification("flag_contact_list_item_fourth", publicAccountMsgIcon);
    }

    /**
     * Public-account badge, assigned in setupHeaderListeners and shown or hidden through the
     * dynamic notification key flag_contact_list_item_fourth.
     */
    ImageView publicAccountMsgIcon;
    /**
     * A null event or a non-positive id is ignored.
     */
    @Subscribe
    public void onGetNotificationEvent(PostNotificationEvent event) {
        LogUtil.d(TAG, "otto_event::onGetNotificationEvent");
        // Only events with a positive id update the badges.
        if (event != null && event.id > 0) {
            updateDynamicNotification();
        }
    }

   /**
    * ************************************* otto event listener *************************************
    */
    
   /**
    * ================================= employee entrance start =================================
    */
    /**
     * 认证状态变化通知
     */
    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        LogUtil.d(TAG, "otto_event::ContactOpt::onAuthedChangeEvent");
        if (event != null) {
            refreshContactList(true);
        }
    }
    
    /**
     * 拉取所有员工事件通知
     */
    @Subscribe
    public void onGetAllEmployeeEvent(final GetAllEmployeeEvent event) {
        LogUtil.d(TAG, "otto_event::ContactOpt::onGetAllEmployeeEvent");
        if (event != null) {
            refreshContactList(false);
        }
    }

    @Subscribe
    public void onGetGorpInfoEvent(GetGorpInfoEvent event) {
        LogUtil.d(TAG, "otto_event::ContactOpt::GetCorpInfoEvent");
        if (!isViewReady()) {
            return;
        }
        if (event != null) {
            String corpName = event.getCorpName();
            if (!TextUtils.isEmpty(corpName)) {
                corpNameReceived = true;
                mCurrentCompanyName.setText(corpName);
                contactTreeEntrance.setVisibility(View.VISIBLE);
                if (CorpLogic.getInstance().isOfficialCorpAuthed()) {
                    if (CorpLogic.getInstance().isTopManager() && !VoipConfig.isPhoneContactsEnabled()) {
                        phoneContactEntranceLayout.setVisibility(View.GONE);
                    } else {
                        phoneContactEntranceLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
    
    @Subscribe
    public void onGetMyselfEmployeeInfoEvent(GetMyselfEmployeeInfoEvent event) {
        LogUtil.d(TAG, "otto_event::onGetMyselfEmployeeInfoEvent");
        if (!isViewReady()) {
            return;
        }

        if (event != null) {
            updateCurrentDept();
        }
    }

    @Subscribe
    public void onGetManageAuthorityEvent(GetManageAuthorityEvent event) {
        LogUtil.d(TAG, "otto_event::ContactOpt::onGetManageAuthorityEvent");
        if (!isViewReady()) {
            return;
        }
        if (event != null) {
            if (event.hasAuthority()) {
                manageText.setVisibility(View.VISIBLE);
            } else {
                manageText.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void onGetHiPhoneContactEvent(GetHiPhoneContactEvent event) {
        if (!isViewReady()) {
            return;
        }
        if (event != null) {
            LogUtil.d(TAG, "otto_event::ContactOpt::GetHiPhoneContactEvent: " + event.isHasHiPhoneContacts());
            phoneContactEntranceLayout.setVisibility(event.isHasHiPhoneContacts() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses only the first parsed department. If the account, the employee info or the list is
     * missing or empty, the fields and the layout keep their previous values. An empty name hides
     * the layout, but mDeptId is still updated.
     */
    private void updateCurrentDept() {
        if (!isViewReady()) {
            return;
        }
        UserAccount ac = AccountUtil.getInstance().getNowUser();
        if (ac != null) {
            EmployeeEntity entity = ac.getEmployeeInfo();
            if (entity != null) {
                List<DepartmentEntity> depts = entity.parseAndGetDepartmentEntities();
                if (depts != null && depts.size() > 0 && depts.get(0) != null) {
                    DepartmentEntity dept = depts.get(0);
                    if (dept != null) {
                        mDeptId = dept.getDepartmentId();
                        mDeptName = dept.getDepartmentName();
                    }
                    if (!TextUtils.isEmpty(mDeptName)) {
                        mCurrentDeptName.setText(mDeptName);
                        mCurrentDeptLayout.setVisibility(View.VISIBLE);
                    } else {
                        mCurrentDeptLayout.setVisibility(View.GONE);
                    }
                    
                }
            }
        }
    }


   /**
    * ================================= employee entrance end =================================
    */

    @Subscribe
    public void onGetCorpEvent(GetCorpEvent event) {
        LogUtil.d(TAG, "otto_event::ContactOpt::onGetCorpEvent");
        if (event != null) {
            refreshContactList(true);
        }
    }


   /**
    * ************************************* otto event listener *************************************
    */
    @Override
    public ListView getListView() {
        return mContactListView;
    }

    @Override
    public void onTabScrollStateChanged(int state) {
        if(!isViewReady()){
            return;
        }
        switch (state) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                ImageLoader2.getInstance().resume();
                ContactLogic.getInstance().resumeSecondFriends();
                if (friendAdapter != null) {
                    friendAdapter.setBusy(false);
                }
                if (employeeAdapter != null) {
                    employeeAdapter.setBusy(false);
                }
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                ImageLoader2.getInstance().pause();
                ContactLogic.getInstance().pauseSecondFriends();
                if (friendAdapter != null) {
                    friendAdapter.setBusy(true);
                }
                if (employeeAdapter != null) {
                    employeeAdapter.setBusy(true);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void notifyAdapterDataSetChanged(int type, int size) {
        LogUtil.d(TAG, "ContactOpt::notifyAdapterDataSetChanged: " + type + "|" + size);
        if (!isViewReady()) {
            return;
        }
        if (2 == type && AccountUtil.getInstance().getNowUser() != null
                && AccountUtil.getInstance().getNowUser().isCorpEmployee()) {
            if (size > 0) {
                emptyView0Layout.setVisibility(View.GONE);
                noContactDataView.setVisibility(View.GONE);
                bottomDivider.setVisibility(View.VISIBLE);
                recentContactList.setVisibility(View.VISIBLE);
            } else {
                noContactDataView.setVisibility(View.VISIBLE);
                bottomDivider.setVisibility(View.GONE);
                recentContactList.setAdapter(null);
                recentContactList.setTag(R.id.icon, "null");
            }
        }
        showOrHideLoading(false);
    }

    /**
     * Does nothing before the view is ready or if the loading view was not found in the header.
     */
    private void showOrHideLoading(boolean show) {
        if (!isViewReady()) {
            return;
        }
        if (null != loadingView) {
            if (show) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
