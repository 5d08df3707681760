/*
 * Screen that lists one member's roamed messages in a chat and pages backward through them.
 * initParam reads the member imid, chat id and chat type from the intent, then asks DataLoader for
 * the member's Friend record, which arrives through loadData and then loadFinish. Once the record
 * is found, the title and search hint are set and the first request is sent using the cursor held
 * in endBaseMsgId and endMsgId2. Messages delivered to the handler from initHandler are processed
 * by RoamMsgHandler. It hides the loading overlay and then fills the list, moves the cursor for
 * the next page, or shows the empty or error view. Load-more, retry, opening a result and opening
 * chat search all share that cursor and friend state.
 */
package com.baidu.hi.msgsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.UiThread;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ChatSearchActivity;
import com.baidu.hi.activities.FriendDataNotStranger;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.SpecialFriendData;
import com.baidu.hi.activities.TopicData;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.GifView;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PullRefreshListViewFooter;
import com.baidu.hi.widget.RoamMsgRearchListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MembersRoamMsgActivity extends BaseActivity implements DataLoadListener {

    private static final String TAG = "MembersRoamMsgActivity";
    /**
     * Request code for the message-location screen opened from a result row; onActivityResult acts
     * only on this code.
     */
    private static final int CHAT_SEARCH_REQUEST_CODE = 0x201;
    long chatId;
    int chatType;
    private ViewStub roamMsgSearchStub;
    private View roamMsgSearchLoadingView;
    private RelativeLayout searchLayout;
    RoamMsgRearchListView roamMsgListView;
    MemberRoamAdapter roamMsgAdapter;
    /**
     * Paging cursor, together with endBaseMsgId: the first request sends these starting values,
     * and each reply that reports more pages replaces them with the next ids it carries.
     */
    long endMsgId2 = 0xFFFFFFFFL;
    long endBaseMsgId = 4503599626321920000L;
    /**
     * Set by updateData from the last reply; the scroll listener shows the end-of-list toast only
     * while this is false.
     */
    boolean hasMore;
    private LinearLayout noMsgLayout;
    private TextView noMsgTextView;
    GifView gifView;
    /**
     * The handler keeps only a weak reference to the activity, so queued messages do not keep a
     * closed screen in memory.
     */
    private final RoamMsgHandler myHandler = new RoamMsgHandler(this);
    /**
     * Task id handed to DataLoader and matched again in loadData and loadFinish.
     */
    private static final int UI_TASK_SEARCH_FRIEND = 0x10001;
    /**
     * Null until the friend lookup completes; the title, empty text, result location and search
     * screen all read its display name.
     */
    Friend friends;
    private NaviBar naviBar;
    private TextView searchTv;
    /**
     * Parsed from the intent in initParam; it stays 0 if parsing fails.
     */
    private long imid;

    @Override
    public void loadData(int taskId) {
        switch (taskId) {
            case UI_TASK_SEARCH_FRIEND:
                // Only fetches the record; the UI work waits for loadFinish.
                friends = ContactManager.getInstance().getFriend(imid);
                break;
        }
    }

    @Override
    public void loadFinish(int taskId) {
        switch (taskId) {
            case UI_TASK_SEARCH_FRIEND:
                // If no friend is found, nothing more happens: the title is not set and no search
                // is started.
                if (friends != null) {
                    naviBar.setTitle(getString(R.string.group_msg_members_roam_msg_title, friends.getDisplayName()));
                    searchTv.setText(getString(R.string.group_msg_members_roam_msg_hint, friends.getDisplayName()));
                    showSearchLoading();
                    // The first request uses the initial cursor values.
                    startSearchRoamMsg(endBaseMsgId, endMsgId2);
                }
                break;
        }
    }

    private static class RoamMsgHandler extends Handler {
        private final WeakReference<MembersRoamMsgActivity> activityRef;

        RoamMsgHandler(MembersRoamMsgActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            final MembersRoamMsgActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // first page of results
                case 66048: {
                    activity.hideSearchLoading();
                    Bundle data = msg.getData();
                    // With no data bundle the overlay is still hidden, but the list is left as it
                    // was.
                    if(data == null) {
                        return;
                    }
                    // false marks this as the final page, which turns off loading more and enables
                    // the end-of-list toast.
                    activity.updateData(data.getParcelableArrayList("search_member_roam_msg_list"),
                            false);
                    break;
                }
                // results with more pages to load
                case 66064: {
                    activity.hideSearchLoading();
                    Bundle data = msg.getData();
                    if(data == null) {
                        return;
                    }
                    // The cursor is moved to the reply's next ids before the list is updated, so
                    // the next load-more asks for the page after this one.
                    activity.endBaseMsgId = data.getLong("roam_msg_next_basemsgid");
                    activity.endMsgId2 = data.getLong("roam_msg_next_msgid2");
                    activity.updateData(data.getParcelableArrayList("search_member_roam_msg_list"),
                            true);
                    break;
                }
                // search failed
                case 66816: {
                    activity.hideSearchLoading();
                    activity.showErrorMsgSearchResult(6);
                    break;
                }
                // no messages found
                case 66049: {
                    activity.hideSearchLoading();
                    activity.showNoMsgSearchResult();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_members_roam_msg;
    }

    @Override
    protected void initView(Context mContext) {
        naviBar = (NaviBar) findViewById(R.id.navi_layout);
        searchLayout = (RelativeLayout) findViewById(R.id.search_box2);
        // The editable search box is hidden and a plain text view is shown instead; tapping it
        // opens the chat search screen (see initListener).
        View searchLayout1 = findViewById(R.id.search_edit);
        searchLayout1.setVisibility(View.GONE);
        searchTv = (TextView) findViewById(R.id.search_tv);
        searchTv.setVisibility(View.VISIBLE);

        noMsgLayout = (LinearLayout) findViewById(R.id.no_msg_layout);
        noMsgTextView = (TextView) findViewById(R.id.no_msg_record);
        gifView = (GifView) findViewById(R.id.gif_view_no_network);
        roamMsgListView = (RoamMsgRearchListView) findViewById(R.id.member_roam_msg_listview);
        // With the no-message layout set as the empty view, the list shows it by itself whenever
        // the adapter has no rows.
        roamMsgListView.setEmptyView(noMsgLayout);
    }

    @UiThread
    void showSearchLoading() {
        // Acts only while no overlay reference is held. The first call inflates the ViewStub.
        // hideSearchLoading clears the view reference but not the stub field, so later calls skip
        // the stub and look the overlay up by msg_loading_layout instead.
        if ( roamMsgSearchLoadingView == null) { /* lazy init */
            if (roamMsgSearchStub == null) {
                roamMsgSearchStub = (ViewStub) findViewById(R.id.roam_msg_search_stub);
                if (roamMsgSearchStub != null) {
                    roamMsgSearchLoadingView = roamMsgSearchStub.inflate();
                }
            }
            if (roamMsgSearchLoadingView == null) {
                roamMsgSearchLoadingView = findViewById(R.id.msg_loading_layout);
            }
            if (roamMsgSearchLoadingView != null) {
                LogUtil.d(TAG, "showSearchLoading");
                roamMsgSearchLoadingView.setVisibility(View.VISIBLE);
            }
            if ( roamMsgSearchLoadingView != null) {
                // 强制避免用户穿透操作
                roamMsgSearchLoadingView.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            default:
                                return true;
                        }
                    }
                });
            }
        }
    }

    void hideSearchLoading() {
        LogUtil.d(TAG, "hideSearchLoading");
        if (roamMsgSearchLoadingView != null) {
            roamMsgSearchLoadingView.setVisibility(View.GONE);
            // Clearing the reference lets the next showSearchLoading show the overlay again;
            // without it, the null check there would skip all its work.
            roamMsgSearchLoadingView = null;
        }
    }

    void showNoMsgSearchResult() {
        searchLayout.setVisibility(View.GONE);
        roamMsgListView.setVisibility(View.GONE);
        noMsgLayout.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
        // The resource string is used as a format with the friend's display name and rendered as
        // HTML.
        String content = String.format(getString(R.string.group_msg_members_roam_msg_nodata), friends.getDisplayName());
        noMsgTextView.setText(Html.fromHtml(content));
    }

    /**
     * errCode goes straight to the gif view's type; in this class it is 1 when offline and 6 when
     * the search reply reports failure.
     */
    void showErrorMsgSearchResult(int errCode) {
        searchLayout.setVisibility(View.GONE);
        roamMsgListView.setVisibility(View.GONE);
        noMsgLayout.setVisibility(View.GONE);
        gifView.setVisibility(View.VISIBLE);
        gifView.setType(errCode);
    }

    private void showMsgSearchResult() {
        searchLayout.setVisibility(View.VISIBLE);
        roamMsgListView.setVisibility(View.VISIBLE);
        noMsgLayout.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
    }

    @Override
    protected void initParam(Context mContext) {
        try {
            // All three extras arrive as strings. A missing or malformed one throws
            // NumberFormatException, which is only logged; the friend lookup is then never
            // started, so no search runs.
            imid = Long.parseLong(getIntent().getStringExtra("chatUserImid"));
            chatId = Long.parseLong(getIntent().getStringExtra("chat_intent_chatId"));
            chatType = Integer.parseInt(getIntent().getStringExtra("chat_intent_type"));
            DataLoader.getInstance().loadWithCallback(MembersRoamMsgActivity.this, UI_TASK_SEARCH_FRIEND, this);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "", e);
        }
    }

    @Override
    protected Handler initHandler() {
        return myHandler;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initListener(Context mContext) {
        roamMsgListView.setPullRefreshListViewListener(new PullRefreshListViewFooter.PullRefreshListener() {

            @Override
            public void onStateChanged(int status) {

            }

            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Sends the stored cursor, which the previous page moved forward; it does nothing
                // while the adapter has no data set.
                if (roamMsgAdapter.getDataSet() != null) {
                    LogUtil.d(TAG, "on more: "
                            + endBaseMsgId
                            + ":"
                            + endMsgId2);
                    startSearchRoamMsg(endBaseMsgId, endMsgId2);
                }
            }
        });

        roamMsgListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Updated on every scroll callback so the idle-state check below sees the latest last
            // visible position.
            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                int childCount = roamMsgListView.getChildCount();
                int totalItemCount = roamMsgListView.getCount();
                LogUtil.d(
                        TAG,
                        "onScrollStateChanged:"
                                + scrollState
                                + ", lastVisibleItem="
                                + lastVisibleItem
                                + ", visibleItemCount="
                                + childCount
                                + ", totalItemCount="
                                + totalItemCount
                );

                // Shows the toast only when scrolling stops with the last row in view and the last
                // reply reported no more pages: with 20 rows, the last visible position must be
                // 19.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && childCount > 0 &&
                        lastVisibleItem == totalItemCount - 1 && !hasMore) {
                    CommonUtils.showToast(R.string.pull_latest);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleItem = roamMsgListView.getLastVisiblePosition();
            }

        });

        gifView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Tapping the error view retries from the current cursor. When offline,
                        // the retry is posted one second later, so the overlay stays up for that
                        // second before startSearchRoamMsg brings back the error view.
                        showSearchLoading();
                        if (!NetworkUtil.isConnected()) {
                            gifView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startSearchRoamMsg(endBaseMsgId, endMsgId2);
                                }
                            }, 1000);
                        } else {
                            startSearchRoamMsg(endBaseMsgId, endMsgId2);
                        }
                        break;
                    default:
                        break;
                }
                // Returns true for every action so the view keeps receiving the gesture up to
                // ACTION_UP.
                return true;
            }
        });

        roamMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> paramAdapterView, View view, int position,
                                    long id) {
                // Finishes the first open Chat activity found, before and regardless of whether
                // the tapped row has a holder.
                for (BaseBridgeActivity activity: activities) {
                    if (activity instanceof Chat) {
                        activity.cleanFinish();
                        break;
                    }
                }

                MemberRoamAdapter.ViewHolder holder = (MemberRoamAdapter.ViewHolder) view.getTag();
                if (holder != null) {
                    LogUtil.i(TAG, "onItemClick::viewHolder->" + holder);
                    // Opens the row's message by its msgId2 and baseMsgId with the location
                    // request code, so onActivityResult can close the surrounding screens when it
                    // returns with RESULT_OK.
                    MessageLogic.getInstance().openMessageLocation(MembersRoamMsgActivity.this,
                        CHAT_SEARCH_REQUEST_CODE, chatId, chatType, holder.msgId2, holder.baseMsgId,
                        getString(R.string.group_msg_members_roam_msg_location, friends.getDisplayName(),""));
                    overridePendingTransition(R.anim.chat_search_fade_in, R.anim.chat_search_up_out);
                }
            }
        });

        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing opens until the friend lookup has finished.
                if (friends == null) {
                    return;
                }
                // Passes the same string extras this activity reads in initParam, plus the display
                // name.
                Map<String, String> map = new HashMap<>();
                map.put("name", friends.getDisplayName());
                map.put("chatUserImid", String.valueOf(friends.imId));
                map.put("chat_intent_chatId", String.valueOf(chatId));
                map.put("chat_intent_type", String.valueOf(chatType));
                ActivityNavigator.startActivityWithMap(MembersRoamMsgActivity.this, ChatSearchActivity.class, map);
            }
        });
    }

    void startSearchRoamMsg(long baseMsgId, long msgId2) {
        // The offline check sits here, so every caller (first load, load-more, retry) gets the
        // error view with code 1 instead of sending a request.
        if (!NetworkUtil.isConnected()) {
            hideSearchLoading();
            showErrorMsgSearchResult(1);
        } else {
            LogUtil.d(TAG,
                    "start search: msgid->" + msgId2 + " : basemsgid->"
                            + endBaseMsgId);
            MemberRoamMsgLogic.getInstance().sendRoamRequest(chatId, chatType, imid, baseMsgId, msgId2);
        }
    }

    private void listViewRefreshAble(boolean state) {
        // Sets both the pull-down refresh flag and its immediate variant together; updateData ties
        // them to hasMore.
        roamMsgListView.setPullDownRefreshEnable(state);
        roamMsgListView.setPullDownRefreshEnableImmediate(state);
    }

    private void resetListViewFooter() {
        roamMsgListView.stopRefresh();
        roamMsgListView.stopLoadMore();
    }

    void updateData(List<MemberRoamEntity> messages, boolean hasMore) {
        boolean isCreating = false;
        int updatePosition = 0;
        showMsgSearchResult();

        MembersRoamMsgActivity.this.hasMore = hasMore;
        // The first reply creates the adapter and attaches it to the list; later replies pass
        // their list to setDataSet on the existing adapter.
        if (roamMsgAdapter == null) {
            isCreating = true;
            roamMsgAdapter = new MemberRoamAdapter(this, friends, messages);
            roamMsgListView.setAdapter(roamMsgAdapter);
        } else {
            // Saves the first visible row before the data changes so the list can be scrolled back
            // to it.
            updatePosition = roamMsgListView.getFirstVisiblePosition();
            roamMsgAdapter.setDataSet(messages);
        }
        resetListViewFooter();
        listViewRefreshAble(hasMore);
        if (!isCreating) {
            int MessageHeight = getApplication().getResources().getDimensionPixelSize(R.dimen.px_89);
            final int savedPosition = updatePosition;
            // Posted with zero delay, so it runs after the current UI message, once the new data
            // and footer reset are in place. The negative offset places the saved row one px_89
            // dimension above the top edge.
            roamMsgListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    roamMsgListView.setSelectionFromTop(savedPosition,
                            -MessageHeight);
                }

            }, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK.
        if (resultCode == -1) {
            switch (requestCode) {
                case CHAT_SEARCH_REQUEST_CODE:
                    // After a message has been located, this closes the topic, group,
                    // friend-detail and search screens still in the activity list, then removes
                    // this activity and finishes it with a left-to-right exit animation.
                    for (BaseBridgeActivity activity: activities) {
                        if (activity instanceof TopicData || activity instanceof GroupInfo ||
                                activity instanceof FriendDataNotStranger || activity instanceof SpecialFriendData ||
                                activity instanceof ChatSearchActivity || activity instanceof MsgSearchMembersActivity) {
                            activity.cleanFinish();
                        }
                    }
                    removeActivity(this);
                    this.orignalFinish();
                    this.overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
                    default:
                        break;
            }
        }
    }
}
