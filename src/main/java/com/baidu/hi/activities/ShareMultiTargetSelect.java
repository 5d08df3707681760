/*
 * Lets the user pick up to MEMBER_MAX_NUM share targets from a conversation list or a search
 * overlay, then passes the picked ids, grouped by conversation type, to a bridge activity through
 * onSelectFinish. Each pick becomes an avatar view in a horizontal header container at the bottom.
 * selectedIds is written only in that container's child-change callbacks, onChildAdded(View) and
 * onChildRemoved, so the avatar strip and the map stay in step while the list adapter's check
 * state is updated beside them. Ids preselected by an earlier screen arrive in the intent and are
 * turned back into avatars once the adapter reports through OnFinishCallback. Some list rows open
 * follow-up select screens, passing the current picks along and installing a callback that appends
 * this activity to the chain of finished activities. initView must run before initParam, and
 * initParam must have set mSelectParameters before onCreate calls initListView.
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
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.adapter.ShareTargetListAdapter;
import com.baidu.hi.cache.ChatCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.CopyableSparseArray;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.ShareMultiActionReportUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("InflateParams")
public class ShareMultiTargetSelect extends BaseActivity implements
        ContactsSelectHeaderContainer.ChildChangeListener {

    private static final String TAG = "ShareMultiTargetSelect";
    /**
     * Root layout, looked up when search first opens. onBackPressed checks whether it contains
     * layout_root to tell whether the search overlay is showing; it stays null until startSearch
     * runs.
     */
    private RelativeLayout relativeLayout;
    /**
     * Content area handed to the overlay; showAmEndProcessor and hideAmEndProcessor replace its
     * layout params.
     */
    private LinearLayout linearLayout;

    /* handles the Handler message */
    private final Handler handler = new WeakActivityHandler(this);

    private NaviBar navibarLayout;

    /**
     * Its top position at the moment search opens is passed to the SearchOverlay constructor as
     * the overlay's top offset.
     */
    private RelativeLayout searchBox;
    /**
     * Renders the conversation rows and holds their check state; selectById calls keep it in step
     * whenever an avatar is added or removed.
     */
    ShareTargetListAdapter conversationListAdapter;
    private TextView tvContactSearch;
    /**
     * Created on the first startSearch call and reused after that; it is null until then, which
     * onBackPressed and onAuthedChangeEvent check.
     */
    SearchOverlay searchListView;
    /**
     * Cap on avatars in the bottom container. Both add paths refuse with a dialog when
     * getChildCount() is already at or above it, so the ninth add succeeds and the tenth is
     * refused.
     */
    public static final int MEMBER_MAX_NUM = 9;
    /**
     * Read from the "parameters" extra in initParam. getLimit() and getMode() steer the done
     * button, back handling and the list, and the same object is forwarded to follow-up screens.
     */
    SelectParameters mSelectParameters;
    private HorizontalSmoothScrollView contacts_select_scroll;
    ContactsSelectHeaderContainer contacts_select_header_container;
    private Button btn_contacts_select;
    /**
     * Receiver of onSelectFinish. It is set from the bridge activity in initParam and again when
     * the done button is pressed; while it is null, cancel, back and done skip the hand-off.
     */
    SelectActivity selectActivity;

    // 取消
    private final View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancel hands the receiver this activity with a null id map, so no selection is
            // delivered; the screen closes whether or not a receiver exists.
            if (selectActivity != null) {
                selectActivity.onSelectFinish(new SelectActivity[] { ShareMultiTargetSelect.this }, null);
            }
            StatEventReportUtil.reportVcardSelectorCancel();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-back is turned off, so this screen is left only through its own cancel, back or
        // selection paths.
        setSwipeBackEnable(false);

        // Matched by the unregister in onDestroy; this registration is what delivers
        // AuthedChangeEvent to onAuthedChangeEvent.
        HiApplication.getInstance().registerBus(this);

        // Needs mSelectParameters to be set already by initParam, because the adapter and the
        // click handlers read it; the title check below reads it as well.
        initListView();
        // Without a title, the navigation bar keeps whatever title the layout gives it.
        if (mSelectParameters.getTitle() != null) {
            navibarLayout.setTitle(mSelectParameters.getTitle());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        /**
         * 设置状态栏颜色
         */
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "ShareMultiTargetSelect :: onDestroy" + selectedIds.size());

        // Unregisters from the bus so no further AuthedChangeEvent reaches this destroyed screen.
        HiApplication.getInstance().unregisterBus(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only logs the selection size. selectedIds is not written to the bundle, so nothing of
        // the selection is restored from here.
        super.onSaveInstanceState(outState);
        LogUtil.d(TAG, "ShareMultiTargetSelect :: onSaveInstanceState" + selectedIds.size());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.d(TAG, "ShareMultiTargetSelect :: onRestoreInstanceState" + selectedIds.size());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_target_select;
    }

    @Override
    protected void initView(final Context context) {
        navibarLayout = (NaviBar) findViewById(R.id.navibar_layout);
        // the bar takes the status bar's place, which the search overlay slides away with it
        setCustomizeNaviBar(R.id.navibar_layout);
        // The editable search field is hidden and the plain text line stands in for it; tapping
        // that line opens the overlay through startSearch, wired in initListener.
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        tvContactSearch = (TextView) findViewById(R.id.search_tv);
        tvContactSearch.setVisibility(View.VISIBLE);
        searchBox = (RelativeLayout) findViewById(R.id.search_box);
        // The forward slot of the bar serves as the cancel button.
        navibarLayout.setForwardTitle(getResources().getString(R.string.forward_cancel));
        navibarLayout.setForwardVisibility(View.VISIBLE);
        navibarLayout.setForwardListener(cancelListener);

        // The bottom strip holds the avatar scroll view and the done button.
        final LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        bottomLayout.setVisibility(View.VISIBLE);
        contacts_select_scroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contacts_select_header_container = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        btn_contacts_select = (Button) findViewById(R.id.btn_contacts_select);
    }

    @Override
    protected void initParam(final Context context) {
        // For any language tag other than "zh", the done button is widened to 105 dp, converted to
        // pixels for the screen density.
        if (!PreferenceUtil.getLanguageTag().equals("zh")) {
            final ViewGroup.LayoutParams params = btn_contacts_select.getLayoutParams();
            params.width = CommonUtils.dip2px(this, 105);
            btn_contacts_select.setLayoutParams(params);
        }

        final Bundle bundle = getIntent().getExtras();
        // Both extras are read only when "parameters" is present; otherwise mSelectParameters
        // stays null and bottomSelectedIds stays empty.
        if (bundle != null && bundle.getParcelable("parameters") != null) {
            mSelectParameters = bundle.getParcelable("parameters");

            // The same key this screen writes when it opens a follow-up screen. A value here
            // replaces the empty bottomSelectedIds, and initListView later turns it into avatars.
            Object object = bundle.get("multi_select_id_key");
            if (object != null) {
                bottomSelectedIds = (SparseArray<List<Long>>)object;
            }
        }
        // A returned bridge activity becomes the receiver of the selection; when none is returned,
        // the field keeps its earlier value.
        final BaseBridgeActivity baseBridgeActivity = getSecondActivity();
        if (baseBridgeActivity != null) {
            selectActivity = baseBridgeActivity;
        }
    }

    public SelectActivity getSelectActivity() {
        return selectActivity;
    }

    public SelectParameters getmSelectParameters() {
        return mSelectParameters;
    }

    // 选中某个联系人或者群组 id是Conversation的OppositeUid或者Gid type是Conversation的type
    private void select(final long id, final int type) {
        LogUtil.i(TAG, "ShareMultiTargetSelect::select imid->" + id + "type->" + type);
        // Each type keeps a CopyOnWriteArrayList of ids with no duplicates. select(42, 2) on an
        // empty map gives {2: [42]}, and a second select(42, 2) leaves it unchanged.
        List<Long> values = selectedIds.get(type);
        if (values == null) {
            values = new CopyOnWriteArrayList<Long>();
        }
        if (!values.contains(id)) {
            values.add(id);
        }
        // After an add the list always holds at least one id, so this call always puts it back
        // into the map.
        if (values.size() != 0) {
            selectedIds.put(type, values);
        } else {
            selectedIds.remove(type);
        }
    }

    // 反选中 id是Conversation的OppositeUid或者Gid type是Conversation的type
    private void removeSelect(final long id, final int type) {
        LogUtil.i(TAG, "ShareMultiTargetSelect::select removeSelect->" + id + "type->" + type);
        List<Long> values = selectedIds.get(type);
        // A type with no entry yields a throwaway empty list here, which ends in removing a key
        // that is absent.
        if (values == null) {
            values = new CopyOnWriteArrayList<Long>();
        }
        // Removes the element equal to id, not the element at an index.
        values.remove(Long.valueOf(id));
        // A type whose list becomes empty is dropped, so {2: [42]} minus (42, 2) leaves an empty
        // map. selectedIds.size() therefore counts only types that still have picks, and the item
        // click handler uses that size to decide whether to send the map on.
        if (values.size() != 0) {
            selectedIds.put(type, values);
        } else {
            selectedIds.remove(type);
        }
    }

    /**
     * Rebuilds avatars for ids preselected by an earlier screen; the parameter shadows the field
     * selectedIds and receives bottomSelectedIds from initListView. For each id it marks the
     * adapter row, then adds a header built from the cached conversation when ChatCache has or
     * loads one. Otherwise it falls back to a SelectableContact carrying the type and a head-icon
     * string looked up by type.
     */
    void updateBottomContainer(final SparseArray<List<Long>> selectedIds) {
        for (int i = 0; i < selectedIds.size(); i++) {
            List<Long> items = selectedIds.valueAt(i);
            for (long item : items) {
                String name = "";
                int type = selectedIds.keyAt(i);
                // Types 1, 2, 6 and 7 look up a friend, group, topic or public account for the
                // string; any other type uses an empty string.
                switch (type) {
                    case 1:
                        Friend friend = ContactManager.getInstance().findFriend(item);
                        name = friend != null ? friend.getHeadIcon() : "";
                        break;
                    case 2:
                        Group group = GroupLogic.getInstance().getGroupFromDb(item);
                        name = Group.normalizeHeadName(group.head);
                        break;
                    case 6:
                        name = TopicLogic.getInstance().getTopicOrFetch(item)
                                .getHeadIcon();
                        break;
                    case 7:
                        PublicAccount publicAccount = PublicAccountDBUtil.getInstance().findById(item);
                        name = publicAccount != null ? publicAccount.getStatusText() : "";
                        break;
                    default:
                        name = "";
                }
                // The list is marked and refreshed once per id, inside the loop.
                conversationListAdapter.selectById(item, true);
                conversationListAdapter.notifyDataSetChanged();

                Conversation conversation = ChatCache.getInstance()
                        .getChatOrLoad(item, type);
                if (conversation != null) {
                    conversation.setSelected(true);
                    // -1 is the same value getPositionByFriendId returns when an id has no row, so
                    // these headers are not tied to a list position.
                    addSelectedFriend(conversation, -1);
                } else {
                    SelectableContact contactsSelectSort = new SelectableContact(item,
                            selectedIds.keyAt(i), name);
                    contactsSelectSort.setSelected(true);
                    addSelectedFriend(contactsSelectSort, -1);
                }
            }
        }
    }

    @Override
    public void onChildAdded() {
        // Scrolls to the container's full width so the newest avatar, appended at the end, comes
        // into view.
        contacts_select_scroll
                .scrollSmoothlyTo(contacts_select_header_container.getWidth(), 0);
    }

    @Override
    public void onChildNumChanged() {
        int count = contacts_select_header_container.getChildCount();
        // The done label embeds the current avatar count, and the button is enabled only while at
        // least one avatar is present.
        btn_contacts_select.setText(String.format(getResources().getString(R.string.contacts_select_complete), count));
        if (count > 0) {
            btn_contacts_select.setEnabled(true);
        } else {
            btn_contacts_select.setEnabled(false);
        }
    }

    @Override
    public void onChildRemoved(View removeView) {
        // Undoes a pick when an avatar leaves the container. A header built from a
        // SelectableContact is first matched to a list row through selectById; when a row is
        // found, the header gets that conversation and is handled like a conversation header.
        if (removeView instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper header = (ContactsSelectHeaderWapper) removeView;
            Conversation conversation = header.getConversation();
            if (conversation == null) {
                SelectableContact shareContactsSelectSort = header.getShareContactsSelectSort();
                if (shareContactsSelectSort != null) {
                    shareContactsSelectSort.setSelected(false);
                    conversation = conversationListAdapter
                            .selectById(shareContactsSelectSort.getContactId(), shareContactsSelectSort.isSelected());
                    if (conversation != null) {
                        header.setConversation(conversation);
                    }
                }
            }
            if (conversation != null) {
                long id;
                // Types 2 and 6 are keyed by gid, every other type by the opposite uid. This must
                // match the id chosen in onChildAdded(View) and in the item click handler, or the
                // remove would miss the entry added there.
                if (conversation.getType() == 7) {
                    id = conversation.getOppositeUid();
                } else if (conversation.getType() == 2) {
                    id = conversation.getGid();
                } else if (conversation.getType() == 6) {
                    id = conversation.getGid();
                } else {
                    id = conversation.getOppositeUid();
                }
                removeSelect(id, conversation.getType());
                conversation.setSelected(false);
                conversationListAdapter.selectById(id, false);
                // Replaces the id map given to the adapter in initListView with null.
                conversationListAdapter.setSelectedIds(null);
                conversationListAdapter.notifyDataSetChanged();
            } else {
                // With no row and no conversation, the entry is removed by the contact's own id
                // and type.
                SelectableContact shareContactsSelectSort = header.getShareContactsSelectSort();
                if (shareContactsSelectSort != null) {
                    removeSelect(shareContactsSelectSort.getContactId(), shareContactsSelectSort.getType());
                }
            }
        }
    }

    @Override
    public void onChildAdded(View addView) {

        // Mirror of onChildRemoved: it records the pick in selectedIds and checks the matching
        // list row. A SelectableContact header is linked to a conversation from ChatCache when one
        // can be loaded.
        if (addView instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper header = (ContactsSelectHeaderWapper) addView;
            Conversation conversation = header.getConversation();
            if (conversation == null) {
                SelectableContact shareContactsSelectSort = header.getShareContactsSelectSort();
                if (shareContactsSelectSort != null) {
                    shareContactsSelectSort.setSelected(true);
                    conversation = ChatCache.getInstance()
                            .getChatOrLoad(shareContactsSelectSort.getContactId(), shareContactsSelectSort.getType());
                    if (conversation != null) {
                        header.setConversation(conversation);
                    }
                    // For a type 1 contact with a positive id that is not in the current authed
                    // corp, an employee query is issued for that id.
                    if (CorpLogic.getInstance().isCurrentCorpAuthed() && shareContactsSelectSort.getType() == 1
                            && shareContactsSelectSort.getContactId() > 0 && !CorpLogic.getInstance().isContactItemInCurrentCorp(shareContactsSelectSort)) {
                        EmployeeLogic.getInstance().queryEmployee(shareContactsSelectSort.getContactId());
                    }
                }
            }
            if (conversation != null) {
                long id;
                if (conversation.getType() == 7) {
                    id = conversation.getOppositeUid();
                } else if (conversation.getType() == 2) {
                    id = conversation.getGid();
                } else if (conversation.getType() == 6) {
                    id = conversation.getGid();
                } else {
                    id = conversation.getOppositeUid();
                }
                select(id, conversation.getType());
                conversation.setSelected(true);
                conversationListAdapter.selectById(id, true);
                conversationListAdapter.setSelectedIds(null);
                conversationListAdapter.notifyDataSetChanged();
            } else {
                // When there is still no conversation, the cache lookup runs again, and the pick
                // is recorded by the contact's id and type.
                SelectableContact shareContactsSelectSort = header.getShareContactsSelectSort();
                if (shareContactsSelectSort != null) {
                    conversation = ChatCache.getInstance()
                            .getChatOrLoad(shareContactsSelectSort.getContactId(), shareContactsSelectSort.getType());
                    if (conversation != null) {
                        header.setConversation(conversation);
                    }
                    select(shareContactsSelectSort.getContactId(), shareContactsSelectSort.getType());
                }
            }

        }
    }

    void handleMessage(final Message msg) {
        // No message codes are handled, so every message sent to handler ends here and is ignored.
        switch (msg.what) {
        default:
            break;
        }

    }

    @Override
    protected Handler initHandler() {
        // Gives the base class the weak-reference handler.
        return handler;
    }

    @Override
    protected void initListener(final Context context) {
        tvContactSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        // The bar's back button goes through onBackPressed, so it closes search first when the
        // overlay is up.
        navibarLayout.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // From here on, avatar adds, removals and count changes call back into this activity.
        contacts_select_header_container.setOnChildChangedNotify(this);

        btn_contacts_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The done button acts only when the selection limit is 1; with any other limit, a
                // click does nothing here. The bridge activity is fetched again at click time.
                // When the receiver has no select callback, ShareLogic.selectVCardTarget runs on
                // it before selectedIds itself, not a copy, is delivered.
                if (mSelectParameters.getLimit() == 1) {

                    final BaseBridgeActivity baseBridgeActivity = BaseBridgeActivity.getSecondActivity();
                    if (baseBridgeActivity != null) {
                        selectActivity = baseBridgeActivity;
                    }

                    if (selectActivity != null) {
                        if (selectActivity.getSelectCallback() == null) {
                            ShareLogic.getInstance().selectVCardTarget(selectActivity);
                        }
                        selectActivity.onSelectFinish(new SelectActivity[] {
                                ShareMultiTargetSelect.this }, selectedIds);
                    }
                }

            }
        });

    }

    /**
     * Fling gestures are ignored on this screen.
     */
    @Override
    protected void checkFling(final int direction) {

    }

    /**
     * Picks keyed by conversation type, with gids for types 2 and 6 and opposite uids otherwise.
     * No list contains duplicates, and only select and removeSelect change the map.
     */
    final SparseArray<List<Long>> selectedIds = new SparseArray<>();

    @Override
    public void onBackPressed() {
        // Finding layout_root inside root_layout is taken to mean the search overlay is attached.
        if (relativeLayout != null && relativeLayout.findViewById(R.id.layout_root) != null) {
            if (searchListView != null) {
                searchListView.closeSearch();
            }
        } else {
            // super.onBackPressed is never called. With the overlay showing, back only closes
            // search; with limit 1, it reports and hands the receiver a null map; with any other
            // limit, it does nothing.
            if (mSelectParameters.getLimit() == 1) {

                if (selectActivity != null) {
                    // The report uses the current selectedIds, even though the receiver gets null.
                    ShareMultiActionReportUtil.reportShareMultiActionOperate(selectedIds,true);
                    if (selectActivity.getSelectCallback() == null) {
                        ShareLogic.getInstance().selectVCardTarget(selectActivity);
                    }
                    selectActivity.onSelectFinish(new SelectActivity[] { ShareMultiTargetSelect.this }, null);
                }

            }

        }

    }

    void startSearch() {

        // The overlay is built once, anchored at the search box's current top, and then reused.
        // Each call only shows it again, with the hint, cancel button, bottom margin and staff
        // search turned on.
        relativeLayout = (RelativeLayout) findViewById(R.id.root_layout);
        linearLayout = (LinearLayout) findViewById(R.id.content_layout);
        float top = searchBox.getTop();
        if (searchListView == null) {
            searchListView = new SearchOverlay(this, relativeLayout, linearLayout, top,
                    new SearchOverlay.SearchEventListener() {
                        @Override
                        public void showAmEndProcessor() {
                            ShareMultiTargetSelect.this.showAmEndProcessor();
                        }

                        @Override
                        public void hideAmEndProcessor() {
                            ShareMultiTargetSelect.this.hideAmEndProcessor();
                        }

                        @Override
                        public void onQueryChanged(String text) {
                            // Each query change runs a search filtered by mSelectParameters and
                            // feeds the results to the overlay's own listener.
                            ContactLogic.getInstance().searchByParameters(mSelectParameters, text,
                                    searchListView.getGlobalSearchListener(), false);
                        }

                        @Override
                        public void onResultClick(final AdapterView<?> parent, final View view,
                                                  final int position, final long id) {
                            // Maps the result row's type string to a conversation type: friends
                            // and staffs to 1, groups to 2, topics to 6 and public to 7. An
                            // unmatched type leaves imid at -1, and the click is ignored.
                            GlobalSearchAdapter.BaseHolder holder = (GlobalSearchAdapter.BaseHolder) view.getTag();
                            if (holder != null) {
                                long imid = -1;
                                String chatName = "";
                                if (holder.targetKey != null) {
                                    chatName = holder.targetKey;
                                }
                                int type = -1;
                                boolean isStaff = false;
                                if (ObjectUtils.equals(holder.type, "friends")) {
                                    imid = holder.id;
                                    type = 1;
                                } else if (ObjectUtils.equals(holder.type, "groups")) {
                                    imid = holder.id;
                                    type = 2;
                                } else if (ObjectUtils.equals(holder.type, "topics")) {
                                    imid = holder.id;
                                    type = 6;
                                } else if (holder.type.equals("staffs")) {
                                    imid = holder.id;
                                    type = 1;
                                } else if (ObjectUtils.equals(holder.type, "public")) {
                                    imid = holder.id;
                                    type = 7;
                                }

                                // Picking one's own imid shows a toast, and imid 0 shows the
                                // bdstaff_search_nobind toast; neither adds anything.
                                if (imid == AccountUtil.getInstance().getImid()) {
                                    // 选中的是自己
                                    Toast.makeText(ShareMultiTargetSelect.this, R.string.self_selected,
                                            Toast.LENGTH_LONG).show();
                                } else if (imid == 0) {
                                    Toast.makeText(ShareMultiTargetSelect.this, R.string.bdstaff_search_nobind,
                                            Toast.LENGTH_LONG).show();
                                } else if (imid != -1) {
                                    String baiduId = null;
                                    String bdPuid = null;

                                    // Only staff results carry baiduId and bdPuid; for any other
                                    // result both stay null when the contact is saved.
                                    if (holder instanceof GlobalSearchAdapter.StaffListHolder) {
                                        GlobalSearchAdapter.StaffListHolder staffHolder = (GlobalSearchAdapter.StaffListHolder) holder;
                                        baiduId = staffHolder.baiduId;
                                        bdPuid = staffHolder.bdPuid;
                                        isStaff = true;
                                    }
                                    // 保存到本地数据库
                                    ContactManager.getInstance().saveContact(imid, baiduId, chatName, bdPuid);
                                    final SelectableContact contactsSelectSort = new SelectableContact(
                                            imid, type, chatName);

                                    // The cap is checked before the duplicate check, so at the
                                    // limit even an already picked target gets the limit dialog.
                                    if (contacts_select_header_container.getChildCount() >= MEMBER_MAX_NUM) {
                                        DialogLogic.getInstance().showTopDialogCancelable(null, getString(R.string.share_multi_conf_max_members_tips),
                                                getString(R.string.button_iknow), null, false);
                                        ShareMultiActionReportUtil.numAlarmCount++;
                                    } else {
                                        // A target already in the container only gets a toast.
                                        // Otherwise getPositionByFriendId looks for a list row
                                        // whose Conversation can supply the header. When it
                                        // returns -1, the header is built from the
                                        // SelectableContact instead, and isStaff picks the avatar
                                        // loader.
                                        if (getHeaderWapperByOppositeUid(imid, type) == null) {
                                            int selectPosition = getPositionByFriendId(imid, type);
                                            if (selectPosition > 0) {
                                                Conversation conversation = (Conversation)conversationListAdapter.getItem(selectPosition);
                                                conversation.setSelected(true);
                                                addSelectedFriend(conversation, selectPosition);
                                            } else {
                                                addSelectedFriend(contactsSelectSort, selectPosition, isStaff);
                                            }

                                        } else {
                                            // The format argument is empty, so the message appears
                                            // without a name.
                                            String contain_current_friend_tip = String.format(getResources()
                                                            .getString(R.string.contacts_select_contain_current_friend),
                                                    "");
                                            Toast.makeText(getApplication(), contain_current_friend_tip,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }

                        // Long presses on results do nothing.
                        @Override
                        public void onResultLongClick(final AdapterView<?> parent, final View view,
                                                      final int position, final long id) {
                        }
                    });
        }

        searchListView.showWithHint(getString(R.string.hint_search_btn));
        searchListView.setCancelVisible(true);
        searchListView.setBottomMarginEnabled(true);
        // 开启员工搜索
        searchListView.setStaffSearchEnabled(true);
    }

    /**
     * Sets the content area to run from the top down to just above bottom_layout, so the avatar
     * strip stays visible, and shows the search line again.
     */
    void showAmEndProcessor() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        linearLayout.setLayoutParams(layoutParams);
        tvContactSearch.setVisibility(View.VISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    void hideAmEndProcessor() {
        // The new params carry no RelativeLayout rules, so the content area is no longer held
        // above bottom_layout or aligned to the top.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        // the overlay's field takes the search line's place
        tvContactSearch.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled;
        // Only the first back key event (repeat count 0) goes to onBackPressed and is consumed;
        // repeats and other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Ids preselected by an earlier screen, read in initParam; initListView uses them once and
     * clears them after the avatars are rebuilt.
     */
    SparseArray<List<Long>> bottomSelectedIds = new SparseArray<>();

    private void initListView() {

        // 初始化会话列表
        final ListView lvRecent = (ListView) findViewById(R.id.lv_conversation);
        conversationListAdapter = new ShareTargetListAdapter(this, lvRecent, mSelectParameters);
        // Checkboxes are turned on whichever mode is set.
        if (mSelectParameters.getMode() == 1) {
            conversationListAdapter.setShowCheckBox(true);
        } else {
            conversationListAdapter.setShowCheckBox(true);
        }

        // With a preselection, the adapter gets the map for marking rows, plus a callback. When
        // the adapter calls finish, the avatars are rebuilt and the map is cleared, so a second
        // call would add nothing.
        if (bottomSelectedIds.size() > 0) {

            conversationListAdapter.setSelectedIds(bottomSelectedIds);
            conversationListAdapter.setShareActivity(new OnFinishCallback() {
                @Override
                public void finish() {
                    updateBottomContainer(bottomSelectedIds);
                    bottomSelectedIds.clear();
                }
            });
        }

        lvRecent.setAdapter(conversationListAdapter);

        lvRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.i(TAG,"ShareMultiTargetSelect::initListView::onItemClick position->" + position);
                // The row view type decides the action. Types 1 and 4 do nothing, 0 opens the
                // employee new-conversation screen, 3 and 6 open the new-select screen, and any
                // other type toggles the row as a pick.
                if (conversationListAdapter.getItemViewType(position) == 1
                        || conversationListAdapter.getItemViewType(position) == 4) {
                } else if (conversationListAdapter.getItemViewType(position) == 0) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The picks are copied into a CopyableSparseArray under "multi_select_id_key",
                    // the key initParam reads, and only when there is at least one pick.
                    if (selectedIds.size() > 0) {
                        CopyableSparseArray<List<Long>> mSelectedIds = new CopyableSparseArray<>(selectedIds.size());
                        mSelectedIds.putAll(selectedIds);
                        bundle.putSerializable("multi_select_id_key", mSelectedIds);
                    }
                    intent.putExtras(bundle);
                    intent.setClass(ShareMultiTargetSelect.this, ShareMultiTargetNewConversationForEmployee.class);
                    intent.putExtra("parameters", mSelectParameters);
                    // When onSelectFinish is called on this callback, it appends this activity to
                    // fromActivities: null gives a one-slot array, and two entries give three with
                    // this activity at index 2. It then forwards the ids to selectActivity,
                    // running ShareLogic.selectVCardTarget first when the receiver has no select
                    // callback.
                    setSelectCallback(new SelectCallback<Long>() {
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        // Writes nothing, so none of this callback's state goes into the parcel.
                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }

                        @Override
                        public void onSelectFinish(final Activity[] fromActivities, final SparseArray<List<Long>> selectedIds) {
                            Activity[] newFromActivities;
                            if (fromActivities == null) {
                                newFromActivities = new Activity[1];
                            } else {
                                newFromActivities = new Activity[fromActivities.length + 1];
                                // Copies every old entry and leaves the last slot for this
                                // activity.
                                System.arraycopy(fromActivities, 0, newFromActivities, 0, newFromActivities.length - 1);
                            }
                            newFromActivities[newFromActivities.length - 1] = ShareMultiTargetSelect.this;
                            if (selectActivity != null) {
                                if (selectActivity.getSelectCallback() == null) {
                                    ShareLogic.getInstance().selectVCardTarget(selectActivity);
                                }
                                selectActivity.onSelectFinish(newFromActivities, selectedIds);
                            }
                        }
                    });
                    startActivity(intent);
                    // This screen finishes right after launching; its picks travel on in the
                    // intent extras.
                    finish();
                } else if (conversationListAdapter.getItemViewType(position) == 3
                        || conversationListAdapter.getItemViewType(position) == 6) {
                    Intent intent = new Intent(ShareMultiTargetSelect.this,
                            ShareMultiTargetNewSelectActivity.class);
                    intent.putExtra("parameters", mSelectParameters);
                    Bundle bundle = new Bundle();
                    if (selectedIds.size() > 0) {
                        CopyableSparseArray<List<Long>> mSelectedIds = new CopyableSparseArray<>(selectedIds.size());
                        mSelectedIds.putAll(selectedIds);
                        bundle.putSerializable("multi_select_id_key", mSelectedIds);
                    }
                    intent.putExtras(bundle);
                    // Only type 3 rows add forward_to_app_from. It is 3 by default and 2 when any
                    // activity in the inherited activities collection is a Share.
                    if (conversationListAdapter.getItemViewType(position) == 3) {
                        int forwardFrom = 3;// 自己
                        Iterator<BaseBridgeActivity> activityIt = activities.iterator();
                        while (activityIt.hasNext()) {
                            BaseBridgeActivity activity = activityIt.next();
                            if (activity instanceof Share) {
                                forwardFrom = 2;// 外部
                                break;
                            }
                        }
                        intent.putExtra("forward_to_app_from", forwardFrom);
                    }
                    setSelectCallback(new SelectCallback<Long>() {
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }

                        @Override
                        public void onSelectFinish(final Activity[] fromActivities, final SparseArray<List<Long>> selectedIds) {
                            Activity[] newFromActivities;
                            if (fromActivities == null) {
                                newFromActivities = new Activity[1];
                            } else {
                                newFromActivities = new Activity[fromActivities.length + 1];
                                System.arraycopy(fromActivities, 0, newFromActivities, 0, newFromActivities.length - 1);
                            }
                            newFromActivities[newFromActivities.length - 1] = ShareMultiTargetSelect.this;
                            if (selectActivity != null) {
                                if (selectActivity.getSelectCallback() == null) {
                                    ShareLogic.getInstance().selectVCardTarget(selectActivity);
                                }
                                selectActivity.onSelectFinish(newFromActivities, selectedIds);
                            }
                        }
                    });
                    startActivity(intent);
                    // Only type 6 rows close this screen after launching; for type 3, this screen
                    // stays beneath the new one.
                    if (conversationListAdapter.getItemViewType(position) == 6) {
                        finish();
                    }
                } else {
                    // Rows are identified through their view tag; a row without one is ignored.
                    ShareTargetListAdapter.ItemTag tag = (ShareTargetListAdapter.ItemTag) view.getTag();
                    if (tag != null) {
                        int type = tag.entityType;
                        long imid;
                        if (type == 7) {
                            imid = tag.entityId;
                        } else if (type == 2) {
                            imid = tag.gid;
                        } else if (type == 6) {
                            imid = tag.gid;
                        } else {
                            imid = tag.entityId;
                        }
                        final Conversation conversation = (Conversation) conversationListAdapter
                                .getItem(position);
                        // The limit is checked only when adding, so an already checked row can
                        // always be unchecked at the cap.
                        if (contacts_select_header_container.getChildCount() >= MEMBER_MAX_NUM
                                && !conversation.isSelected()) {
                            DialogLogic.getInstance().showTopDialogCancelable(null, getString(R.string.share_multi_conf_max_members_tips),
                                    getString(R.string.button_iknow), null, false);
                            ShareMultiActionReportUtil.numAlarmCount++;
                        } else {
                            if (conversation.isSelected()) {
                                // Unchecking removes the avatar first, which drops the id from
                                // selectedIds through onChildRemoved. If no avatar matches, the
                                // row stays checked.
                                View oppositeUidHeaderWapper = getHeaderWapperByOppositeUid(imid, type);
                                if (oppositeUidHeaderWapper != null) {
                                    contacts_select_header_container.removeView(oppositeUidHeaderWapper);
                                    conversation.setSelected(false);
                                }
                            } else {
                                // Checking adds an avatar tied to this position, and
                                // onChildAdded(View) then records the id.
                                conversation.setSelected(true);
                                addSelectedFriend(conversation, position);
                            }
                            // Redraws this row's checkbox after either change.
                            conversationListAdapter.refreshCheckBox(position);
                        }
                    }
                }
            }
        });

    }

    /**
     * 获取当前朋友在列表中的位置
     *
     * @param selectFriendId 当前操作的朋友
     * @return 当前朋友在列表中的位置
     */
    int getPositionByFriendId(long selectFriendId, int type) {
        // Scans linearly from position 1, so row 0 is never matched, and returns -1 when nothing
        // matches. Types 6 and 2 match on gid alone, without comparing the row's type; other types
        // need both the opposite uid and the type to match. For example, a group with gid 500 in
        // row 4 returns 4. Every row from 1 on is cast to Conversation.
        int selectPosition = -1;
        int count = conversationListAdapter.getCount();
        for (int position = 1; position < count; position++) {
            if (type == 6 || type == 2) {
                if (((Conversation) conversationListAdapter.getItem(position))
                            .getGid() == selectFriendId) {
                        selectPosition = position;
                        break;
                    }
            } else {
                if (((Conversation) conversationListAdapter.getItem(position))
                        .getOppositeUid() == selectFriendId && ((Conversation) conversationListAdapter.getItem(position)).getType() == type) {
                    selectPosition = position;
                    break;
                }
            }
        }
        return selectPosition;
    }

    View getHeaderWapperByOppositeUid(long imid, int type) {
        // Conversation headers match when the type is equal and either the opposite uid or the gid
        // equals imid; SelectableContact headers match on contact id alone, whatever their type.
        // Returns null when nothing matches, and every child is cast to
        // ContactsSelectHeaderWapper.
        int childCount = contacts_select_header_container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = contacts_select_header_container.getChildAt(i);
            if (((ContactsSelectHeaderWapper) childAt).getConversation() != null) {
                if (((ContactsSelectHeaderWapper) childAt).getConversation().getType() == type) {
                    if (((ContactsSelectHeaderWapper) childAt).getConversation().getOppositeUid() == imid ||
                            ((ContactsSelectHeaderWapper) childAt).getConversation().getGid() == imid) {
                        return childAt;
                    }
                }
            } else {
                if (((ContactsSelectHeaderWapper) childAt).getShareContactsSelectSort() != null
                        && ((ContactsSelectHeaderWapper) childAt).getShareContactsSelectSort()
                                .getContactId() == imid) {
                    return childAt;
                }
            }
        }
        return null;
    }

    private void addSelectedFriend(final SelectableContact contactsSelectSort, final int selectPosition) {
        // Overload for non-staff picks.
        addSelectedFriend(contactsSelectSort, selectPosition, false);
    }

    /**
     * 添加选中的朋友
     *
     * @param contactsSelectSort 朋友对象
     */
    void addSelectedFriend(final SelectableContact contactsSelectSort, final int selectPosition, boolean isStaff) {

        // Builds a square avatar of chat_head size with a px_15 left margin, so avatars sit apart
        // in the horizontal strip.
        ContactsSelectHeaderWapper header = new ContactsSelectHeaderWapper(ShareMultiTargetSelect.this,
                contacts_select_header_container, true);
        int dimension = getResources().getDimensionPixelSize(R.dimen.chat_head);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimension, dimension);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        header.setLayoutParams(params);

        int type = contactsSelectSort.getType();
        long id = contactsSelectSort.getContactId();
        String contactsName = contactsSelectSort.getHeadIcon();
        // Avatar source by type. Public accounts use their stored status text, or an empty string
        // when the account is not in the database. Groups load from the group head with the
        // display name, and topics choose between two default drawables. Other types use the
        // contact's head icon, with staff going through the online head-icon loader.
        if (type == 7) {
            PublicAccount publicAccount = PublicAccountDBUtil.getInstance().findById(id);
            if (publicAccount != null) {
                ImageLoaderManager.getInstance().displayHeadiconPublic(
                        publicAccount.getStatusText(), header);
            } else {
                ImageLoaderManager.getInstance().displayHeadiconPublic("",
                        header);
            }
        } else if (type == 2) {
            Group group = GroupLogic.getInstance().getGroup(id);
            ImageLoader2.getInstance().loadImageWithUrl(Group.normalizeHeadName(group.head),
                    group.getDisplayName(),
                    R.drawable.default_headicon_group,
                    header,
                    id,
                    true, TAG);
        } else if (type == 6) {
            ImageLoader2.getInstance().loadImageWithFallback(contactsName,
                    R.drawable.default_headicon_group,
                    R.drawable.ic_default_headicon_topic,
                    header, id, false, TAG);
        } else {
            if (isStaff) {
                ImageLoaderManager.getInstance().displayHeadiconOnline(contactsName, header);
            } else {
                ImageLoader2.getInstance().loadImage(contactsName, R.drawable.default_headicon_online,
                        header, id, true, TAG);
            }

        }
        // The setters run before addView because onChildAdded(View) reads the header's
        // conversation and contact.
        header.setPosition(selectPosition);
        header.setContainer(contacts_select_header_container);
        header.setShareContactsSelectSort(contactsSelectSort);
        contacts_select_header_container.addView(header);
        contactsSelectSort.setSelected(true);
    }

    /**
     * Same layout as the contact overload, with the avatar chosen by conversation type. A type 1
     * conversation without a head icon borrows the friend's icon, and loads nothing when the
     * friend is unknown.
     */
    void addSelectedFriend(Conversation conversation, int i) {
        ContactsSelectHeaderWapper header = new ContactsSelectHeaderWapper(ShareMultiTargetSelect.this,
                contacts_select_header_container, true);
        int dimension = getResources().getDimensionPixelSize(R.dimen.chat_head);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimension, dimension);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        header.setLayoutParams(params);

        // 加载头像
        if (conversation.getType() == 7) {
            PublicAccount publicAccount = PublicAccountDBUtil.getInstance().findById(conversation.getOppositeUid());
            if (publicAccount != null) {
                ImageLoaderManager.getInstance().displayHeadiconPublic(
                        publicAccount.getStatusText(), header);
            } else {
                ImageLoaderManager.getInstance().displayHeadiconPublic("",
                        header);
            }
        } else if (conversation.getType() == 2) {
            long gid = conversation.getGid();
            Group group = GroupLogic.getInstance().getGroup(gid);
            ImageLoader2.getInstance().loadImageWithUrl(Group.normalizeHeadName(group.head),
                    group.getDisplayName(),
                    R.drawable.default_headicon_group,
                    header,
                    conversation.getGid(),
                    true, TAG);
        } else if (conversation.getType() == 6) {
            ImageLoader2.getInstance().loadImageWithFallback(conversation.getHeadIcon(),
                    R.drawable.default_headicon_group,
                    R.drawable.ic_default_headicon_topic,
                    header,
                    conversation.getGid(),
                    false, TAG);
        } else {
            if (StringUtil.isNull(conversation.getHeadIcon()) && conversation.getType()
                    == 1) {
                Friend friend = ContactManager.getInstance()
                        .getFriend(conversation.getOppositeUid());
                if (friend != null && StringUtil.isNull(conversation.getHeadIcon())) {
                    ImageLoader2.getInstance().loadImage(friend.getHeadIcon(),
                            R.drawable.default_headicon_online, header, conversation.getOppositeUid(),
                            false,
                            TAG);
                }
            } else {
            ImageLoader2.getInstance().loadImage(conversation.getHeadIcon(),
                        R.drawable.default_headicon_online,
                        header,
                        conversation.getOppositeUid(),
                        false, TAG);
            }
        }
        header.setPosition(i);
        header.setContainer(contacts_select_header_container);
        header.setConversation(conversation);
        contacts_select_header_container.addView(header);
        conversation.setSelected(true);
    }

    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        // On any non-null event, once search has been opened, the staff search runs again.
        if (event != null) {
            if (searchListView != null) {
                searchListView.searchStaff();
            }
        }
    }

    /**
     * This class is used to prevent leaking activity.
     */
    private static class WeakActivityHandler extends Handler {
        // WeakReference to the outer class's instance
        private final WeakReference<ShareMultiTargetSelect> activityRef;

        /**
         * Holds the activity only weakly, so a queued message does not keep a finished screen
         * alive.
         */
        WeakActivityHandler(final ShareMultiTargetSelect activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Messages that arrive after the activity has been collected are dropped; otherwise
            // they go to the activity's handleMessage.
            ShareMultiTargetSelect activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
