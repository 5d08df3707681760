/*
 * Shows two swipeable pages, switched by the navigation bar's two center buttons. The left page
 * holds a grouped, expandable team-and-friend list. The right page holds an alphabetical contact
 * list with a letter index bar and a followed-users header. Both adapters report loaded data
 * through notifyAdapterDataSetChanged, which shows or hides empty views, hides the loading spinner
 * and sizes the letter bar. Messages reach handleMessage through FriendHandler and reload or
 * update the left list. The open page is saved in onDestroy and restored shortly after onStart,
 * when background loading is also stopped.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactsSelectAdapter2;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.ContactSortComparator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FriendActivity extends BaseActivity implements DataSetChangeListener, PageContainer.PageListener {

    private static final String TAG = "FriendActivity";
    /**
     * Holds the activity only through a weak reference, so queued messages do not keep a finished
     * activity alive. It is handed to the base class by initHandler.
     */
    private final Handler friendHandler = new FriendHandler(this);

    private LetterSearchBar letterSearchBar;
    private TextView letterSearchDialog;
    private CharacterParser characterParser;
    private ContactSortComparator pinyinComparator;

    // 列表container
    LinearLayout mContactsContainer;
    FrameLayout mContactsIndexContainer;

    /**
     * The letter bar appears only when the right list has more than this many entries, so 16
     * entries show it and 15 hide it.
     */
    private static final int NEED_SHOW_LETTERBAR_NUM = 15;
    // list
    ListView mContactList;

    // no team
    private LinearLayout leftEmptyView;
    /**
     * This is the empty view of the right page, and hideEmptyView and notifyAdapterDataSetChanged
     * both toggle it.
     */
    private View rightEmptyView;
    private RelativeLayout mContentLoading;
    TeamAndFriendListAdapter friendAdapter;
    PinnedExpandableListView teamAndFriendList;
    // group
    ContactsSelectAdapter2 mContactsSelectAdapter;
    // 滑动children摄入
    PageContainer scrollViews;
    /**
     * These are child indexes inside scrollViews, and they match only because initView adds the
     * left page before the right one.
     */
    private static final int PAGE_SUB_LEFT = 0;
    private static final int PAGE_SUB_RIGHT = 1;
    // 导航
    NaviBar naviBar;

    /**
     * Codes are grouped by the refresh they trigger. The first group updates the left list in
     * place, 769 and 12306 reload it fully, and 10496 reloads it and rechecks the right empty
     * view. Any other code is ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
        case 17:
        case 26:
        case 4100:
        case 4372:
        case 4377:
        case 36887:
        case 36889:
            refreshFriendList(false);
            break;
        case 769:
        case 12306:
            refreshFriendList(true);
            break;
        case 10496:
            if (friendAdapter != null) {
                friendAdapter.initTaskData();
            }
            hideEmptyView();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both setup calls read views assigned in initView (mContactsContainer, mContactList), so
        // they depend on those fields being set by the time super.onCreate returns.
        initFriendView();
        initContactsSortView();
        // Registered last here and unregistered first in onDestroy, so bus events only arrive
        // while the views exist.
        HiApplication.getInstance().registerBus(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Waits 300 ms, then jumps without animation to the right page if that page was the one
        // open at the last onDestroy. Unchecking the center menu keeps the navigation buttons in
        // step with the page.
        scrollViews.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (PreferenceUtil.getContactFriendTabIndex() == 1) {
                    naviBar.setCenterMenuChecked(false);
                    scrollViews.setToScreen(PAGE_SUB_RIGHT);
                }
            } 
        }, 300);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend;
    }

    @Override
    @SuppressLint("InflateParams")
    protected void initView(Context context) {
        // 导航条
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // 滑动pager视图
        scrollViews = (PageContainer) findViewById(R.id.scrollviews);
        // 本页中的:团队朋友列表
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent so it can be added as a page. The same instance is later removed
        // and re-added when the left tab is chosen.
        mContactsContainer = (LinearLayout) inflater.inflate(R.layout.contact_friend_group_container, null);
        leftEmptyView = (LinearLayout) mContactsContainer.findViewById(R.id.no_contact);
        mContentLoading = (RelativeLayout) mContactsContainer.findViewById(R.id.content_loading);
        scrollViews.addView(mContactsContainer, PAGE_SUB_LEFT);
        // 本页中的:字母索引
        mContactsIndexContainer = (FrameLayout) inflater.inflate(R.layout.contacts_container_no_search, null);

        mContactList = (ListView) mContactsIndexContainer.findViewById(R.id.list_contacts);
        rightEmptyView = mContactsIndexContainer.findViewById(R.id.no_contacts);
        letterSearchBar = (LetterSearchBar) mContactsIndexContainer.findViewById(R.id.letter_search_bar);
        letterSearchDialog = (TextView) mContactsIndexContainer.findViewById(R.id.letter_search_dialog);


        // Adds the pages in index order and then sets the page listener, whose callback only logs.
        scrollViews.addView(mContactsIndexContainer, PAGE_SUB_RIGHT);
        scrollViews.setPageListener(this);
    }

    @Override
    protected void initParam(Context context) {
        // 实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new ContactSortComparator();

        letterSearchBar.setTextView(letterSearchDialog);
    }

    @Override
    protected Handler initHandler() {
        return friendHandler;
    }

    @Override
    protected void initListener(Context context) {

        naviBar.setCenterMenuVisibility(0);
        naviBar.setCenterLeftBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerleft));
        naviBar.setCenterRightBtnText(HiApplication.context.getString(R.string.topic_create_navibar_centerright));
        naviBar.setBackVisibility(View.VISIBLE);
        naviBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 积极按钮点击事件
        naviBar.setForwardListener(new ConversationMenuClickListener(this, 1, R.id.navibar_layout));
        // 选中change监听
        naviBar.setCenterBtnsCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 选中朋友表
                if (checkedId == R.id.center_left_btn) {
                    // 滑动到左屏
                    if (mContactsContainer != null) {
                        // The page at this index is removed and the same container re-added before
                        // scrolling, and the right tab does the same with its container.
                        scrollViews.removeViewAt(PAGE_SUB_LEFT);
                        scrollViews.addView(mContactsContainer, PAGE_SUB_LEFT);
                    }
                    scrollViews.smoothScrollToScreen(PAGE_SUB_LEFT);
                    naviBar.setCenterMenuChecked(true);
                } else {// 选中关联朋友关注
                    // On the first selection the adapter is created, loaded and attached. Later
                    // selections only reload its data and recheck the letter bar.
                    if (mContactsSelectAdapter == null) {
                        mContactsSelectAdapter =
                                new ContactsSelectAdapter2(FriendActivity.this, mContactList, true, 98L, 2);
                        mContactsSelectAdapter.loadData();
                        initLetterSearchBar(mContactsSelectAdapter);
                        mContactList.setAdapter(mContactsSelectAdapter);
                    } else {
                        mContactsSelectAdapter.loadData();
                        initLetterSearchBar(mContactsSelectAdapter);
                    }
                    // 滑动到右屏
                    if (mContactsIndexContainer != null) {
                        scrollViews.removeViewAt(PAGE_SUB_RIGHT);
                        scrollViews.addView(mContactsIndexContainer, PAGE_SUB_RIGHT);
                    }
                    scrollViews.smoothScrollToScreen(PAGE_SUB_RIGHT);
                    hideEmptyView();
                }
            }
        });

        mContactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                // Image loads pause while the list moves and resume when it stops. Only on idle is
                // the right adapter also marked not busy.
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    ImageLoader2.getInstance().resume();
                    if (mContactsSelectAdapter != null) {
                        mContactsSelectAdapter.setBusy(false);
                    }
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    ImageLoader2.getInstance().pause();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    ImageLoader2.getInstance().pause();
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });


        letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnLetterSearchListener() {

            @Override
            public void onLetterSelected(String s, int index) {
                int position;
                // Index 0 of the letter bar jumps to the very top. Other letters look up the first
                // position of their section, and -1 (no contact under that letter) leaves the list
                // where it is.
                if (index == 0) {
                    position = 0;
                    mContactList.setSelection(position);
                } else {
                    position = mContactsSelectAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        mContactList.setSelection(position);
                    }
                }
            }
        });
    }

    /**
     * Mode 2 reads group topic contacts and any other mode reads eapp group topic contacts. Each
     * contact gets a sort letter first, which needs characterParser from initParam. Group id 99
     * keeps the order returned by ContactsSelectLogic, and every other id is sorted with
     * pinyinComparator.
     */
    public ArrayList<ContactsSelectSort> getContactsSelectSortListById(long groupId, int mode) {
        long userId = AccountUtil.getInstance().getImid();
        ArrayList<ContactsSelectSort> selectContacts;
        if (mode == 2) {
            selectContacts = ContactsSelectLogic.getInstance().getGroupTopicSortList(groupId, userId);
        } else {
            selectContacts = ContactsSelectLogic.getInstance().getEappGroupTopicSortList(groupId, userId);
        }
        filledDataByContacts(selectContacts);
        if (groupId != 99L) {
            // 根据a-z进行排序源数据
            Collections.sort(selectContacts, pinyinComparator);
        }
        return selectContacts;
    }

    /**
     * 初始化朋友列表视图
     */
    private void initFriendView() {
        // The null check makes this setup run only once; repeat calls leave the existing list and
        // adapter untouched.
        if (teamAndFriendList == null) {
            teamAndFriendList = (PinnedExpandableListView) mContactsContainer.findViewById(R.id.contact_list);

            LayoutInflater mInflater = getLayoutInflater();
            // Inflated against the list for layout params but not attached, so the pinned header
            // reuses the group row layout.
            View myExpandableListTitle = mInflater.inflate(R.layout.team_item, teamAndFriendList, false);

            teamAndFriendList.setPinnerHeaderView(myExpandableListTitle);

            friendAdapter = new TeamAndFriendListAdapter(FriendActivity.this);
            teamAndFriendList.setAdapter(friendAdapter);
            // Starts loading and shows the spinner. notifyAdapterDataSetChanged with type 1 hides
            // the spinner once data arrives.
            friendAdapter.initTaskData();
            friendAdapter.setAdapterNotifier(FriendActivity.this);

            showOrHideLoading(true);

            teamAndFriendList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int state) {

                    switch (state) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        ImageLoader2.getInstance().resume();
                        ContactLogic.getInstance().resumeSecondFriends();
                        if (friendAdapter != null) {
                            friendAdapter.setBusy(false);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // Touch scroll and fling both pause image loading and second-friend loading
                    // and mark the adapter busy. Idle undoes all three.
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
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
                    // Converts the flat index of the first visible row into a packed group/child
                    // position, so the pinned header follows the group being scrolled through.
                    long position = teamAndFriendList.getExpandableListPosition(firstVisibleItem);
                    int groupPosition = ExpandableListView.getPackedPositionGroup(position);
                    int childPosition = ExpandableListView.getPackedPositionChild(position);
                    teamAndFriendList.updatePinnedHeader(groupPosition, childPosition);
                }
            });

            teamAndFriendList.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The header stands for the group of the first visible row, so a click toggles
                    // that group's expansion after refreshing the adapter.
                    int groupPosition = ExpandableListView.getPackedPositionGroup(teamAndFriendList.getExpandableListPosition(teamAndFriendList.getFirstVisiblePosition()));
                    if (teamAndFriendList.isGroupExpanded(groupPosition)) {
                        friendAdapter.notifyDataSetChanged();
                        teamAndFriendList.collapseGroup(groupPosition);
                    } else {
                        friendAdapter.notifyDataSetChanged();
                        teamAndFriendList.expandGroup(groupPosition);
                    }
                }
            });

            teamAndFriendList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    View imgView = v.findViewById(R.id.friend_head);
                    // Reads the friend id from the tag stored on the head image view. Unboxing
                    // throws if that tag is absent.
                    long userid = (Long) imgView.getTag(R.id.tag_imageview_id);
                    ActivityNavigator.startActivityWithLongExtra(FriendActivity.this, Chat.class, "chatUserImid", userid);
                    // Returning false leaves the click unconsumed, so the list's default child
                    // click handling still runs.
                    return false;
                }
            });
        }
    }

    /**
     * 按显示名的拼音首字母为联系人设置排序字母
     */
    private void filledDataByContacts(ArrayList<ContactsSelectSort> contacts) {
        // Gives each contact one sort key: the uppercase first pinyin letter when it is A to Z,
        // otherwise '#'. A blank name, empty pinyin or a non-letter start all get '#', so a pinyin
        // starting with 'z' gives 'Z' and one starting with a digit gives '#'.
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            String displayName = contacts.get(i).getDisplayName();
            if (StringUtil.isNotBlank(displayName)) {
                String pinyin = characterParser.toPinyin(displayName);
                if (TextUtils.isEmpty(pinyin)) {
                    contacts.get(i).setPinyinName("#");
                } else {
                    String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());

                    // 正则表达式，判断首字母是否是英文字母
                    if (sortString.matches("[A-Z]")) {
                        contacts.get(i).setPinyinName(sortString);
                    } else {
                        contacts.get(i).setPinyinName("#");
                    }
                }
            } else {
                contacts.get(i).setPinyinName("#");
            }
        }
    }

    /**
     * 刷新朋友列表
     */
    private void refreshFriendList(boolean netStatusBecomeVisible) {
        // True reloads all data through initTaskData, while false keeps the current data and calls
        // updateTaskData.
        if (netStatusBecomeVisible) {
            LogUtil.i(TAG, "friend list is visible and need refresh");
            if (friendAdapter != null) {
                friendAdapter.initTaskData();
            }
        } else {
            LogUtil.i(TAG, "friend list is not visible or do not need to refresh");
            if (friendAdapter != null) {
                friendAdapter.updateTaskData();
            }
        }
    }

    @Override
    public void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        // Saves the current page index so onStart can reopen the same page next time.
        PreferenceUtil.setContactFriendTabIndex(scrollViews.getCurrentScreen());
        if (friendAdapter != null) {
            // Both adapters stop their background work before the activity is destroyed.
            friendAdapter.stopTask();
        }
        if (mContactsSelectAdapter != null) {
            mContactsSelectAdapter.stopLoading();
        }
        super.onDestroy();
    }

    @Override
    protected void checkFling(int direction) {
        // Only direction 4 finishes the activity, and other fling directions are ignored.
        if (direction == 4) {
            finish();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatchTouchProcess(event);
    }

    private static class FriendHandler extends Handler {
        private final WeakReference<FriendActivity> activityRef;

        FriendHandler(final FriendActivity activity) {
            activityRef = new WeakReference<FriendActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // If the activity has already been collected, the message is dropped.
            FriendActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }

    }

    private void showOrHideLoading(boolean isShow) {
        // Does nothing until initView has set the loading view.
        if (mContentLoading == null) {
        } else {
            if (isShow) {
                mContentLoading.setVisibility(View.VISIBLE);
            } else {
                mContentLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void notifyAdapterDataSetChanged(int type, int groupSize) {
        // Type 1 reports the left team list and type 3 the right contact list, and other types
        // change nothing. A group size of zero or less shows that page's empty view and registers
        // it with its list. Both types hide the loading spinner.
        if (1 == type) {
            if (groupSize <= 0) {
                leftEmptyView.setVisibility(View.VISIBLE);
                teamAndFriendList.setEmptyView(leftEmptyView);
            } else {
                leftEmptyView.setVisibility(View.GONE);
                // 默认展开
                if (friendAdapter.getGroupCount() == 1) {
                    teamAndFriendList.expandGroup(0);
                }
            }
            showOrHideLoading(false);
        }

        if (3 == type) {
            if (groupSize <= 0) {
                rightEmptyView.setVisibility(View.VISIBLE);
                mContactList.setEmptyView(rightEmptyView);
            } else {
                rightEmptyView.setVisibility(View.GONE);
            }
            // Rechecks the letter bar because the entry count may have crossed the threshold of
            // 15.
            initLetterSearchBar(mContactsSelectAdapter);
            showOrHideLoading(false);
        }
    }

    void initLetterSearchBar(ContactsSelectAdapter2 contactsSelectAdapter) {

        // Compares the adapter's entry count with NEED_SHOW_LETTERBAR_NUM, so 20 entries show the
        // bar and 15 hide it.
        if (contactsSelectAdapter.getCount() > NEED_SHOW_LETTERBAR_NUM) {
            letterSearchBar.setVisibility(View.VISIBLE);
            contactsSelectAdapter.setShowFirstLetter(true);
        } else {
            letterSearchBar.setVisibility(View.GONE);
            contactsSelectAdapter.setShowFirstLetter(true);
        }
    }

    /**
     * Builds the right-page adapter with checkboxes and its own search bar hidden. It reports
     * loaded data back through notifyAdapterDataSetChanged with this activity as listener.
     */
    private void initContactsSortView() {
        if (mContactsSelectAdapter == null) {
            mContactsSelectAdapter =
                    new ContactsSelectAdapter2(FriendActivity.this, mContactList, false, 98L, 2);
            mContactsSelectAdapter.loadData();
            mContactsSelectAdapter.setUpdateListener(FriendActivity.this);
            mContactsSelectAdapter.setHideCheckBoxes(true);
            mContactsSelectAdapter.hideSearchBar();
            initLetterSearchBar(mContactsSelectAdapter);
            // 添加关注Header
            FrameLayout friendsList_addgroup = new FrameLayout(this);
            friendsList_addgroup.setId(R.id.addgroup_by_id);
            mContactList.addHeaderView(friendsList_addgroup, null, false);
            mContactList.setAdapter(mContactsSelectAdapter);

            getSupportFragmentManager().beginTransaction()
                    .replace(friendsList_addgroup.getId(),
                        FollowUserListFragment.newInstance(R.layout.fragment_follow_user_list2,
                            R.layout.contact_recent_item2)).commit();
        } else {
            mContactsSelectAdapter.loadData();
            initLetterSearchBar(mContactsSelectAdapter);
        }
        showOrHideLoading(true);

        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions count header views, so the header count is subtracted to get the
                // adapter index. With one header, position 3 maps to item 2.
                int headerCount = mContactList.getHeaderViewsCount();
                int goToCatCatId = position - headerCount;
                ContactsSelectSort contact = (ContactsSelectSort) mContactsSelectAdapter.getItem(goToCatCatId);
                // Entries with a null display name open nothing.
                if (contact != null && !StringUtil.isNull(contact.getDisplayName())) {
                    long userId = contact.getFriendId();
                    ActivityNavigator.startActivityWithLongAndIntExtras(FriendActivity.this, Chat.class,
                            "chatUserImid", userId, "chat_intent_type", 1);
                }
            }
        });
        hideEmptyView();
    }

    @Override
    public void page(int page, boolean compleate) {
        LogUtil.d(TAG, "PageListener ---> page: " + page + " | " + compleate);
    }

    /**
     * Shows the right empty view only when the contact adapter is missing or empty and no person
     * is followed. Followed people still appear in the header, so the page is not empty while any
     * exist.
     */
    void hideEmptyView() {
        if (null == rightEmptyView  || null == mContactList) {
            return;
        }
        if ((mContactsSelectAdapter == null || mContactsSelectAdapter.getCount() <= 0)
                && FollowLogic.getInstance().getFollowedPersonIds().isEmpty()) {
            rightEmptyView.setVisibility(View.VISIBLE);
        } else {
            rightEmptyView.setVisibility(View.GONE);
        }

    }
}
