/*
 * Shows a company department tree as an expandable list, one level at a time, with a scrollable
 * row of breadcrumb tabs for the path to the current department. In employee-forward mode it also
 * lets the user pick staff into a strip of avatars. Departments and each department's staff are
 * read first from the local database on a worker thread and then requested from the server. Otto
 * events for the tree and for department staff reread the database and rebuild the view. Worker
 * threads fill staging lists and post to the main thread, which owns the adapter-backed lists.
 * Selections are kept per contact type in selectedIds and returned through the bridge activity or
 * forwarded on back press.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactTreeAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.DepartmentDBUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.event.GetTreeDeptEmployeeEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEvent;
import com.baidu.hi.eapp.logic.CorpAuthDataLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.FriendSelect;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.CopyableSparseArray;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ShareMultiActionReportUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.ColumnHorizontalScrollView;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements ChildChangeListener so the avatar strip can report additions, removals and count
 * changes back here. Those callbacks keep selectedIds, mAllFriendSelectList and the list's check
 * boxes in step with the strip.
 */
public class ShareMultiContactTreeActivity extends BaseActivity implements ContactsSelectHeaderContainer.ChildChangeListener {
    private static final String TAG = "ShareMultiContactTreeActivity";
    /**
     * Intent extra keys. A department id and a non-empty name open the tree at that department
     * instead of the root. The boolean switches on selection mode.
     */
    public static final String CURRENT_DEPT_ID = "dept_id";
    public static final String CURRENT_DEPT_NAME = "dept_name";
    public static final String EMPLOYEE_FORWARD = "employee_forward";
    /**
     * Page size passed to every server request for the department tree and for department staff
     * made in this class.
     */
    private static final int PAGE_SIZE = 500;
    //support horizontal scrolling title bar
    ColumnHorizontalScrollView mColumnHorizontalScrollView;
    /**
     * Holds one TextView tab per breadcrumb entry. A tab's child index here matches its index in
     * mDeptIdNameList and userChannelList.
     */
    LinearLayout mRadioGroup_content;
    private ImageView shade_left;
    private ImageView shade_right;
    private RelativeLayout rl_column;
    /**
     * Index of the highlighted breadcrumb tab. selectTab writes it, and initTabColumn reads it to
     * mark the matching tab when it rebuilds the row.
     */
    private int columnSelectIndex = 0;
    /**
     * Display width in pixels, set in initTabColumn and used by selectTab to centre a tab. It
     * stays 0 until the tab row is first built.
     */
    private int mScreenWidth = 0;
    EmptyView mNoDataView;
    ProgressBar loadingView;
    private LinearLayout bottomLayout;

    /**
     * Every department read from the database. Each load replaces the reference on a worker thread
     * rather than clearing it, and the click handlers read it on the main thread.
     */
    List<DepartmentEntity> mAllDepartmentEntities = new ArrayList<>();
    /**
     * Department id to name, rebuilt from mAllDepartmentEntities on every fillGroupChildDeptData
     * call. fillTabColumnData reads it to label the breadcrumb tabs.
     */
    private final LongSparseArray<String> mAllDeptIdNameMap = new LongSparseArray<>();//同groupid id=>name
    /**
     * Group rows and child lists handed to the adapter. fillGroupChildDeptData fills the groups
     * with sub-departments and leaves the child list empty. The staff group is then inserted at
     * index 0 of both lists together, so child list 0 always belongs to the head group.
     */
    final List<DepartmentEntity> mGroupDepartmentEntities = new ArrayList<>();
    final List<List<FriendSelect>> mChildDepartmentEntities = new ArrayList<>();
    /**
     * Breadcrumb path to the current department, root first, kept as parallel lists: ids here,
     * display names in userChannelList.
     */
    final List<Long> mDeptIdNameList = new ArrayList<>();
    final ArrayList<String> userChannelList = new ArrayList<>();
    /**
     * Ids currently shown in the avatar strip, in the order they were added. onChildAdded and
     * onChildRemoved keep it current, and an id already present is not added twice.
     */
    private final List<Long> mAllFriendSelectList = new ArrayList<>();
    /**
     * True while the screen shows the department given in the intent. Any navigation through a
     * tab, the up-one-level text or a group click clears it.
     */
    boolean isFromDeptFlag = false;
    /**
     * Selection mode. It enables check boxes and the bottom bar, and it changes what back and
     * child clicks do.
     */
    boolean isEmployeeForward = false;
    /**
     * True when the current department has no sub-departments. It makes the staff group viewType 2
     * and expands it automatically.
     */
    boolean isLeafNode = false;
    /**
     * For each department id, the total countEmp of all its descendants (the department's own
     * countEmp is not included). It is filled on the main thread from
     * tranvelCalculateDeptEmployeeNum and patched with server counts in the staff event.
     */
    final LongSparseArray<Integer> mDeptEmployeeNumberMap = new LongSparseArray<>();

    TextView contactTreeTitle;
    /**
     * Department currently shown. A group click also sets it to the clicked row, and the staff
     * event matches against its id.
     */
    DepartmentEntity mDepartmentEntity;
    /**
     * The department with id 1, found by getRootDepartmentEntity. It is null until departments
     * have loaded.
     */
    DepartmentEntity rootDepartmentEntity;
    /**
     * Static handler that keeps only a weak reference to the activity, so messages still queued do
     * not keep a finished activity reachable.
     */
    private final Handler handler = new ActivityHandler(this);

    PinnedExpandableListView mContactListView;
    ContactTreeAdapter mContactTreeAdapter;
    private TextView contactTreeLastStage;
    private TextView contactTreeClose;
    private ImageButton contactTreeBackBtn;
    private HorizontalSmoothScrollView contacts_select_scroll;
    //选中好友的header
    private Button btn_contacts_select;
    ContactsSelectHeaderContainer contacts_select_header_container;
    /**
     * Staging list of the current department's direct children. fillGroupChildDeptData fills it on
     * the calling thread, and its main-thread runnable copies it into mGroupDepartmentEntities. An
     * empty list marks a leaf.
     */
    final List<DepartmentEntity> groupDepartmentEntities = new ArrayList<>();
    /**
     * Read from the "parameters" extra. Its limit decides whether the confirm button acts, and it
     * is passed on to the next screen on back press.
     */
    SelectParameters mSelectParameters;
    /**
     * Selected ids keyed by contact type; changeSelectedIdMapToSelectedIdList handles types 1, 2,
     * 6 and 7. select and removeSelect drop a type's key once its list is empty.
     */
    SparseArray<List<Long>> selectedIds = new SparseArray<>();
    /**
     * Bridge activity that receives the final selection through onSelectFinish.
     */
    SelectActivity selectActivity;

    @Override
    protected int getLayoutId() {
        return R.layout.multi_contact_tree;
    }

    /**
     * Binds the views. A ContactTreeAdapter is attached to the pinned list, and its pinned header
     * is inflated from the direct-staff row layout.
     */
    @Override
    protected void initView(Context ctx) {
        contactTreeBackBtn = (ImageButton) findViewById(R.id.chat_title_back);
        contactTreeLastStage = (TextView) findViewById(R.id.back_to_last_stage);
        contactTreeTitle = (TextView) findViewById(R.id.contact_tree_title);
        contactTreeClose = (TextView) findViewById(R.id.contact_tree_close);
        rl_column = (RelativeLayout) findViewById(R.id.rl_column);
        mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(R.id.mColumnHorizontalScrollView);
        mRadioGroup_content = (LinearLayout) findViewById(R.id.mRadioGroup_content);
        shade_left = (ImageView) findViewById(R.id.shade_left);
        shade_right = (ImageView) findViewById(R.id.shade_right);

        LayoutInflater listLayoutInflater = getLayoutInflater();

        mContactListView = (PinnedExpandableListView) findViewById(R.id.contact_tree_listview);
        // attachToRoot is false, so the inflated row is only measured against the list and is not
        // added to it.
        mContactListView.setPinnerHeaderView(listLayoutInflater.inflate(R.layout.direct_staff_item, mContactListView, false));
        mContactTreeAdapter = new ContactTreeAdapter(this, mContactListView);
        mContactListView.setAdapter(mContactTreeAdapter);
        mNoDataView = (EmptyView) findViewById(R.id.no_contact_tree_data);
        loadingView = (ProgressBar) findViewById(R.id.loading);

        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        contacts_select_scroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contacts_select_header_container = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        btn_contacts_select = (Button) findViewById(R.id.btn_contacts_select);
    }

    /**
     * Reads the select parameters and the bridge activity. It also widens the confirm button when
     * the language is not Chinese.
     */
    @Override
    protected void initParam(Context ctx) {
        //receive select parameters
        Bundle bundle = getIntent().getExtras();
        // With no bundle or no "parameters" entry, mSelectParameters keeps its previous value. The
        // confirm button later calls getLimit on it.
        if (bundle != null && bundle.getParcelable("parameters") != null) {
            mSelectParameters = bundle.getParcelable("parameters");
        }

        // receive select activty object
        BaseBridgeActivity secondActivity = getSecondActivity();
        // A null bridge activity leaves selectActivity unchanged.
        if (secondActivity != null) {
            selectActivity = secondActivity;
        }
        // Any language tag other than "zh" gets a fixed width of 105dp, converted to pixels by
        // dip2px.
        if (!PreferenceUtil.getLanguageTag().equals("zh")) {
            ViewGroup.LayoutParams params = btn_contacts_select
                    .getLayoutParams();
            params.width = CommonUtils.dip2px(this, 105);
            btn_contacts_select.setLayoutParams(params);
        }
    }

    /**
     * Reads the start department and selection mode from the intent. It uses mContactTreeAdapter
     * and bottomLayout, so it must run after initView has bound them.
     */
    private void getFromParameter() {
        Intent intent = getIntent();
        if (intent != null) {
            // The id defaults to 0, which passes the > -1 test, so a missing id with a name still
            // opens department 0. The entity holds only id and name until dealWithFromDeptRedirect
            // replaces it with the full database row.
            long fromDeptId = getIntent().getLongExtra(CURRENT_DEPT_ID, 0);
            String fromDeptName = getIntent().getStringExtra(CURRENT_DEPT_NAME);
            if (fromDeptId > -1 && !TextUtils.isEmpty(fromDeptName)) {
                mDepartmentEntity = new DepartmentEntity();
                mDepartmentEntity.setDepartmentId(fromDeptId);
                mDepartmentEntity.setDepartmentName(fromDeptName);
                isFromDeptFlag = true;
            }
            // In selection mode, a selection carried over from an earlier screen is rebuilt as
            // avatars. Check boxes are switched on, the user's own id is blocked, and the bottom
            // bar is shown.
            isEmployeeForward = getIntent().getBooleanExtra(EMPLOYEE_FORWARD, false);
            if (isEmployeeForward) {
                if (getIntent().getExtras() != null && getIntent().getExtras().get("multi_select_id_key") != null) {
                    // Unchecked cast of the "multi_select_id_key" extra to a SparseArray of id
                    // lists keyed by type.
                    selectedIds = (SparseArray<List<Long>>) getIntent().getExtras().get("multi_select_id_key");
                    if (selectedIds != null) {
                        mergeSelectedContacts(changeSelectedIdMapToSelectedIdList(selectedIds));
                    }
                }
                mContactTreeAdapter.setChecked(true);
                // When no earlier selection arrived, selectedIds is still the empty SparseArray
                // created with the field, so the adapter receives an empty list.
                mContactTreeAdapter.setAllFriendSelectList(changeSelectedIdToSelectedIds(selectedIds));
                // Blocks the signed-in user's own imid from being selected.
                mContactTreeAdapter.addForbiddenIds(new long[]{AccountUtil.getInstance().getImid()});
                bottomLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Builds a map from department id to the employee total under it. Example: root 1 has children
     * 2 (countEmp 5) and 3 (countEmp 4), and department 4 (countEmp 3) sits under 2. Then 2 maps
     * to 3, 3 maps to 0, and 1 maps to 5 + 3 + 4 = 12. Each department scans the whole list again.
     */
    LongSparseArray<Integer> tranvelCalculateDeptEmployeeNum() {
        LongSparseArray<Integer> calculateDeptEmployeeNumberMap = new LongSparseArray<>();

        for (int i = 0; i < mAllDepartmentEntities.size(); i++) {
            calculateDeptEmployeeNumberMap.put(mAllDepartmentEntities.get(i).getDepartmentId(),
                    tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(i)));
        }
        return calculateDeptEmployeeNumberMap;
    }

    /**
     * Recursively sums countEmp over every department whose pid chain leads to this one, excluding
     * the department itself. The pid links must form a tree for the recursion to end.
     */
    private int tranvelCalculateDeptEmployeeNum(DepartmentEntity departmentEntity) {
        int allCountOfSubEmployee = 0;
        int size = mAllDepartmentEntities.size();
        for (int i = 0; i < size; i++) {
            if (departmentEntity.getDepartmentId() == mAllDepartmentEntities.get(i).getPid()) {
                allCountOfSubEmployee += mAllDepartmentEntities.get(i).getCountEmp();
                allCountOfSubEmployee += tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(i));
            }
        }
        return allCountOfSubEmployee;
    }

    /**
     * Loads departments from the local database on a worker thread and shows either the root or
     * the intent's start department. It then requests the server tree, unless the device is
     * offline and nothing usable is cached.
     */
    private void getDepartmentsInfo() {
        //local db dept data
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                showListView();
                // findList replaces the shared list reference here, on the worker thread.
                mAllDepartmentEntities = DepartmentDBUtil.getInstance().findList("_id");
                LogUtil.d(TAG, "CTreeDebug::local db dept size : " + mAllDepartmentEntities.size());
                if (mAllDepartmentEntities.size() > 0) {
                    // The root is the department with id 1. Without it, the list stays unchanged
                    // except for the counts below.
                    rootDepartmentEntity = getRootDepartmentEntity(mAllDepartmentEntities);
                    if (isFromDeptFlag) {
                        dealWithFromDeptRedirect();
                    } else {
                        if (rootDepartmentEntity != null) {
                            mDepartmentEntity = rootDepartmentEntity;
                            isLeafNode = fillGroupChildDeptData(rootDepartmentEntity, false);
                            showTitleText(rootDepartmentEntity.getDepartmentName());
                        }
                    }

                    // Counts are computed on the worker thread. The field map is final, so on the
                    // main thread it is cleared and refilled in place instead of being swapped for
                    // the new map.
                    final LongSparseArray<Integer> deptNumbers = tranvelCalculateDeptEmployeeNum();
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeptEmployeeNumberMap.clear();
                            for (int i = 0; i < deptNumbers.size(); i++) {
                                mDeptEmployeeNumberMap.put(deptNumbers.keyAt(i), deptNumbers.valueAt(i));
                            }
                            mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
                            mContactTreeAdapter.notifyDataSetChanged();
                            LogUtil.d(TAG, "CTreeDebug::show size : " + mDeptEmployeeNumberMap.size());
                        }
                    });
                }
                // Offline with no departments or no root shows the no-data text. Otherwise the
                // spinner appears only when the cache was empty, and the server tree is always
                // requested.
                if (!NetworkUtil.isConnected() && (mAllDepartmentEntities.size() == 0 || rootDepartmentEntity == null)) {
                    showEmptyView(true);
                } else {
                    if (mAllDepartmentEntities.size() == 0) {
                        showLoadingCirle();
                    }//get server data
                    EmployeeLogic.getInstance().fetchDeptTree(1, 1, PAGE_SIZE);
                }
            }
        });
    }

    /**
     * Loads the staff of a department from the local database into a synthetic "direct staff"
     * group placed at index 0. It then requests the server staff list. leafFlag selects viewType 2
     * (a leaf, expanded automatically) or viewType 0.
     */
    void getDeptEmployeeInfo(final DepartmentEntity department, final boolean leafFlag) {
        //local db staff data
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                showListView();
                final List<Friend> staffs = EmployeeLogic.getInstance().getDeptContacts(department.getDepartmentId(),
                        department.getCorpId());
                LogUtil.d(TAG, "CTreeDebug::local staff in dept size : " + staffs.size());
                // convertFriendToFriendSelect returns null for an empty list. friends is used only
                // when staffs is non-empty.
                final List<FriendSelect> friends = convertFriendToFriendSelect(staffs);
                if (staffs.size() > 0) {
                    // Synthetic header row: localized direct-staff label, id 0, and the number of
                    // staff found as its count.
                    final DepartmentEntity entity = new DepartmentEntity();
                    if (leafFlag) {
                        entity.setViewType(2);
                    } else {
                        entity.setViewType(0);
                    }
                    entity.setDepartmentName(getString(R.string.corp_directly_staff));
                    entity.setDepartmentId(0);
                    entity.setCountEmp(staffs.size());
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A head group of viewType 0 is replaced. Any other head stays, and
                            // the new staff group is inserted in front of it.
                            if (mGroupDepartmentEntities.size() > 0) {
                                if (mGroupDepartmentEntities.get(0).getViewType() == 0) {
                                    mGroupDepartmentEntities.remove(0);
                                    mChildDepartmentEntities.remove(0);
                                }
                            }
                            mGroupDepartmentEntities.add(0, entity);
                            mChildDepartmentEntities.add(0, friends);
                            mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
                            mContactTreeAdapter.setDepartments(mGroupDepartmentEntities);
                            mContactTreeAdapter.setFriendGroups(mChildDepartmentEntities);
                            mContactTreeAdapter.notifyDataSetChanged();
                            LogUtil.d(TAG, "CTreeDebug::show local staff size : " + friends.size());
                            // For a leaf, the staff group is the only content, so it is opened at
                            // once.
                            if (leafFlag && mChildDepartmentEntities.size() > 0) {
                                mContactListView.expandGroup(0);
                            }
                        }
                    });
                }
                // && binds tighter than ||, so the test is (no staff and leaf) or (no group rows
                // and not leaf). Offline, that case shows the no-data text. Online, the same case
                // shows the spinner, and the server request is made in every online case, passing
                // the department's version.
                if (!NetworkUtil.isConnected() && (staffs.size() == 0 && leafFlag || mGroupDepartmentEntities.size() == 0 && !leafFlag)) {
                    showEmptyView(true);
                } else {
                    if ((staffs.size() == 0 && leafFlag) || (mGroupDepartmentEntities.size() == 0 && !leafFlag)) {
                        showLoadingCirle();
                    }
                    //get server data
                    EmployeeLogic.getInstance().fetchDeptEmployees(1, 1,
                            PAGE_SIZE, department.getVersion(), department.getDepartmentId(), department.getCorpId());
                }
            }
        });
    }

    /**
     * Linear scan for id 1. It returns null when the list has no such entry, and null entries are
     * skipped.
     */
    DepartmentEntity getRootDepartmentEntity(final List<DepartmentEntity> allDepartments) {
        DepartmentEntity root = null;
        int size = allDepartments.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                DepartmentEntity dept = allDepartments.get(i);
                if (dept != null && dept.getDepartmentId() == 1L) {
                    root = dept;
                    // An empty root path becomes "1.". String.split drops the trailing empty
                    // piece, so fillTabColumnData then builds the single-tab breadcrumb [1].
                    if (TextUtils.isEmpty(root.getPath())) {
                        root.setPath("1.");
                    }
                    break;
                }
            }
        }
        return root;
    }

    /**
     * Shows department's direct children. It rebuilds the id-name map and the child staging list
     * on the calling thread, and builds breadcrumbs from the path unless skipInitTab is set. On
     * the main thread it then rebuilds the tabs, highlights the department's tab, installs the
     * groups and starts the staff load. Returns true when there are no children.
     */
    boolean fillGroupChildDeptData(final DepartmentEntity department, final boolean skipInitTab) {
        final long parentId = department.getDepartmentId();
        mAllDeptIdNameMap.clear();
        groupDepartmentEntities.clear();
        for (DepartmentEntity dept : mAllDepartmentEntities) {
            mAllDeptIdNameMap.put(dept.getDepartmentId(), dept.getDepartmentName());
            if (dept.getPid() == parentId) {
                groupDepartmentEntities.add(dept);
                // For parent id 0, each top-level child's path is loaded into the breadcrumb lists
                // in turn. Each call clears the lists first, so only the most recent path is kept.
                if (parentId == 0) {
                    fillTabColumnData(dept);
                }
            }
        }
        // The breadcrumb lists are filled before the main-thread task below builds the tabs
        // from them.
        if (!skipInitTab) {
            fillTabColumnData(department);
        }
        // A leaf is a department with no direct children. The value is captured here for the
        // runnable and for the return value.
        final boolean leaf = groupDepartmentEntities.size() == 0;
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!skipInitTab) {
                    initTabColumn();
                }
                // indexOf on the boxed id returns -1 when the department is not on the breadcrumb
                // path. selectTab(-1) then leaves every tab unselected.
                int position = mDeptIdNameList.indexOf(parentId);
                selectTab(position);
                // The child lists are left empty here. The staff group and its friends are
                // inserted at index 0 afterwards by getDeptEmployeeInfo or the staff event.
                mGroupDepartmentEntities.clear();
                mChildDepartmentEntities.clear();
                mGroupDepartmentEntities.addAll(groupDepartmentEntities);
                mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
                mContactTreeAdapter.setDepartments(mGroupDepartmentEntities);
                mContactTreeAdapter.setFriendGroups(mChildDepartmentEntities);
                mContactTreeAdapter.notifyDataSetChanged();
                // The staff load starts only after the new groups are installed, so its index-0
                // insert is placed in front of them.
                getDeptEmployeeInfo(department, leaf);
            }
        });
        return leaf;
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * Only message 10496 does anything: it refreshes the adapter. Any other message is ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 10496:
                if (mContactTreeAdapter != null) {
                    mContactTreeAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }

    }

    /**
     * At the root (same id and name) the back button shows. Elsewhere the up-one-level text shows.
     * While the intent's start department is pending, the up text shows even before the root has
     * loaded. If nothing is loaded, the back button shows.
     */
    void showBackBtnStatus() {
        if (mDepartmentEntity != null && rootDepartmentEntity != null &&
                rootDepartmentEntity.getDepartmentId() == mDepartmentEntity.getDepartmentId()
                && rootDepartmentEntity.getDepartmentName().equals(mDepartmentEntity.getDepartmentName())) {
            contactTreeLastStage.setVisibility(View.GONE);
            contactTreeBackBtn.setVisibility(View.VISIBLE);
        } else {
            if (isFromDeptFlag) {
                contactTreeLastStage.setVisibility(View.VISIBLE);
                contactTreeBackBtn.setVisibility(View.GONE);
            } else {
                if (mDepartmentEntity != null && rootDepartmentEntity != null &&
                        rootDepartmentEntity.getDepartmentId() != mDepartmentEntity.getDepartmentId()) {
                    contactTreeLastStage.setVisibility(View.VISIBLE);
                    contactTreeBackBtn.setVisibility(View.GONE);
                } else {
                    contactTreeLastStage.setVisibility(View.GONE);
                    contactTreeBackBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void initListener(Context ctx) {
        contactTreeBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode, the back button goes through onBackPressed so the selection
                // is forwarded. Otherwise it simply finishes.
                if (isEmployeeForward) {
                    onBackPressed();
                } else {
                    finish();
                }
            }
        });
        // Moves up one breadcrumb level. Example: for path 1.5.9 while on 9, the index of 9 is 2,
        // so position 1 is chosen and department 5 is opened. If the current id is missing or at
        // index 0, position stays 0 and selectTab is not called.
        contactTreeLastStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFromDeptFlag = false;
                int position = 0;
                for (int i = 0; i < mDeptIdNameList.size(); i++) {
                    // mDeptIdNameList holds Long objects, so this == compares a Long with a long
                    // by unboxing it, not by reference.
                    if (mDepartmentEntity != null && mDeptIdNameList.get(i) == mDepartmentEntity.getDepartmentId() && i > 0) {
                        position = i - 1;
                        selectTab(position);
                        break;
                    }
                }
                // Title comes from the breadcrumb names at the chosen position, when that index
                // exists.
                if (position >= 0 && position < userChannelList.size()) {
                    contactTreeTitle.setText(userChannelList.get(position));
                }
                // Expansion state is tracked by position, so groups are collapsed before the rows
                // are replaced.
                collapseAllGroups();
                int size = mAllDepartmentEntities.size();
                for (int i = 0; i < size; i++) {
                    DepartmentEntity department = mAllDepartmentEntities.get(i);
                    if (department != null && position >= 0 && position < mDeptIdNameList.size()
                            && department.getDepartmentId() == mDeptIdNameList.get(position)) {
                        mDepartmentEntity = mAllDepartmentEntities.get(i);
                        break;
                    }
                }
                showBackBtnStatus();
                if (mDepartmentEntity != null) {
                    // skipInitTab is true, so the tab row is not rebuilt and deeper tabs stay
                    // visible for moving back down.
                    isLeafNode = fillGroupChildDeptData(mDepartmentEntity, true);
                }
            }
        });
        contactTreeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A sub-department row (viewType 1) drills into that department, and returning true stops
        // the list from expanding it. Other rows return false and expand or collapse as usual.
        mContactListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean flag = false;
                isFromDeptFlag = false;
                // mDepartmentEntity becomes the clicked row for every kind of row. The staff event
                // later compares its id.
                DepartmentEntity department = mGroupDepartmentEntities.get(groupPosition);
                mDepartmentEntity = department;
                // Refreshes the adapter's selected ids from selectedIds before new rows are drawn.
                mContactTreeAdapter.setAllFriendSelectList(changeSelectedIdToSelectedIds(selectedIds));
                if (department.getViewType() == 1) {
                    // With no departments loaded, a viewType 1 click falls through and returns
                    // false.
                    if (mAllDepartmentEntities.size() > 0) {
                        collapseAllGroups();
                        contactTreeTitle.setText(department.getDepartmentName());
                        isLeafNode = fillGroupChildDeptData(department, false);
                        showBackBtnStatus();
                        flag = true;
                        return flag;
                    }
                } else {
                    // Only when a viewType 0 staff group is about to open (not yet expanded) is
                    // its staff requested again.
                    if (department.getViewType() == 0) {
                        if (!mContactListView.isGroupExpanded(groupPosition)) {
                            // This request uses rootDepartmentEntity's version, id and corp id, so
                            // the root must already be loaded.
                            EmployeeLogic.getInstance().fetchDeptEmployees(1, 1,
                                    PAGE_SIZE, rootDepartmentEntity.getVersion(), rootDepartmentEntity.getDepartmentId(),
                                    rootDepartmentEntity.getCorpId());
                        }
                    }
                }
                return flag;
            }
        });
        mContactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                boolean flag = false;
                // groupPosition indexes mChildDepartmentEntities directly, so the clicked group
                // must have a child list at that index.
                FriendSelect select = mChildDepartmentEntities.get(groupPosition).get(childPosition);
                Friend friend = select.getFriends();
                // In selection mode, tapping the user's own row only shows an "already selected"
                // toast.
                if (isEmployeeForward && (friend != null && friend.getImid() == AccountUtil.getInstance().getImid())) {
                    Toast.makeText(ShareMultiContactTreeActivity.this, R.string.self_selected, Toast.LENGTH_LONG).show();
                    flag = true;
                } else {
                    long imid = 0;
                    if (friend != null) {
                        imid = friend.getImid();
                    }

                    // A row without a friend gets imid 0 in this test. Outside selection mode, the
                    // user's own row opens the own-profile screen with info_type 0.
                    if (imid == AccountUtil.getInstance().getImid()) {
                        Intent myIntent = new Intent(HiApplication.context, SelfData.class);
                        myIntent.putExtra("info_type", 0);
                        startActivity(myIntent);

                    } else {
                        if (isEmployeeForward) {
                            // Adding is refused once the strip holds 9 avatars. Removing a
                            // selected row is still allowed, and each refusal adds to a report
                            // counter.
                            if (contacts_select_header_container.getChildCount() >= 9 && !select.isSelected()) {
                                DialogLogic.getInstance().showTopDialogCancelable(null, getString(R.string.share_multi_conf_max_members_tips), getString(R.string.button_iknow), null, false);
                                ShareMultiActionReportUtil.numAlarmCount++;
                                flag = true;
                                return flag;
                            }
                            // Rows that are not selectable, or are fixed, consume the click
                            // without any change.
                            if (!select.isSelectable() || select.isFixed()) {
                                return true;
                            }

                            // Deselecting removes the avatar whose contact id equals the imid. The
                            // row's flag is cleared only when such an avatar is found.
                            if (select.isSelected()) {
                                View view = getHeaderWapperByFriendId(select.getFriends().getImid());
                                if (view != null) {
                                    LogUtil.i("ContactsSelect", "contact is selected->" + select.isSelected());
                                    contacts_select_header_container.removeView(view);
                                    mChildDepartmentEntities.get(groupPosition).get(childPosition).setSelected(false);
                                }
                            } else {
                                // childPosition goes into addContactTreeSelectFriend's
                                // groupPosition parameter, so it becomes the avatar's position and
                                // the row whose check box is refreshed.
                                addContactTreeSelectFriend(select, childPosition);
                            }
                            mContactTreeAdapter.refreshCheckBox(childPosition);
                        } else {
                            ActivityNavigator.startActivityWithLongExtra(ShareMultiContactTreeActivity.this, Chat.class, "chatUserImid", imid);
                        }
                    }
                }

                return flag;
            }
        });
        contacts_select_header_container.setOnChildChangedNotify(this);
        btn_contacts_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a limit of 1 does anything. The bridge activity is fetched again, a vCard
                // share target is set up when it has no callback, and this activity plus
                // selectedIds are reported to it.
                int numbers = mSelectParameters.getLimit();
                if (numbers == 1) {
                    BaseBridgeActivity secondActivity = BaseBridgeActivity.getSecondActivity();
                    if (secondActivity != null) {
                        selectActivity = secondActivity;
                    }
                    if (null != selectActivity) {
                        // selectVCardTarget runs only when the bridge activity has no select
                        // callback of its own.
                        if (null == selectActivity.getSelectCallback()) {
                            ShareLogic.getInstance().selectVCardTarget(selectActivity);
                        }
                        selectActivity.onSelectFinish(new Activity[]{ShareMultiContactTreeActivity.this}, selectedIds);
                    }
                }
            }
        });
    }

    /**
     * While the up-one-level text is visible, back climbs one level through its click handler. In
     * selection mode, it otherwise forwards the selection to the new-conversation screen and
     * finishes. Outside selection mode it leaves as usual.
     */
    @Override
    public void onBackPressed() {
        // isShown requires the view and all its ancestors to be visible, not only the view itself.
        if (contactTreeLastStage.isShown()) {
            contactTreeLastStage.performClick();
        } else {
            if (isEmployeeForward) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                if (selectedIds.size() > 0) {
                    // SparseArray is not Serializable, so the ids are copied into a
                    // CopyableSparseArray before putSerializable. An empty selection adds no
                    // extra.
                    CopyableSparseArray<List<Long>> mSelectIdWapper = new CopyableSparseArray(selectedIds.size());
                    mSelectIdWapper.putAll(selectedIds);
                    bundle.putSerializable("multi_select_id_key", mSelectIdWapper);
                }
                intent.putExtras(bundle);
                intent.setClass(this, ShareMultiTargetNewConversationForEmployee.class);
                intent.putExtra("parameters", mSelectParameters);
                // The callback set here appends this activity to the activities it receives and
                // relays them, with the target ids, to the bridge activity. Its Parcelable methods
                // write nothing.
                setSelectCallback(new SelectCallback<Long>() {
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }

                    @Override
                    public void onSelectFinish(Activity[] activities, SparseArray<List<Long>> target) {
                        // Example: two incoming activities give len 3; both are copied and this
                        // activity fills the last slot. A null array becomes length 0, giving a
                        // one-slot array holding only this activity.
                        int len = 1;
                        if (activities != null) {
                            len = activities.length + len;
                        } else {
                            activities = new Activity[0];
                        }
                        Activity[] childs = new Activity[len];
                        System.arraycopy(activities, 0, childs, 0, len - 1);
                        childs[childs.length - 1] = ShareMultiContactTreeActivity.this;
                        if (selectActivity != null) {
                            if (null == selectActivity.getSelectCallback()) {
                                ShareLogic.getInstance().selectVCardTarget(selectActivity);
                            }
                            selectActivity.onSelectFinish(childs, target);
                        }
                    }
                });
                startActivity(intent);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Adds friendId under type, creating a CopyOnWriteArrayList when the type has none yet.
     */
    private void select(final long friendId, final int type) {
        LogUtil.i(TAG, "select imid ->" + friendId
                + " type ->" + type);
        List<Long> friendIds = selectedIds.get(type);
        if (friendIds == null) {
            friendIds = new CopyOnWriteArrayList<>();
        }

        // A friendId already in the list is not added again. Either way the list then holds
        // friendId, so it is stored back under type.
        if (!friendIds.contains(friendId)) {
            friendIds.add(friendId);
        }
        if (friendIds.size() != 0) {
            selectedIds.put(type, friendIds);
        } else {
            selectedIds.remove(type);
        }

    }

    /**
     * Removes friendId from the list for type. When that empties the list, the type key is dropped
     * from selectedIds.
     */
    private void removeSelect(final long friendId, final int type) {
        LogUtil.i(TAG, "ShareMultiContactTreeActivity::select removeSelect->"
                + friendId + "type->" + type);
        List<Long> friendIds = selectedIds.get(type);
        if (friendIds == null) {
            friendIds = new CopyOnWriteArrayList<>();
        }

        // friendId is a long, which cannot widen to int, so Java boxes it and calls
        // remove(Object), removing by value rather than by index.
        friendIds.remove(friendId);
        if (friendIds.size() != 0) {
            selectedIds.put(type, friendIds);
        } else {
            selectedIds.remove(type);
        }

    }

    /**
     * Rebuilds the breadcrumb lists from the department's dot-separated path. A null department or
     * an empty path leaves both lists empty.
     */
    void fillTabColumnData(DepartmentEntity department) {
        mDeptIdNameList.clear();
        userChannelList.clear();
        if (department != null) {
            String path = department.getPath();
            if (!TextUtils.isEmpty(path)) {
                String[] arr = path.split("\\.");
                for (String item : arr) {
                    // Example: path "1.5.9." gives ids 1, 5 and 9, because split drops the
                    // trailing empty piece. An empty or non-numeric piece in the middle throws
                    // NumberFormatException.
                    long deptId = Long.valueOf(item);
                    mDeptIdNameList.add(deptId);
                    // LongSparseArray.get returns null for an id not in the map, so that tab's
                    // name is null.
                    userChannelList.add(mAllDeptIdNameMap.get(deptId));
                }
            }
        }
    }

    /**
     * getFromParameter runs before showBackBtnStatus and getDepartmentsInfo because both read
     * isFromDeptFlag and mDepartmentEntity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the Otto bus so the @Subscribe methods receive events. It is unregistered
        // in onDestroy.
        HiApplication.getInstance().registerBus(this);
        getFromParameter();
        showBackBtnStatus();
        getDepartmentsInfo();
    }

    /**
     * Posts to the main thread, so it can be called from worker threads. True shows the no-data
     * text; false shows the empty view with blank text. Either way the list is hidden.
     */
    void showEmptyView(final boolean flag) {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mNoDataView != null) {
                    mNoDataView.setVisibility(View.VISIBLE);
                    if (flag) {
                        mNoDataView.setText(getString(R.string.contact_tree_no_data));
                    } else {
                        mNoDataView.setText("");
                    }
                }
                if (mContactListView != null) {
                    mContactListView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Posted to the main thread: hides the empty view and shows the list.
     */
    void showListView() {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mNoDataView != null) {
                    mNoDataView.setVisibility(View.GONE);
                }
                if (mContactListView != null) {
                    mContactListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Acts only while no department is chosen yet or the root (id 1) is shown, so a deeper view is
     * left unchanged. Code 0 shows the no-data text. Any other code rereads the database and
     * rebuilds the screen the way getDepartmentsInfo does.
     */
    @Subscribe
    public void onProcessGetTreeDeptEvent(final GetTreeDeptEvent responseEvent) {
        LogUtil.d(TAG, "CTreeDebug::otto_event::request server dept callback. " + responseEvent.getCode());
        // The spinner is hidden for every code once the guard passes.
        if (mDepartmentEntity == null || mDepartmentEntity.getDepartmentId() == 1) {
            hideLoadingCirle();
            if (responseEvent.getCode() == 0) {
                showEmptyView(true);
            } else {
                mAllDepartmentEntities = DepartmentDBUtil.getInstance().findList("_id");
                LogUtil.d(TAG, "CTreeDebug::update server dept size: " + mAllDepartmentEntities.size());
                if (mAllDepartmentEntities.size() > 0) {
                    rootDepartmentEntity = getRootDepartmentEntity(mAllDepartmentEntities);
                    if (isFromDeptFlag) {
                        dealWithFromDeptRedirect();
                    } else {
                        // Unlike getDepartmentsInfo, this path does not set mDepartmentEntity to
                        // the root.
                        if (rootDepartmentEntity != null) {
                            isLeafNode = fillGroupChildDeptData(rootDepartmentEntity, false);
                            showTitleText(rootDepartmentEntity.getDepartmentName());
                        }
                    }
                }

                // Counts are computed even when the list is empty, which gives an empty map.
                final LongSparseArray<Integer> deptNumbers = tranvelCalculateDeptEmployeeNum();
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty department list shows the empty view with blank text. Otherwise
                        // the list shows and the counts are refilled in place.
                        if (mAllDepartmentEntities.size() == 0) {
                            showEmptyView(false);
                        } else {
                            showListView();
                            mDeptEmployeeNumberMap.clear();
                            for (int i = 0; i < deptNumbers.size(); i++) {
                                mDeptEmployeeNumberMap.put(deptNumbers.keyAt(i), deptNumbers.valueAt(i));
                            }
                            mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
                            mContactTreeAdapter.notifyDataSetChanged();
                        }
                        LogUtil.d(TAG, "CTreeDebug::update server show dept size: " + mDeptEmployeeNumberMap.size());
                    }
                });
            }
        }
    }

    /**
     * Replaces the placeholder from the intent, which has only id and name, with the database row
     * of the same id, which carries the path and pid. When no row matches, the placeholder has no
     * path, so no breadcrumbs are built and the title is not set.
     */
    void dealWithFromDeptRedirect() {
        for (int i = 0; i < mAllDepartmentEntities.size(); i++) {
            if (mDepartmentEntity.getDepartmentId() == mAllDepartmentEntities.get(i).getDepartmentId()) {
                mDepartmentEntity = mAllDepartmentEntities.get(i);
                break;
            }
        }
        // mDepartmentEntity is non-null here because isFromDeptFlag is set only together with it.
        isLeafNode = fillGroupChildDeptData(mDepartmentEntity, false);
        if (userChannelList.size() > 0) {
            showTitleText(userChannelList.get(userChannelList.size() - 1));

        }
    }

    /**
     * Posts the title change to the main thread, so it can be called from worker threads.
     */
    void showTitleText(final String titleName) {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (contactTreeTitle != null) {
                    contactTreeTitle.setText(titleName);
                }
            }
        });
    }

    /**
     * Work moves to the thread pool. The event applies only when its dept id equals the current
     * department's id. Code 0 shows the no-data text. Any other code rereads the department's
     * staff from the database and places them in the head staff group.
     */
    @Subscribe
    public void onProcessGetTreeDeptEmployeeEvent(final GetTreeDeptEmployeeEvent responseEvent) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "CTreeDebug::otto_event::request server dept staff callback. " + responseEvent.getCode());
                // Staff replies for departments the user has already left fail this test and are
                // ignored.
                if (mDepartmentEntity != null && mDepartmentEntity.getDepartmentId() == responseEvent.getDeptId()) {
                    long deptId = responseEvent.getDeptId();
                    // The staff lookup uses the signed-in account's corp id, not the department's.
                    long corpId = AccountUtil.getInstance().getCorpId();
                    hideLoadingCirle();
                    if (responseEvent.getCode() == 0) {
                        showEmptyView(true);
                    } else {
                        showListView();
                        List<Friend> staffs = EmployeeLogic.getInstance().getDeptContacts(deptId, corpId);
                        LogUtil.d(TAG, "CTreeDebug::update server dept staff size: " + staffs.size());
                        if (staffs.size() > 0) {
                            final List<FriendSelect> friends = convertFriendToFriendSelect(staffs);
                            final DepartmentEntity entity = new DepartmentEntity();
                            // A leaf gets viewType 2 with no id, lm or count set here. A non-leaf
                            // gets viewType 0 carrying the current department's id and lm, and the
                            // staff count.
                            if (isLeafNode) {
                                entity.setViewType(2);
                            } else {
                                entity.setViewType(0);
                                entity.setLm(mDepartmentEntity.getLm());
                                entity.setDepartmentId(mDepartmentEntity.getDepartmentId());
                                entity.setCountEmp(friends.size());
                            }
                            entity.setDepartmentName(getString(R.string.corp_directly_staff));
                            // A real count of -1 or less means none was reported. When the cached
                            // total for the entity's id differs, checkAuth is asked to check the
                            // department data. Example: the map holds 12 for department 5 and the
                            // server reports 14, so checkAuth(14, 5, corp) runs and the entry
                            // becomes 14.
                            final int realCount = responseEvent.getRealCountEmp();
                            if (realCount > -1) {
                                if (mDeptEmployeeNumberMap.get(entity.getDepartmentId()) != null &&
                                        mDeptEmployeeNumberMap.get(entity.getDepartmentId()) != realCount) {
                                    //刺探是否需要去同步dept数据
                                    CorpAuthDataLogic.getInstance().checkAuth(realCount, entity.getDepartmentId(), entity.getCorpId());
                                }
                            }
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An existing staff group at the head, viewType 0 or 2, is
                                    // swapped out rather than duplicated.
                                    if (mGroupDepartmentEntities.size() > 0) {
                                        if (mGroupDepartmentEntities.get(0).getViewType() == 0
                                                || mGroupDepartmentEntities.get(0).getViewType() == 2) {
                                            mGroupDepartmentEntities.remove(0);
                                            mChildDepartmentEntities.remove(0);
                                        }
                                    }

                                    // Staff group and its friends go in at index 0 of both lists
                                    // together, keeping child list 0 paired with the head group.
                                    mGroupDepartmentEntities.add(0, entity);
                                    mChildDepartmentEntities.add(0, friends);

                                    // The worker thread only reads the map to decide on checkAuth.
                                    // The count is written here, on the main thread that owns the
                                    // map.
                                    if (realCount > -1) {
                                        if (mDeptEmployeeNumberMap.get(entity.getDepartmentId()) != null &&
                                                mDeptEmployeeNumberMap.get(entity.getDepartmentId()) != realCount) {
                                            mDeptEmployeeNumberMap.put(entity.getDepartmentId(), realCount);
                                        }
                                    }

                                    mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
                                    mContactTreeAdapter.setDepartments(mGroupDepartmentEntities);
                                    mContactTreeAdapter.setFriendGroups(mChildDepartmentEntities);
                                    mContactTreeAdapter.notifyDataSetChanged();
                                    LogUtil.d(TAG, "CTreeDebug::update server show dept staff size: " + friends.size());
                                    // A leaf has only the staff group, so it is expanded right
                                    // away.
                                    if (isLeafNode && mChildDepartmentEntities.size() > 0) {
                                        mContactListView.expandGroup(0);
                                    }
                                }
                            });
                        } else {
                            // With no staff, the blank empty view shows only when the department
                            // also has no sub-departments and the event is not waiting on a
                            // contact query.
                            if (groupDepartmentEntities.size() == 0 && !responseEvent.isWaitingContactQuery()) {
                                showEmptyView(false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Wraps each Friend in a new FriendSelect, keeping the order. Null or empty input returns
     * null, not an empty list.
     */
    List<FriendSelect> convertFriendToFriendSelect(List<Friend> friends) {
        List<FriendSelect> selectedFriends = null;
        if (friends != null) {
            int size = friends.size();
            if (size > 0) {
                selectedFriends = new ArrayList<>();
                FriendSelect select;
                for (int i = 0; i < size; i++) {
                    select = new FriendSelect(friends.get(i));
                    selectedFriends.add(select);
                }
            }
        }
        return selectedFriends;
    }

    /**
     * Rebuilds the tab row from userChannelList and configures the horizontal scroller with the
     * screen width, shades and container. After 50 ms it scrolls by the row's width toward the
     * deepest tab, by which time layout has had a chance to measure the row.
     */
    void initTabColumn() {
        mRadioGroup_content.removeAllViews();
        int count = userChannelList.size();
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mColumnHorizontalScrollView.configure(this, mScreenWidth, mRadioGroup_content, shade_left,
                shade_right, null, rl_column);

        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // These 5px margins are the params passed to addView, so they replace the layout
            // params set on the tab itself below.
            params.leftMargin = 5;
            params.rightMargin = 5;
            TextView tab = new TextView(this);
            tab.setTextSize(16.0f);
            tab.setGravity(Gravity.CENTER);
            tab.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Every tab after the first gets a 36px right-arrow drawable on its left with 18px
            // padding, acting as the breadcrumb separator.
            if (i > 0) {
                Drawable drawable = getResources().getDrawable(R.drawable.right_arrow);
                drawable.setBounds(0, 0, 36, 36);//设置Bounds
                tab.setCompoundDrawables(drawable, null, null, null);//将图标设置在左边
                tab.setCompoundDrawablePadding(18);//必要的时候可以设置drawablePadding
            }
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(5, 5, 5, 5);
            // View id equals the tab index, 0 to count - 1.
            tab.setId(i);
            tab.setText(userChannelList.get(i));
            tab.setTextColor(getResources().getColorStateList(R.color.top_category_scroll_text_color_day));
            // The tab at columnSelectIndex starts selected. selectTab later corrects this once the
            // department's actual index is known.
            if (columnSelectIndex == i) {
                tab.setSelected(true);
            }
            // Finds the clicked tab's index by identity, selects it, and opens that breadcrumb's
            // department. skipInitTab is true, so the row and deeper tabs stay as they are.
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFromDeptFlag = false;
                    int pos = 0;
                    for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
                        View localView = mRadioGroup_content.getChildAt(i);
                        if (localView != v) {
                            localView.setSelected(false);
                        } else {
                            localView.setSelected(true);
                            selectTab(i);
                            pos = i;
                        }
                    }
                    // pos stays 0 if the clicked view is no longer among the children.
                    contactTreeTitle.setText(userChannelList.get(pos));
                    collapseAllGroups();
                    int size = mAllDepartmentEntities.size();
                    for (int i = 0; i < size; i++) {
                        DepartmentEntity department = mAllDepartmentEntities.get(i);
                        if (department != null && pos < mDeptIdNameList.size() && department.getDepartmentId() == mDeptIdNameList.get(pos)) {
                            mDepartmentEntity = mAllDepartmentEntities.get(i);
                            break;
                        }
                    }
                    showBackBtnStatus();
                    if (mDepartmentEntity != null) {
                        isLeafNode = fillGroupChildDeptData(mDepartmentEntity, true);
                    }
                }
            });
            mRadioGroup_content.addView(tab, i, params);
        }
        // Posted with a 50 ms delay, so getWidth reads the width after layout rather than 0 during
        // construction.
        mColumnHorizontalScrollView.postDelayed(new Runnable() {
            @Override
            @SuppressLint("ObsoleteSdkInt")
            public void run() {
                // Devices above API 8 use the scroller's scrollToOffset; older ones use plain
                // scrollTo.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    mColumnHorizontalScrollView.scrollToOffset(mRadioGroup_content.getWidth(), 0);
                } else {
                    mColumnHorizontalScrollView.scrollTo(mRadioGroup_content.getWidth(), 0);
                }
            }
        }, 50);
    }

    /**
     * Collapses every expanded group, checking each index up to the adapter's group count.
     */
    void collapseAllGroups() {
        for (int i = 0; i < mContactTreeAdapter.getGroupCount(); i++) {
            if (mContactListView.isGroupExpanded(i)) {
                mContactListView.collapseGroup(i);
            }
        }
    }

    /**
     * Records the index, scrolls so the tab's centre lines up with the screen centre, then marks
     * only that tab selected. Example: a tab at left 400 with width 200 on a 1080px screen gives
     * 400 + 100 - 540 = -40.
     */
    void selectTab(int tab_position) {
        columnSelectIndex = tab_position;
        for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
            // The same tab is measured in every pass, so the scroll is issued once per child. With
            // no children, or an index out of range, nothing scrolls.
            View checkView = mRadioGroup_content.getChildAt(tab_position);
            if (checkView == null) {
                continue;
            }
            int measuredWidth = checkView.getMeasuredWidth();
            int l = checkView.getLeft() + measuredWidth / 2 - mScreenWidth / 2;
            mColumnHorizontalScrollView.smoothScrollTo(l, 0);
        }

        // Clears selection on every tab except tab_position, so an index of -1 leaves all tabs
        // unselected.
        for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
            View checkView = mRadioGroup_content.getChildAt(j);
            if (checkView != null) {
                checkView.setSelected(j == tab_position);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    void showLoadingCirle() {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    void hideLoadingCirle() {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Flattens the ids of every type into one list, type by type. An id listed under two types
     * appears twice.
     */
    List<Long> changeSelectedIdToSelectedIds(SparseArray<List<Long>> selectedIds) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++) {
            ids.addAll(selectedIds.valueAt(i));
        }
        return ids;
    }

    /**
     * change selected target ids to selected target ids list with names
     *
     * @param ids target
     * @return list of SelectableContact
     */
    private List<SelectableContact> changeSelectedIdMapToSelectedIdList(SparseArray<List<Long>> ids) {
        // Builds one SelectableContact per id, keeping the type order of the array. The title
        // comes from a lookup chosen by type, and other types keep an empty title.
        List<SelectableContact> sortList = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            for (long id : ids.valueAt(i)) {
                String title = "";
                switch (ids.keyAt(i)) {
                    // Types: 1 is a contact's title, 2 a normalized group head, 6 a topic title
                    // (fetched when absent), 7 a public account's status text. addSelectedFriend
                    // loads this title as the avatar source.
                    case 1:
                        title = ContactManager.getInstance().getContact(id).getTitle();
                        break;
                    case 2:
                        title = Group.normalizeHeadName(GroupLogic.getInstance().getGroup(id).head);
                        break;
                    case 6:
                        title = TopicLogic.getInstance().getTopicOrFetch(id).getTitle();
                        break;
                    case 7:
                        title = PublicAccountDBUtil.getInstance().findById(id).getStatusText();
                        break;
                    default:
                        break;
                }
                sortList.add(new SelectableContact(id, ids.keyAt(i), title));
            }
        }
        return sortList;
    }

    /**
     * Adds an avatar for every contact. Then, for each avatar, it finds the contact with the same
     * id, marks it selected and stores that contact's index as the avatar's position.
     */
    private void mergeSelectedContacts(List<SelectableContact> contacts) {
        for (int i = 0; i < contacts.size(); i++) {
            addSelectedFriend(contacts.get(i));
        }
        //已选名单(这些人已经选过，需要打钩)
        int childSize = contacts_select_header_container.getChildCount();
        for (int i = 0; i < childSize; i++) {
            ContactsSelectHeaderWapper container = (ContactsSelectHeaderWapper) contacts_select_header_container.getChildAt(i);
            int size = contacts.size();
            // The search begins at j = 1, so the contact at index 0 is never matched here.
            for (int j = 1; j < size; j++) {
                if (contacts.get(j).getId().equals(container.getShareContactsSelectSort().getId())) {
                    contacts.get(j).setSelected(true);
                    container.setPosition(j);
                    break;
                }
            }
        }
    }

    /**
     * add selected friend to container
     *
     * @param contact selected contact
     */
    private void addSelectedFriend(SelectableContact contact) {
        // Creates an avatar sized to the chat head dimension, with a left margin, for one
        // preselected contact. It loads the image according to the type, attaches the contact and
        // adds the avatar to the strip.
        ContactsSelectHeaderWapper wapper = new ContactsSelectHeaderWapper(this, contacts_select_header_container,
                true);
        int w = getResources().getDimensionPixelSize(R.dimen.chat_head);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, w);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        wapper.setLayoutParams(layoutParams);
        // The contact's title serves as the image source for types 2, 6 and the default branch.
        int type = contact.getType();
        long id = contact.getId();
        String portraitUri = contact.getTitle();

        // Type 7 loads the public account's status text as its icon, or an empty string when the
        // account is not in the database. Type 2 uses the group's display name with the group icon
        // as fallback. Type 6 falls back to the topic icon. Other types use the default online
        // icon.
        if (type == 7) {
            PublicAccount account = PublicAccountDBUtil.getInstance().findById(id);
            if (account != null) {
                ImageLoaderManager.getInstance().
                        displayHeadiconPublic(account.getStatusText(), wapper);
            } else {
                ImageLoaderManager.getInstance().
                        displayHeadiconPublic("", wapper);
            }
        } else if (type == 2) {
            Group group = GroupLogic.getInstance().getGroupFromDb(id);
            ImageLoader2.getInstance().loadImageWithUrl(portraitUri,
                    group.getDisplayName(), R.drawable.default_headicon_group, wapper, id, true,
                    TAG);
        } else if (type == 6) {
            ImageLoader2.getInstance().loadImageWithFallback(portraitUri,
                    R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic, wapper,
                    id, false, TAG);
        } else {
            ImageLoader2.getInstance().loadImage(portraitUri,
                    R.drawable.default_headicon_online, wapper, id, true,
                    TAG);
        }
        wapper.setContainer(contacts_select_header_container);
        wapper.setShareContactsSelectSort(contact);
        contacts_select_header_container.addView(wapper);
        contact.setSelected(true);
    }

    /**
     * Adds an avatar for a staff row and marks the row selected. A null friend does nothing.
     */
    void addContactTreeSelectFriend(FriendSelect select, int groupPosition) {
        Friend friend = select.getFriends();
        if (friend != null) {
            ContactsSelectHeaderWapper wapper = new ContactsSelectHeaderWapper(this, contacts_select_header_container,
                    true);
            int w = getResources().getDimensionPixelSize(R.dimen.chat_head);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, w);
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
            wapper.setLayoutParams(layoutParams);
            // -1 also marks the avatar with group id -1. In every case the value is stored as the
            // avatar's position and used as the check-box row to refresh.
            if (groupPosition == -1) {
                wapper.setGroupId(-1L);
            }
            wapper.setPosition(groupPosition);
            wapper.setContainer(contacts_select_header_container);
            wapper.setShareFriends(friend);
            ImageLoader2.getInstance().loadImage(friend.getTitle(),
                    R.drawable.default_headicon_online, wapper, friend.getImid(), false,
                    TAG);
            contacts_select_header_container.addView(wapper);
            select.setSelected(true);

            if (mContactTreeAdapter != null) {
                mContactTreeAdapter.refreshCheckBox(groupPosition);
            }
        }

    }

    /**
     * Linear search of the strip by contact id. Returns null when no avatar matches. Every child
     * must be a ContactsSelectHeaderWapper, or the cast throws.
     */
    View getHeaderWapperByFriendId(long imid) {
        View resultView = null;
        int childSize = contacts_select_header_container.getChildCount();
        for (int i = 0; i < childSize; i++) {
            View view = contacts_select_header_container.getChildAt(i);
            ContactsSelectHeaderWapper container = (ContactsSelectHeaderWapper) view;
            if (container.getShareContactsSelectSort().getId() == imid) {
                resultView = view;
                break;
            }
        }
        return resultView;
    }

    @Override
    public void onChildAdded() {
        // Scrolls the avatar strip to its far end, where the newest avatar is.
        contacts_select_scroll.scrollSmoothlyTo(contacts_select_header_container.getWidth(), 0);
    }

    /**
     * Puts the avatar count into the confirm label, for example 3 avatars give the string
     * formatted with 3. The button is enabled only when the count is above 0.
     */
    @Override
    public void onChildNumChanged() {
        int size = contacts_select_header_container.getChildCount();
        btn_contacts_select.setText(String.format(getResources().getString(
                R.string.contacts_select_complete), size));

        if (size > 0) {
            btn_contacts_select.setEnabled(true);
        } else {
            btn_contacts_select.setEnabled(false);
        }
    }

    @Override
    public void onChildRemoved(View view) {
        // Drops the contact's id from mAllFriendSelectList and from selectedIds under its type. It
        // then unchecks the matching row, searching only child list 0, the head staff group.
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper layout = (ContactsSelectHeaderWapper) view;
            long friendId = layout.getShareContactsSelectSort().getId();
            if (friendId > -1 && mAllFriendSelectList.contains(friendId)) {
                // The -1 check protects the index-based remove below.
                int pos = mAllFriendSelectList.indexOf(friendId);
                if (pos > -1) {
                    removeSelect(friendId, layout.getShareContactsSelectSort().getType());
                    // pos is an int, so this is remove(int), which removes by index.
                    mAllFriendSelectList.remove(pos);
                    mContactTreeAdapter.setAllFriendSelectList(mAllFriendSelectList);
                }
            }
            // Only the first selected row with that imid is cleared, and its check box is
            // refreshed by its index.
            if (mChildDepartmentEntities.size() > 0 && mChildDepartmentEntities.get(0) != null) {
                int len = mChildDepartmentEntities.get(0).size();
                for (int i = 0; i < len; i++) {
                    FriendSelect select = mChildDepartmentEntities.get(0).get(i);
                    if (select != null && select.isSelected()
                            && friendId == select.getFriends().getImid()) {
                        mChildDepartmentEntities.get(0).get(i).setSelected(false);
                        mContactTreeAdapter.refreshCheckBox(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onChildAdded(View view) {
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper layout = (ContactsSelectHeaderWapper) view;
            long friendId = layout.getShareContactsSelectSort().getId();
            // Records each id only once and adds it to selectedIds under its type. A negative id
            // is skipped.
            if (friendId > -1 && !mAllFriendSelectList.contains(friendId)) {
                mAllFriendSelectList.add(friendId);
                select(friendId, layout.getShareContactsSelectSort().getType());
                mContactTreeAdapter.setAllFriendSelectList(mAllFriendSelectList);
            }
            if (mChildDepartmentEntities.size() > 0 && mChildDepartmentEntities.get(0) != null) {
                int len = mChildDepartmentEntities.get(0).size();
                for (int i = 0; i < len; i++) {
                    FriendSelect select = mChildDepartmentEntities.get(0).get(i);
                    // Only rows already flagged selected match, so this step only refreshes that
                    // row's check box.
                    if (select != null && select.isSelected()
                            && friendId == select.getFriends().getImid()) {
                        mChildDepartmentEntities.get(0).get(i).setSelected(true);
                        mContactTreeAdapter.refreshCheckBox(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Forwards messages to the activity while it is still reachable. Once the activity has been
     * collected, messages are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<ShareMultiContactTreeActivity> activityRef;

        ActivityHandler(ShareMultiContactTreeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // get returns null after the activity has been garbage-collected, and then the message
            // is ignored.
            final ShareMultiContactTreeActivity activity = activityRef.get();
            if (activity != null) {
                super.handleMessage(msg);
                activity.handleMessage(msg);
            }
        }
    }
}
