/*
 * Shows the user's group list and routes the title-bar menu to group search or group creation.
 * initGroupView starts an asynchronous provider query for rows with validated equal to 0, and
 * GroupQueryHandler hands the resulting cursor to updateGroupList. updateGroupList fills or
 * refreshes the list and, on its first call only, sets up the click, long-press and scroll
 * listeners. Messages from the activity's handler either re-run that query or record how many more
 * groups may be created, and groupMenuClick reads that count. The adapter cursor and the
 * long-press cursor are both closed in onDestroy.
 */
package com.baidu.hi.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupAdapter;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.QueryHandler;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.provider.ContactAndTroopProvider;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;

/**
 * 群列表页面
 *
 */
public class GroupActivity extends BaseActivity {
    private static final String TAG = "GroupActivity";

    /**
     * Token passed to startQuery and matched in onQueryComplete, so only results from this query
     * update the list.
     */
    private static final int GROUP_Q = 0x03EA;

    private NaviBar naviBar;         //标题头

    /**
     * Holds the adapter's cursor after a long press, so onDestroy can close it along with
     * groupCursor.
     */
    Cursor mGroupTempCursor = null;
    /**
     * Starts at -1 and is replaced only by a non-negative arg1 of message 66038. While it stays
     * -1, creating a group shows the service error dialog instead of opening the create screen.
     */
    int groupQueryNum = -1;

    /**
     * Called on the main thread through GroupMessageHandler. Each listed refresh code re-runs the
     * group query, so the list follows outside changes without another screen-level step.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
            case 17:
            case 4105:
            case 4113:
            case 36885:
            case 36889:
            case 65536:
                initGroupView();
                break;

            // A negative arg1 is ignored, so an earlier valid count or the initial -1 is kept.
            case 66038:
                if (msg.arg1 >= 0) {
                    groupQueryNum = msg.arg1;
                }
                break;

            case 66047:
                CommonUtils.showToast(R.string.group_scheme_setting_success);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // naviBar is assigned only in initView, so the title and back button are set only if that
        // assignment has already happened when this runs.
        if (null != naviBar) {
            naviBar.setTitle(this.getResources().getString(R.string.tab_group_upside));
            //返回按钮
            naviBar.setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupActivity.this.finish();
                }
            });
        }

        // Starts the first load. The list is filled later, when onQueryComplete delivers the
        // cursor.
        initGroupView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        return groupHandler;
    }

    @Override
    protected void initListener(Context context) {
        // Each press refreshes the group list and asks for a new count of groups that can still be
        // created, then opens the menu. The count comes back as message 66038, so the value in
        // groupQueryNum can still be the previous one when the menu appears.
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupLogic.getInstance().reloadGroupList();
                // the groups left to create, for Create group (event 66038)
                GroupLogic.getInstance().countFiveSchemeGroups();
                // The order of the titles, icons and extra strings must match the positions in
                // groupMenuClick: position 0 is search and position 1 is create.
                PopupManager.getInstance().showPopupMenu(R.id.navibar_layout, v, GroupActivity.this, getResources().getStringArray(R.array.group_menu_items), new int[] { R.drawable.ic_group_menu_search,
                        R.drawable.ic_group_menu_create}, new String[] { null, null },
                        groupMenuClick);
            }
        });
    }

    //--------------------------

    final AdapterView.OnItemClickListener groupMenuClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
            case 0:
                Intent intent0 = new Intent(GroupActivity.this, AddGroupAdvanced.class); //加群-高级群-添加群
                GroupActivity.this.startActivity(intent0);
                break;
            case 1:
                //判断群的个数
                if (1 > groupQueryNum) {
                    int messageResId;
                    if (0 == groupQueryNum) {
                        messageResId = R.string.group_count_limit;
                    } else {
                        messageResId = R.string.service_exception;
                    }

                    String message = getString(messageResId);
                    // The dialog has only an acknowledge button, and both callbacks return true
                    // without doing anything else.
                    DialogLogic.getInstance().showTopDialog("", message, getString(R.string.button_iknow), new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    });

                    break;
                }

                Intent intent1 = new Intent(GroupActivity.this, GroupCreateActivity.class); //加群-高级群-创建群
                GroupActivity.this.startActivity(intent1);
                break;
            }
        }
    };

    //---------------------

    private ListView groupListView; //群列表 listview
    private View groupIsEmptyToastView; //群列表为空时对应的 引导view

    //个人群列表 数据来源
    private Cursor groupCursor;

    //个人列表适配器
    GroupAdapter groupAdapter;

    /**
     * 群列表初始化
     */
    private void initGroupView() {
        //查询
        if (null == queryHandler) {
            // Created once and reused, so later refresh messages send every query through the same
            // handler.
            queryHandler = new GroupQueryHandler(getContentResolver(), this);
        }

        // Selects provider rows whose validated column is 0, with no projection and no sort order.
        // Every refresh runs this same query again.
        queryHandler.startQuery(GROUP_Q,
                null, ContactAndTroopProvider.TROOP_URI, null, "validated=?",
                new String[] { Integer.toString(0) }, null);
    }

    /**
     * Stays null until the first initGroupView call.
     */
    private GroupQueryHandler queryHandler;

    /**
     * Static, and holds the activity only weakly, so a query still running after the activity is
     * gone does not keep it in memory. Only the query callback acts on its result; the insert,
     * update and delete callbacks only log.
     */
    protected static class GroupQueryHandler extends QueryHandler {
        private final WeakReference<GroupActivity> activityRef;

        GroupQueryHandler(ContentResolver cr, GroupActivity handlerActivity) {
            super(cr);
            activityRef = new WeakReference<GroupActivity>(handlerActivity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            LogUtil.I(TAG, "GroupQueryHandler::onQueryComplete");

            // The activity may have been garbage-collected before the query finished, and then the
            // cursor is dropped.
            GroupActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            switch (token) {
                case GROUP_Q:
                    activity.updateGroupList(cursor);
                    break;

                default:
                    break;
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            LogUtil.I(TAG, "GroupQueryHandler::onInsertComplete");
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            LogUtil.I(TAG, "GroupQueryHandler::onUpdateComplete");
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            LogUtil.I(TAG, "GroupQueryHandler::onDeleteComplete");
        }
    }

    /**
     * 更新群列表
     * @param groupCursor 群列表数据来源
     */
    void updateGroupList(Cursor groupCursor) {
        // The list and empty views are looked up on the first call and kept for later calls.
        if (null == groupListView) {
            groupListView = (ListView) findViewById(R.id.group_list);
        }

        if (null == groupIsEmptyToastView) {
            groupIsEmptyToastView = findViewById(R.id.no_group);
        }

        // The empty view is shown in place of the list whenever the adapter has no rows.
        groupListView.setEmptyView(groupIsEmptyToastView);

        this.groupCursor = groupCursor;
        // On later queries only the cursor is swapped, so the listeners below are attached once,
        // together with the adapter.
        if (null != groupAdapter) {
            groupAdapter.changeCursor(this.groupCursor);
        } else {
            groupAdapter = new GroupAdapter(this, this.groupCursor);
            groupListView.setAdapter(groupAdapter);
            groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long imid) {
                    ImageView imageView = (ImageView) arg1.findViewById(R.id.group_head_image);
                    if (null == imageView) {
                        return;
                    }

                    // The id argument from the list is replaced by the group id stored as a tag on
                    // the row's head image. Rows without that image view do nothing.
                    imid = (Long) imageView.getTag(R.id.tag_imageview_id);

                    ActivityNavigator.startActivityWithLongAndIntExtras(GroupActivity.this, Chat.class, //跳转到群聊天列表
                            "chatUserImid", imid, //设置 群imid
                            "chat_intent_type", 2); //通知聊天列表 打开的是 群列表

                    // Unread counts for this group are cleared when its chat is opened from here.
                    GroupAppLogic.getInstance().clearGroupContactUnread(imid);
                }
            });

            groupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Reads the row straight from the adapter's current cursor, moved to the
                    // pressed position, using the _id, group_name and scheme columns.
                    mGroupTempCursor = groupAdapter.getCursor();
                    mGroupTempCursor.moveToPosition(arg2);
                    final long groupImid = mGroupTempCursor.getLong(mGroupTempCursor.getColumnIndex("_id"));
                    String groupName = mGroupTempCursor.getString(mGroupTempCursor.getColumnIndex("group_name"));

                    // scheme 为 1 时提示屏蔽群消息，否则提示接收群消息
                    if (mGroupTempCursor.getInt(mGroupTempCursor.getColumnIndex("scheme")) == 1) {
                        String message = getString(R.string.block_group_msg);
                        // Both dialogs act only in their cancel callback. The scheme-1 dialog
                        // sends false for this group and the other dialog sends true.
                        DialogLogic.getInstance().showCallbackDialog(GroupActivity.this, groupName, message,
                                new DialogLogic.CancelCallback() {
                                    @Override
                                    public void onCancel() {
                                        SettingLogic.getInstance().sendPeerSubscribeTo(groupImid, false);
                                    }
                                });
                    } else {
                        String message = getString(R.string.accept_group_msg);
                        DialogLogic.getInstance().showCallbackDialog(GroupActivity.this, groupName, message,
                                new DialogLogic.CancelCallback() {
                                    @Override
                                    public void onCancel() {
                                        SettingLogic.getInstance().sendPeerSubscribeTo(groupImid, true);
                                    }
                                });
                    }
                    return true;
                }
            });

            groupListView.setOnScrollListener(new AbsListView.OnScrollListener(){
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Image loading pauses while the list is dragged or flung and resumes when the
                    // list stops.
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            ImageLoader2.getInstance().pause();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            ImageLoader2.getInstance().resume();
                            // Asks the adapter to rebind the visible rows after loading resumes,
                            // so rows that were drawn while loading was paused are bound again.
                            groupAdapter.notifyDataSetChanged();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            ImageLoader2.getInstance().pause();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Both cursors are closed before the base class is torn down. mGroupTempCursor may be null
        // if no row was ever long-pressed.
        BaseDao.closeCursor(groupCursor);
        BaseDao.closeCursor(mGroupTempCursor);
        super.onDestroy();
    }

    @Override
    protected void checkFling(int flingDistance) {
        // The activity closes only when the reported fling value is 4; every other value is
        // ignored.
        if (flingDistance == 4) {
            this.finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes through dispatchTouchProcess instead of the default dispatch.
        return dispatchTouchProcess(ev);
    }

    /**
     * Holds the activity weakly and drops any message that arrives after the activity has been
     * collected.
     */
    private static class GroupMessageHandler extends Handler {
        private final WeakReference<GroupActivity> activityRef;

        GroupMessageHandler(GroupActivity handlerActivity) {
            activityRef = new WeakReference<GroupActivity>(handlerActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            activity.handleMessage(msg);
        }
    }

    /**
     * Created when the activity object is constructed, so it already exists when initHandler
     * returns it.
     */
    private final Handler groupHandler = new GroupMessageHandler(this);
}
