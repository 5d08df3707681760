/*
 * Shows a company's department tree as a drill-down list. A breadcrumb tab strip of the current
 * department's ancestors sits above an expandable list whose groups are the sub-departments, plus,
 * at index 0, a pseudo-group of the department's direct staff. Departments and staff are first
 * read from the local database on ThreadPoolManager tasks, server refreshes are requested through
 * EmployeeLogic, and the Otto events that answer them re-read the database and rebuild the view.
 * Background tasks prepare data in fields such as groupDepartmentEntities and the employee counts,
 * then post list and adapter changes through runOnMainThread. Tapping a department drills in,
 * tapping a tab or the up-one-level text moves back along the breadcrumb, and tapping a person
 * opens a chat, opens the own profile, or completes a single-person forward selection.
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
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.baidu.hi.eapp.db.DepartmentDBUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.event.GetTreeDeptEmployeeEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEvent;
import com.baidu.hi.eapp.logic.CorpAuthDataLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.FriendSelect;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.ColumnHorizontalScrollView;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The lists handed to the adapter, mGroupDepartmentEntities and mChildDepartmentEntities, are
 * changed only inside runOnMainThread tasks or click handlers. Department data, flags and the
 * staging list are also written on pool threads.
 */
public class ContactTreeActivity extends BaseActivity {

    private static final String TAG = "ContactTreeActivity";
    // 当前科室编号
    public final static String CURRENT_DEPT_ID = "dept_id";
    // 当前科室名
    public final static String CURRENT_DEPT_NAME = "dept_name";
    // 当前操作是否为员工选择
    public final static String EMPLOYEE_FORWARD = "employee_forward";

    //每次取500条
    private static final int PAGE_SIZE = 500;
    
    // 返回上一级
    private TextView contactTreeLastStage;
    // 返回
    private ImageButton contactTreeBackBtn;
    // 标题
    TextView contactTreeTitle;
    // 关闭按钮
    private TextView contactTreeClose;
    // 标签父容器
    private RelativeLayout rl_column;
    // 标签滚动容器 
    ColumnHorizontalScrollView mColumnHorizontalScrollView;
    // 标签列表容器
    LinearLayout mRadioGroup_content;

    // List View
    PinnedExpandableListView mContactListView;
    /**
     * Bound to mContactListView in initView. Data changes pass the shared lists and the count map
     * to it through setDepartments, setFriendGroups and setDepartmentCounts, followed by
     * notifyDataSetChanged.
     */
    ContactTreeAdapter mContactTreeAdapter;

    /**
     * Department whose contents are currently listed. In a redirect it starts as a bare entity
     * holding only the id and name from the intent, and dealWithFromDeptRedirect swaps it for the
     * matching database entity so its path is available.
     */
    DepartmentEntity mDepartmentEntity;
    // 暂无数据
    EmptyView mNoDataView;
    // 加载中
    ProgressBar loadingView;
    // 标签左阴影
    private ImageView shade_left;
    // 标签右阴影
    private ImageView shade_right;

    /**
     * Set only when getSecondActivity returns an activity, which is cast to SelectActivity; select
     * needs it to finish a forward selection.
     */
    private SelectActivity selectActivity;
    /**
     * Read from the "parameters" extra; select reads its limit, so forwarding needs this extra.
     */
    private SelectParameters mSelectParameters;
    // 屏幕宽度
    private int mScreenWidth = 0;
    /**
     * Index of the highlighted breadcrumb tab; selectTab updates it and initTabColumn marks that
     * tab selected when it rebuilds the strip.
     */
    private int columnSelectIndex = 0;    

    /**
     * Full department list, replaced by a fresh findList result at startup and after each server
     * tree event. Child lookups by pid, breadcrumb names and descendant counts all scan this list.
     */
    List<DepartmentEntity> mAllDepartmentEntities = new ArrayList<DepartmentEntity>();

    /**
     * Id-to-name lookup rebuilt from mAllDepartmentEntities on each fillGroupChildDeptData call.
     * fillTabColumnData reads it to label breadcrumb ids, and gets null for an id that is not in
     * the list.
     */
    private final LongSparseArray<String> mAllDeptIdNameMap = new LongSparseArray<String>();

	/**
	 * Department with id 1, found by getRootDepartmentEntity; when no such entry exists it is null
	 * and no default tree is laid out.
	 */
	DepartmentEntity rootDepartmentEntity;

    /**
     * Groups shown by the list: sub-departments of mDepartmentEntity, optionally preceded at index
     * 0 by a direct-staff group of view type 0 or 2. View type 1 marks a group that drills down
     * when clicked.
     */
    final List<DepartmentEntity> mGroupDepartmentEntities = new ArrayList<DepartmentEntity>();
    /**
     * Child rows per group. Only the direct-staff group at index 0 is given an entry, so
     * fillGroupChildDeptData leaves this list empty until staff arrive.
     */
    final List<List<FriendSelect>> mChildDepartmentEntities = new ArrayList<List<FriendSelect>>();

    /**
     * Breadcrumb department ids parsed from the current department's path, root first; index i
     * matches userChannelList entry i and tab view i.
     */
    final List<Long> mDeptIdNameList = new ArrayList<Long>();
    /**
     * Breadcrumb names in the same order as mDeptIdNameList; they are used for tab labels and for
     * the title when a tab is chosen.
     */
    final ArrayList<String> userChannelList = new ArrayList<String>();

    // 是否是指定科室跳转进入
    boolean isFromDeptFlag = false;
    // 是否是员工转发
    boolean isEmployeeForward = false;
    /**
     * Forwards messages to the activity through a weak reference, so a message still queued after
     * the activity is gone does not keep it in memory and is dropped.
     */
    private static class ContactTreeHandler extends Handler {

        private final WeakReference<ContactTreeActivity> activityRef;

        ContactTreeHandler(final ContactTreeActivity activity) {
            activityRef = new WeakReference<ContactTreeActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Null once the activity has been collected; the message is then ignored.
            ContactTreeActivity ca = activityRef.get();
            if (ca != null) {
                super.handleMessage(msg);
                ca.handleMessage(msg);
            }
        }

    }
    private final Handler handler = new ContactTreeHandler(this);

    /**
     * Only one what-code is handled, and it redraws the list from the adapter's current data
     * without changing any list.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
        case 10496:
            if (mContactTreeAdapter != null) {
                mContactTreeAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.contact_tree;
    }

    @Override
    protected void initView(Context context) {
        contactTreeBackBtn = (ImageButton) findViewById(R.id.chat_title_back);
        contactTreeLastStage = (TextView) findViewById(R.id.back_to_last_stage);
        contactTreeTitle = (TextView) findViewById(R.id.contact_tree_title);
        contactTreeClose = (TextView) findViewById(R.id.contact_tree_close);

        rl_column = (RelativeLayout) findViewById(R.id.rl_column);
        mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(R.id.mColumnHorizontalScrollView);
        mRadioGroup_content = (LinearLayout) findViewById(R.id.mRadioGroup_content);

        shade_left = (ImageView)findViewById(R.id.shade_left);
        shade_right = (ImageView)findViewById(R.id.shade_right);

        LayoutInflater inflater = getLayoutInflater();

        mContactListView = (PinnedExpandableListView) findViewById(R.id.contact_tree_listview);
        // The pinned header is inflated with the list as parent but not attached, so it gets
        // layout params suited to the list.
        mContactListView.setPinnerHeaderView(inflater.inflate(R.layout.direct_staff_item, mContactListView, false));
        mContactTreeAdapter = new ContactTreeAdapter(this, mContactListView);
        // 设置ListView adapter
        mContactListView.setAdapter(mContactTreeAdapter);

        mNoDataView = (EmptyView) findViewById(R.id.no_contact_tree_data);
        loadingView = (ProgressBar) findViewById(R.id.loading);
    }

    @Override
    protected void initParam(Context context) {
        // Both mSelectParameters and selectActivity stay null when their sources are absent.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            if (args.getParcelable("parameters") != null) {
                mSelectParameters = (SelectParameters) args.getParcelable("parameters");
            }
        }
        BaseBridgeActivity activity = getSecondActivity();
        if (activity != null) {
            selectActivity = (SelectActivity) activity;
        }
    }

    /**
     * Detects a redirect into a specific department. The id defaults to 0 when missing and 0
     * passes the > -1 test, so a redirect needs only a non-empty name. The forward flag is read
     * either way.
     */
    private void getFromParameter() {
        if (getIntent() != null) {
            long deptEntityId = getIntent().getLongExtra(ContactTreeActivity.CURRENT_DEPT_ID, 0);
            String deptEntityName = getIntent().getStringExtra(ContactTreeActivity.CURRENT_DEPT_NAME);
            if (deptEntityId > -1 && !TextUtils.isEmpty(deptEntityName)) {
                mDepartmentEntity = new DepartmentEntity();
                mDepartmentEntity.setDepartmentId(deptEntityId);
                mDepartmentEntity.setDepartmentName(deptEntityName);
                isFromDeptFlag = true;
            }
            isEmployeeForward = getIntent().getBooleanExtra(ContactTreeActivity.EMPLOYEE_FORWARD, false);
        }
    }

	/**
	 * Builds a count for every department: each key is a department id, and each value is the sum
	 * of countEmp over all its descendants, without the department's own countEmp. Example: root 1
	 * with children 2 (countEmp 3) and 3 (countEmp 4), and 5 (countEmp 2) under 2, yields 1→9,
	 * 2→2, 3→0 and 5→0.
	 */
	LongSparseArray<Integer> tranvelCalculateDeptEmployeeNum() {
		LongSparseArray<Integer> departmentCounts = new LongSparseArray<Integer>();
		for (int index = 0; index < mAllDepartmentEntities.size(); index++) {
			departmentCounts.put(mAllDepartmentEntities.get(index).getDepartmentId(), 
			        tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(index)));
		}
		return departmentCounts;
	}

	/**
	 * Scans the whole list for entries whose pid equals this department's id, adding each child's
	 * countEmp plus that child's own descendant total. Every call is a full scan. The pid links
	 * must form a tree, since a cycle would recurse until the stack overflows.
	 */
	private int tranvelCalculateDeptEmployeeNum(DepartmentEntity entity) {
	    int total = 0;
	    for (int index = 0, size = mAllDepartmentEntities.size(); index < size; index++) {
	    	if (entity.getDepartmentId() == mAllDepartmentEntities.get(index).getPid()) {
	    		total += mAllDepartmentEntities.get(index).getCountEmp();
	    		total += tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(index));
	    	}
	    }
	    return total;
	}

	/**
	 * Startup load on a pool thread. It shows the list, reads all departments from the database,
	 * lays out either the redirect target or the root, and posts the descendant counts to the
	 * adapter. It then shows the no-data text when offline with no usable tree; otherwise it asks
	 * the server for the tree, with a spinner only when nothing was found locally, and the reply
	 * arrives as GetTreeDeptEvent.
	 */
	private void getDepartmentsInfo() {		
		ThreadPoolManager.getInstance().submitTask(new Runnable() {			
			@Override
			public void run() {
				showListView();
				// Reassigns the shared list on the pool thread; click handlers on the main thread
				// read this same field.
				mAllDepartmentEntities = DepartmentDBUtil.getInstance().findList("_id");
				LogUtil.d(TAG, "CTreeDebug::local db dept size : " + mAllDepartmentEntities.size());
					
				if (mAllDepartmentEntities.size() > 0) {
					rootDepartmentEntity = getRootDepartmentEntity(mAllDepartmentEntities);
					if (isFromDeptFlag) {
						// A redirect is laid out even when no root entity exists.
						dealWithFromDeptRedirect();
					} else if (rootDepartmentEntity != null) {
						mDepartmentEntity = rootDepartmentEntity;
						// The return value tells whether the department has no sub-departments,
						// which decides how its direct-staff group is shown.
						isLeafNode = fillGroupChildDeptData(rootDepartmentEntity, false);
                        showTitleText(rootDepartmentEntity.getDepartmentName());
					}
					
					// Counts are computed here on the pool thread. Only copying them into
					// mDeptEmployeeNumberMap is posted, so the adapter's map changes on the main
					// thread.
					final LongSparseArray<Integer> employeeCounts = tranvelCalculateDeptEmployeeNum();
					HiApplication.getInstance().runOnMainThread(new Runnable() {						
						@Override
						public void run() {
							// Cleared and refilled in place because the adapter is given this same
							// map instance.
							mDeptEmployeeNumberMap.clear();
							for (int index = 0; index < employeeCounts.size(); index++) {
								mDeptEmployeeNumberMap.put(employeeCounts.keyAt(index), employeeCounts.valueAt(index));
							}
							mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
							mContactTreeAdapter.notifyDataSetChanged();
						LogUtil.d(TAG, "CTreeDebug::show size : " + mDeptEmployeeNumberMap.size());
						}
					});
				}

				// Offline with no departments or no root shows the no-data text and makes no
				// request. Example: online with an empty database shows the spinner and fetches,
				// while offline with a root present skips the spinner and still issues the fetch.
				if (!NetworkUtil.isConnected() && (mAllDepartmentEntities.size() == 0 || rootDepartmentEntity == null)) {
					showEmptyView(true);
				} else {
				    // 是否显示本地数据加载圈圈
				    boolean showLocalLoading = false;
				    if (mAllDepartmentEntities.size() == 0) {
				        showLocalLoading = true;
				    }
				    
				    // 是否显示获取服务端数据加载圈圈
                    if (showLocalLoading) {
                        showLoadingCirle();
                    }
				    
					EmployeeLogic.getInstance().fetchDeptTree(1, 1, PAGE_SIZE);
				}
			}
		});
	}

	/**
	 * Loads a department's direct staff from local storage on a pool thread. When any exist, it
	 * posts a direct-staff group at index 0 with id 0, a name from corp_directly_staff and
	 * countEmp equal to the staff count; view type 2 is used for a leaf department and 0
	 * otherwise. It then shows the no-data text when offline with nothing to show, or else
	 * requests the server staff list with the department's version, showing the spinner only when
	 * nothing local is shown yet.
	 */
	void getDeptEmployeeInfo(final DepartmentEntity department, final boolean isLeaf) {
		ThreadPoolManager.getInstance().submitTask(new Runnable() {
			@Override
			public void run() {
				showListView();
				List<Friend> deptStaff = EmployeeLogic.getInstance().getDeptContacts(
						department.getDepartmentId(), department.getCorpId());
				LogUtil.d(TAG, "CTreeDebug::local staff in dept size : " + deptStaff.size());
				// Null when the staff list is empty; it is only used inside the size check below.
				final List<FriendSelect> deptStaffSelect = convertFriendToFriendSelect(deptStaff);
				
				if (deptStaff.size() > 0) {
					final DepartmentEntity entity = new DepartmentEntity();
					if (isLeaf) {
					    entity.setViewType(2);
					} else {
					    entity.setViewType(0);
					}
					entity.setDepartmentName(ContactTreeActivity.this.getString(
					        R.string.corp_directly_staff));
					entity.setDepartmentId(0);
					entity.setCountEmp(deptStaff.size());
					HiApplication.getInstance().runOnMainThread(new Runnable() {						
						@Override
						public void run() {
							// An earlier direct-staff group (type 0 or 2) at index 0 is replaced rather
							// than stacked. Both parallel lists must lose and gain their first
							// entry together.
							if (mGroupDepartmentEntities.size() > 0 
						            && mGroupDepartmentEntities.get(0).getViewType() != 1) {
								mGroupDepartmentEntities.remove(0);			
								mChildDepartmentEntities.remove(0); 
							}
							mGroupDepartmentEntities.add(0, entity);
							mChildDepartmentEntities.add(0, deptStaffSelect);
							
							mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
							mContactTreeAdapter.setDepartments(mGroupDepartmentEntities);
							mContactTreeAdapter.setFriendGroups(mChildDepartmentEntities);
							mContactTreeAdapter.notifyDataSetChanged();
							LogUtil.d(TAG, "CTreeDebug::show local staff size : " + deptStaffSelect.size());
							// A leaf department shows its staff already expanded; a non-leaf staff
							// group stays collapsed until tapped.
							if (isLeaf && mChildDepartmentEntities.size()>0) {
							    mContactListView.expandGroup(0);
							}
						}
					});
					
				}
				
				// mGroupDepartmentEntities is read here on the pool thread, and its contents
				// depend on main-thread tasks posted earlier. Example: an offline leaf with no
				// local staff shows the no-data text, while an online one shows the spinner and
				// waits for GetTreeDeptEmployeeEvent.
				if (!NetworkUtil.isConnected() && 
	                    ((deptStaff.size() == 0 && isLeaf) 
	                            || (mGroupDepartmentEntities.size() == 0 && !isLeaf))) {
	                showEmptyView(true);
	            } else {
	                // 是否显示本地数据加载圈圈
	                boolean showLocalLoading = false;
	                if ((deptStaff.size() == 0 && isLeaf) 
	                        || (mGroupDepartmentEntities.size() == 0 && !isLeaf)) {
	                    showLocalLoading = true;
	                }
	                
	                // 是否显示获取服务端数据加载圈圈
	                if (showLocalLoading) {
	                    showLoadingCirle();
	                }
	                
	                // The reply arrives as GetTreeDeptEmployeeEvent, which is dropped if a
	                // different department is shown by then.
	                EmployeeLogic.getInstance().fetchDeptEmployees(1, 1, 
	                        PAGE_SIZE, department.getVersion(), department.getDepartmentId(), department.getCorpId());
	            }
			}
		});
	}

	/**
	 * Returns the first non-null entry with department id 1, or null. A root with an empty path is
	 * given "1." in place, which fillTabColumnData parses into a breadcrumb holding only the root.
	 */
	DepartmentEntity getRootDepartmentEntity(List<DepartmentEntity> departments) {
		int departmentSize = departments.size();
		if (departmentSize > 0) {
            for (int i = 0; i < departmentSize; i++) {
                DepartmentEntity rootDepartmentEntity = departments.get(i);
                if (rootDepartmentEntity != null 
                        && rootDepartmentEntity.getDepartmentId() == 1) {
                    // 前端默认trunk
                    if (TextUtils.isEmpty(rootDepartmentEntity.getPath())) {
                        rootDepartmentEntity.setPath("1.");
                    }
                    return rootDepartmentEntity;
                }
            }
        }
		
        return null;
    }

	/**
	 * Lays out one department. It rebuilds the id-name map, collects the department's direct
	 * children into the staging list groupDepartmentEntities, optionally rebuilds the breadcrumb,
	 * and returns at once whether there were no children. The posted part rebuilds the tabs unless
	 * skipTabInit is set, highlights the department's tab, replaces the shown groups with the
	 * staged children, clears all child rows, and then starts getDeptEmployeeInfo. It is called
	 * both from a pool thread at startup and from main-thread click handlers.
	 */
	boolean fillGroupChildDeptData(final DepartmentEntity department, final boolean skipTabInit) {		
		final long deptId = department.getDepartmentId();
		mAllDeptIdNameMap.clear();
		groupDepartmentEntities.clear();
		for (int index = 0, size = mAllDepartmentEntities.size(); index < size; index++) {
		    DepartmentEntity entity = mAllDepartmentEntities.get(index);
			
			// 获取所有科室ID和名字无序Map关系
			mAllDeptIdNameMap.put(entity.getDepartmentId(), entity.getDepartmentName());
			
			if (entity.getPid() == deptId) {
				groupDepartmentEntities.add(entity);		
				
	            // 填充TAB 第一节点为根节点
	            if (deptId == 0) {
	                fillTabColumnData(entity);
	            }
			}
		}
		
		// The breadcrumb lists are filled before the main-thread task below builds the tabs
		// from them.
		if (!skipTabInit) {
			// Must follow the loop, because fillTabColumnData names each id through
			// mAllDeptIdNameMap, which the loop has just rebuilt.
			fillTabColumnData(department);
		}
		final boolean noChildren = (groupDepartmentEntities.size() == 0);
		HiApplication.getInstance().runOnMainThread(new Runnable() {			
			@Override
			public void run() {
                if (!skipTabInit) {
                    initTabColumn();
                }
                
                // 调整TAB 当前选中项
                int currentSelectedIndex = mDeptIdNameList.indexOf(deptId);
                selectTab(currentSelectedIndex);
                
				mGroupDepartmentEntities.clear();
				mChildDepartmentEntities.clear();
				// Copies the staged list so the adapter's list changes only here, on the main
				// thread.
				mGroupDepartmentEntities.addAll(groupDepartmentEntities);				
				
				mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
				mContactTreeAdapter.setDepartments(mGroupDepartmentEntities);
				mContactTreeAdapter.setFriendGroups(mChildDepartmentEntities);
				mContactTreeAdapter.notifyDataSetChanged();
				
				// 获取部门直属员工
				getDeptEmployeeInfo(department, noChildren);				
			}
		});
		
        return noChildren;
	}
	
    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * 更新标题返回按钮样式.
     */
    void showBackBtnStatus() {
        // The root is recognised by matching both id and name, and there the screen-closing back
        // button shows. A redirected or non-root department shows the up-one-level text instead;
        // with no department or no root known, the back button shows.
        if (mDepartmentEntity != null 
                && rootDepartmentEntity != null
                && rootDepartmentEntity.getDepartmentId() == mDepartmentEntity.getDepartmentId()
                && rootDepartmentEntity.getDepartmentName().equals(mDepartmentEntity.getDepartmentName())) {
            contactTreeLastStage.setVisibility(View.GONE);
            contactTreeBackBtn.setVisibility(View.VISIBLE);
        } else {
            // 如果是跳转科室
            if (isFromDeptFlag) {
                contactTreeLastStage.setVisibility(View.VISIBLE);
                contactTreeBackBtn.setVisibility(View.GONE);
                
                // 正常跳转
            } else if (mDepartmentEntity != null
                    && rootDepartmentEntity != null
                    && rootDepartmentEntity.getDepartmentId() != mDepartmentEntity.getDepartmentId()) {
                contactTreeLastStage.setVisibility(View.VISIBLE);
                contactTreeBackBtn.setVisibility(View.GONE);
            } else {
                contactTreeLastStage.setVisibility(View.GONE);
                contactTreeBackBtn.setVisibility(View.VISIBLE);
            }            
        }
    }
    
    @Override
    protected void initListener(Context context) {
        // 点击返回
        contactTreeBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // 返回上一级
        contactTreeLastStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不是主界面跳转
                isFromDeptFlag = false;
                
                // If the current department is first on the breadcrumb or absent from it,
                // selectPosition stays 0 and the first breadcrumb department is loaded. Example:
                // breadcrumb [1, 5, 12] while showing 12 selects index 1, so department 5 is
                // loaded.
                int selectPosition = 0;
                // 获取TAB当前选择
                for (int index = 0, size = mDeptIdNameList.size(); index < size; index ++) {
                    // The Long element unboxes for == against the long id, so the values compare
                    // numerically.
                    if (mDepartmentEntity != null 
                            && mDeptIdNameList.get(index) == mDepartmentEntity.getDepartmentId() && index > 0) {
                        selectPosition = index - 1;
                        selectTab(selectPosition);
                        break;
                    }
                }
                if (selectPosition >= 0 && selectPosition < userChannelList.size()) {
                    contactTreeTitle.setText(userChannelList.get(selectPosition));
                }
                
                // Collapsed before the groups change, so expansion state at the old indices does
                // not carry over to the new groups.
                collapseAllGroups();
                
                // Looks up the full database entity for the chosen breadcrumb id; if none matches,
                // mDepartmentEntity keeps its old value and that department is reloaded.
                for (int index = 0, size = mAllDepartmentEntities.size(); index < size; index++) {
                    DepartmentEntity entity = mAllDepartmentEntities.get(index);
                    if (entity != null 
                            && selectPosition >= 0 && selectPosition < mDeptIdNameList.size()
                            && entity.getDepartmentId() == mDeptIdNameList.get(selectPosition)) {
                        mDepartmentEntity = mAllDepartmentEntities.get(index);
                        break;
                    }
                }                
                
                showBackBtnStatus();
                // 获取部门科室员工
                if (mDepartmentEntity != null) {
                    // skipTabInit true keeps the deeper tabs, so the user can jump forward again
                    // from the tab strip.
                    isLeafNode = fillGroupChildDeptData(mDepartmentEntity, true);
                }
            }
        });
        
        // 关闭
        contactTreeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Group点击监听 
        mContactListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // 不是主界面跳转(点击科室目录进入)
                isFromDeptFlag = false;

                final DepartmentEntity deptEntity = mGroupDepartmentEntities.get(groupPosition);
                // 点击科室目录下钻
                if (deptEntity.getViewType() == 1) {
                    mDepartmentEntity = deptEntity;
                    // Without loaded departments the click falls through to return false, and the
                    // list treats it as a normal group click.
                    if (mAllDepartmentEntities.size() > 0) {
                        collapseAllGroups();
                            // 填充ListView数据
                        contactTreeTitle.setText(deptEntity.getDepartmentName());
                        // skipTabInit false rebuilds the breadcrumb from the new department's
                        // path, making it the deepest tab.
                        isLeafNode = fillGroupChildDeptData(deptEntity, false);                                                
                        
                        showBackBtnStatus();
                        
                        // 阻断事件
                        return true;
                    }
                    
                    // 点击未展开的直属员工组
                } else if (deptEntity.getViewType() == 0 && !mContactListView.isGroupExpanded(groupPosition)) {                    
                    // 根据版本获取去服务端数据
                    EmployeeLogic.getInstance().fetchDeptEmployees(1, 1, PAGE_SIZE, 
                            mDepartmentEntity.getVersion(), 
                            mDepartmentEntity.getDepartmentId(), 
                            mDepartmentEntity.getCorpId());
                }
                
                // Returning false lets the list expand or collapse the group itself. For a
                // collapsed view type 0 staff group, a server refresh of the current department's
                // staff is requested first, using its version.
                return false; 
            }
        });
        
        // 点击选择人员,进入聊天状态
        mContactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {				
				boolean backHandler = false; 
				
				FriendSelect friendSelect = mChildDepartmentEntities.get(groupPosition).get(childPosition);
                Friend cfriend = friendSelect.getFriends();
                // A row without a Friend is left to the list's default handling.
                if (cfriend == null) {
                    backHandler = false;
                } else if (isEmployeeForward && cfriend.getImid() == AccountUtil.getInstance().getImid()) {
                    //员工转发时，不可选择自己
                    Toast.makeText(ContactTreeActivity.this, R.string.self_selected, Toast.LENGTH_LONG).show();
                    // Returning true consumes the tap, so forwarding to oneself does nothing
                    // beyond the toast.
                    backHandler = true;
                } else {
                    long imid = cfriend.getImid();
                    // Tapping oneself outside forwarding opens SelfData with info_type 0 instead
                    // of a chat.
                    if (imid == AccountUtil.getInstance().getImid()) {
                        Intent intent = new Intent(HiApplication.context, SelfData.class);
                        intent.putExtra("info_type", 0);
                        startActivity(intent);
                        backHandler = false; 
                    } else {
                        if (isEmployeeForward) {
                            // Logic device 1 is stored unchanged as the key in selectedIds.
                            select(imid, 1);
                        } else {                            
                            // 启动聊天
                            ActivityNavigator.startActivityWithLongExtra(ContactTreeActivity.this,
                                    Chat.class, "chatUserImid", imid);
                        }
                        // 不阻断事件
                        backHandler = false;
                    }
                }                
				return backHandler;
			}
		});
	}

    @Override
    public void onBackPressed() {
        // While the up-one-level text is visible, back moves one breadcrumb level up through its
        // click handler instead of closing the screen.
        if (contactTreeLastStage.isShown()){
            contactTreeLastStage.performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Selection result keyed by logic device, each key holding a list of imids; select rebuilds it
     * on every call.
     */
    private final SparseArray<List<Long>> selectedIds = new SparseArray<List<Long>>();
	/**
	 * 选中,并闭环.
	 *
	 * @param imid
	 *            用户id
	 * @param logic
	 *            用户逻辑设备
	 */
	void select(long imid, int logic) {
	    // Replaces any earlier selection with this single imid under the given logic key. Because
	    // the array is cleared first, the lookup below always returns null and a fresh list is
	    // made. mSelectParameters must be non-null here.
	    LogUtil.i(TAG, "select imid ->" + imid + " type ->" + logic);
	    selectedIds.clear();
	    List<Long> list = selectedIds.get(logic);
	    if (list == null) {
	        list = new ArrayList<Long>();
	    }
	    list.add(imid);
	    selectedIds.put(logic, list);
	    // With a limit other than 1, the id is only recorded. Otherwise, if there is no select
	    // callback, ShareLogic's vCard target is set on selectActivity before onSelectFinish
	    // receives this activity and the ids.
	    if (mSelectParameters.getLimit() == 1 && selectActivity != null) {
	        if (selectActivity.getSelectCallback() == null) {
	            ShareLogic.getInstance().selectVCardTarget(selectActivity);
	        }
	        selectActivity.onSelectFinish(new Activity[]{this}, selectedIds);
	    }
	}
	
	/**
	 * Replaces both breadcrumb lists from the department's dot-separated path. Example: path
	 * "1.5.12." splits into ["1", "5", "12"] because split drops trailing empty strings, giving
	 * ids [1, 5, 12] and their names from mAllDeptIdNameMap. A null department or an empty path
	 * leaves both lists empty, and a segment that is not a number makes Long.valueOf throw
	 * NumberFormatException.
	 */
	void fillTabColumnData(final DepartmentEntity department) {
		mDeptIdNameList.clear();
		userChannelList.clear();
		if (department != null && !TextUtils.isEmpty(department.getPath())) {
	         String [] tabColumnIds = department.getPath().split("\\.");
             Long dept;
	         for (int index = 0, size = tabColumnIds.length; index < size; index++) {
                 dept = Long.valueOf(tabColumnIds[index]);
	             mDeptIdNameList.add(dept);
	             userChannelList.add(mAllDeptIdNameMap.get(dept));
	         }
		}		
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before loading starts, so the server replies requested below are received.
        HiApplication.getInstance().registerBus(this);
        // Parameters are read before showBackBtnStatus and getDepartmentsInfo, which both depend
        // on the redirect flag and mDepartmentEntity.
        getFromParameter();
        showBackBtnStatus();
        getDepartmentsInfo();
    }

	/**
	 * Posted to the main thread so pool tasks can call it. It hides the list and shows the empty
	 * view with the no-data text, or with blank text when showText is false.
	 */
	void showEmptyView(final boolean showText) {
		HiApplication.getInstance().runOnMainThread(new Runnable() {			
			@Override
			public void run() {
				if (mNoDataView != null) {
					mNoDataView.setVisibility(View.VISIBLE);
					if (showText) {
						mNoDataView.setText(
						        ContactTreeActivity.this.getString(R.string.contact_tree_no_data));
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
	 * Reverse of showEmptyView, also posted to the main thread so pool tasks can call it.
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
	 * Handles the server tree reply. It is ignored while a department other than id 1 is shown, so
	 * a tree refresh does not move the user out of a drilled-down department. Code 0 shows the
	 * no-data text. Any other code re-reads the database, lays out the redirect target or the root
	 * again, and posts fresh descendant counts, or a blank empty view when the database is still
	 * empty.
	 */
	@Subscribe
	public void onProcessGetTreeDeptEvent(final GetTreeDeptEvent event) {
		LogUtil.d(TAG, "CTreeDebug::otto_event::request server dept callback. " + event.getCode());
		if (mDepartmentEntity != null && mDepartmentEntity.getDepartmentId() != 1) {
            return;
        }
		
		hideLoadingCirle();
		if (event.getCode() == 0) {
			showEmptyView(true);

		} else {				
			// Unlike getDepartmentsInfo, this does not assign the root to mDepartmentEntity; past
			// the check above it is already null or has id 1.
			mAllDepartmentEntities = DepartmentDBUtil.getInstance().findList("_id");
			LogUtil.d(TAG, "CTreeDebug::update server dept size: " + mAllDepartmentEntities.size());
			if (mAllDepartmentEntities.size() > 0) {
				rootDepartmentEntity = getRootDepartmentEntity(mAllDepartmentEntities);
				if (isFromDeptFlag) {
					dealWithFromDeptRedirect();					
				} else if (rootDepartmentEntity != null) {
					isLeafNode = fillGroupChildDeptData(rootDepartmentEntity, false);
					showTitleText(rootDepartmentEntity.getDepartmentName());
				}
			}
			
			final LongSparseArray<Integer> employeeCounts = tranvelCalculateDeptEmployeeNum();
			
			HiApplication.getInstance().runOnMainThread(new Runnable() {						
				@Override
				public void run() {
					if (mAllDepartmentEntities.size() == 0) {
						showEmptyView(false);
					} else {
						showListView();
						mDeptEmployeeNumberMap.clear();
						for (int index = 0; index < employeeCounts.size(); index++) {
							mDeptEmployeeNumberMap.put(employeeCounts.keyAt(index), employeeCounts.valueAt(index));
						}
						mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
						mContactTreeAdapter.notifyDataSetChanged();
					}
				    LogUtil.d(TAG, "CTreeDebug::update server show dept size: " + mDeptEmployeeNumberMap.size());
				}
			});
			
		}
	}

	/**
	 * Swaps the bare redirect entity for the database entry with the same id, lays it out with its
	 * breadcrumb, and titles the screen with the last breadcrumb name. If no entry matches, the
	 * bare entity has no path, so the breadcrumb stays empty and the title is left unchanged.
	 */
	void dealWithFromDeptRedirect() {
		for (int index = 0, deptSize = mAllDepartmentEntities.size(); index < deptSize; index++) {
			if (mDepartmentEntity.getDepartmentId() == mAllDepartmentEntities.get(index).getDepartmentId()) {
				mDepartmentEntity = mAllDepartmentEntities.get(index);
				break;
			}
		}
		isLeafNode = fillGroupChildDeptData(mDepartmentEntity, false);
		if (userChannelList.size() > 0) {
			showTitleText(userChannelList.get(userChannelList.size() - 1));
		}
	}

	/**
	 * Callable from pool threads, since the text is set in a main-thread task.
	 */
	void showTitleText(final String text) {
		HiApplication.getInstance().runOnMainThread(new Runnable() {			
			@Override
			public void run() {
			    if (contactTreeTitle != null) {
			        contactTreeTitle.setText(text);
			    }
			}
		});
	}

	/**
	 * Handles the server staff reply on a pool thread. Replies for a department other than the one
	 * shown are dropped, so a late reply cannot overwrite a newer view. Code 0 shows the no-data
	 * text. Otherwise staff are re-read and, when any exist, a direct-staff group replaces any
	 * earlier one at index 0, as in getDeptEmployeeInfo.
	 */
	@Subscribe
	public void onProcessGetTreeDeptEmployeeEvent(final GetTreeDeptEmployeeEvent employeeEvent) {
		ThreadPoolManager.getInstance().submitTask(new Runnable() {
			@Override
			public void run() {
				LogUtil.d(TAG, "CTreeDebug::otto_event::request server dept staff callback. " + employeeEvent.getCode());				
				if (mDepartmentEntity == null 
						|| mDepartmentEntity.getDepartmentId() != employeeEvent.getDeptId()) {
					return;
				}

				final long deptId = employeeEvent.getDeptId();
				// The account's corp id is used here, whereas getDeptEmployeeInfo reads staff with
				// the department's corp id.
				long corpId = AccountUtil.getInstance().getCorpId();

				hideLoadingCirle();
				if (employeeEvent.getCode() == 0) {
					showEmptyView(true);

				} else {
					showListView();
					final List<Friend> deptStaff = EmployeeLogic.getInstance().getDeptContacts(deptId, corpId);
					LogUtil.d(TAG, "CTreeDebug::update server dept staff size: " + deptStaff.size());
					if (deptStaff.size() > 0) {
						final DepartmentEntity entity = new DepartmentEntity();
						final List<FriendSelect> deptStaffSelect = convertFriendToFriendSelect(deptStaff);
						// 展开直属员工
						if (isLeafNode) {
							entity.setViewType(2);
						} else {
							entity.setViewType(0);
							entity.setLm(mDepartmentEntity.getLm());
							entity.setDepartmentId(mDepartmentEntity.getDepartmentId());
	                        entity.setCountEmp(deptStaffSelect.size());
						}
						entity.setDepartmentName(ContactTreeActivity.this.getString(R.string.corp_directly_staff));
						
						// When the server's real count differs from the cached descendant total
						// for this key, an auth check runs and the cached value is replaced on the
						// main thread. Example: cached 40 and realCountEmp 37 trigger
						// checkAuth(37, ...) and store 37, while a negative count skips both. The
						// Integer from the map unboxes for the != comparison.
						final int realCountEmp = employeeEvent.getRealCountEmp();
						//检查权限
						if (realCountEmp > -1 
	                            && mDeptEmployeeNumberMap.get(entity.getDepartmentId()) != null 
	                            && mDeptEmployeeNumberMap.get(entity.getDepartmentId()) != realCountEmp) {
	                        CorpAuthDataLogic.getInstance().checkAuth(realCountEmp, 
	                                entity.getDepartmentId(), entity.getCorpId());
	                    }
						
						HiApplication.getInstance().runOnMainThread(new Runnable() {							
							@Override
							public void run() {
	                            if (mGroupDepartmentEntities.size() > 0 
	                                    && mGroupDepartmentEntities.get(0).getViewType() != 1) {
	                                mGroupDepartmentEntities.remove(0);                  
	                                mChildDepartmentEntities.remove(0); 
	                            }
	                            mGroupDepartmentEntities.add(0, entity);
	                            mChildDepartmentEntities.add(0, deptStaffSelect);
	                            if (realCountEmp > -1 
	                                    && mDeptEmployeeNumberMap.get(entity.getDepartmentId()) != null 
	                                    && mDeptEmployeeNumberMap.get(entity.getDepartmentId()) != realCountEmp) {
	                                    mDeptEmployeeNumberMap.put(entity.getDepartmentId(), realCountEmp);
	                            }
	                            mContactTreeAdapter.setDepartmentCounts(mDeptEmployeeNumberMap);
	                            mContactTreeAdapter.setDepartments(mGroupDepartmentEntities);
	                            mContactTreeAdapter.setFriendGroups(mChildDepartmentEntities);
	                            mContactTreeAdapter.notifyDataSetChanged();
								LogUtil.d(TAG, "CTreeDebug::update server show dept staff size: " + deptStaffSelect.size());
	                            if (isLeafNode && mChildDepartmentEntities.size() > 0) {
	                                mContactListView.expandGroup(0);
	                            }
	                        }
	                    });
					} else if (groupDepartmentEntities.size() == 0 
	                        && !employeeEvent.isWaitingContactQuery()) {
					    showEmptyView(false);
	                }
				}
			}
		});
	}
	
	/**
	 * Wraps each Friend in a FriendSelect, keeping order. It returns null, not an empty list, for
	 * null or empty input.
	 */
	List<FriendSelect> convertFriendToFriendSelect(List<Friend> deptStaff) {
		List<FriendSelect> deptStaffSelect = null;
		if (deptStaff != null && deptStaff.size() > 0) {
			deptStaffSelect = new ArrayList<>();
			for (int index = 0; index < deptStaff.size(); index++) {
				deptStaffSelect.add(new FriendSelect(deptStaff.get(index)));
			}
		}		
		return deptStaffSelect;		
	}
	
    /** 初始化标签 */
    void initTabColumn() {
        // Rebuilds the breadcrumb strip from userChannelList: one centred TextView per entry, with
        // its id equal to its index, a 36-pixel arrow left of every label after the first, and the
        // tab at columnSelectIndex marked selected. Tapping a tab loads that breadcrumb department
        // the way the up-one-level text does, and the strip is kept.
        mRadioGroup_content.removeAllViews();
        int count = userChannelList.size();        
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;//获取分辨率宽度
        // mScreenWidth is also what selectTab uses to centre tabs; it stays 0 until this runs.
        mColumnHorizontalScrollView.configure(ContactTreeActivity.this, mScreenWidth, 
                mRadioGroup_content, shade_left, shade_right, null, rl_column);
        for (int i = 0; i < count; i++) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = 5;
            params.rightMargin = 5;
            TextView columnTextView = new TextView(this);
            columnTextView.setTextSize(16);
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            // 如果不是第一个，添加箭头
            if (i > 0) {
                Drawable right = getResources().getDrawable(R.drawable.right_arrow);
                right.setBounds(0, 0, 36, 36);
                columnTextView.setCompoundDrawables(right, null, null, null);
                columnTextView.setCompoundDrawablePadding(18);
            }
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setPadding(5, 5, 5, 5);
            columnTextView.setId(i);
            columnTextView.setText(userChannelList.get(i));
            columnTextView.setTextColor(getResources().getColorStateList(R.color.top_category_scroll_text_color_day));
            if (columnSelectIndex == i) {
                columnTextView.setSelected(true);
            }
            columnTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 不是主界面跳转(点击TAB)
                    isFromDeptFlag = false;

                    // The tapped view's position among the strip's children gives the breadcrumb
                    // index, and every other tab is deselected.
                    int selectPosition = 0;
                    for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
                        View localView = mRadioGroup_content.getChildAt(i);
                        if (localView != v) {
                            localView.setSelected(false);
                        } else {
                            localView.setSelected(true);
                            selectPosition = i;
                            selectTab(i);
                        }
                    }
                    contactTreeTitle.setText(userChannelList.get(selectPosition));

                    collapseAllGroups();
                        
                    for (int index = 0, size = mAllDepartmentEntities.size(); index < size; index++) {
                        DepartmentEntity entity = mAllDepartmentEntities.get(index);
                        if (entity != null 
                                && selectPosition < mDeptIdNameList.size()
                                && entity.getDepartmentId() == mDeptIdNameList.get(selectPosition)) {
                            mDepartmentEntity = mAllDepartmentEntities.get(index);
                            break;
                        }
                    }
                    showBackBtnStatus();
                    // 获取部门科室员工
                    if (mDepartmentEntity != null) {
                        // skipTabInit true keeps all tabs, so deeper levels stay reachable after
                        // jumping back.
                        isLeafNode = fillGroupChildDeptData(mDepartmentEntity, true);
                    }
                }
            });
            // The params passed here replace the layout params set earlier, so the 5-pixel side
            // margins apply.
            mRadioGroup_content.addView(columnTextView, i, params);
        }
        // After 50 ms the strip scrolls to its full content width, showing the deepest tab. The
        // delay lets the freshly added tabs be laid out before getWidth is read. The view's own
        // scrollToOffset is used above API level 8, and plain scrollTo otherwise.
        mColumnHorizontalScrollView.postDelayed(new Runnable() {
            @SuppressLint("ObsoleteSdkInt")
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT > 8) {
                    mColumnHorizontalScrollView.scrollToOffset(mRadioGroup_content.getWidth(), 0);
                } else {
                    mColumnHorizontalScrollView.scrollTo(mRadioGroup_content.getWidth(), 0);
                }

            }
        }, 50);
        
    }

    /**
     * 折叠所有科室、直接员工
     */
    void collapseAllGroups() {
        // Walks every group index the adapter reports and collapses each expanded one.
        for (int i = 0; i < mContactTreeAdapter.getGroupCount(); i++) {
            if (mContactListView.isGroupExpanded(i)) {
            	mContactListView.collapseGroup(i);
            }
        }
    }

    /**
     * Scrolls so the chosen tab is centred on screen and marks only that tab selected. Example: a
     * tab with left 300 and width 100 on a 720-pixel screen gives x = 300 + 50 - 360 = -10. An
     * index with no tab, such as -1, skips the scroll and leaves every tab unselected. The scroll
     * is repeated once per child with the same target.
     */
    void selectTab(int tab_postion) {
        columnSelectIndex = tab_postion;
        for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
            View checkView = mRadioGroup_content.getChildAt(tab_postion);
            if (checkView != null) {
                int width = checkView.getMeasuredWidth();
                int l = checkView.getLeft();
                int x = l + width / 2 - mScreenWidth / 2;
                mColumnHorizontalScrollView.smoothScrollTo(x, 0);
            }
        }
        //判断是否选中
        for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
            View checkView = mRadioGroup_content.getChildAt(j);
            if (checkView != null) {
                boolean ischeck = (j == tab_postion) ? true : false;
                checkView.setSelected(ischeck);
            }
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistered so Otto stops delivering tree and staff events to the finished activity.
		HiApplication.getInstance().unregisterBus(this);
	}

	/**
	 * Posted to the main thread so pool tasks and event handlers can show the spinner.
	 */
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

	/**
	 * Posted to the main thread; both server event handlers call it before showing their result.
	 */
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
	 * Staging list of the current department's direct children. fillGroupChildDeptData writes it
	 * on whichever thread calls it and copies it into mGroupDepartmentEntities on the main thread.
	 * The staff event reads its size to decide whether the view is empty.
	 */
	final List<DepartmentEntity> groupDepartmentEntities = new ArrayList<DepartmentEntity>();
	/**
	 * Set from each fillGroupChildDeptData return value. The staff event reads it to choose view
	 * type 2 and auto-expansion for a department without sub-departments.
	 */
	boolean isLeafNode = false; // 当前是否是叶子节点

	/**
	 * Keys are department ids and values are the descendant employee totals from
	 * tranvelCalculateDeptEmployeeNum. The adapter holds this same instance, so it is only
	 * modified inside main-thread tasks.
	 */
	final LongSparseArray<Integer> mDeptEmployeeNumberMap = new LongSparseArray<Integer>(); //科室部门对应人员数
}
