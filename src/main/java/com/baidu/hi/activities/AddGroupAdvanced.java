/*
 * Lets the user find a group by numeric ID or by a text query, using two pages in a horizontal
 * scroll view that the tab labels switch between. An ID search calls GroupLogic.findGroup, and the
 * result comes back as a message to MainHandler, which fills a single result card. A query search
 * sends an asynchronous HTTP GET; its response goes to HttpResultHandler, which parses it, appends
 * groups to resultGroups and the adapter, and advances paging through page, hasMore and
 * isNotRunning. isByQuery selects the mode everywhere, and isClick blocks a new search until a
 * result, failure, timeout or back key resets it. The nested handlers reach the activity through a
 * WeakReference.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.AddGroupByQueryAdapter;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupSearchItem;
import com.baidu.hi.entity.GroupSearchResult;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PullRefreshAndLastItemVisibleListView;
import com.baidu.hi.widget.PullRefreshHelper;
import com.baidu.hi.widget.TabHorizontalScrollView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 申请加入群界面
 */
public class AddGroupAdvanced extends BaseActivity {

    /**
     * Passed as the tag argument to every ImageLoader2 avatar request made here.
     */
    private static final String TAG = "AddGroup";

    /**
     * Set false when a search starts. It returns to true on a find result, a parsed query
     * response, an HTTP failure, the 3-second timeout, or the back key on the searching dialog;
     * until then searchGroup sends nothing.
     */
    boolean isClick = true;
    /**
     * False means ID mode, the mode the screen opens in. ScrollTabClickListener flips it, and most
     * methods below branch on it.
     */
    boolean isByQuery = false;

    /**
     * Length limit for the ID box. Long.MAX_VALUE has 19 digits, so any longer number could not
     * parse; a 19-digit value above the maximum still fails Long.valueOf in searchGroup.
     */
    private static final int MAX_COUNT_SEARCH_ID = 19;

    /**
     * Length limit applied to the box in query mode.
     */
    private static final int MAX_COUNT_SEARCH_QUERY = 1000;

    /**
     * Dispatches event messages to the find, join-status and avatar handlers below; initHandler
     * returns it.
     */
    final MainHandler handler = new MainHandler(this);

    private NaviBar naviBar;
    private Button search;
    private RelativeLayout searchGroup;

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvDesc;
    private TextView tvAddStatus;
    private TextView tvNoGroup;
    /**
     * Corp id of the group on the card. A value above zero draws the flag icon, and the value is
     * passed to GroupInfo as "corp_id".
     */
    int corpId = 0;
    /**
     * The corp-id callback posts here, so the view update runs on this handler's looper whichever
     * thread invokes the callback.
     */
    final Handler eFlagHandler = new FlagHandler(this);

    /**
     * Delays keyboard hide and show calls for etSearch; swapSoftInputMethod and searchGroup post
     * to it.
     */
    private final SoftInputHandler mSoftInputHandler = new SoftInputHandler(this);
    private static final int MSG_SOFT_INPUT_ENABLE = 1;
    private static final int MSG_SOFT_INPUT_DISABLE = 2;

    /**
     * Ignores the message contents and puts the flag icon to the right of the name.
     * setCompoundDrawables uses the drawable's own bounds, so without the setBounds call the icon
     * would have zero size.
     */
    @SuppressWarnings("deprecation")
    void handleFlagMessage(Message msg) {
        Drawable eFlagDrawable = getResources().getDrawable(R.drawable.e_flag_icon);
        eFlagDrawable.setBounds(0, 0, eFlagDrawable.getIntrinsicWidth(), eFlagDrawable.getIntrinsicHeight());
        tvName.setCompoundDrawables(null, null, eFlagDrawable, null);
    }

    /**
     * 网络获取E标志
     */
    private void showEFlagByNet() {
        // The request map has one key, the current gid, and a placeholder value. The callback
        // reads the group field when it runs.
        LongSparseArray<Integer> emptyArray = new LongSparseArray<Integer>();
        emptyArray.put(group.gid, 0);
        GroupLogic.CorpIdsCallback callback = new GroupLogic.CorpIdsCallback() {
            @Override
            public void onCorpIds(LongSparseArray<List<Integer>> corpIds) {
                // Only a response holding the requested gid is used, and the first corp id in its
                // list is taken. The value is stored on both the activity and the group, so a
                // later card click passes it on. The icon is drawn only when the id is positive.
                if (corpIds != null && corpIds.indexOfKey(group.gid) >= 0) {
                    corpId = corpIds.get(group.gid).get(0);
                    group.corpId = corpId;
                    if (corpId > 0) {
                        Message flag = new Message();
                        flag.what = 4160;
                        eFlagHandler.sendMessage(flag);
                    }
                }
            }
        };
        GroupLogic.getInstance().fetchCorpIdsFromNet(callback, emptyArray);
    }

    void setGroupFindResult(boolean result, Object object) {
        // Clears any flag left from an earlier result before the new one is shown.
        tvName.setCompoundDrawables(null, null, null, null);
        // ID-mode handler only; find results that arrive while the query tab is active are
        // ignored, and the progress dialog is left to the query path.
        if (!isByQuery) {
            if (result) {
                ProgressDialogUtil.dismissProgressDialog();
                isClick = true;
                group = (Group) object;
                // A result whose gid differs from the last searched ID belongs to an older search.
                // For example, with id "123" and a result gid of 456, the card shows "no group".
                if (StringUtil.isNotBlank(id) && group.gid != Long.valueOf(id))
                    enableSearchResultById(false);
                else {
                    enableSearchResultById(true);
                    // A group already in the local group list counts as joined. That decides the
                    // status label and which screen the card opens.
                    Group tGroup = GroupLogic.getInstance().getGroup(group.gid);

                    if (tGroup != null) {
                        tvAddStatus.setText(R.string.join_group_add_joined);
                        tvAddStatus.setVisibility(View.VISIBLE);
                        tvName.setText(group.getDisplayName());
                        if (StringUtil.isNotBlank(group.desc))
                            tvDesc.setText(group.desc);
                        else
                            tvDesc.setText("");
                        // A joined group may already carry its corp id, and only a zero or
                        // negative value triggers the network lookup.
                        corpId = group.corpId;
                        if (corpId > 0) {
                            Drawable eFlagDrawable = getResources().getDrawable(R.drawable.e_flag_icon);
                            eFlagDrawable.setBounds(0, 0, eFlagDrawable.getIntrinsicWidth(), eFlagDrawable.getIntrinsicHeight());
                            tvName.setCompoundDrawables(null, null, eFlagDrawable, null);
                        } else {
                            tvName.setCompoundDrawables(null, null, null, null);
                            showEFlagByNet();
                        }
                        ImageLoader2.getInstance().loadImageWithUrl(group.getHeadFileName(),
                                group.getDisplayName(), R.drawable.default_headicon_group, ivAvatar, group.gid, true,
                                TAG);
                        // Read by the card's click listener to choose GroupInfo or
                        // GroupUnjoinedInfo.
                        isJoined = true;
                    } else {
                        tvAddStatus.setVisibility(View.GONE);
                        tvName.setText(group.getDisplayName());
                        if (StringUtil.isNotBlank(group.desc))
                            tvDesc.setText(group.desc);
                        else
                            tvDesc.setText("");
                        // Without a network the flag lookup is skipped and only a toast is shown;
                        // the name, description and avatar are still filled.
                        if (!NetworkUtil.isConnected()) {
                            CommonUtils.showToast(R.string.chat_net_fail);
                        } else {
                            showEFlagByNet();
                        }
                        ImageLoader2.getInstance().loadImageWithUrl(group.getHeadFileName(),
                                group.getDisplayName(), R.drawable.default_headicon_group, ivAvatar, group.gid, true,
                                TAG);
                        isJoined = false;
                    }
                }
            } else {
                // Failure path: hides the card, shows the "no group" text and unlocks searching.
                enableSearchResultById(false);
                ProgressDialogUtil.dismissProgressDialog();
                isClick = true;
                CommonUtils.showToast(R.string.find_group_empty);
            }
        }
    }

    /**
     * Reacts to a join (true) or leave (false) event. In query mode it updates the adapter row for
     * adapter.selectedGid, syncs the ID card if it shows the same group, then refreshes every
     * row's join state. In ID mode it syncs the card only when the card group matches the searched
     * id; otherwise it hides the card. For example, MainHandler case 4105 for the searched gid
     * first sets group to null, so in ID mode this call takes the final branch and hides the card.
     */
    void setGroupStatus(boolean joined) {

        // 当按照群组名称搜索时
        if (isByQuery) {
            // 根据此前保存的最后命中的GID对列表中的正确群组做刷新
            if (adapter != null && adapter.selectedGid != 0) {
                // A row is marked joined, and GroupInfo opened, only when the group is already in
                // the local list. Otherwise only a leave event changes the row.
                Group tGroup = GroupLogic.getInstance().getGroup(adapter.selectedGid);
                if (tGroup != null) {
                    if (joined) {
                        adapter.setJoined(adapter.selectedGid);
                        adapter.notifyDataSetChanged();
                        ActivityNavigator.startActivityWithStringExtra(this, GroupInfo.class,
                                "chat_intent_chatId", adapter.selectedGid, "is_from",
                                this.getClass().getName());
                    } else {
                        adapter.setUnjoined(adapter.selectedGid);
                        adapter.notifyDataSetChanged();
                    }
                } else if (!joined) {
                    adapter.setUnjoined(adapter.selectedGid);
                    adapter.notifyDataSetChanged();
                }
            }
            // 如果在Query搜索中再次命中了By ID界面上命中的群组, 对其操控一致
            if (group != null && StringUtil.isNotBlank(id) && Long.valueOf(id).longValue() == group.gid) {
                if (joined) {
                    isJoined = true;
                    tvAddStatus.setText(R.string.join_group_add_joined);
                    tvAddStatus.setVisibility(View.VISIBLE);
                    ActivityNavigator.startActivityWithStringExtra(this, GroupInfo.class,
                            "chat_intent_chatId", group.gid, "is_from",
                            this.getClass().getName());
                } else {
                    isJoined = false;
                    tvAddStatus.setVisibility(View.GONE);
                }
            }
            // 最后刷新一次列表中的入群状态
            if (adapter != null && adapter.joinedStates.size() != 0) {
                adapter.refreshJoinStates();
                adapter.notifyDataSetChanged();
            }
        } else if (group != null && StringUtil.isNotBlank(id) && Long.valueOf(id).longValue() == group.gid) {
            // The same card update as in query mode, applied when the ID search is the active
            // mode.
            if (joined) {
                isJoined = true;
                tvAddStatus.setText(R.string.join_group_add_joined);
                tvAddStatus.setVisibility(View.VISIBLE);
                ActivityNavigator.startActivityWithStringExtra(this, GroupInfo.class,
                        "chat_intent_chatId", group.gid, "is_from",
                        this.getClass().getName());
            } else {
                isJoined = false;
                tvAddStatus.setVisibility(View.GONE);
            }
        } else {
            searchGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Maps event codes to activity methods: 12328 and 12329 to setGroupFindResult, 4113 and 4105
     * to setGroupStatus, 12338 to requestAvatarFromQuerySearch. Other codes are ignored.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<AddGroupAdvanced> activityRef;

        MainHandler(AddGroupAdvanced activity) {
            activityRef = new WeakReference<AddGroupAdvanced>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final AddGroupAdvanced activity = this.activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                case 12328:
                    activity.setGroupFindResult(true, msg.obj);
                    break;
                case 12329:
                    activity.setGroupFindResult(false, null);
                    break;
                case 4113:
                    activity.setGroupStatus(true);
                    break;
                case 4105: {
                    // The gid is compared as text with the last searched ID. A match drops the
                    // card's group so the card stops opening it. A gid of 0 or less never matches.
                    long gid = UIEvent.getLongFromMessage(msg);
                    if (gid > 0 && String.valueOf(gid).equals(activity.id)) {
                        activity.group = null;
                    }
                    activity.setGroupStatus(false);
                    break;
                }
                case 12338:
                    activity.requestAvatarFromQuerySearch(msg.obj);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Draws the flag for any message it receives; msg.what is not checked.
     */
    private static class FlagHandler extends Handler {
        private final WeakReference<AddGroupAdvanced> activityRef;

        FlagHandler(AddGroupAdvanced activity) {
            activityRef = new WeakReference<AddGroupAdvanced>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AddGroupAdvanced activity = this.activityRef.get();
            if (activity != null) {
                super.handleMessage(msg);
                activity.handleFlagMessage(msg);
            }
        }
    }

    /**
     * ENABLE hides the keyboard and then asks to show it again on etSearch, so the keyboard comes
     * back after enableSearchBox changes the input type. DISABLE only hides it.
     */
    private static class SoftInputHandler extends Handler {
        private final WeakReference<AddGroupAdvanced> activityRef;

        SoftInputHandler(AddGroupAdvanced activity) {
            activityRef = new WeakReference<AddGroupAdvanced>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AddGroupAdvanced activity = this.activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                case MSG_SOFT_INPUT_ENABLE:
                    activity.im.hideSoftInputFromWindow(activity.etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    activity.im.showSoftInput(activity.etSearch, InputMethodManager.SHOW_IMPLICIT);
                    break;
                case MSG_SOFT_INPUT_DISABLE:
                    activity.im.hideSoftInputFromWindow(activity.etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Message 1 restyles the tabs and then reconfigures the search box for the current mode. It is
     * sent once from initParam and again on each tab change.
     */
    private static class MenuHandler extends Handler {
        final WeakReference<AddGroupAdvanced> activityRef;

        MenuHandler(AddGroupAdvanced activity) {
            activityRef = new WeakReference<AddGroupAdvanced>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AddGroupAdvanced activity = this.activityRef.get();
            switch (msg.what) {
            case 1:
                activity.enableMenuBar();
                activity.enableSearchBox();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The active tab is drawn blue and the other black. The hint text matches the mode.
     */
    void enableMenuBar() {
        if (this.isByQuery) {
            addGroupByQuery.setTextColor(getResources().getColor(R.color.color_blue_normal));
            addGroupById.setTextColor(getResources().getColor(R.color.color_black_normal));
            etSearch.setHint(R.string.hint_search_group_by_query);
        } else {
            addGroupByQuery.setTextColor(getResources().getColor(R.color.color_black_normal));
            addGroupById.setTextColor(getResources().getColor(R.color.color_blue_normal));
            etSearch.setHint(R.string.hint_search_group);
        }
    }

    /**
     * Group from the last successful ID search; read by the card click listener and by
     * setGroupStatus.
     */
    Group group;
    /**
     * Last ID text searched, or saved on leaving ID mode; kept as text and parsed with
     * Long.valueOf wherever it is compared with a gid.
     */
    String id;
    /**
     * Last query text, restored when the query tab is reopened and reused by pull refresh and load
     * more.
     */
    String query;
    /**
     * Whether the card group is in the local group list.
     */
    boolean isJoined;

    private TextView addGroupByQuery;
    private TextView addGroupById;
    private TabHorizontalScrollView mAddGroupHorizontalScrollView;
    /**
     * Page order for the scroll view: the query page first at offset 0, then the ID page at offset
     * screenWidth, matching the scroll targets in ScrollTabClickListener.
     */
    private View[] views;

    EditText etSearch;
    private ImageView searchDeleteBt;

    InputMethodManager im;
    /**
     * Display width in pixels, used as the width of one page in the scroll view.
     */
    int screenWidth;

    private class ScrollTabClickListener implements View.OnClickListener {

        final HorizontalScrollView scrollView;
        final boolean isQueryTab;

        ScrollTabClickListener(HorizontalScrollView scrollView, boolean isQueryTab) {
            this.scrollView = scrollView;
            this.isQueryTab = isQueryTab;
        }

        @Override
        public void onClick(View view) {
            // A click on the tab that is already active does nothing. Otherwise the mode flips
            // before the menu message is sent.
            if (this.isQueryTab != AddGroupAdvanced.this.isByQuery) {
                if (this.isQueryTab) {
                    scrollView.smoothScrollTo(0, 0);
                    AddGroupAdvanced.this.isByQuery = true;
                } else {
                    scrollView.smoothScrollTo(screenWidth, 0);
                    AddGroupAdvanced.this.isByQuery = false;
                }
                AddGroupAdvanced.this.menuHandler.sendMessage(AddGroupAdvanced.this.menuHandler.obtainMessage(1));
            }
        }
    }

    /**
     * Reports item bounds to the tab scroll view, shifting only item 0's left edge by
     * scrollOffset. After onGlobalLayout the offset is zero and raw bounds are reported. For
     * example, with screenWidth 1080 and left 0, outPos[0] is -1080 until onGlobalLayout runs.
     */
    static class ScrollOffsetCallback implements TabHorizontalScrollView.OnItemLayoutListener {

        final View anchorView;
        int scrollOffset;

        ScrollOffsetCallback(View anchorView, int scrollOffset) {
            this.anchorView = anchorView;
            this.scrollOffset = scrollOffset;
        }

        @Override
        public void onGlobalLayout() {
            scrollOffset = 0;
        }

        @Override
        public void onItemLayout(int index, int left, int right, int[] outPos) {
            outPos[0] = left;
            outPos[1] = right;
            if (index == 0) {
                outPos[0] = left - scrollOffset;
            }
        }
    }

    /**
     * Runs after ScrollTabClickListener has already flipped isByQuery. The text still in the box
     * therefore belongs to the mode being left. ID-mode text is saved to id only when it parses as
     * a long, and query-mode text is saved to query. Blank text leaves the saved value untouched.
     */
    void enableSearchBox() {
        String searchContent = etSearch.getText().toString().trim();
        if (StringUtil.isNotBlank(searchContent)) {
            if (isByQuery) {
                try {
                    Long.valueOf(searchContent);
                    this.id = searchContent;
                } catch (NumberFormatException e) {
                    // id keeps its previous value
                }
            } else
                this.query = searchContent;
        }
        // Filters are replaced before setText, so restored text is held to the new mode's length
        // limit. The input type switches the keyboard between text and number layouts.
        if (isByQuery) {
            etSearch.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_COUNT_SEARCH_QUERY) });
            etSearch.setInputType(InputType.TYPE_CLASS_TEXT);
            if (StringUtil.isNotBlank(this.query)) {
                etSearch.setText(this.query);
                // Places the cursor after the restored text.
                etSearch.setSelection(query.length());
            } else {
                etSearch.setText("");
            }
        } else {
            etSearch.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_COUNT_SEARCH_ID) });
            etSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (StringUtil.isNotBlank(this.id)) {
                etSearch.setText(this.id);
                etSearch.setSelection(id.length());
            } else {
                etSearch.setText("");
            }
        }
        swapSoftInputMethod();
    }

    private void swapSoftInputMethod() {
        if(etSearch != null && im != null) {
            // Drops any pending ENABLE (value 1) so rapid tab switches leave a single keyboard
            // reopen. The 200 ms delay lets the new input type apply first.
            mSoftInputHandler.removeMessages(1);
            mSoftInputHandler.sendMessageDelayed(mSoftInputHandler.obtainMessage(MSG_SOFT_INPUT_ENABLE), 200);
        }
    }

    /**
     * Shows the clear icon only while the box holds text; called after every edit.
     */
    void enableDeleteBt() {
        if (etSearch.length() > 0)
            searchDeleteBt.setVisibility(View.VISIBLE);
        else
            searchDeleteBt.setVisibility(View.GONE);
    }

    void enableSearchButton() {
        // Search is enabled for any non-empty text, including spaces only; searchGroup trims and
        // rejects that case.
        search.setEnabled(etSearch.getText().length() > 0);
    }

    /**
     * INVISIBLE keeps the card's space in the layout, while the "no group" text takes its place
     * visually.
     */
    void enableSearchResultById(boolean isFind) {
        if (isFind) {
            searchGroup.setVisibility(View.VISIBLE);
            tvNoGroup.setVisibility(View.INVISIBLE);
        } else {
            searchGroup.setVisibility(View.INVISIBLE);
            tvNoGroup.setVisibility(View.VISIBLE);
        }

    }

    /**
     *
     * @param isFind 是否有查找到对应的群
     */
    void enableSearchResultByQuery(boolean isFind) {
        // Unlike the ID page, the list is set GONE, so the empty-state text can use its space.
        if (isFind) {
            resultListByQuery.setVisibility(View.VISIBLE);
            queryNoGroup.setVisibility(View.INVISIBLE);
        } else {
            resultListByQuery.setVisibility(View.GONE);
            queryNoGroup.setVisibility(View.VISIBLE);
        }

    }

    final MenuHandler menuHandler = new MenuHandler(this);

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {
        mAddGroupHorizontalScrollView = (TabHorizontalScrollView) findViewById(R.id.addgroup_scrollview);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The local addGroupById is the inflated page, shadowing the tab TextView field; the field
        // is set through this.addGroupById below.
        View addGroupById = inflater.inflate(R.layout.add_group_by_id, null);
        View addGroupById_two = inflater.inflate(R.layout.add_group_by_query, null);

        views = new View[] { addGroupById_two, addGroupById };

        this.addGroupByQuery = (TextView) findViewById(R.id.addgroup_by_query);
        this.addGroupById = (TextView) findViewById(R.id.addgroup_by_id);

        etSearch = (EditText) findViewById(R.id.search_edit);
        searchDeleteBt = (ImageView) findViewById(R.id.search_delete);
        search = (Button) findViewById(R.id.search_bt);

        searchGroup = (RelativeLayout) addGroupById.findViewById(R.id.search_group);
        ivAvatar = (ImageView) addGroupById.findViewById(R.id.iv_avatar);
        tvName = (TextView) addGroupById.findViewById(R.id.tv_name);
        tvDesc = (TextView) addGroupById.findViewById(R.id.tv_message);
        tvAddStatus = (TextView) addGroupById.findViewById(R.id.add_group_status);
        tvNoGroup = (TextView) addGroupById.findViewById(R.id.no_group);

        resultListByQuery = (PullRefreshAndLastItemVisibleListView) addGroupById_two.findViewById(R.id.add_group_by_query_list);
        // Inflated once, then attached and detached by HttpResultHandler as the load-more footer.
        footerView = View.inflate(this, R.layout.pull_refresh_and_lastitemvisible_listview_footer, null);

        queryNoGroup = (TextView) addGroupById_two.findViewById(R.id.no_group);
        resultUrlByQuery = (TextView) addGroupById_two.findViewById(R.id.add_group_by_query_url);
        resultTmpByQuery = (TextView) addGroupById_two.findViewById(R.id.add_group_by_query_result);

        resultGroups = new ArrayList<Group>();

        // The adapter and HttpResultHandler share resultGroups; the handler appends to the list
        // and then calls notifyDataSetChanged.
        adapter = new AddGroupByQueryAdapter(this, resultGroups);
        resultListByQuery.setAdapter(adapter);

        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context context) {
        // The card stays hidden until the first ID result.
        searchGroup.setVisibility(View.INVISIBLE);
        // The box starts empty, so the search button starts disabled.
        enableSearchButton();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // screenWidth must be read before this call, since it becomes the starting offset. One
        // page is scrolled past, so the ID page, the mode the screen opens in, shows first.
        mAddGroupHorizontalScrollView.layoutChildren(views, 1, 0, new ScrollOffsetCallback(addGroupById, screenWidth));
        this.im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The first menu message applies ID-mode colors, hint, filter and input type.
        menuHandler.sendMessage(menuHandler.obtainMessage(1));
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    // Toggles the keyboard before leaving, so a keyboard opened for the box is
                    // closed with the screen.
                    im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                finish();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Keeps the clear icon and search button in step with the box contents.
                enableDeleteBt();
                enableSearchButton();

            }
        });
        etSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The key starts a search only while the input method is active for this view.
                // Returning false lets the key event continue to default handling.
                if (inputManager != null && inputManager.isActive(view)) {
                    handled = true;
                }
                if (handled && (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchGroup();
                }
                return false;
            }
        });
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchGroup();
            }
        });
        searchDeleteBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Also forgets the saved text for the current mode, so the next tab switch does
                // not restore it.
                AddGroupAdvanced.this.etSearch.setText("");
                if(isByQuery)
                    query = null;
                else
                    id = "";
            }
        });
        searchGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No group means no click action. A joined group opens GroupInfo with the corp id;
                // an unjoined one opens GroupUnjoinedInfo with the group as a parcelable.
                if (group != null)
                    if (isJoined) {
                        ActivityNavigator.startActivityWithStringExtras(AddGroupAdvanced.this, GroupInfo.class,
                                "chat_intent_chatId", group.gid, "is_from",
                                AddGroupAdvanced.this.getClass().getName(), "corp_id",
                                String.valueOf(corpId));
                    } else {
                        ActivityNavigator.startActivityWithParcelable(AddGroupAdvanced.this, GroupUnjoinedInfo.class,
                                "chat_intent_group_entity", group);
                    }
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable edit) {
            }

            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence cs, int start, int before, int count) {

            }
        });
        addGroupByQuery.setOnClickListener(new ScrollTabClickListener(mAddGroupHorizontalScrollView, true));
        addGroupById.setOnClickListener(new ScrollTabClickListener(mAddGroupHorizontalScrollView, false));
        // Pull refresh starts off; MSG_HTTP_QUERY_START_LOAD turns it on when a search begins.
        resultListByQuery.setPullRefreshEnable(false);
        resultListByQuery.setPullRefreshListViewListener(new PullRefreshHelper.RefreshCallback() {
            @Override
            public void onPullStart() {

            }

            @Override
            public void onRefresh() {
                // Refresh reruns the saved query from the start: isRefresh stops the refresh
                // animation on reply, and isHasFooterView false clears the list and resets page to
                // 1.
                if (isNotRunning && StringUtil.isNotBlank(query)) {
                    searchGroupByQuery(addGroupByQueryListener, query, true, false);
                }
                // The 3-second check acts only if the progress dialog is still up, then stops the
                // refresh and resets paging.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ProgressDialogUtil.isShowing()) {
                            isClick = true;
                            ProgressDialogUtil.dismissProgressDialog();
                            CommonUtils.showToast(R.string.search_timeout);
                            if (isByQuery) {
                                httpResultHandler.sendMessage(httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_QUERY_END));
                                clearSearchByQuery();
                            }
                        }
                    }
                }, 3000L);

            }

            @Override
            public void onStateChanged(int newState) {

            }
        });
        resultListByQuery.setOnLastItemVisibleListener(new PullRefreshAndLastItemVisibleListView.OnLastItemVisibleListener() {

            @Override
            public void onLoadMore() {
                // Load more runs only after a full first page set hasMore, with no request
                // pending. isHasFooterView true keeps the list and page, so the next page is
                // appended.
                if (hasMore && isNotRunning && StringUtil.isNotBlank(query)) {
                    searchGroupByQuery(addGroupByQueryListener, query, false, true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ProgressDialogUtil.isShowing()) {
                                isClick = true;
                                ProgressDialogUtil.dismissProgressDialog();
                                CommonUtils.showToast(R.string.search_timeout);
                                if (isByQuery) {
                                    httpResultHandler.sendMessage(httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_QUERY_END_LOAD));
                                    clearSearchByQuery();
                                }
                            }
                        }
                    }, 3000L);
                }
            }
        });
    }

    /**
     * Checks, in order, empty text, non-digit ID text and the network, each ending with a toast.
     * After the isClick gate it starts either the HTTP query or the ID lookup, shows the searching
     * dialog, and schedules a 3-second timeout.
     */
    void searchGroup() {

        StatEventReportUtil.reportSearchGroups();
        String searchContent = etSearch.getText().toString().trim();
        if (StringUtil.isNull(searchContent)) {
            if (isByQuery) {
                CommonUtils.showToast(R.string.input_wrong_groupquery);
            } else {
                CommonUtils.showToast(R.string.input_wrong_groupid);
            }
            return;
        }
        if (!isByQuery && !CommonUtils.isDigits(searchContent)) {
            CommonUtils.showToast(R.string.input_wrong_groupid);
            return;
        }
        if (!NetworkUtil.isConnected()) {
            CommonUtils.showToast(R.string.chat_net_fail);
        } else if (isClick) {// 减少快速点击导致重复搜索
            isClick = false;
            // Sent in both modes; it enables pull refresh on the query list.
            httpResultHandler.sendMessage(httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_QUERY_START_LOAD));
            if (isByQuery) {
                // Paging is reset before the request, so the first URL asks for page 1.
                clearSearchByQuery();
                this.query = searchContent;
                searchGroupByQuery(addGroupByQueryListener, searchContent, false, false);
                mSoftInputHandler.sendMessage(mSoftInputHandler.obtainMessage(MSG_SOFT_INPUT_DISABLE));
            } else {
                long entId;
                try {
                    // Digit strings too large for a long fail here and post code 12329, the code
                    // MainHandler maps to a failed find. That failure path also resets isClick,
                    // since this branch returns before the dialog is shown.
                    entId = Long.valueOf(searchContent);
                    this.id = searchContent;
                } catch (NumberFormatException e) {
                    UIEvent.getInstance().send(12329);
                    return;
                }
                // The result arrives later as a MainHandler message, not as a return value.
                GroupLogic.getInstance().findGroup(entId);

            }
            ProgressDialogUtil.showSearchingDialog(AddGroupAdvanced.this, new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Dismissing with back unlocks searching even though the request may still
                    // answer later.
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                        isClick = true;
                    return false;
                }
            });

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Acts only if the dialog is still showing, meaning no result or failure has
                    // dismissed it within 3 seconds.
                    if (ProgressDialogUtil.isShowing()) {
                        isClick = true;
                        ProgressDialogUtil.dismissProgressDialog();
                        CommonUtils.showToast(R.string.search_timeout);
                        if (isByQuery) {
                            httpResultHandler.sendMessage(httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_QUERY_END));
                        } else {
                            enableSearchResultById(false);
                        }
                    }
                }
            }, 3000L);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_group_advanced;
    }

    @Override
    protected void checkFling(int gesture) {
        // Only gesture code 4 closes the screen.
        if (gesture == 4) {
            finish();
        }
    }

    final HttpResultHandler httpResultHandler = new HttpResultHandler(this);

    PullRefreshAndLastItemVisibleListView resultListByQuery;

    private TextView queryNoGroup;
    /**
     * Shows the raw response text of the last query.
     */
    TextView resultTmpByQuery;
    /**
     * Shows the URL built for the last query request.
     */
    TextView resultUrlByQuery;
    View footerView;
    List<Group> resultGroups;

    AddGroupByQueryAdapter adapter;
    private static final String jsonParam = "&to=json";
    private static final String queryUrl = "https://groups.chat.example/search.php?query=";

    /**
     * A page holding exactly this many items counts as full, which is what lets paging continue.
     */
    private static final int MAX_NUM_PER_PAGE = 10;
    /**
     * Set true after a full first page; it gates load more.
     */
    boolean hasMore = false;
    /**
     * False while a query request is outstanding; refresh and load more check it before sending.
     */
    boolean isNotRunning = true;
    /**
     * Next page number to request. It starts at 1 and rises after each non-empty page, so it is 2
     * once the first page has been handled.
     */
    int page = 1;

    @Override
    protected void onDestroy() {
        // Detaches drawables from the whole screen layout before the base class tears the activity
        // down.
        unbindDrawables(findViewById(R.id.layout_add_group));
        super.onDestroy();
    }

    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView does not support removeAllViews and throws, so list views keep their
        // children and are not walked.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    void searchGroupByQuery(QueryListener listener, String query, boolean isRefresh, boolean isHasFooterView) {
        // A fresh search or refresh clears the rows, removes the footer and resets paging; load
        // more skips this and keeps them.
        if(!isHasFooterView) {
            adapter.clearAll();
            this.httpResultHandler.sendMessage(this.httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_QUERY_END_LOAD));
            this.clearSearchByQuery();
        }
        this.isNotRunning = false;
        // The URL uses the page value at call time. receive only sends messages, so parsing and
        // view work happen in HttpResultHandler on its looper.
        HttpClientManager.getInstance().getAsync(this.getQueryUrl(query), null, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                if (StringUtil.isNotBlank(response)) {
                    httpResultHandler.sendMessage(httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_QUERY_TMP_RECEIVE, response));
                    httpResultHandler.sendMessage(httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_PARSE_JSON, response));
                }
                // A refresh stops the pull-refresh animation even when the response is blank.
                if (isRefresh) {
                    httpResultHandler.sendMessage(httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_QUERY_END));
                }
            }

            @Override
            public void fail(int statusCode, String response) {
                // The reset is posted to the main handler so flags and views change on its looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isNotRunning = true;
                        isClick = true;
                        ProgressDialogUtil.dismissProgressDialog();
                        httpResultHandler.sendMessage(httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_QUERY_END));
                        CommonUtils.showToast(R.string.chat_net_fail);
                    }
                });
            }
        });
    }

    /**
     * Sets paging back to the start: page 1, no more pages, and no request counted as pending.
     */
    void clearSearchByQuery() {
        this.hasMore = false;
        this.page = 1;
        this.isNotRunning = true;
    }

    /**
     * Encodes the query as GBK and appends the JSON flag and page number. For query "ab" on page 1
     * the suffix is "ab&to=json&page=1". If GBK is unsupported, an empty query term is used. The
     * URL is also posted for display.
     */
    private String getQueryUrl(String queryItem) {
        String encodeQueryItem = "";
        try {
            encodeQueryItem = URLEncoder.encode(queryItem, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(queryUrl);
        sb.append(encodeQueryItem);
        sb.append(jsonParam);
        sb.append("&page=");
        sb.append(page);
        this.httpResultHandler.sendMessage(this.httpResultHandler.obtainMessage(HttpResultHandler.MSG_HTTP_QUERY_URL_RECEIVE, sb.toString()));
        return sb.toString();
    }

    /**
     * Runs the query list UI: pull-refresh toggling, footer add and remove, raw text display, and
     * parsing of responses into the list.
     */
    private static class HttpResultHandler extends Handler {

        String sampleResponse = "{errcode:ok, result:\"[{gid:1424080, name:a-test1Hi, picture:2a88fcf8c64ad43a97dc417b41e524cc.jpg}, {gid:1424430, name:testGroupWithAvatar, picture:690151690aeafba148df393c7adda5d6.png}, {gid:1424302, name:testGroupWithAvatar2, picture:8dc6d50c3be089478c75a0a1d5912ac2.png},{gid:1424789, name:国际化和p2sp运维组群, desc:国际化和p2sp问题沟通}, {gid:1424788, name:聚聚群, bulletin:请大家标注一下自己的部门谢谢！大家多多交流！}, {gid:1424787, name:企商-飓风2.0},{gid:1424786, name:三公主和一管家}, {gid:1424785, name:逐字歌词制作app讨论群}, {gid:1424783, name:示例保险办理, bulletin:第一时间通知保险办理进程, desc:示例}, {gid:1424784, name:APP性能测试群},{gid:1137386, name:示范艺术设计工作室 , picture:ed3e969fd78e504966519176af56ee1f.jpg}, {gid:1138013, name:美图共赏, picture:5e71aaa74d5c1829fe5fc9b45b0d1a44.jpg}]\"}";

        private static final int MSG_HTTP_QUERY_START_LOAD = 1;
        private static final int MSG_HTTP_QUERY_START = 2;
        private static final int MSG_HTTP_ADD_FOOTER = 3;
        private static final int MSG_HTTP_QUERY_END_LOAD = 4;
        private static final int MSG_HTTP_PARSE_JSON = 5;
        private static final int MSG_HTTP_QUERY_END = 6;
        private static final int MSG_HTTP_RESULT = 7;
        private static final int MSG_HTTP_QUERY_URL_RECEIVE = 8;
        private static final int MSG_HTTP_QUERY_TMP_RECEIVE = 9;
        private final WeakReference<AddGroupAdvanced> activityRef;

        HttpResultHandler(AddGroupAdvanced activity) {
            activityRef = new WeakReference<AddGroupAdvanced>(activity);
        }

        /**
         * Tracks whether footerView is attached, so each add or remove happens at most once. Being
         * static, the flag belongs to the class rather than to one handler.
         */
        static boolean footerAdded = false;

        @Override
        public void handleMessage(Message msg) {
            final AddGroupAdvanced activity = this.activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                case MSG_HTTP_QUERY_START_LOAD:
                    activity.resultListByQuery.setPullRefreshEnable(true);
                    break;
                case MSG_HTTP_QUERY_START:
                    activity.resultListByQuery.setPullRefreshEnable(false);
                    break;
                case MSG_HTTP_ADD_FOOTER:
                    if (!footerAdded) {
                        activity.resultListByQuery.addFooterView(activity.footerView);
                        footerAdded = true;
                    }
                    break;
                case MSG_HTTP_QUERY_END_LOAD:
                    if (footerAdded) {
                        activity.resultListByQuery.removeFooterView(activity.footerView);
                        footerAdded = false;
                    }
                    break;
                case MSG_HTTP_QUERY_END:
                    activity.resultListByQuery.stopRefresh();
                    break;
                case MSG_HTTP_QUERY_TMP_RECEIVE:
                    if (null != msg.obj) {
                        activity.resultTmpByQuery.setText(msg.obj.toString());
                    }
                    break;
                case MSG_HTTP_QUERY_URL_RECEIVE:
                    if (null != msg.obj) {
                        activity.resultUrlByQuery.setText(msg.obj.toString());
                    }
                    break;
                // Parses one page. With pageCount 3, countInPage 10 and totalCount 25: the first
                // reply makes page 2, scrolls to the top, adds the footer and sets hasMore. The
                // second reply makes page 3. The third makes page 4, which equals pageCount + 1,
                // so paging resets and the footer is removed.
                case MSG_HTTP_PARSE_JSON:
                    if (null != msg.obj) {
                        ProgressDialogUtil.dismissProgressDialog();
                        activity.isClick = true;
                        GroupSearchResult result = new GroupSearchResult(msg.obj.toString());
                        // Zero pages shows the "no group" text; any pages shows the list.
                        if (result.getPageCount() == 0)
                            activity.enableSearchResultByQuery(false);
                        else
                            activity.enableSearchResultByQuery(true);
                        // No pages, or an empty page, ends paging and removes the footer.
                        if (result.getPageCount() == 0 || result.getCountInPage() == 0) {
                            activity.clearSearchByQuery();
                            this.sendMessage(this.obtainMessage(MSG_HTTP_QUERY_END_LOAD));
                        } else {

                            if (result.getItems() != null && result.getItems().size() > 0) {
                                activity.page++;
                                for (int i = 0; i < result.getItems().size(); i++) {
                                    // Items without a group are skipped, and each kept group also
                                    // records its join state in the adapter.
                                    if (((GroupSearchItem) result.getItems().get(i)).getGroup() != null) {
                                        activity.resultGroups.add(((GroupSearchItem) result.getItems().get(i)).getGroup());
                                        activity.adapter.updateJoinState(((GroupSearchItem) result.getItems().get(i)).getGroup());
                                    }
                                }
                                activity.adapter.notifyDataSetChanged();
                            }
                            activity.isNotRunning = true;
                            // A page value of 2 means this reply was the first page, so the list
                            // scrolls to its top.
                            if (activity.page == 2) {
                                this.sendMessage(this.obtainMessage(MSG_HTTP_RESULT));
                                // A short first page, for example 7 items, is the only page, so
                                // paging ends at once.
                                if (result.getCountInPage() != MAX_NUM_PER_PAGE) {
                                    activity.clearSearchByQuery();
                                    this.sendMessage(this.obtainMessage(MSG_HTTP_QUERY_END_LOAD));
                                    break;
                                }
                                this.sendMessage(this.obtainMessage(MSG_HTTP_ADD_FOOTER));
                                activity.hasMore = true;
                                // A full first page that is also the whole result, 10 of 10, needs
                                // no load more.
                                if (result.getTotalCount() == result.getCountInPage()) {
                                    activity.clearSearchByQuery();
                                    this.sendMessage(this.obtainMessage(MSG_HTTP_QUERY_END_LOAD));
                                    break;
                                }
                            }
                            // The last page has been read once page passes pageCount by one;
                            // paging then resets and the footer is removed.
                            if ((activity.hasMore && result.getPageCount() + 1 == activity.page) || (result.getCountInPage() == MAX_NUM_PER_PAGE && result.getPageCount() + 1 == activity.page)) {
                                activity.clearSearchByQuery();
                                this.sendMessage(this.obtainMessage(MSG_HTTP_QUERY_END_LOAD));
                            }
                        }
                    }
                    break;
                case MSG_HTTP_RESULT:
                    activity.resultListByQuery.smoothScrollToPosition(0);
                    break;
                default:
                    break;
                }
                // Runs after the switch and only while the activity still exists.
                super.handleMessage(msg);
            }
        }
    }

    private interface QueryListener {

    }

    final QueryListener addGroupByQueryListener = new QueryListener() {

    };

    /**
     * 头像更新通知到达时, 刷新搜索结果列表中对应群组的头像
     */
    void requestAvatarFromQuerySearch(Object object) {
        // Called from MainHandler case 12338. A missing group or empty head value leaves the list
        // unchanged.
        if(object == null) {
            return;
        }
        Group target = (Group) object;
        if(StringUtil.isNull(target.head)) {
            return;
        }
        // Only rows currently attached to the list can be found by tag; a row not on screen is
        // skipped.
        View itemView = resultListByQuery.findViewWithTag("AddGroupByQueryListAdapter" + target.gid);
        if(itemView != null) {
            ImageView ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            if(ivAvatar != null) {
                ImageLoader2.getInstance().loadImageWithUrl(target.getHeadFileName(),
                        target.getDisplayName(), R.drawable.default_headicon_group, ivAvatar, target.gid,
                        true, TAG);
            }
        }
    }
}
