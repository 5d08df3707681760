/*
 * Lets the user choose, group by group and topic by topic, which items stay followed for the user
 * ID passed in the intent. The activity switches between a group list fragment and a topic list
 * fragment. Each fragment sends a query for its ID list once it is attached, and a query-result
 * message (what 10499) carries IDs that handleMessage hands to the matching fragment. A fragment
 * loads the entities for those IDs on a worker thread, sorts followed items first and posts the
 * list to its adapter on the main thread. Tapping an item opens a one-option dialog that submits
 * or cancels an un-follow list change and records the ID in settingCaches. A later refresh message
 * for that ID re-sorts the list and shows the success toast once.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupTopicAdapter;
import com.baidu.hi.bean.command.QueryBothListCommand;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.BaseListFragment;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 群/话题关注设置页面.
 */
public class FollowSettingActivity extends BaseActivity {

    /**
     * Intent extra holding the user whose lists are shown; FollowUserListActivity puts the chosen
     * friend's imid under this key.
     */
    public static final String KEY_USER_ID = "KEY_USER_ID";

    /**
     * Static so the static nested fragments can read it when they send their query. It falls back
     * to 0 when the extra is missing, and each new instance overwrites it for every fragment.
     */
    static long currentUserId;

    // 已经设置过的Cache,用于保存那些设置已经提交但是对应的ID列表没有刷新的情况
    static final Set<Long> settingCaches = new HashSet<>();

    // 主线程Handler
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returned from initHandler; ActivityHandler holds only a weak reference, so a pending message
     * does not keep a finished activity alive.
     */
    private final android.os.Handler handler = new ActivityHandler(this);

    /**
     * The fragment now shown; it stays null until the first setFragment call, which then adds
     * instead of hiding.
     */
    private Fragment currentFragment;

    /**
     * Both fragments are created once in initParam and reused, so switching tabs keeps each list's
     * loaded data.
     */
    GroupFragment groupFragment;
    TopicFragment topicFragment;

    NaviBar naviBar;

    @Override
    protected int getLayoutId() {
        return R.layout.setting_group;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context context) {
        currentUserId = getIntent().getLongExtra(KEY_USER_ID, 0L);

        naviBar.setCenterMenuVisibility(View.VISIBLE);
        naviBar.setCenterLeftBtnText(HiApplication.context.getString(R.string.title_activity_group));
        naviBar.setCenterRightBtnText(HiApplication.context.getString(R.string.title_activity_topic));
        naviBar.setBackVisibility(View.VISIBLE);

        groupFragment = new GroupFragment();
        topicFragment = new TopicFragment();

        setFragment(groupFragment);
    }

    /**
     * Codes 10497 and 10498 refresh the group or topic list and may carry the ID just changed;
     * 10499 carries a query result whose arg1 selects the list.
     */
    void handleMessage(Message message) {
        switch (message.what) {
            // 群列表刷新
            case 10497:
                // A fragment not yet added has no adapter and sends its own query when it is
                // added, so only an added fragment is refreshed.
                if (groupFragment.isAdded()) {
                    groupFragment.refresh();
                }
                if (message.obj instanceof Long) {
                    // remove returns true only for an ID cached by a submitted change, so each
                    // submission shows the toast at most once. Refreshes for IDs changed elsewhere
                    // stay silent.
                    if (settingCaches.remove(message.obj)) {
                        CommonUtils.showToast(R.string.follow_setting_toast_success);
                    }
                }

                break;
            // 话题列表刷新
            case 10498:
                if (topicFragment.isAdded()) {
                    topicFragment.refresh();
                }
                if (message.obj instanceof Long) {
                    if (settingCaches.remove(message.obj)) {
                        CommonUtils.showToast(R.string.follow_setting_toast_success);
                    }
                }
                break;
            // 查询结果回调
            case 10499: {
                // arg1 uses the same values the fragments return from getChatType: 1 for groups, 2
                // for topics; any other value is ignored.
                int chatType = message.arg1;
                // Unchecked cast: obj is taken to be the list of IDs for that type.
                List<Long> ids = (List<Long>) message.obj;
                if (chatType == 1) {
                    groupFragment.setIds(ids);
                } else if (chatType == 2) {
                    topicFragment.setIds(ids);
                }
            }
            break;
            default:
                break;
        }

    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The left button shows groups; any other checked ID shows topics.
        naviBar.setCenterBtnsCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.center_left_btn) {
                    naviBar.setCenterMenuChecked(true);
                    setFragment(groupFragment);
                } else {
                    setFragment(topicFragment);
                }

            }
        });
    }

    /**
     * On the first call the fragment is just added. Later calls hide the current fragment and then
     * either add the new one or show it if it was added before. Fragments are hidden, never
     * removed, so their adapters and IDs survive tab switches. Passing the fragment already shown
     * commits nothing.
     */
    void setFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (currentFragment != null) {
            if (!fragment.equals(currentFragment)) {
                if (!fragment.isAdded()) {
                    transaction.hide(currentFragment).add(R.id.container, fragment).commit();
                } else {
                    transaction.hide(currentFragment).show(fragment).commit();
                }
            }
        } else {
            transaction.add(R.id.container, fragment).commit();
        }
        currentFragment = fragment;
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages so none are handled after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Topic tab: query type 2, loads topics from the local database and opens a toggle dialog per
     * topic.
     */
    public static class TopicFragment extends BaseFollowFragment {

        GroupTopicAdapter topicAdapter;

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Context context = getContext();

            if (context != null)
                setEmptyText(context.getText(R.string.follow_both_topic_empty));

            // The adapter is created here, and setIds loads nothing while it is null. The query
            // goes out in onActivityCreated, which runs after this, so the adapter exists when the
            // reply arrives.
            topicAdapter = new TopicSettingAdapter(getContext());
            setListAdapter(topicAdapter);
        }

        @Override
        protected int getChatType() {
            return 2;
        }

        @Override
        void setIds(final List<Long> ids) {
            super.setIds(ids);

            if (topicAdapter != null && ids != null) {
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        final List<Topic> topics = new ArrayList<>();
                        for (long id : ids) {
                            Topic topic = TopicLogic.getInstance().getTopicFromDb(id);
                            if (topic != null) {
                                topics.add(topic);
                            }
                        }

                        // Sorting happens before the handoff so the adapter gets the
                        // followed-first order that isSectionStart relies on.
                        topicAdapter.sort(topics);

                        // setDataSet drives the ListView, so it is posted to the main looper
                        // rather than called from the worker.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                topicAdapter.setDataSet(topics);
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            final Topic topic = (Topic) topicAdapter.getItem(position);
            if (topic != null) {
                // Topics use toggle type 6, which is distinct from the fragment's query type 2.
                FollowToggle topicToggle = new FollowToggle(6, topic.tid);
                topicToggle.showToggleDialog(getContext());
            }
        }
    }

    /**
     * Group tab: query type 1, takes groups from GroupLogic's cache and opens a toggle dialog per
     * group.
     */
    public static class GroupFragment extends BaseFollowFragment {

        GroupTopicAdapter groupAdapter;

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Context context = getContext();

            if (context != null)
                setEmptyText(context.getText(R.string.follow_both_group_empty));

            groupAdapter = new FollowSettingActivity.GroupSettingAdapter(getContext());
            setListAdapter(groupAdapter);

            // 校验一次网络可用性
            NetworkUtil.checkConnectedWithToast();
        }

        @Override
        protected int getChatType() {
            return 1;
        }

        @Override
        void setIds(final List<Long> ids) {
            super.setIds(ids);

            if (groupAdapter != null && ids != null) {
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        final List<Group> groups = new ArrayList<>();
                        for (long id : ids) {
                            Group group = GroupLogic.getInstance().getGroupCached(id);
                            if (group != null) {
                                groups.add(group);
                            }
                        }

                        groupAdapter.sort(groups);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                groupAdapter.setDataSet(groups);
                            }
                        });
                    }

                });
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            final Group group = (Group) groupAdapter.getItem(position);
            if (group != null) {
                // Groups use toggle type 2, which is distinct from the fragment's query type 1.
                FollowToggle groupToggle = new FollowToggle(2, group.gid);
                groupToggle.showToggleDialog(getContext());
            }
        }
    }

    /**
     * Holds one item's type (2 group, 6 topic) and ID, and records its follow state when the
     * dialog opens so the click can detect a change made in between.
     */
    private static class FollowToggle {
        final int chatType;
        final long gid;

        boolean wasFollowing;

        FollowToggle(int chatType, long gid) {
            this.chatType = chatType;
            this.gid = gid;
        }

        /**
         * Shows a list dialog whose single entry reads "disable" when the item is followed and
         * "enable" when it is not; tapping it applies that change.
         */
        void showToggleDialog(Context context) {
            wasFollowing = isFollowing();

            final String followTxt = context.getString(wasFollowing ?
                    R.string.follow_setting_disable : R.string.follow_setting_enable);
            DialogLogic.getInstance().showListDialogBuilder(context,
                    context.getString(R.string.follow_setting_dialog_title),
                    new String[]{followTxt}, false, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Without a connection nothing is submitted and the cache is left
                            // unchanged.
                            if (NetworkUtil.checkConnectedWithToast()) {
                                // If the follow state already differs from when the dialog opened,
                                // the change is treated as done: success is shown and nothing is
                                // sent.
                                if (wasFollowing != isFollowing()) {
                                    CommonUtils.showToast(R.string.follow_setting_toast_success);
                                } else {
                                    // Changes go through the un-follow list: a followed group
                                    // (wasFollowing true) is submitted to UN_FOLLOW_GROUP, while
                                    // an unfollowed one is cancelled from it. Topics do the same
                                    // with UN_FOLLOW_TOPIC.
                                    switch (chatType) {
                                        case 2: {
                                            if (wasFollowing) {
                                                FollowLogic.getInstance().submitListChange(Command.ListType
                                                        .UN_FOLLOW_GROUP, gid);
                                            } else {
                                                FollowLogic.getInstance().cancelListChange(Command.ListType
                                                        .UN_FOLLOW_GROUP, gid);
                                            }
                                        }
                                        break;
                                        case 6: {
                                            if (wasFollowing) {
                                                FollowLogic.getInstance().submitListChange(Command.ListType
                                                        .UN_FOLLOW_TOPIC, gid);
                                            } else {
                                                FollowLogic.getInstance().cancelListChange(Command.ListType
                                                        .UN_FOLLOW_TOPIC, gid);
                                            }
                                        }
                                        break;
                                    }
                                    // Marks the ID as awaiting confirmation; the refresh message
                                    // carrying this ID removes it and shows the toast. Group and
                                    // topic IDs share one set.
                                    settingCaches.add(gid);
                                }
                            }
                        }
                    });
        }

        /**
         * Reads the current state from FollowLogic; any type other than 2 or 6 counts as not
         * followed.
         */
        boolean isFollowing() {
            boolean result = false;
            switch (chatType) {
                case 2:
                    result = FollowLogic.getInstance().isGroupFollowed(gid);
                    break;
                case 6:
                    result = FollowLogic.getInstance().isTopicFollowed(gid);
                    break;
            }
            return result;
        }

    }

    /**
     * Group list adapter: a followed/unfollowed subtitle per row, sections split on follow state,
     * and a followed-first sort.
     */
    private static class GroupSettingAdapter extends GroupTopicAdapter<Group> {

        GroupSettingAdapter(Context context) {
            super(context);
        }

        @Override
        protected String getSubtitle(int position, Group group) {
            String followTxt;
            final boolean followed = FollowLogic.getInstance().isGroupFollowed(group.gid);
            if (followed) {
                followTxt = getContext().getString(R.string.follow_setting_enable_title);
            } else {
                followTxt = getContext().getString(R.string.follow_setting_disable_title);
            }

            return followTxt;
        }

        @Override
        protected boolean isSectionStart(int position, Group group) {
            boolean checkTitle = true;
            if (position != 0) {
                Group lastGroup = (Group) getItem(position - 1);

                final boolean curFollowed = FollowLogic.getInstance().isGroupFollowed(group.gid);
                final boolean lastFollowed = FollowLogic.getInstance().isGroupFollowed(lastGroup.gid);
                checkTitle = curFollowed != lastFollowed;
            }
            return checkTitle;
        }

        @Override
        public void sort(List<Group> list) {
            Collections.sort(list, new Comparator<Group>() {
                @Override
                public int compare(Group o1, Group o2) {
                    return compareFollowState(o1, o2);
                }

                public int compareFollowState(Group o1, Group o2) {
                    int result = 0;
                    final boolean s1 = FollowLogic.getInstance().isGroupFollowed(o1.gid);
                    final boolean s2 = FollowLogic.getInstance().isGroupFollowed(o2.gid);
                    if (s1 && !s2) {
                        result = -1;
                    } else if (s2 && !s1) {
                        result = 1;
                    }
                    return result;
                }
            });

        }
    }

    /**
     * Mirrors GroupSettingAdapter for topics, keyed by tid and isTopicFollowed.
     */
    private static class TopicSettingAdapter extends GroupTopicAdapter<Topic> {

        TopicSettingAdapter(Context context) {
            super(context);
        }

        @Override
        protected String getSubtitle(int position, Topic topic) {
            String followTxt;
            final boolean followed = FollowLogic.getInstance().isTopicFollowed(topic.tid);
            if (followed) {
                followTxt = getContext().getString(R.string.follow_setting_enable_title);
            } else {
                followTxt = getContext().getString(R.string.follow_setting_disable_title);
            }

            return followTxt;
        }

        @Override
        protected boolean isSectionStart(int position, Topic topic) {
            boolean checkTitle = true;
            if (position != 0) {
                Topic lastTopic = (Topic) getItem(position - 1);

                final boolean curFollowed = FollowLogic.getInstance().isTopicFollowed(topic.tid);
                final boolean lastFollowed = FollowLogic.getInstance().isTopicFollowed(lastTopic.tid);
                checkTitle = curFollowed != lastFollowed;
            }
            return checkTitle;
        }

        @Override
        public void sort(List<Topic> list) {
            Collections.sort(list, new Comparator<Topic>() {
                @Override
                public int compare(Topic o1, Topic o2) {
                    return compareFollowState(o1, o2);
                }

                public int compareFollowState(Topic o1, Topic o2) {
                    int result = 0;
                    final boolean s1 = FollowLogic.getInstance().isTopicFollowed(o1.tid);
                    final boolean s2 = FollowLogic.getInstance().isTopicFollowed(o2.tid);
                    if (s1 && !s2) {
                        result = -1;
                    } else if (s2 && !s1) {
                        result = 1;
                    }
                    return result;
                }
            });

        }

    }

    /**
     * Shared base: sends the query for the subclass's type and keeps the last ID list so refresh
     * can replay it.
     */
    private static abstract class BaseFollowFragment extends BaseListFragment {

        /**
         * Last IDs received; null until the first query result.
         */
        List<Long> ids;

        protected abstract int getChatType();

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            NetManager.getInstance().sendCommand(new QueryBothListCommand(currentUserId, getChatType()));
        }

        /**
         * Only stores the list; the subclasses override it to load and display entities.
         */
        void setIds(List<Long> ids) {
            this.ids = ids;
        }

        /**
         * Replays the stored IDs through the subclass's setIds, which rereads the follow states
         * and re-sorts after a change. With no IDs yet, nothing is loaded.
         */
        void refresh() {
            setIds(ids);
        }
    }

    /**
     * Forwards messages to the activity while it is still reachable.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<FollowSettingActivity> activityRef;

        ActivityHandler(FollowSettingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FollowSettingActivity activity = activityRef.get();
            // The reference is empty once the activity has been collected, and the message is then
            // dropped.
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

}
