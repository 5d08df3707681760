/*
 * Lets the user pick another member of a topic to hand the topic over to, either from the full
 * member list or through a search overlay. initParam resolves the topic from the topic_id extra,
 * sets up the bar, and schedules a delayed load of every member except the current user. Picking a
 * member looks up a display name and asks for confirmation. It then calls
 * TopicLogic.subscribeTopic with the chosen id and shows a loading dialog that cannot be
 * cancelled. Messages arrive through a static weak-reference handler. handleMessage hides the
 * dialog for every message, shows a toast for three codes, and closes the screen after the
 * transfer-success one.
 */
package com.baidu.hi.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.TopicMemberAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.luckymoney.Loading;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DelayedTask;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.List;

public class TopicMembers extends BaseActivity {
    private static final String TAG = "TopicMembers";

    private NaviBar naviBar;

    private TextView searchTv;

    /**
     * Both click paths read the member imid from the tag on each row's friend_head child.
     */
    ListView topicMember;

    TopicMemberAdapter memberAdapter;

    /**
     * Filled by the delayed refresh task, then handed to the adapter on the UI thread.
     */
    List<TopicMember> topicMemberList;

    FrameLayout mainFrame;

    LinearLayout mainPage;

    /**
     * Created on the first search tap and reused on later ones.
     */
    SearchOverlay searchListView;

    /**
     * Starts as an empty Topic so initParam can store the tid from the intent. When that tid is
     * non-zero, it is replaced by the database copy.
     */
    Topic topic = new Topic();

    /**
     * Built on first use by showLoading(boolean) and kept for the life of the activity.
     */
    private Dialog loadingDialog;

    /**
     * Holds only the latest scheduled refresh, so that refresh can be cancelled when another one
     * is scheduled.
     */
    private DelayedTask lastRefreshTimer;

    private final Handler mHandler = new TopicMembersHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.topic_member_layout_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // the bar takes the status bar's place, which the search overlay slides away with it
        setCustomizeNaviBar(R.id.navibar_layout);
        topicMember = (ListView) findViewById(R.id.topicMember_listView);
        // The editable search field is hidden and only the tappable searchTv is shown; tapping it
        // opens the search overlay.
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        searchTv = (TextView) findViewById(R.id.search_tv);
        searchTv.setVisibility(View.VISIBLE);

        topicMember.setHeaderDividersEnabled(true);
        topicMember.setEmptyView(findViewById(R.id.no_msg));
        // Starts with no members; refreshTopicMembers supplies them later.
        memberAdapter = new TopicMemberAdapter(context, null);
        topicMember.setAdapter(memberAdapter);
        topicMember.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // When scrolling stops, image loading resumes and the adapter is notified, so
                    // the visible rows are bound again.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        ImageLoader2.getInstance().resume();
                        memberAdapter.notifyDataSetChanged();
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                        ImageLoader2.getInstance().pause();
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                        ImageLoader2.getInstance().pause();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void initParam(Context context) {
        if (topic != null) {
            // When the extra yields 0, the blank Topic is kept with tid 0.
            topic.tid = ActivityNavigator.getLongExtra(this, "topic_id");
            if (topic.tid != 0) {
                LogUtil.d(TAG, "讨论组信息: " + topic.tid);
                topic = TopicLogic.getInstance().getTopicFromDb(topic.tid);
            }
            initNaviBarListener();
            refreshTopicMembers();
        }
    }

    void handleMessage(Message msg) {
        // Hidden for every message, including codes not handled below.
        showLoading(false);
        switch (msg.what) {
            case 12370:
                CommonUtils.showToast(getString(R.string.group_manager_operation_timeout));
                break;
            case 12417:
                CommonUtils.showToast(getString(R.string.transfer_topic_success));
                // After the transfer-success message, the screen closes.
                finish();
                break;
            case 12418:
                CommonUtils.showToast(getString(R.string.transfer_topic_failed));
                break;
        }
    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    @Override
    protected void initListener(Context context) {
        searchTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSearchTopicMemberClick();
            }
        });

        topicMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View headView = view.findViewById(R.id.friend_head);
                long queryImid = (long) headView.getTag(R.id.tag_imageview_id);
                setTopicMemberSelectResult(queryImid);
            }
        });
    }

    /**
     * Shows the dialog and restarts its spinner animation. For a positive resource id it also sets
     * the text; 0 or less keeps the current text.
     */
    void showLoading(int messageId) {
        showLoading(true);
        if (loadingDialog != null) {
            Loading loading = (Loading) loadingDialog.findViewById(R.id.loading);
            if (loading != null) {
                loading.startRotateAnimation();
                if (messageId > 0) {
                    loading.setDesc(messageId);
                }
            }
        }
    }

    private void showLoading(boolean show) {
        // The dialog is created on first use, even for a hide request. It is not cancelable, so
        // the back key does not close it; only showLoading(false) dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(R.layout.view_loading_dialog);
            loadingDialog.setCancelable(false);
            Window dialogWindow = loadingDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        // The isShowing checks make repeated show or hide calls no-ops.
        if (show) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Debounces loads: a new call cancels the pending task and schedules a fresh one with a delay
     * of 200, so only the last of several quick calls reads the database.
     */
    private void refreshTopicMembers() {
        if (lastRefreshTimer != null) {
            lastRefreshTimer.cancel();
        }
        lastRefreshTimer = new DelayedTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "TopicMembers::refreshTopicMembers");
                long imid = AccountUtil.getInstance().getImid();
                // Excludes the current user's own imid, so the list holds only members the topic
                // can be handed to.
                topicMemberList = TopicFriendDBUtil.getInstance().listOtherMembers(topic.tid, imid);
                // View.post moves the adapter update onto the UI thread, whichever thread the
                // DelayedTask runs on.
                topicMember.post(new Runnable() {
                    @Override
                    public void run() {
                        memberAdapter.setMembers(topicMemberList);
                        memberAdapter.notifyDataSetChanged();
                    }
                });
            }
        }, 200);
    }

    private void initNaviBarListener() {
        // The bar is set up for the transfer flow: the forward button reads Cancel and closes the
        // screen without making a choice.
        naviBar.setTitle(getString(R.string.select_transfer_member));
        naviBar.setForwardVisibility(View.VISIBLE);
        naviBar.setForwardTitle(getString(R.string.cancel));
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void onSearchTopicMemberClick() {
        mainPage = (LinearLayout) findViewById(R.id.topicMember_mainLayout);
        mainFrame = (FrameLayout) findViewById(R.id.topicMember_frame_layout);
        RelativeLayout searchBox2 = (RelativeLayout) findViewById(R.id.search_box2);

        // The search box's top position is passed to the overlay together with the frame and page
        // it works in.
        float top = searchBox2.getTop();

        // Built once with its listener; later taps only show it again with the hint and the cancel
        // button.
        if (searchListView == null) {
            searchListView = new SearchOverlay(this, mainFrame, mainPage, top,
                    new SearchOverlay.SearchEventListener() {
                        @Override
                        public void showAmEndProcessor() {
                            searchTv.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void hideAmEndProcessor() {
                            // the overlay's field takes the search line's place
                            searchTv.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onResultLongClick(AdapterView<?> parent, View view,
                                                      int position, long id) {
                        }

                        @Override
                        public void onResultClick(AdapterView<?> parent, View view, int position, long id) {
                            // A null result view is logged and ignored.
                            if (view == null) {
                                LogUtil.i("NullP", "View isNull");
                                return;
                            }
                            View headView = view.findViewById(R.id.friend_head);
                            LogUtil.i("NullP", "View ?:" + headView);
                            long localImid = (long) headView.getTag(R.id.tag_imageview_id);
                            LogUtil.i("NullP", "USER ?:" + AccountUtil.getInstance().getNowUser());
                            // Picking yourself from the search results is ignored, matching the
                            // member list, which already leaves you out.
                            if (localImid != AccountUtil.getInstance().getImid()) {
                                setTopicMemberSelectResult(localImid);
                            }
                        }

                        @Override
                        public void onQueryChanged(String query) {
                            // Searches friends within this topic's tid and sends the results to
                            // the overlay's own search listener.
                            ContactLogic.getInstance().searchFriendsInList(query, topic.tid, true,
                                    searchListView.getGlobalSearchListener(), false);
                        }
                    });
        }
        searchListView.showWithHint(getString(R.string.topic_member_search_hint));
        searchListView.setCancelVisible(true);
    }

    /**
     * An id of 0 or less closes the screen, and a positive id that is not a member of the topic
     * does nothing. For a member, the name comes from member.resolveName(), or else the friend's
     * display name, with line breaks removed before it goes into the transfer tip.
     */
    void setTopicMemberSelectResult(final long newAdminImid) {
        if (newAdminImid > 0) {
            TopicMember member = TopicFriendDBUtil.getInstance().findMember(topic.tid, newAdminImid);
            Friend friend = ContactManager.getInstance().getFriend(newAdminImid);
            if (member != null) {
                String alterName = member.resolveName();
                if (alterName == null && friend != null) {
                    alterName = friend.getDisplayName();
                }
                // If neither source gives a name, null is passed into the tip string.
                alterName = getString(R.string.topic_transfer_tip, alterName != null ? alterName.replace("\n", "") :
                        alterName);
                DialogLogic.getInstance().showTwoButtonDialog("", alterName, getString(R.string.button_confirm),
                        getString(R.string.button_cancel), new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                // Without a connection, nothing is sent and no loading dialog
                                // appears.
                                if (NetworkUtil.checkConnectedWithToast()) {
                                    TopicLogic.getInstance().subscribeTopic(topic.tid, newAdminImid);
                                    // The loading dialog stays up until the handler delivers its
                                    // next message, since the user cannot cancel it.
                                    showLoading(R.string.loading);
                                }
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                return true;
                            }
                        });
            }
        } else {
            finish();
        }
    }

    /**
     * Static with a weak reference, so queued messages don't keep a finished screen in memory;
     * messages for a collected activity are dropped.
     */
    private static class TopicMembersHandler extends Handler {
        private final WeakReference<TopicMembers> topicMembersRef;

        TopicMembersHandler(TopicMembers members) {
            topicMembersRef = new WeakReference<TopicMembers>(members);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TopicMembers topicMembers = topicMembersRef.get();
            if (topicMembers != null) {
                topicMembers.handleMessage(msg);
            }
        }
    }
}
