/*
 * Shows a group chat's name with its member count and a five-column grid of member entries.
 * initParam reads the group from the local database by the "im_id" extra, builds the title, and
 * asks TopicLogic to refresh the group and its members. The handler forwards two message codes
 * whose logs mention refreshed member ids and member infos. When a message carries this group's
 * id, it reloads the members in a MemberLoadTask and shows the result in the grid adapter. Before
 * that, placeholder cells can fill the grid, one per member count stored in notifyFlag.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ShareMultiTopicDetailAdapter;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 群详情
 *
 */
@SuppressLint("SetTextI18n")
public class ShareMultiTopicDetail extends DialogActivity {
    public static final String TAG = "ShareMultiTopicDetail";
    //群聊im_id
    public static final String IMID = "im_id";

    private LinearLayout back;
    private TextView dialogName;

    /**
     * Number of columns in the member grid.
     */
    private static final int CHILD_SIZE = 5;
    //数据
    long imid;
    Topic topic;
    ShareMultiTopicDetailAdapter shareMultiTopicDetailAdapter;
    /**
     * Returned from initHandler, so refresh messages for this screen arrive here.
     */
    private final Handler topicDataHandler = new TopicDataHandler(this);

    /**
     * Holds the activity only weakly, so a queued message does not keep a closed screen alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class TopicDataHandler extends Handler {
        private final WeakReference<ShareMultiTopicDetail> detailRef;

        TopicDataHandler(ShareMultiTopicDetail detail) {
            detailRef = new WeakReference<>(detail);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ShareMultiTopicDetail detail = detailRef.get();
            if (detail != null) {
                detail.handleMessage(msg);
            }
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.share_multi_dialog_topic_detail;
    }

    @Override
    protected void initView(Context context) {
        setSwipeBackEnable(false);
        back = (LinearLayout) findViewById(R.id.back);
        dialogName = (TextView) findViewById(R.id.share_dialog_name);
        RecyclerView listTopicDetailHeader = (RecyclerView) findViewById(R.id.list_topic_member_header);
        ArrayList<ContactsSelectSort> contactsSelectSorts = new ArrayList<>();

        // The adapter starts with an empty list and is created only once.
        if (shareMultiTopicDetailAdapter == null) {
            shareMultiTopicDetailAdapter = new ShareMultiTopicDetailAdapter(contactsSelectSorts);
        }

        listTopicDetailHeader.setLayoutManager(new GridLayoutManager(this, CHILD_SIZE));
        listTopicDetailHeader.setAdapter(shareMultiTopicDetailAdapter);
        initEmptyTopicMemberView();
    }

    private void initEmptyTopicMemberView() {
        // notifyFlag is used as the member count: with a loaded group and notifyFlag 3, three
        // blank entries fill the grid until real members arrive. A member load starts either way.
        if (topic != null && topic.notifyFlag != 0) {
            ArrayList<ContactsSelectSort> topicMembers = new ArrayList<>();
            int topicMemberNum = topic.notifyFlag;
            LogUtil.I(TAG, "Init topic data member num " + topicMemberNum);

            for (int num = 0; num < topicMemberNum; num ++) {
                ContactsSelectSort topicMember = new ContactsSelectSort();
                topicMembers.add(topicMember);
            }
            shareMultiTopicDetailAdapter.setItems(topicMembers);
        }
        updateTopicMember();
    }


    @Override
    protected void initParam(Context context) {
        imid = getIntent().getLongExtra(IMID, 0);
        topic = TopicLogic.getInstance().getTopicFromDb(imid);
        if (null != topic) {
            String temp = topic.getDisplayName();
            StringBuilder sb = new StringBuilder();
            // Names longer than 9 characters are cut to 9 plus the ellipsis string; a 12-character
            // name keeps its first 9, then the member-count text is appended.
            if (StringUtil.isNotBlank(temp) && temp.length() > 9) {
                sb.append(temp, 0, 9);
                sb.append(context.getResources().getString(R.string.topic_sys_message_ellipsis));
            } else {
                sb.append(temp);
            }
            temp = sb.append(context.getResources().getString(R.string.topic_member_num, topic.notifyFlag)).toString();
            dialogName.setText(temp);
            // 群已存在，刷新群信息
            LogUtil.I(TAG, "[Local Topic][Validated][Refresh Topic Info]");
            // Asks for a group refresh using the stored timestamp.
            TopicLogic.getInstance().requestTopicNoForce(imid, topic.timestamp, 0L);
            // unreadFlag 1 deletes the local group and unreadFlag 0 reloads its members with the
            // stored topic type; any other value does neither.
            if (topic.unreadFlag == 1) {
                LogUtil.I(TAG, "[Local Topic][Validated][Refresh Member Infos]");
                TopicLogic.getInstance().deleteTopicLocally(imid);
            } else if (topic.unreadFlag == 0) {
                TopicLogic.getInstance().reloadTopicMembers(imid, topic.topicType);
                LogUtil.I(TAG, "[Local Topic][Validated][Refresh Member Ids][Refresh Member Infos]");
            }
        } else {
            // 群不存在，刷新群信息
            LogUtil.I(TAG, "[Remote Topic][Get Topic Info]");
            // With no local group, both the group info and its members are requested, using type
            // 0.
            TopicLogic.getInstance().requestTopic(imid, 0, 0L);
            LogUtil.I(TAG, "[Remote Topic][Get Member Ids][Get Member Infos]");
            TopicLogic.getInstance().reloadTopicMembers(imid, 0);
        }
    }

    void handleMessage(Message msg) {
        switch (msg.what) {
            case 12369:
                // Only messages whose obj is this group's id count; obj is unboxed as a long, so
                // it must be a Long.
                if (msg.obj != null && (long) msg.obj == imid) {
                    updateTopicMember();
                    LogUtil.I(TAG, "[Member Ids Refreshed]");
                }
                break;
            case 12375:
                if (msg.obj != null && (long) msg.obj == imid) {
                    updateTopicMember();
                    LogUtil.I(TAG, "[Member Infos Refreshed]");
                }
                break;
        }
    }

    /**
     * 更新群聊成员列表
     */
    private synchronized void updateTopicMember() {
        // Each call starts a new MemberLoadTask; the synchronized keyword only guards starting the
        // task, not the load itself.
        new MemberLoadTask().execute();
    }

    @Override
    protected Handler initHandler() {
        return topicDataHandler;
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
        // Back closes the screen directly without calling the base implementation.
        finish();
    }

    @SuppressLint("StaticFieldLeak")
    class MemberLoadTask extends AsyncTask<Void, Void, ArrayList<ContactsSelectSort>> {

        protected ArrayList<ContactsSelectSort> loadMembers(Void... voids) {
            // Runs off the main thread; besides returning the members, it overwrites the cached
            // topic's notifyFlag with the loaded count.
            ArrayList<ContactsSelectSort> members = ContactsSelectLogic.getInstance().getTopicMemberSorts(imid);
            if (topic != null) {
                topic.notifyFlag = members.size();
            }
            return members;
        }

        @Override
        protected ArrayList<ContactsSelectSort> doInBackground(Void... voids) {
            return loadMembers(voids);
        }


        @Override
        protected void onPostExecute(ArrayList<ContactsSelectSort> members) {
            // Loaded members are shown only when at least one member came
            // back. Otherwise the grid keeps its current items.
            if (members != null && !members.isEmpty()) {
                shareMultiTopicDetailAdapter.setItems(members);
            }
        }
    }
}
