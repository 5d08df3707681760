/*
 * Shows a group's members as a grid in a dialog-style screen. initView reads the group id into a
 * placeholder Group, initParam replaces it with the stored group and sets the title, and onCreate
 * asks GroupMemberLogic to fetch members, showing a progress dialog when that call returns true.
 * Member events arriving through GroupMembersHandler start a GroupMembersLoadTask, which reads and
 * sorts members from the database in the background, then gives them to the adapter and refreshes
 * the title. The title is built on a thread pool and posted back to the title view; group and
 * groupMembersList are shared by all these steps.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ShareMultiGroupDetailAdapter;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareMultiGroupMembers extends DialogActivity {

    private static final String TAG = "ShareMultiGroupMembers";

    /**
     * Number of grid columns.
     */
    private static final int CHILD_SIZE = 5;
    List<GroupMember> groupMembersList;
    /**
     * Placeholder whose gid is filled in initView; initParam looks the group up by that gid and
     * replaces this object, possibly with null.
     */
    Group group = new Group();
    ShareMultiGroupDetailAdapter membersAdapter;
    private LinearLayout back;
    TextView dialogName;
    private ProgressDialog dialog;
    Context context;
    private final GroupMembersHandler groupMemberHandler = new GroupMembersHandler(this);

    private static class GroupMembersHandler extends Handler {

        /**
         * Held weakly so that pending messages do not keep the activity alive; messages are
         * dropped once it is gone.
         */
        private final WeakReference<ShareMultiGroupMembers> membersRef;

        GroupMembersHandler(ShareMultiGroupMembers topicMembers) {
            membersRef = new WeakReference<>(topicMembers);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ShareMultiGroupMembers topicDetailInfo = membersRef.get();
            if (topicDetailInfo != null) {
                topicDetailInfo.handleMessage(msg);
            }
        }
    }


    void handleMessage(Message msg) {
        LogUtil.i(TAG, "msg.what:" + msg.what);

        // Three events reload the members, 4115 closes the dialog and shows a failure toast, and
        // 4121 reloads and also closes the dialog.
        switch (msg.what) {
            case 4113:
            case 4114:
            case 66045: {
                updateGroupMember();
                break;
            }
            case 4115: {
                LogUtil.i(TAG, "data::GROUP_MEMBER_FAILED");
                closeDialogAndAnimation();
                CommonUtils.showToast(R.string.group_member_get_failed);
                break;
            }
            case 4121: {
                updateGroupMember();
                closeDialogAndAnimation();
                break;
            }
            default:
                break;
        }
        // Runs for every message, including ones not handled above.
        initTitle();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // openDialog and initTitle use this field for resources and dialog creation.
        context = this;
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        if (null != group) {
            GroupMemberLogic.getInstance().ensureGroupOwner(group.gid);
            // The progress dialog is shown only when this fetch call returns true; otherwise any
            // dialog still showing is dismissed.
            if (GroupMemberLogic.getInstance().getGroupMember(group.gid, 0, group.memberTimestamp)) {
                openDialog();
            } else {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void initView(Context context) {
        back = (LinearLayout) findViewById(R.id.back);
        dialogName = (TextView) findViewById(R.id.share_dialog_name);
        group.gid = ActivityNavigator.getLongExtra(this, "group_id");
        RecyclerView groupMembers = (RecyclerView) findViewById(R.id.list_topic_member_header);
        // The adapter starts with an empty list and is reused if it already exists; real members
        // arrive later through setItems.
        List<GroupMember> members = new ArrayList<>();
        if (membersAdapter == null) {
            membersAdapter = new ShareMultiGroupDetailAdapter(members);
        }
        groupMembers.setLayoutManager(new GridLayoutManager(this, CHILD_SIZE));
        groupMembers.setAdapter(membersAdapter);
        groupMembers.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading pauses while the grid is dragged or settling, then resumes and the
                // grid is redrawn when scrolling stops.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        ImageLoader2.getInstance().resume();
                        membersAdapter.notifyDataSetChanged();
                        break;
                    }
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        ImageLoader2.getInstance().pause();
                        break;
                    }
                    case RecyclerView.SCROLL_STATE_SETTLING: {
                        ImageLoader2.getInstance().pause();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }


    /**
     * The name is cut to 9 characters plus an ellipsis string when longer, then the member-count
     * string is appended; for example, a 12-character name shows its first 9 characters, the
     * ellipsis and the count.
     */
    void initTitle() {
        if (null != group) {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    // The count is 0 until a load task has stored a member list.
                    int size = groupMembersList != null ? groupMembersList.size() : 0;
                    String groupName = group.groupName;
                    final StringBuilder builder = new StringBuilder();
                    if (StringUtil.isNotBlank(groupName) && groupName.length() > 9) {
                        builder.append(groupName.substring(0, 9)).append(context.getResources().getString(R.string.topic_sys_message_ellipsis));
                    } else if (null != groupName) {
                        builder.append(groupName);
                    }
                    final String name = builder.append(context.getResources().getString(R.string.topic_member_num, size)).toString();

                    // The text is built off the main thread, so setting it is posted back to the
                    // view.
                    dialogName.post(new Runnable() {
                        @Override
                        public void run() {
                            dialogName.setText(name);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void initParam(Context context) {
        if (null != group) {
            // A gid of 0 skips the lookup and keeps the placeholder.
            if (0 != group.gid) {
                LogUtil.i(TAG, "\u83b7\u53d6\u7fa4\u6210\u5458::" + group.gid);
                group = GroupLogic.getInstance().getGroup(group.gid);
            }

            // The lookup may return null, which leaves the title unset and makes later steps skip
            // their work.
            if (null != group) {
                LogUtil.i(TAG, "group::" + group.toString());
                if (!StringUtil.isNull(group.groupName)) {
                    initTitle();
                }
            }
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.share_multi_dialog_topic_detail;
    }

    @Override
    protected Handler initHandler() {
        return groupMemberHandler;
    }

    @Override
    protected void initListener(Context context) {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each call starts a new background task.
     */
    private synchronized void updateGroupMember() {
        new GroupMembersLoadTask().execute();
    }

    private void openDialog() {
        // Created on first use and reused, so repeated opens show the same dialog.
        if (null == dialog) {
            String loadmembers = getResources().getString(R.string.group_member_searching);
            dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            dialog.setMessage(loadmembers);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
        }
        dialog.show();
    }


    private void closeDialogAndAnimation() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @SuppressLint("StaticFieldLeak")
    class GroupMembersLoadTask extends AsyncTask<Void, Void, List<GroupMember>> {

        @Override
        protected List<GroupMember> doInBackground(Void... params) {
            return queryGroupMembers(params);
        }

        @Override
        protected void onPostExecute(List<GroupMember> groupMemberList) {
            updateMembersView(groupMemberList);
        }

        protected List<GroupMember> queryGroupMembers(Void... params) {
            ArrayList<Long> members = new ArrayList<>();
            if (null == group) {
                return new ArrayList<>();
            }
            // An empty id list is passed along with the group id.
            List<GroupMember> groupMembers = GroupMemberDBUtil.getInstance().getGroupMembers(group.gid, members);
            ShareMultiGroupDetailAdapter.sortMembers(groupMembers);
            return groupMembers;
        }

        protected void updateMembersView(List<GroupMember> groupMembers) {
            // An empty result changes nothing, so the previous list and title stay on screen.
            if (null != group && groupMembers.size() > 0) {
                membersAdapter.setItems(groupMembers);
                groupMembersList = groupMembers;
                initTitle();
            }
        }
    }
}
