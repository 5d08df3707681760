/*
 * Lets the user pick members of a group chat (chatType 2) or topic (chatType 6) to mention, plus
 * an optional "at all" row and a read-receipt toggle, and returns the picks to the caller as a
 * result bundle. Member rows are loaded from local data on a background task, given initials and
 * recent-mention marks, sorted, topped with the at-all row, merged with existing picks and pushed
 * into the adapter. The first such load starts one remote member fetch, and handler messages
 * carrying the current imid re-run the load. Picks appear as avatars in a header container, whose
 * callbacks keep selectedIds and the at-all state up to date until the confirm button packs them
 * into the result.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactsSelectAdapter3;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.group.api.GroupCardManager;
import com.baidu.hi.group.card.GroupCard;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ContactSortComparator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 群聊中选择要@的成员页面
 */
public class ContactsSelectGroupAt extends BaseActivity
        implements GroupCardManager.GroupCardCallback, ContactsSelectHeaderContainer.ChildChangeListener {
    private static final String TAG = "ContactsSelectGroupAt";
    /**
     * Intent extra keys: KEY_IMID, KEY_CHAT_TYPE, KEY_DEFAULT_SELECT_FRIENDS, KEY_IS_RECEIPT and
     * KEY_IS_FROM_ICON are read in initParam; KEY_SELECTIDS, KEY_IS_ATALL, KEY_ATALL_SELECTEDID
     * and KEY_IS_RECEIPT_CANCELED are written into the result bundle by the confirm button.
     */
    public static final String KEY_CHAT_TYPE = "key_chat_type";
    public static final String KEY_SELECTIDS = "selectedIds";
    public static final String KEY_IS_ATALL = "isAtAll";
    public static final String KEY_ATALL_SELECTEDID = "selectedAtAllId";
    public static final String KEY_IS_RECEIPT = "isReceipt";
    public static final String KEY_DEFAULT_SELECT_FRIENDS = "key_default_select_friends";
    public static final String KEY_IMID = "key_imid";
    public static final String KEY_IS_FROM_ICON = "isFromIcon";//是否从回执图标打开
    public static final String KEY_IS_RECEIPT_CANCELED = "isReceiptCanceled";
    /**
     * Recomputed on each addAtAllItem call. The letter bar reads it to decide whether recent
     * members start at list row 2 (after the header and the at-all row) or at row 1.
     */
    boolean isShowAtAll = true;
    /**
     * Serves both as the initial capacity of selectedIds and as the cap in isBeyond, where fixed
     * default friends count against it too.
     */
    private static final int MAX_SELECT_SIZE = 50;// 选择联系人人数限制
    private FrameLayout contactsLayout;
    RelativeLayout rootLayout;
    LinearLayout contentLayout;
    /**
     * Static, so it is shared by every instance of this activity and outlives any one of them; it
     * feeds only the search query in startSearch and is set from outside through setMembers.
     */
    static List<Friend> members;//传进来的群成员列表
    /**
     * Recently mentioned member ids for the current chat. It is replaced on the background thread
     * in updateGroupAtMemberBg and read by isContainsRecentMember while initials are assigned.
     */
    static List<Long> membersRecent = new ArrayList<Long>();
    private NaviBar navibarLayout;
    private Button btnContactsSelect;
    LetterSearchBar letterSearchBar;
    private CharacterParser characterParser;// 汉字转换成拼音的类
    ContactSortComparator pinyinComparator; // 根据拼音来排列ListView里面的数据类
    ArrayList<ContactsSelectSort> mContactsSelectSort;
    ListView listContacts;
    private TextView letterSearchDialog;
    ContactsSelectAdapter3 mContactsSelectAdapter;
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    private HorizontalSmoothScrollView contactsSelectScroll;
    private EmptyView noContacts;
    private long[] friendsId;
    /**
     * Static like startLoadRemote and members, so a second instance overwrites it; handleMessage
     * drops any message whose obj differs from this value.
     */
    static long imid = 0;//可能是群组id,可能是topic id;
    int chatType;   // 群组为2,主题为6
    /**
     * Reset to 0 in initParam and filled from the group only in initGroupAtDataFromRemote, so
     * until then the seven-day check in handleMessage treats the data as expired.
     */
    private long contactsTimestamp; // 时间戳
    /**
     * Static guard reset in initParam; updateGroupAtMemberUi flips it after the first remote
     * fetch, so later local reloads do not fetch again.
     */
    static boolean startLoadRemote = false;  //防止多次初始化从网络获取
    boolean isReceipt; // 是否勾选了消息回执
    boolean isReceiptOld; // 是否勾选消息回执， 打开群成员@时之前的状态
    boolean isFromIcon; // 是否从回执图标打开，默认为false;

    // 毫秒，用来判断，是否需要重新加载所有群成员
    private static final long EXPIRE_TIME = 604800000;

    /**
     * Built lazily on the first search and reused on later searches.
     */
    SearchOverlay searchListView;  //搜索悬浮窗口

    /**
     * 消息处理类
     *
     * @param msg 消息
     */
    void handleMessage(final Message msg) {
        Object object = msg.obj;
        // Only Long payloads equal to the current chat id get through, so events for other groups
        // or topics are ignored; unboxing happens only after the instanceof check.
        if (!(object instanceof Long) || ((long) object) != imid) {
            return;
        }
        switch (msg.what) {
            // Logged as "GROUP_SUCCESS". When arg1 is 1 the list is not reloaded here, only a full
            // member refresh is requested if the data is old; any other arg1 reloads locally. In
            // both cases the group cards are fetched next.
            case 4121:
                LogUtil.D(TAG, "GROUP_SUCCESS");
                if (msg.arg1 == 1) {
                    //距离上一次全量刷新超过7天时重新加载所有群成员
                    if (System.currentTimeMillis() - contactsTimestamp >= EXPIRE_TIME) {
                        // Example: contactsTimestamp is still 0, so now minus 0 is far beyond
                        // 604800000 ms (7 × 86,400,000) and a full refresh is requested; with a
                        // timestamp from three days ago the difference is about 259,200,000 and
                        // nothing happens.
                        GroupMemberLogic.getInstance().refreshAllGroupMembers(imid);
                    }
                } else {
                    updateGroupAtData();
                }
                // Card fetch results come back through onSuccess, which schedules another
                // asynchronous reload.
                getGroupCards();
                break;
            case 4113:
                updateGroupAtData();
                break;
            case 12375:
                updateGroupAtData();
                break;
            case 4114:
                // The first reply after initParam (or after a remote fetch that started with no
                // member timestamp) is applied synchronously through refreshOnUI; later replies go
                // through the asynchronous task.
                if (firstLoadAndFirstReturn) {
                    firstLoadAndFirstReturn = false;
                    refreshOnUI();
                } else {
                    updateGroupAtData();
                }
                break;
            case 4115:
                CommonUtils.showToast(R.string.group_member_get_failed);
                break;
            // arg1 of 1 rebuilds the list synchronously on the UI thread; any other value reloads
            // in the background.
            case 12369:
                if (msg.arg1 == 1) {
                    refreshOnUI();
                } else {
                    updateGroupAtData();
                }
            default:
                break;
        }
    }

    /**
     * Set to true in initParam and again in initGroupAtDataFromRemote when the group has no member
     * timestamp yet; consumed once by the 4114 branch.
     */
    private boolean firstLoadAndFirstReturn = false;

    /**
     * Does the same work as updateGroupAtMemberBg plus updateGroupAtMemberUi, but on the calling
     * thread and without starting a remote fetch. Existing picks are merged only when the list is
     * not empty, and they are merged after the at-all row is added so that row can be marked too.
     */
    private void refreshOnUI() {
        membersRecent = ContactsSelectLogic.getInstance().getMemberIds(imid, chatType);
        mContactsSelectSort = ContactsSelectLogic.getInstance().getSortListByType(imid, chatType);
        filledDataByContacts(mContactsSelectSort);
        Collections.sort(mContactsSelectSort, ContactsSelectGroupAt.this.pinyinComparator);
        // Sorting comes before addAtAllItem so the inserted row stays at index 0.
        if (mContactsSelectSort.size() > 0) {
            addAtAllItem(mContactsSelectSort);
            mergeSelectedContacts(mContactsSelectSort);
        }
        if (mContactsSelectSort.size() < 1) {
            letterSearchBar.setVisibility(View.GONE);
        } else {
            letterSearchBar.setVisibility(View.VISIBLE);
        }
        initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
        mContactsSelectAdapter.setContacts(mContactsSelectSort);
    }

    /**
     * handler处理类，弱引用持有页面以防止内存泄漏
     */
    private static class ActivityWeakHandler extends Handler {
        /**
         * Holds the page weakly, so pending messages do not keep a finished activity alive; once
         * it has been collected, messages are dropped.
         */
        private final WeakReference<ContactsSelectGroupAt> activityRef;

        ActivityWeakHandler(ContactsSelectGroupAt activity) {
            activityRef = new WeakReference<ContactsSelectGroupAt>(activity);
        }

        /**
         * 调用类处理方法
         *
         * @param msg 消息
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ContactsSelectGroupAt activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Created during field initialisation, so it exists before initHandler hands it to the base
     * class.
     */
    private final Handler contactsSelectHandler = new ActivityWeakHandler(this);

    /**
     * oncreate回调二次处理
     *
     * @param savedInstanceState 之前保存的状态
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initGroupAtView needs the views that initView assigns, and onScrollListener setup needs
        // listContacts from initGroupAtView, so these steps must run after super.onCreate and in
        // this order.
        setSwipeBackEnable(false);
        initGroupAtView();
        setLetterSearchBarMargin();
        // Assigned after initGroupAtView has started the first asynchronous load; the load's UI
        // step runs later on the main thread, and mergeSelectedContacts also tolerates a null
        // list.
        selectedIds = new ArrayList<Long>(MAX_SELECT_SIZE);
        listContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Re-setting the same list on idle redraws rows whose avatars were skipped
                    // while image loading was paused.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        ImageLoader2.getInstance().resume();
                        mContactsSelectAdapter.setContacts(mContactsSelectSort);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // Both touch scrolling and flinging pause avatar loading until the list
                    // settles.
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                        ImageLoader2.getInstance().pause();
                    }
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    /**
     * 设置右侧字母滚动条的距离
     */
    private void setLetterSearchBarMargin() {
        // Places the right-hand letter bar below the receipt header row: the header is measured
        // and its height becomes the bar's top margin, while the other margins are copied from the
        // bar's current layout params. Without receiptSwitch the top margin stays 0.
        int headMessageHeight = 0;
        if (receiptSwitch != null) {
            // UNSPECIFIED specs with size 0 let the view report its natural height, because it is
            // not attached to a parent yet.
            int widthSpec1 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int widthSpec2 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            receiptSwitch.measure(widthSpec2, widthSpec1);
            headMessageHeight = receiptSwitch.getMeasuredHeight();
        }
        FrameLayout.LayoutParams rightParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams leftParam =
                (FrameLayout.LayoutParams) letterSearchBar.getLayoutParams();
        rightParam.setMargins(leftParam.leftMargin, headMessageHeight, leftParam.rightMargin,
                leftParam.bottomMargin);
        rightParam.gravity = Gravity.END;
        letterSearchBar.setLayoutParams(rightParam);
        // Changes the params object already attached, after setLayoutParams, giving the bar a
        // width of 72 pixels.
        letterSearchBar.getLayoutParams().width = 72;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.contacts_groupat;
    }

    private View receiptSwitch;
    private Switch mSwitch;
    private View searchBox;

    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {
        contactsLayout = findViewById(R.id.contacts_layout);
        navibarLayout = findViewById(R.id.navibar_layout);
        // the bar takes the status bar's place, which the search overlay slides away with it
        setCustomizeNaviBar(R.id.navibar_layout);
        letterSearchBar = findViewById(R.id.letter_search_bar);
        letterSearchDialog = findViewById(R.id.letter_search_dialog);
        contactsSelectScroll = findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = findViewById(R.id.contacts_select_header_container);
        btnContactsSelect = findViewById(R.id.btn_contacts_select);

        // Inflated without a parent because it is added later as the list's header view in
        // initGroupAtView.
        receiptSwitch = LayoutInflater.from(this).inflate(R.layout.receipt_switch, null);
        mSwitch = receiptSwitch.findViewById(R.id.receipt_msg_switch);
        // The search box lives inside the list header, so it scrolls with the list; its click
        // opens the search overlay.
        searchBox = receiptSwitch.findViewById(R.id.search_box2);
        View edit = receiptSwitch.findViewById(R.id.search_edit);
        // Only a static label is shown here; typing happens in the SearchOverlay.
        edit.setVisibility(View.GONE);
        View tv = receiptSwitch.findViewById(R.id.search_tv);
        tv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initParam(Context context) {
        // Missing extras leave imid and chatType at 0, so neither the chat-type-2 nor the
        // chat-type-6 branches run.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            friendsId = bundle.getLongArray(KEY_DEFAULT_SELECT_FRIENDS);
            imid = bundle.getLong(KEY_IMID, 0);
            chatType = bundle.getInt(KEY_CHAT_TYPE, 0);
            isReceipt = bundle.getBoolean(KEY_IS_RECEIPT);
            isFromIcon = bundle.getBoolean(KEY_IS_FROM_ICON);
            isReceiptOld = isReceipt;
        }
        // Opening from the receipt icon enables confirm even with no member picked, so the user
        // can return only a receipt change.
        btnContactsSelect.setEnabled(isFromIcon);
        // 从回执图标打开时回执默认为打开
        isReceipt = isReceiptOld || isFromIcon;
        mSwitch.setChecked(isReceipt);

        // An empty array keeps the loops in isBeyond and mergeSelectedContacts working when the
        // caller sent no default friends.
        if (friendsId == null) {
            friendsId = new long[0];
        }
        navibarLayout.setBackVisibility(View.GONE);
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new ContactSortComparator();
        letterSearchBar.setTextView(letterSearchDialog);
        navibarLayout.setTitle(getResources().getString(R.string.contacts_select_title));
        letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnLetterSearchListener() {
            @Override
            public void onLetterSelected(String letter, int position) {
                // List rows count the receipt header at 0, then the at-all row when shown, so
                // recent members start at row 2 with at-all and row 1 without. Other letters jump
                // to the adapter's section position, and -1 (no such section) leaves the list
                // where it is.
                if (position == 0) {
                    listContacts.setSelection(0);
                } else if (position == 1 && !isRecentMemberEmpty()) {
                    if (isShowAtAll) {
                        listContacts.setSelection(2);
                    } else {
                        listContacts.setSelection(1);
                    }
                } else {
                    int section = mContactsSelectAdapter.getPositionForSection(letter.charAt(0));
                    if (section != -1) {
                        listContacts.setSelection(section);
                    }
                }
            }
        });
        // Starting with the static guard false lets this instance's first local load trigger one
        // remote fetch even if an earlier instance already set it.
        startLoadRemote = false;
        this.firstLoadAndFirstReturn = true;
        contactsTimestamp = 0;
    }

    @Override
    protected Handler initHandler() {
        return contactsSelectHandler;
    }

    @Override
    protected void initListener(Context context) {
        navibarLayout.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contactsSelectHeaderContainer.setOnChildChangedNotify(this);

        // Confirm packs the current picks into the result; fixed default friends are not in
        // selectedIds, so they are not included in KEY_SELECTIDS.
        btnContactsSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // An array of the exact size makes toArray fill it, and CommonUtils.toLongArray
                // converts it into the primitive long[] that the bundle needs.
                Long[] friendIds = new Long[selectedIds.size()];
                Bundle bundle = new Bundle();
                // List 转基础类型的Long数组
                bundle.putLongArray(KEY_SELECTIDS, CommonUtils.toLongArray(selectedIds.toArray(friendIds)));
                bundle.putBoolean(KEY_IS_ATALL, isAtAllSelected);
                bundle.putBoolean(KEY_IS_RECEIPT, isReceipt);
                bundle.putBoolean(KEY_IS_FROM_ICON, isFromIcon);
                // True only when the receipt was on when the page opened and the user has turned
                // it off.
                bundle.putBoolean(KEY_IS_RECEIPT_CANCELED, isReceiptOld && !isReceipt);
                // The at-all id is written only while at-all is picked, so callers must check
                // KEY_IS_ATALL first.
                if (isAtAllSelected) {
                    bundle.putLong(KEY_ATALL_SELECTEDID, selectedAtAllId);
                }
                LogUtil.I(TAG, "onClick:: selectedIds->" + selectedIds);
                LogUtil.I(TAG, "onClick:: isAtAllSelected->" + isAtAllSelected);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        });

        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchClick();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_CANCELED with no extras, so no picks or receipt change reach the
        // caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void checkFling(int firstVisibleItem) {
    }

    /**
     * The root and content layouts are looked up on each call, but the overlay captures the ones
     * from its first creation, along with contactsLayout's top at that moment as the search area
     * position.
     */
    void startSearch() {
        rootLayout = findViewById(R.id.root_layout);
        contentLayout = findViewById(R.id.content_layout);
        float searchAreaTopPos = contactsLayout.getTop();
        if (searchListView == null) {
            searchListView = new SearchOverlay(this, rootLayout, contentLayout, searchAreaTopPos,
                    new SearchOverlay.SearchEventListener() {
                        @Override
                        public void onQueryChanged(String query) {
                            // Search runs over the static members list, with results pushed to the
                            // overlay's listener.
                            ContactLogic.getInstance().searchFriendRelations(query, imid, members,
                                    searchListView.getGlobalSearchListener(), false);
                        }

                        @Override
                        public void onResultClick(AdapterView<?> parent, View view, int position, long id) {
                            // The tapped result's holder carries the member id; each list row with
                            // that id that is not yet selected is selected and gets an avatar.
                            long friendId = ((GlobalSearchAdapter.BaseHolder) view.getTag()).id;
                            // An id already selected still passes isBeyond when the cap is
                            // reached, but it is not added twice because only unselected rows are
                            // added.
                            if (!isBeyond(friendId)) {
                                int size = mContactsSelectSort.size();
                                for (int i = 0; i < size; i++) {
                                    ContactsSelectSort entity = mContactsSelectSort.get(i);
                                    if (friendId == entity.getFriendId()) {
                                        if (!entity.isSelected()) {
                                            entity.setSelected(true);
                                            addSelectedFriend(entity, i);
                                        }
                                    }
                                }
                                // The mention count is increased for every accepted result tap,
                                // even when the member was already selected.
                                updateRecentMember(chatType, imid, friendId);
                            }
                        }

                        @Override
                        public void onResultLongClick(AdapterView<?> parent, View view, int position, long id) {

                        }

                        @Override
                        public void showAmEndProcessor() {
                            ContactsSelectGroupAt.this.showAmEndProcessor();
                        }

                        @Override
                        public void hideAmEndProcessor() {
                            ContactsSelectGroupAt.this.hideAmEndProcessor();
                        }
                    });
        }

        // An empty hint is passed; a cancel control and bottom spacing are enabled each time the
        // overlay opens.
        searchListView.showWithHint("");
        searchListView.setCancelVisible(true);
        searchListView.setBottomMarginEnabled(true);//底部占位
    }

    /**
     * Called through the overlay listener: the letter bar is hidden and the content layout loses
     * its ABOVE/ALIGN_PARENT_TOP rules, so it is no longer held above the bottom bar.
     */
    void hideAmEndProcessor() {
        letterSearchBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams contentParam =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentParam);
        // the overlay's field takes the search line's place
        receiptSwitch.findViewById(R.id.search_tv).setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the rules that hideAmEndProcessor removed and reattaches the adapter, so selections
     * made in search show in the list.
     */
    void showAmEndProcessor() {
        RelativeLayout.LayoutParams contentParam =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentParam.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        contentParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLayout.setLayoutParams(contentParam);

        listContacts.setAdapter(mContactsSelectAdapter);
        letterSearchBar.setVisibility(View.VISIBLE);
        receiptSwitch.findViewById(R.id.search_tv).setVisibility(View.VISIBLE);
    }

    /*初始化成员列表及其点击事件*/
    private void initGroupAtView() {
        // Starts from an empty list so the adapter built below has data before the first load
        // finishes.
        mContactsSelectSort = new ArrayList<>();
        letterSearchBar.setVisibility(View.GONE);
        if (listContacts == null) {
            listContacts = findViewById(R.id.list_contacts);
        }
        if (noContacts == null) {
            noContacts = findViewById(R.id.no_contacts);
            noContacts.setText(getResources().getString(R.string.group_at_no_member));
        }
        listContacts.setEmptyView(noContacts);
        listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the receipt header, not a member.
                if (position == 0) {
                    return;
                }
                int entityPosition = position - 1; // 添加一个回执处理，所以位置变化
                // Rows with a blank display name cannot be toggled.
                if (!StringUtil.isEmpty(mContactsSelectSort.get(entityPosition).getDisplayName())) {
                    ContactsSelectSort entity = mContactsSelectSort.get(entityPosition);
                    if (entity.isSelected()) {
                        entity.setSelected(false);
                        view.findViewById(R.id.chk_is_select).setSelected(false);
                        // 从headerContainer里边删除对应的头像
                        View headerWapper = getHeaderWapperByFriendId(entity.getFriendId());
                        // The avatar may be missing, for example when the row was selected without
                        // one; removing the view lets the container's removal callback update
                        // selectedIds and at-all.
                        if (headerWapper != null) {
                            contactsSelectHeaderContainer.removeView(headerWapper);
                        }
                    } else {
                        // The cap is checked only when selecting; deselecting is always allowed.
                        if (isBeyond(entity.getFriendId())) {
                            return;
                        }
                        view.findViewById(R.id.chk_is_select).setSelected(true);
                        entity.setSelected(true);
                        addSelectedFriend(entity, entityPosition);
                    }
                    mContactsSelectAdapter.notifyDataSetChanged();
                    // Every toggle, on or off, increases the mention count for that member.
                    updateRecentMember(chatType, imid, mContactsSelectSort.get(entityPosition).getFriendId());
                }
            }
        });
        // The header must be added before setAdapter, so it is done only on the first build; later
        // calls reuse the adapter.
        if (mContactsSelectAdapter == null) {
            mContactsSelectAdapter = new ContactsSelectAdapter3(this, mContactsSelectSort, true);
            initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
            listContacts.addHeaderView(receiptSwitch); // 添加消息回执
            listContacts.setAdapter(mContactsSelectAdapter);
        }
        // The first load runs asynchronously; its UI step also starts the one remote fetch.
        updateGroupAtData();
        LogUtil.D(TAG, "updateGroupAtData - initGroupAtView");
    }

    /**
     * 回执开关点击事件
     */
    void switchClick() {
        // Flips both the switch and isReceipt together, so the result bundle matches what is
        // shown.
        if (mSwitch.isChecked()) {
            mSwitch.setCheckedFast(false);
            isReceipt = false;
        } else {
            mSwitch.setCheckedFast(true);
            isReceipt = true;
        }

        // Unlike initParam, this depends only on the avatar count, so after a toggle isFromIcon no
        // longer keeps confirm enabled when nothing is picked.
        if (contactsSelectHeaderContainer.getChildCount() == 0) {
            btnContactsSelect.setEnabled(false);
        } else {
            btnContactsSelect.setEnabled(true);
        }
    }

    /**
     * 增加@所有人到第一行
     *
     * @param list
     */
    void addAtAllItem(ArrayList<ContactsSelectSort> list) {
        // 当前是群讨论组、是群组并且当前用户是管理人员(群主/管理员)时，肯定显示@群所有成员
        isShowAtAll = true;
        // Other chat types keep isShowAtAll true.
        if (chatType == 2) {
            long imId = AccountUtil.getInstance().getImid();
            if (!GroupMemberDBUtil.getInstance().isManagerOrOwner(imid, imId)) {
                isShowAtAll = false;
            }
        }
        if (isShowAtAll) {
            ContactsSelectSort entity = fillAtAllItem();
            list.add(0, entity);
        }
    }

    /**
     * 填充@所有人数据 from 群 or 主题 id
     */
    private ContactsSelectSort fillAtAllItem() {
        // Group at-all rows carry the group head in remark and the group name in alias, which
        // addSelectedFriend reads to load the group avatar; type 3 marks a topic.
        ContactsSelectSort entity = new ContactsSelectSort();
        if (chatType == 2) { // 群
            Group group = GroupLogic.getInstance().getGroup(imid);
            entity.setContactType(2);
            // 用群头像来填充
            if (group != null) {
                entity.setRemark(group.head);
                entity.setAlias(group.getDisplayName());
            }
        } else if (chatType == 6) { // 主题
            entity.setContactType(3);
        }
        entity.setDisplayName(ContactsSelectGroupAt.this.getResources().getString(R.string.group_at_all_member));
        // The chat id serves as both friend id and timestamp, so the at-all row reports the chat
        // id as its id and onChildAdded stores it in selectedAtAllId.
        entity.setTimestamp(imid);
        entity.setFriendId(imid);
        // "*" marks the at-all row's section, set after filledDataByContacts has run on the real
        // members.
        entity.setPinyinName("*");
        entity.setSelected(false);
        entity.setSelectable(true);
        return entity;
    }

    /**
     * 异步任务完成时运行
     *
     * @param list 需要更新的成员列表UI
     */
    void updateGroupAtMemberUi(ArrayList<ContactsSelectSort> list) {
        // The list here is never null: a task's result is null only after its weak reference has
        // cleared, and a cleared reference stays cleared, so onPostExecute skips the call.
        mergeSelectedContacts(list);
        mContactsSelectSort = list;
        if (mContactsSelectSort.size() < 1) {
            letterSearchBar.setVisibility(View.GONE);
        } else {
            letterSearchBar.setVisibility(View.VISIBLE);
        }
        initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
        mContactsSelectAdapter.setContacts(mContactsSelectSort);
        // The remote fetch is started only after the local list is shown, and only once per page
        // thanks to the static guard.
        if (!startLoadRemote) {
            initGroupAtDataFromRemote();
            startLoadRemote = true;
        }
    }

    ArrayList<ContactsSelectSort> updateGroupAtMemberBg() {
        // Runs on the AsyncTask's background thread: recent ids and rows come from local logic,
        // initials are assigned using those recent ids, then the rows are sorted.
        membersRecent = ContactsSelectLogic.getInstance().getMemberIds(imid, chatType);
        ArrayList<ContactsSelectSort> list = ContactsSelectLogic.getInstance().getSortListByType(imid, chatType);
        filledDataByContacts(list);
        Collections.sort(list, pinyinComparator);
        // The at-all row is inserted after sorting, so it always stays at index 0 regardless of
        // the comparator. Selection marks are merged later on the UI thread in
        // updateGroupAtMemberUi, so every row reflects the current picks.
        if (list.size() > 0) {
            addAtAllItem(list);
        }
        return list;
    }

    private void getGroupCards() {
        // Cards are requested only for a known group, passing its card timestamp.
        Group group = GroupLogic.getInstance().getGroup(imid);
        if (group != null) {
            GroupCardManager.getInstance().fetchCards(imid, group.cardTimestamp, this);
        }
    }

    /**
     * 异步加载成员列表并刷新界面
     */
    void updateGroupAtData() {
        // Each call starts a new task; overlapping tasks each replace mContactsSelectSort when
        // they finish.
        new LoadGroupAtMembersTask(ContactsSelectGroupAt.this).execute();
    }

    /**
     * 首次加载本地列表后，从网络获取成员
     */
    void initGroupAtDataFromRemote() {
        LogUtil.D(TAG, "initGroupAtDataFromRemote");
        // Offline, only the empty-view text changes; no fetch is attempted, and startLoadRemote is
        // already set, so this page will not retry.
        if (!NetworkUtil.isConnected()) {
            noContacts.setText(getResources().getString(R.string.alert_no_network));
        } else {
            if (chatType == 2) {
                Group group = GroupLogic.getInstance().getGroup(imid);
                // The seven-day check in handleMessage uses this value from now on.
                contactsTimestamp = group.contactsTimestamp;
                // A group with no member timestamp has never been fully loaded, so the next 4114
                // reply is applied synchronously.
                if (group.memberTimestamp < 1) {
                    this.firstLoadAndFirstReturn = true;
                }
                GroupMemberLogic.getInstance().getGroupMember(group.gid, 0, group.memberTimestamp);
            } else if (chatType == 6) {
                // Topics with priority 0, or with no local record (type 0 then), get their members
                // reloaded; other priorities are left as they are.
                Topic topic = TopicLogic.getInstance().getTopicFromDb(imid);
                if (topic != null) {
                    if (topic.priority == 0) {
                        TopicLogic.getInstance().reloadTopicMembers(imid, topic.topicType);
                    }
                } else {
                    TopicLogic.getInstance().reloadTopicMembers(imid, 0);
                }
            }
        }
    }

    /**
     * 将默认好友标记为固定，已选中的联系人标记为已选中
     *
     * @param list 需要更新的列表项
     */
    void mergeSelectedContacts(ArrayList<ContactsSelectSort> list) {
        // Default friends become fixed and previously picked ids become selected, so a reloaded
        // list keeps marks that the fresh rows would otherwise lose.
        for (ContactsSelectSort contacts : list) {
            if (contacts != null) {
                for (long friendId : friendsId) {
                    if (contacts.getFriendId().equals(friendId)) {
                        contacts.setFixed(true);
                        break;
                    }
                }
                // The null check covers calls that happen before onCreate assigns selectedIds.
                if (selectedIds != null && selectedIds.indexOf(contacts.getFriendId()) >= 0) {
                    contacts.setSelected(true);
                }
            }
        }
    }

    /**
     * 对所有按名字， 以及按@的最新的频率付汉语拼音，
     *
     * @param contacts_sort 需要排序的列表列表
     */
    void filledDataByContacts(ArrayList<ContactsSelectSort> contacts_sort) {
        // Each row gets a one-character section tag: "#" for blank names, "@" for recently
        // mentioned members, the uppercased first pinyin letter when it is A to Z, and "#"
        // otherwise.
        for (int i = 0, length = contacts_sort.size(); i < length; i++) {
            String dataString = contacts_sort.get(i).getDisplayName();
            String pinyin;
            if (null == dataString || dataString.trim().length() == 0) {
                contacts_sort.get(i).setPinyinName("#");
                continue;
            }
            // Example: a name whose pinyin starts with "z" becomes "Z"; a name whose pinyin starts
            // with a digit ends up as "#".
            pinyin = characterParser.toPinyin(dataString);

            String sortString;
            if (!TextUtils.isEmpty(pinyin)) {
                sortString = pinyin.substring(0, 1).toUpperCase();
            } else {
                LogUtil.e("ContactsSelelctGroupAt", "===---=== pinyin is null displayName = " + dataString);
                sortString = "#";
            }
            // 按@频率
            if (isContainsRecentMember(contacts_sort.get(i).getFriendId())) {
                contacts_sort.get(i).setPinyinName("@");
            } else if (sortString.matches("[A-Z]")) { // 正则表达式，判断首字母是否是英文字母
                contacts_sort.get(i).setPinyinName(sortString);
            } else {
                contacts_sort.get(i).setPinyinName("#");
            }
        }
    }

    /**
     * 按列表是否为空设置字母搜索栏的显隐并打开适配器的首字母分组
     *
     * @param adapter 列表适配器
     */
    void initLetterSearchBar(ContactsSelectAdapter3 adapter, ArrayList<ContactsSelectSort> list) {
        // Duplicates the visibility choice that updateGroupAtMemberUi and refreshOnUI make just
        // before calling this.
        letterSearchBar.setVisibility(list.size() < 1 ? View.GONE : View.VISIBLE);
        adapter.setSectionHeadersVisible(true);
    }

    public static void setMembers(List<Friend> members) {
        // Must be set before the user searches, because the query in startSearch reads this static
        // list.
        ContactsSelectGroupAt.members = members;
    }

    /**
     * 更新人员与群聊的@统计
     *
     * @param chatType
     * @param groupId
     * @param memberId
     */
    public static synchronized void updateRecentMember(final int chatType, final long groupId,
                                                       final long memberId) {
        // The count update runs on the thread pool, so the caller does not wait for it; chat types
        // other than 2 and 6 change nothing. The synchronized modifier only covers building and
        // submitting the task.
        Runnable r;
        r = new Runnable() {
            @Override
            public void run() {
                if (chatType == 2) {
                    GroupMemberDBUtil.getInstance().incrementAtFreq(groupId, memberId);
                } else if (chatType == 6) {
                    TopicFriendDBUtil.getInstance().incrementAtFreq(groupId, memberId);
                }
            }
        };
        ThreadPoolManager.getInstance().submitTask(r);
    }

    /**
     * 确定列表是否包含相应的联系人
     *
     * @param targetId
     * @return
     */
    private synchronized boolean isContainsRecentMember(long targetId) {
        // Linear scan with unboxing; the list can be replaced from the background task while this
        // runs.
        for (Long id : membersRecent) {
            if (id == targetId) {
                return true;
            }
        }
        return false;
    }

    boolean isRecentMemberEmpty() {
        // Used by the letter bar to decide whether the second letter means the recent block.
        return membersRecent.size() < 1;
    }

    @Override
    public void onSuccess(List<GroupCard> cards) {
        // The card callback may come from another thread, so the reload is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGroupAtData();
            }
        });
    }

    @Override
    public void onChildAdded() {
        // Scrolls the avatar strip to its end so a newly added avatar is visible.
        contactsSelectScroll.scrollSmoothlyTo(contactsSelectHeaderContainer.getWidth(), 0);
    }

    @Override
    public void onChildAdded(View view) {
        // Listener callback registered on the header container in initListener; it turns an added
        // avatar into a recorded pick.
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper contactsSelect = (ContactsSelectHeaderWapper) view;
            ContactsSelectSort entity = contactsSelect.getContactsSelectSort();
            // 固定的不添加
            if (!entity.isFixed()) {
                // Fixed entries are skipped above; a special-type entry sets the at-all state
                // instead of adding to selectedIds.
                if (entity.isSpecialType()) {// 判断是否是所有group等特殊type, 就直接赋值选中ID
                    selectedAtAllId = entity.getFriendId();
                    isAtAllSelected = true;
                } else {
                    selectedIds.add(entity.getFriendId());
                }
            }
        }
    }

    @Override
    public void onChildNumChanged() {
        // The count includes every avatar in the strip, the at-all avatar among them.
        int childCount = contactsSelectHeaderContainer.getChildCount();
        btnContactsSelect.setText(String.format(
                getResources().getString(R.string.contacts_select_complete), childCount));
        if (childCount > 0) {
            btnContactsSelect.setEnabled(true);
        } else {
            btnContactsSelect.setEnabled(false);
        }
    }

    @Override
    public void onChildRemoved(View view) {
        // Reverses onChildAdded. A removed at-all avatar resets selectedAtAllId to -1; otherwise
        // the id is removed from selectedIds.
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper contactsSelect = (ContactsSelectHeaderWapper) view;
            ContactsSelectSort entity = contactsSelect.getContactsSelectSort();
            if (entity.isSpecialType()) {// 判断是否是所有group等特殊type, 就直接清空选中ID
                isAtAllSelected = false;
                selectedAtAllId = -1;
            } else {
                // getFriendId returns a Long, so this removes the matching element rather than an
                // index.
                selectedIds.remove(entity.getFriendId());
            }
            entity.setSelected(false);
            // Every row with the same id is cleared, so the list stops showing the removed pick.
            for (ContactsSelectSort item : mContactsSelectSort) {
                if (item != null && entity.getFriendId().equals(item.getFriendId())) {
                    item.setSelected(false);
                }
            }
            mContactsSelectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @param entity   被选中的实体
     * @param position 在列表中的位置
     */
    void addSelectedFriend(ContactsSelectSort entity, int position) {
        // Builds the avatar, picks an image loader by contact type, then adds it to the container,
        // which triggers the add callbacks that update selectedIds.
        ContactsSelectHeaderWapper headerWapper =
                new ContactsSelectHeaderWapper(ContactsSelectGroupAt.this, contactsSelectHeaderContainer, true);
        int pixel = getResources().getDimensionPixelSize(R.dimen.chat_head);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(pixel, pixel);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        headerWapper.setLayoutParams(params);
        // 加载头像
        int type = entity.getContactType();
        // Type 4 loads an online head icon; type 2 and type 3 come from fillAtAllItem (group and
        // topic); any other type loads a member head by md5 with the friend id.
        if (type == 4) {
            ImageLoaderManager.getInstance().displayHeadiconOnline(entity.getHeadMd5(), headerWapper);
        } else if (type == 2) { // 群
            String groupRemark = Group.normalizeHeadName(entity.getRemark());
            ImageLoader2.getInstance()
                    .loadImageWithUrl(groupRemark, entity.getAlias(), R.drawable.default_headicon_group,
                            headerWapper, entity.getTimestamp(), true, TAG);
        } else if (type == 3) { // 主题
            ImageLoader2.getInstance()
                    .loadImageWithFallback(null, R.drawable.default_headicon_group,
                            R.drawable.ic_default_headicon_topic, headerWapper, entity.getTimestamp(), false, TAG);
        } else {
            ImageLoader2.getInstance()
                    .loadImage(entity.getHeadMd5(), R.drawable.default_headicon_online, headerWapper,
                            entity.getFriendId(), false, TAG);

        }
        // The avatar keeps the row index it came from and a reference to its entity, which
        // onChildAdded and onChildRemoved read.
        headerWapper.setPosition(position);
        headerWapper.setContainer(contactsSelectHeaderContainer);
        headerWapper.setContactsSelectSort(entity);
        contactsSelectHeaderContainer.addView(headerWapper);
        entity.setSelected(true);
    }

    /**
     * 通过好友的ID找到已经显示在头像栏里的WapperView
     *
     * @param friendId 好友ID
     * @return 返回已经存在的头像
     */
    View getHeaderWapperByFriendId(long friendId) {
        // Each child is cast to ContactsSelectHeaderWapper, so the container is expected to hold
        // only those views; null means no avatar matches the id.
        int childCount = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = contactsSelectHeaderContainer.getChildAt(i);
            ContactsSelectHeaderWapper headerWapper = (ContactsSelectHeaderWapper) view;
            if (headerWapper.getContactsSelectSort().getFriendId() == friendId) {
                return view;
            }
        }
        return null;
    }

    boolean isBeyond(long friendId) {
        boolean beyond = false;
        // Returns true when another pick would pass the cap: default friends are never blocked,
        // and otherwise picks plus default friends must stay below MAX_SELECT_SIZE. Example: with
        // 3 default friends, picks can grow from 46 to 47, but at 47 the sum is 50 and a toast is
        // shown. The at-all id is not in selectedIds, so it is not counted.
        for (long item : friendsId) {
            if (friendId == item) {
                beyond = false;
                return beyond;
            }
        }
        if (selectedIds.size() + friendsId.length >= MAX_SELECT_SIZE) {
            CommonUtils.showReusableToast(R.string.max_at_num);
            beyond = true;
        }
        return beyond;
    }

    /**
     * Set and cleared only by the header container callbacks; selectedAtAllId is -1 after an
     * at-all removal and 0 before any at-all pick.
     */
    boolean isAtAllSelected;
    long selectedAtAllId;
    List<Long> selectedIds; // 保存选中的群员或者主题成员的id，即扣除已经固定好的好友
    /**
     * 异步任务加载群成员
     */
    static class LoadGroupAtMembersTask extends AsyncTask<Void, Void, ArrayList<ContactsSelectSort>> {
        /**
         * Static with a weak reference, so a running load does not keep a finished page in memory.
         */
        private final WeakReference<ContactsSelectGroupAt> activityRef;

        /**
         * 构造函数
         *
         * @param activity 该异步任务属主
         */
        LoadGroupAtMembersTask(ContactsSelectGroupAt activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * 群成员加载的后台线程
         *
         * @param params 空值
         * @return 列表集合
         */
        @Override
        protected ArrayList<ContactsSelectSort> doInBackground(Void... params) {
            // When the page is gone, null is returned; onPostExecute then finds the same cleared
            // reference and does nothing.
            ContactsSelectGroupAt activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            return activity.updateGroupAtMemberBg();
        }

        /**
         * 用异步取得的数据加载群成员列表
         *
         * @param list 异步加载的成员列表
         */
        @Override
        protected void onPostExecute(ArrayList<ContactsSelectSort> list) {
            ContactsSelectGroupAt activity = activityRef.get();
            if (activity != null) {
                // Runs on the UI thread, where the rows are merged and handed to the adapter.
                activity.updateGroupAtMemberUi(list);
            }
        }
    }
}
