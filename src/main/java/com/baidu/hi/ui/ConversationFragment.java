/*
 * Shows the main conversation list as a fragment and keeps it in step with app-wide events.
 * onLazyLoad registers a weak handler with UIEvent, and onDestroy unregisters it. handleMessage
 * maps each event id to one of three adapter actions: notifyUI reloads list data, refreshUI
 * resumes updates or else only refreshes the badge, and initUI pauses updates. Other ids sync the
 * task count or rebuild the header row. The resumed, dataDirty and firstRefresh flags decide which
 * of these calls reach the adapter. onRootViewInflated builds the list, adapter, click and
 * long-click menus, and an optional header keyed 50 that shows the PC-login and task status. The
 * InboxListView methods let InboxLocator read the list and scroll it.
 */
package com.baidu.hi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.GroupAssistantActivity;
import com.baidu.hi.activities.OnlinePushSettingActivity;
import com.baidu.hi.activities.SystemMessage;
import com.baidu.hi.adapter.ConversationListAdapter;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.common.PeerInfoManager;
import com.baidu.hi.common.chat.viewstub.NoticeBar;
import com.baidu.hi.common.chat.viewstub.NotificationBar;
import com.baidu.hi.common.chat.viewstub.NotificationListener;
import com.baidu.hi.common.inbox.InboxListView;
import com.baidu.hi.common.inbox.InboxLocator;
import com.baidu.hi.common.inbox.InboxPositionListener;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageReadAckManager;
import com.baidu.hi.logic.RecentConversationLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.logic.VerifyBoxLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.views.TaskListActivity;
import com.baidu.hi.task.views.v2.config.TaskConfigFactory;
import com.baidu.hi.ui.main.AppListPresenter;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.ConversationRecyclerView;
import com.baidu.hi.widget.LocatedLinearLayoutManager;
import com.baidu.hi.widget.PullRefreshHelper;
import com.baidu.hi.widget.ScreenMetrics;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * 会话主列表
 */
public class ConversationFragment extends StubbedFragment implements
        NotificationListener, InboxListView,
        MainActivity.ConversationCallback, AppListPresenter.AppListView,
        PullRefreshHelper.RefreshCallback {
    /**
     * Log tag shared by every log call in this fragment, including the shared message-handling
     * path.
     */
    static final String TAG = ConversationFragment.class.getSimpleName();

    /**
     * 会话列表视图对象
     */
    ConversationRecyclerView conversationList;

    /**
     * Set in onRootViewInflated; scrollToPosition uses its smooth scrolling to move to header or
     * unread rows.
     */
    LocatedLinearLayoutManager conversationLayoutManager;

    /**
     * 会话列表适配器对象
     */
    ConversationListAdapter adapter;

    /**
     * Attached in onLazyLoad and detached in onDestroy; the long-click delete item calls
     * startChatSync on it.
     */
    final AppListPresenter conversationHelper = new AppListPresenter();
    /**
     * Only used by openMainEntry to refresh the badge number when refreshUI cannot refresh the
     * list.
     */
    private final RecentConversationLogic chatNavigator = RecentConversationLogic.getInstance();

    /**
     * Notice bar used by the corp notification; shown in showCorpNotification and dismissed in
     * hideCorpNotification.
     */
    private final NoticeBar noticeBar = new NotificationBar();

    /**
     * Last state passed to onStateChanged, kept so that a change from 1 to 0 can be detected and
     * reported once.
     */
    private int scrollState = 0;

    /**
     * True between onResume and onPause; together with ScreenMetrics.displayFlag it gates every
     * list refresh.
     */
    private boolean resumed = false;

    /**
     * Set once the adapter is built so the next refresh runs even if the fragment is not resumed;
     * refreshUI clears it.
     */
    private boolean dataDirty = false;

    /**
     * Cleared by whichever of refreshUI, initUI or notifyUI first reaches the adapter, so the
     * first-page login log is written once.
     */
    private boolean firstRefresh = true;


    /**
     * Receives UIEvent messages on the thread that created the fragment, and also runs posted
     * scroll and refresh runnables.
     */
    private final Handler mUIHandler = new WeakHandler(this);

    /**
     * 自动定位辅助类
     */
    final InboxPositionListener inboxHelper = new InboxLocator(this);

    /**
     * Host callback supplying the tip views for the adapter and told when the pull header is
     * ready; may be null.
     */
    ConversationListener listener;

    /**
     * 在线状态栏
     */
    private View headerView;

    /**
     * Opens the online push settings screen from the header's status text and reports the entrance
     * event.
     */
    private final View.OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A detached fragment has no activity, so the click is ignored then.
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), OnlinePushSettingActivity.class);
                getActivity().startActivity(intent);
                StatEventReportUtil.reportMultiPeerEntrance();
            }
        }
    };

    /**
     * Opens the task list from the header's task text.
     */
    private final View.OnClickListener taskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), TaskListActivity.class);
                getActivity().startActivity(intent);
                OATaskLogic.reportTodoEvent(-1, 4);
            }
        }
    };

    /**
     * 显示公司版相关notification.
     */
    public void showCorpNotification() {
        // The bar is shown when the host is not a MainActivity, or when its network exception bar
        // is not visible, and only if the root view exists. A MainActivity with that bar visible
        // gets no notice.
        if ((getActivity() == null || !(getActivity() instanceof MainActivity)
                || ((MainActivity)getActivity()).getNetworkExceptionBarStatus()
                != View.VISIBLE) && getRootView() != null) {
            // The fragment itself is passed as the listener, so text and right-icon clicks come
            // back to onTextClick and onRightClick.
            noticeBar.show(getRootView(), R.string.corp_notification, R.drawable.chat_top_msg_tips_selector,
                    true, this);
            // Moves the list below the notification container so the bar does not cover the first
            // rows.
            if (getRecyclerView() != null) {
                ViewGroup.LayoutParams layoutParams = getRecyclerView().getLayoutParams();
                if (layoutParams != null) {
                    // The cast assumes the list sits in a RelativeLayout; another parent layout
                    // would throw here.
                    RelativeLayout.LayoutParams layoutParamsTemp = (RelativeLayout.LayoutParams)layoutParams;
                    layoutParamsTemp.addRule(RelativeLayout.BELOW, R.id.common_notification_parent);
                    layoutParams = layoutParamsTemp;
                }
                getRecyclerView().setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Undoes showCorpNotification: dismisses the bar and anchors the list under another view
     * instead.
     */
    public void hideCorpNotification() {
        noticeBar.dismiss();
        if (getRecyclerView() != null) {
            ViewGroup.LayoutParams layoutParams = getRecyclerView().getLayoutParams();
            if (layoutParams != null) {
                RelativeLayout.LayoutParams layoutParamsTemp = (RelativeLayout.LayoutParams)layoutParams;
                // addRule replaces the BELOW anchor set in showCorpNotification, so calling show
                // and hide in turn just switches the anchor.
                layoutParamsTemp.addRule(RelativeLayout.BELOW, R.id.lucky_money_certification_layout);
                layoutParams = layoutParamsTemp;
            }
            getRecyclerView().setLayoutParams(layoutParams);
        }
    }

    /**
     * Tapping the notice text opens the corp authentication page.
     */
    @Override
    public void onTextClick() {
        CorpLogic.getInstance().gotoAuthPage(getContext());
    }

    /**
     * Tapping the bar's right icon closes it and reanchors the list.
     */
    @Override
    public void onRightClick() {
        hideCorpNotification();
    }

    /**
     * Must be set before onRootViewInflated, because the tip views are read from it there; a later
     * call only affects onHeaderReady.
     */
    public void setListener(ConversationListener listener) {
        this.listener = listener;
    }

    /**
     * 入口.
     * @param message msg
     */
    void handleMessage(Message message) {
        // Events that arrive while the view is not built are dropped, not queued; the next
        // onResume or onLazyLoad refresh catches up.
        if (!isViewReady()) {
            return;
        }

        // message ids dispatched through UIEvent
        switch (message.what) {
            // These ids reload the adapter data through notifyUI, which still checks the resumed
            // and dirty flags.
            case 0:
                notifyUI();

                break;
            case 17:
                notifyUI();

                break;
            case 26:
                notifyUI();

                break;
            // These ids go through refreshUI, which either resumes adapter updates or only
            // refreshes the badge.
            case 37:
            case 4376:
            case 36883:
            case 36886:
            case 393217:
                refreshUI();

                break;
            case 53:
                // For id 53, arg1 picks the action: 1 pauses updates through initUI, 2 reloads
                // data, and any other value goes through refreshUI.
                switch (message.arg1) {
                    case 1:
                        initUI();
                        break;
                    case 2:
                        notifyUI();
                        break;
                    default:
                        refreshUI();
                        break;
                }

                break;
            case 4113:
                notifyUI();

                break;
            case 4377:
                notifyUI();

                break;
            case 12364:
            case 12371:
            case 12380:
            case 12382:
            case 12383:
            case 12384:
            case 12385:
            case 12391:
            case 12393:
                notifyUI();

                break;
            case 12389:
            case 12390:
                refreshUI();

                break;
            case 12394:
                refreshUI();

                break;
            // These ids only refresh the cached task count, and only when the task feature is
            // enabled.
            case 12400:
            case 524293:
            case 524294:
            case 524295:
            case 524296:
                syncTasks();

                break;
            case 12410:
                notifyUI();

                break;
            case 36887:
                notifyUI();

                break;
            case 65536:
            case 65540:
                LogUtil.i(TAG, "handleMessage::CORP_ID_CHANGED_NOTIFY : ");
                notifyUI();

                break;
            case 131089:
            case 131091:
            case 131097:
            case 589826:
            case 589827:
            case 589828:
                refreshUI();

                break;
            case 131094:
                notifyUI();

                break;
            // These two ids are only logged; the list is not touched.
            case 131105:
                LogUtil.I(TAG, "RECEIPT::handleMessage:: RECEIPT_READ_ACK_FAIL");

                break;
            case 131106:
                LogUtil.I(TAG, "RECEIPT::handleMessage:: RECEIPT_READ_ACK_SUCC");

                break;
            case 131121:
                // arg1 carries the new network bar visibility. updateOnlineHeader reads that bar
                // itself, so the header hides while the bar shows.
                int visibility = message.arg1;
                LogUtil.d(TAG, "NET_EXCEPTION_TOOLBAR_CHANGE, visibility=" + visibility);
                updateOnlineHeader();

                // The corp notice and the network bar are not shown together; when the bar appears
                // the notice is dismissed.
                if (visibility == View.VISIBLE) {
                    LogUtil.D("conversationFragment", "updateCorpNotification-->true");
                    hideCorpNotification();
                }

                break;
            case 131122:
            case 262146:
                LogUtil.d(TAG, "MULTI_PEER_UPTE | ONLINE_PUSH_SWITCH_CHANGE");
                updateOnlineHeader();

                break;
            // The count is refreshed and then the header is rebuilt. The header reads the cached
            // count, which may still hold the old value if the refresh is asynchronous.
            case 524297:
                syncTasks();
                updateOnlineHeader();

                break;
            case 589825:
                LogUtil.i(TAG, "handleMessage::MSG_RECALL_SUCCESS_NOTIFY : ");
                // The message bundle is handed straight to the adapter to patch the matching row
                // in place.
                adapter.updateChatInfoInList(message.getData());

                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "NEWTAB::Conversation::onCreate");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.conversation_fragment;
    }

    /**
     * Runs when the tab is first loaded, not in onCreate. Events are received only from this point
     * on, and the first refresh runs after the presenter is attached.
     */
    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        conversationHelper.attach(this);
        UIEvent.getInstance().registerHandler(mUIHandler);

        refreshUI();
    }

    @Override
    public void onActivityCreated(final @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.d(TAG, "NEWTAB::Conversation::onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d(TAG, "NEWTAB::Conversation::onStart");
    }

    /**
     * Setting resumed before refreshUI lets the refresh reach the adapter while the screen display
     * flag is 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "NEWTAB::Conversation::onResume");
        resumed = true;

        refreshUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "NEWTAB::Conversation::onPause");
        // After pause, refreshes reach the adapter only if dataDirty is set; otherwise refreshUI
        // falls back to the badge.
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(TAG, "NEWTAB::Conversation::onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LogUtil.d(TAG, "NEWTAB::Conversation::onDestroyView");
    }

    /**
     * Reverses onLazyLoad and onRootViewInflated. The presenter is detached, the shared adapter is
     * handed back to ConversationLogic, and the handler is unregistered so no more events arrive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.d(TAG, "NEWTAB::Conversation::onDestroy");

        conversationHelper.detach();
        ConversationLogic.getInstance().releaseAdapter();

        UIEvent.getInstance().unregisterHandler(mUIHandler);

        // adapter is only created in onRootViewInflated, so it can be null if the view was never
        // inflated.
        if (adapter != null) {
            adapter.refreshHelperData();
        }
    }

    /**
     * Without an adapter an empty list is returned, so InboxLocator can iterate without a null
     * check.
     */
    @Override
    public List<Conversation> getInboxList() {
        return adapter != null ? adapter.getCurrentList()
                : Collections.<Conversation> emptyList();
    }

    /**
     * Unread total comes from the adapter; 0 before the adapter exists.
     */
    @Override
    public int getTotalUnreadCount() {
        return adapter != null ? adapter.getUnreadCount() : 0;
    }

    /**
     * Item count includes header rows, since it is the adapter's full item count.
     */
    @Override
    public int getInboxCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * Counts laid-out child views, so only rows currently on screen, not all conversations.
     */
    @Override
    public int getVisibleInboxCount() {
        return conversationList != null ? conversationList.getChildCount() : 0;
    }

    /**
     * Posted to the handler so the scroll runs after pending layout work. The view check is made
     * only at post time, not again inside the runnable.
     */
    @Override
    public void scrollToPosition(final int position, final boolean doubleClick) {
        if (!isViewReady()) {
            return;
        }

        mUIHandler.post(new Runnable() {

            @Override
            public void run() {
                // A target inside the header area scrolls to the first row after the headers. For
                // example, with one header, position 0 scrolls to position 1.
                final int headerCount = getHeaderCount();

                if (position < headerCount) {
                    conversationLayoutManager.scrollToPositionSmoothly(headerCount);
                } else {
                    if (adapter != null) {
                        final List<Conversation> conversationList = adapter.getCurrentList();

                        // position indexes the adapter's current list directly. It scrolls there
                        // only if that conversation has real or marked unread messages, e.g.
                        // position 5 with 2 unread scrolls to 5.
                        if (conversationList.size() > 0 && position < conversationList.size()) {
                            if (conversationList.get(position).getUnreadCount() > 0
                                    || conversationList.get(position).getMarkedUnreadCount() > 0) {
                                conversationLayoutManager.scrollToPositionSmoothly(position);
                                return;
                            }
                        }
                    }

                    // When the target has nothing unread, a double tap hands control back to
                    // InboxLocator with false instead of scrolling.
                    if (doubleClick) {
                        inboxHelper.onDoubleClick(false);
                    }
                }
            }
        });
    }

    /**
     * 0 before the adapter exists; otherwise the adapter's header rows, including the status
     * header keyed 50 when shown.
     */
    @Override
    public int getHeaderCount() {
        return adapter == null ? 0 : adapter.getHeadersCount();
    }

    @Override
    public ConversationRecyclerView getRecyclerView() {
        return conversationList;
    }

    /**
     * Tapping the already selected tab is forwarded to InboxLocator with true.
     */
    @Override
    public void onCurrentTabTapped() {
        if (isViewReady()) {
            inboxHelper.onDoubleClick(true);
        }
    }

    @Override
    public void onConversationShown() {
        LogUtil.d(TAG, "NEWTAB::refreshCoversationList");

        refreshUI();
    }

    /**
     * Same mapping as the list's own scroll listener. At state 0 image loading resumes and list
     * updates are switched off; at states 1 and 2 loading pauses and updates are switched on.
     */
    @Override
    public void onTabScrollStateChanged(int state) {
        if (isViewReady()) {
            LogUtil.d(TAG, "NEWTAB::onTabScrollStateChanged: " + state);

            switch (state) {
                case 0:
                    ImageLoader2.getInstance().resume();
                    adapter.setListUpdateEnabled(false);
                    break;
                case 1:
                    ImageLoader2.getInstance().pause();
                    adapter.setListUpdateEnabled(true);
                    break;
                case 2:
                    ImageLoader2.getInstance().pause();
                    adapter.setListUpdateEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A pull only ends the refreshing indicator on the next handler turn; no data is reloaded
     * here.
     */
    @Override
    public void onRefresh() {
        if (!isViewReady()) {
           return;
        }

        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                conversationList.stopRefreshing();
            }
        });
    }

    @Override
    public void onRefreshIdle() {
    }

    /**
     * state 1 tells the host the pull header is ready; a change to 0 is reported only when the
     * previous state was 1.
     */
    @Override
    public void onStateChanged(int state) {
        if (!isViewReady()) {
            return;
        }

        if (state == 1) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHeaderReady();
                    }
                }
            });
        } else if (state == 0) {
            // scrollState still holds the previous state here, because it is only overwritten at
            // the end of this method.
            if (scrollState == 1) {
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Sent through UIEvent, so every registered handler, including this
                        // fragment's own, receives id 12396.
                        UIEvent.getInstance().send(12396);
                    }
                });
            }
        }

        // Recorded even when no branch ran, so later calls compare against the latest state.
        scrollState = state;
    }

    /**
     * 更新在线状态栏和OA待办
     */
    private void updateOnlineHeader() {
        // The header cannot be added before the list exists or after the fragment is detached.
        if (conversationList == null || !isAdded()) {
            return;
        }

        boolean ifShowToolBar;
        PeerInfo pcPeerInfo = PeerInfoManager.getInstance().findPcPeerInfo();
        OATaskLogic.TaskCountCache cache = OATaskLogic.getInstance().getTaskCountCache();
        // The header is wanted when a PC peer is logged in or there are unread tasks; either one
        // alone is enough.
        if (pcPeerInfo != null || cache.hasUnreadTasks()) {
            ifShowToolBar = true;
        } else {
            ifShowToolBar = false;
        }

        // A visible network exception bar on MainActivity always wins and hides the header.
        if (getActivity() != null && getActivity() instanceof MainActivity
                && ((MainActivity)getActivity()).getNetworkExceptionBarStatus() == View.VISIBLE) {
            ifShowToolBar = false;
        }

        if (ifShowToolBar) {
            logToolbarState("need show");
            showOnlineHeader(pcPeerInfo, cache);
            logToolbarState(headerView != null ? "addHeaderView" : "create head view error");
        } else {
            logToolbarState("need hide");

            // Removing only happens when this fragment created the header (headerView set) and the
            // adapter has any header at all.
            if (adapter.getHeadersCount() > 0 && headerView != null) {
                if (!adapter.removeHeaderView(50) ) {
                    logToolbarState("removeHeaderView Failure");
                }

                // Cleared even if removal failed, so the next showOnlineHeader inflates and adds a
                // fresh view.
                headerView = null;
            }
        }
    }

    /**
     * 显示状态栏
     * @param deviceInfo 状态
     * @param countCache OA待办
     */
    private void showOnlineHeader(@Nullable PeerInfo deviceInfo, @NonNull OATaskLogic.TaskCountCache countCache) {
        // The view is inflated and added under key 50 only once; later calls only update its texts
        // and visibility.
        if (headerView == null) {
            headerView = View.inflate(getContext(), R.layout.view_online_status_and_task_toolbar, null);

            adapter.addHeaderView(50, headerView);
        }

        TextView tvStatus = (TextView) headerView.findViewById(R.id.tv_status_toolbar);
        TextView tvTask = (TextView) headerView.findViewById(R.id.tv_task_toolbar);
       View divider = headerView.findViewById(R.id.view_divider);

        tvStatus.setOnClickListener(statusClickListener);
        tvTask.setOnClickListener(taskClickListener);

        // With a PC peer the status text shows. With no unread tasks it also says whether online
        // push is closed: logged plus closed when the switch is ONLINE_PUSH_CLOSE, logged alone
        // otherwise.
        if (deviceInfo != null) {
            tvStatus.setVisibility(View.VISIBLE);

            if (!countCache.hasUnreadTasks()) {
                String statusOpenOfLogin = getString(R.string.multi_peer_manager_logged);

                if (SettingLogic.getInstance().getOnlinePushSwitch()
                        == UserSetDeviceCommand.ONLINE_PUSH_SWITCH.ONLINE_PUSH_CLOSE) {
                    String statusClose = getString(R.string.multi_peer_manager_closed);
                    tvStatus.setText(statusOpenOfLogin + ", " + statusClose);
                } else {
                    tvStatus.setText(statusOpenOfLogin);
                }

            } else {
                tvStatus.setText(getString(R.string.multi_peer_manager_logged));
            }
        } else {
            // Without a PC peer both the status text and the divider are hidden.
            divider.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
        }

        // The divider shows only when both parts show. For example, a peer plus 3 tasks gives a
        // visible divider and a task text formatted with 3.
        if (countCache.hasUnreadTasks()) {
            if (deviceInfo != null) {
                divider.setVisibility(View.VISIBLE);
            }

            tvTask.setVisibility(View.VISIBLE);
            String format = String.format(getString(R.string.multi_peer_and_task), countCache.getCount());
            tvTask.setText(format);
        } else {
            divider.setVisibility(View.GONE);
            tvTask.setVisibility(View.GONE);
        }

        // The header was changed in place, so the adapter is asked to redraw the row keyed 50.
        adapter.invalidateHeaderView(50);
    }

    /**
     * Logs whether a header view is held and the current header count, so it reads adapter state
     * each time.
     */
    private void logToolbarState(String state) {
        LogUtil.d(TAG, "updateOnlineStatusToolbar->" + state
                        + ", statusView=" + (headerView != null)
                        + ", headerCount=" + getHeaderCount());
    }

    /**
     * Builds the whole list in order: layout manager, optional corp notice, adapter, header, pull
     * listener, scroll, click and long-click handlers, and then the first header and task sync.
     */
    @Override
    public void onRootViewInflated(View rootView) {
        // 会话列表视图控件初始化
        conversationList = (ConversationRecyclerView) rootView.findViewById(R.id.lv_conversation);
        conversationList.setHasFixedSize(true);
        conversationLayoutManager = new LocatedLinearLayoutManager(getActivity());
        conversationList.setLayoutManager(conversationLayoutManager);
        conversationList.setVerticalScrollBarEnabled(true);

        // The corp notice is shown at inflation only when isCorpUserAuthed(false) returns true.
        if (CorpLogic.getInstance().isCorpUserAuthed(false)) {
            showCorpNotification();
        }

        // 列表适配器初始化
        TextView tipTextView = null;
        ImageView tipImageView = null;
        // The tip views come from the host listener, so setListener must have been called before
        // this point for the adapter to get them.
        if (listener != null) {
            tipTextView = listener.getTipTextView();
            tipImageView = listener.getIconView();
        }

        // ConversationLogic may hand back an adapter it already holds; a new one is built only
        // when it returns null. onDestroy gives it back with releaseAdapter.
        adapter = ConversationLogic.getInstance()
                .attachAdapter(getActivity(), tipTextView, tipImageView);

        if (adapter == null) {
            adapter = new ConversationListAdapter(getActivity(), tipTextView,
                    tipImageView);
        }

        // The adapter is linked to this list, the header is prepared, and then the adapter is
        // attached and its header observer registered.
        adapter.setRecyclerView(conversationList);

        conversationList.prepareHeader();

        conversationList.setAdapter(adapter);
        adapter.registerHeaderObserver(conversationList);

        // The fragment receives onRefresh, onRefreshIdle and onStateChanged from the list's
        // pull-to-refresh.
        conversationList.setPullRefreshListener(3, this);

        // Images pause and list updates are enabled while dragging or settling; both flip back
        // when the list goes idle.
        conversationList.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case 0:
                        ImageLoader2.getInstance().resume();
                        adapter.setListUpdateEnabled(false);
                        break;
                    case 1:
                        ImageLoader2.getInstance().pause();
                        adapter.setListUpdateEnabled(true);
                        break;
                    case 2:
                        ImageLoader2.getInstance().pause();
                        adapter.setListUpdateEnabled(true);
                        break;
                    default:
                        break;
                }
            }
        });

        // Opens the screen for the tapped conversation and then hides its unread badge locally.
        adapter.setItemClickListener(new ConversationListAdapter.ItemClickListener() {

            @Override
            public void onItemClick(Conversation conv, ConversationListAdapter.ConversationViewHolder viewHolder) {

                // The list or adapter may be gone if the click arrives after the view was torn
                // down.
                if (conversationList == null || conversationList.getAdapter() == null || conv == null) {
                    return;
                }

                long imId = conv.getImid();
                int type = conv.getType();
                int unreadNum = conv.getUnreadCount();
                int groupAppUnreadNum = conv.getGroupAppUnreadCount();
                int specialType = conv.getSpecialType();

                // Location info carries @-mention and receipt unread ids plus a time value, so the
                // chat can jump to those messages.
                MsgLocationInfo msgLocationInfo = new MsgLocationInfo();
                msgLocationInfo.setAtUnreadCount(conv.getAtUnreadCount());
                msgLocationInfo.setAtUnreadIds(conv.getAtUnreadIds());
                msgLocationInfo.setReceiptUnreadCount(conv.getReceiptUnreadCount());
                msgLocationInfo.setReceiptUnreadIds(conv.getReceiptUnreadIds());
                msgLocationInfo.setTime(conv.getsMsgId2());

                if (!TextUtils.isEmpty(conv.getExtraIds())) {
                    msgLocationInfo.setExtraIds(conv.getExtraIds());
                }

                LogUtil.I(TAG, "RECEIPT::onItemClick:: msgLocationInfo->" + msgLocationInfo);

                // specialType is checked first: 1 opens system messages and 1001 the group
                // assistant, and only other values fall through to the type switch.
                switch (specialType) {
                    case 1:
                        Intent intent = new Intent(getActivity(), SystemMessage.class);
                        startActivityIntent(intent);
                        break;
                    case 1001:
                        LogUtil.d(TAG, "ConversationListFragment::onItemClick->进入群组助手");
                        intent = new Intent(getActivity(), GroupAssistantActivity.class);
                        startActivityIntent(intent);
                        break;
                    default:
                        switch (type) {
                            case 2:
                            case 6:

                                long gid = conv.getGid();

                                // Types 2 and 6 both open Chat keyed by the group id. Type 2 also
                                // passes the group-app unread count and notifies GroupAppLogic of
                                // the entry.
                                if (type == 2) {
                                    ActivityNavigator.startActivityWithLocationAndIds(
                                            getContext(), Chat.class,
                                            "chatUserImid", gid,
                                            "chat_intent_type", 2,
                                            "chat_unread_nums", unreadNum,
                                            "group_app_unread_nums", groupAppUnreadNum,
                                            "msg_location_info", msgLocationInfo);

                                    GroupAppLogic.getInstance().onGroupChatEntered(gid);
                                } else {
                                    ActivityNavigator.startActivityWithLocationInfo(getContext(),
                                            Chat.class,
                                            "chatUserImid", gid,
                                            "chat_intent_type", 6,
                                            "chat_unread_nums", unreadNum,
                                            "msg_location_info", msgLocationInfo);
                                }

                                break;
                            // Type 7 passes only the imid and the chat type, with no unread count
                            // or location info.
                            case 7:
                                ActivityNavigator.startActivityWithLongAndIntExtras(getContext(), Chat.class,
                                        "chatUserImid", imId,
                                        "chat_intent_type", 7);

                                break;
                            default:
                                // Every other type opens Chat with intent type 1 keyed by imid.
                                ActivityNavigator.startActivityWithLocationInfo(getContext(), Chat.class,
                                        "chatUserImid", imId,
                                        "chat_intent_type",
                                        1, "chat_unread_nums",
                                        unreadNum, "msg_location_info", msgLocationInfo);

                                // A file-helper contact also reports a separate stat event.
                                if (ContactManager.getInstance().isFileHelper(imId)) {
                                    StatEventReportUtil.reportFileHelperByConv();
                                }

                                break;
                        }
                        break;
                }

                // The badge view is hidden right away, before the list refresh.
                TextView tvUnread = viewHolder.unreadCountView;

                if (tvUnread != null) {
                    tvUnread.setVisibility(View.GONE);
                }
            }
        });

        // Builds a menu from the row's pin state, unread state and special type, and acts on the
        // picked item; returns true whenever a menu is shown.
        adapter.setItemLongClickListener(new ConversationListAdapter.ItemLongClickListener() {

            @Override
            public boolean onItemLongClick(Conversation conv, ConversationListAdapter.ConversationViewHolder viewHolder) {

                if (conversationList == null || conversationList.getAdapter() == null || conv == null) {
                    return false;
                } else {
                    int type = conv.getType(); // 单、群、公众号
                    int topValue = conv.getTopValue();  // 置顶、非置顶

                    long imid = 0;
                    boolean isPublic = true;

                    // The id passed to pinning and read acks is the imid for types 1, 4 and 7 and
                    // the group id for types 2 and 6. Any other type stays at 0 and cannot be
                    // pinned.
                    switch (type) {
                        case 1:
                        case 4:
                            imid = conv.getImid();
                            break;
                        case 2:
                        case 6:
                            imid = conv.getGid();
                            break;
                        case 7:
                            imid = conv.getImid();
                            break;
                        default:
                            // 置顶模块其他会话类型暂不处理
                            isPublic = false;
                            break;
                    }

                    // The group assistant row is always pinnable and uses 1001 as its id, whatever
                    // its type.
                    if (conv.getSpecialType() == 1001) {
                        isPublic = true;
                        imid = 1001L;
                    }

                    // Built with the row's current topValue, and captured by the dialog callback
                    // for both pin items.
                    ChatTopInfo chatTopInfo = new ChatTopInfo(imid, type, topValue, 0L);

                    LongClickMenuBuilder longClickMenu = new LongClickMenuBuilder(getActivity());
                    // 置顶、取消置顶
                    if (isPublic) {
                        // A pinned row (topValue 1) offers the cancel item and an unpinned one (0)
                        // the sticky item. Any other value adds neither.
                        if (topValue == 1) {
                            longClickMenu.addCancelTopItem();
                        } else if (topValue == 0) {
                            longClickMenu.addStickyOnTopItem();
                        }
                    }

                    // 删除会话
                    longClickMenu.addRemoveConversationItem();

                    // A row with any unread, including extra unread, offers mark-as-read: the
                    // secondary item for specialType 1, none for 1001, and the normal one
                    // otherwise.
                    if (conv.getUnreadCount() + conv.getExtraUnreadCount() > 0) {
                        switch (conv.getSpecialType()) {
                            case 1:
                                longClickMenu.addReadAckSecondaryItem();
                                break;
                            case 1001:
                                break;
                            default:
                                longClickMenu.addReadAckItem();
                                break;
                        }
                    } else {
                        // A fully read row offers mark-as-unread, except system messages (1) and
                        // the group assistant (1001).
                        switch (conv.getSpecialType()) {
                            case 1:
                            case 1001:
                                break;
                            default:
                                longClickMenu.addUnreadItem();
                                break;
                        }
                    }

                    // labels and types are parallel arrays, so the dialog's clicked position picks
                    // the action type.
                    String[] labels = longClickMenu.getLabels();
                    final Integer[] types = longClickMenu.getTypes();

                    TextView tvName = viewHolder.tvName;
                    // The dialog title is the name shown in the row, or empty if the row has no
                    // name view.
                    String convName = tvName != null ? tvName.getText().toString() : "";

                    final long finalImid = imid;

                    DialogLogic.getInstance().showListDialog(getActivity(), convName, labels,
                            new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                            // Each action code maps to one call, e.g. 20 deletes through the
                            // presenter and 26 sends a read ack for finalImid and the row type.
                            // Unknown codes do nothing.
                            switch (types[position]) {
                                case 20:
                                    conversationHelper.startChatSync(conv);
                                    StatEventReportUtil.reportSingleConvDelete();
                                    break;
                                case 18:
                                    ConversationTopLogic.getInstance().addTopInBackground(chatTopInfo);
                                    break;
                                case 19:
                                    ConversationTopLogic.getInstance().addTopInBackground(chatTopInfo);
                                    break;
                                case 26:
                                    MessageReadAckManager.sendReadAck(finalImid, type);
                                    break;
                                case 30:
                                    MessageReadAckManager.sendUnreadUpdate(finalImid, type);
                                    break;
                                case 27:
                                    VerifyBoxLogic.getInstance().reportUnreadAsync();
                                    break;
                                default:

                                    break;
                            }
                        }
                    });

                }
                return true;
            }
        });

        // Marked dirty so the first refresh reaches the adapter even before onResume.
        dataDirty = true;
        adapter.setEmptyView(rootView.findViewById(R.id.no_msg));

        // The header and task count are set up once at inflation. Later changes arrive through
        // handleMessage.
        updateOnlineHeader();
        syncTasks();
    }

    /**
     * Does nothing while the task feature is disabled; otherwise only the cached count is
     * refreshed, and the header reads it later.
     */
    private void syncTasks() {
        if (TaskConfigFactory.getInstance().isEnabled()) {
            OATaskLogic.getInstance().refreshCountCache();
        }
    }

    /**
     * 更新缓存的界面数据；界面不可刷新时只刷新未读角标.
     */
    private void refreshUI() {
        // Runs on every handled event and on resume, so an unready view just logs and returns.
        if (!isViewReady()) {
            LogUtil.w(TAG, "ConvRefresh::update UI not ready.");

            return;
        }

        // The adapter resumes updates when the fragment is resumed with displayFlag 0, or when
        // data is dirty. For example, a paused fragment with dataDirty false only refreshes the
        // badge in the else branch.
        if (((resumed == true && ScreenMetrics.displayFlag == 0) || (dataDirty == true)) && adapter != null) {
            if (firstRefresh) {
                LogUtil.d(TAG, "ConvRefresh::update first refresh done.");
                LoginLogger.log(LoginLogger.LogTypeEnum.getFirstPageUI, "[End] End first page data UI refreshing");
                firstRefresh = false;
            }

            LogUtil.d(TAG, "ConvRefresh::update refresh ...");
            // Cleared before resuming, so later refreshes again depend on resumed and displayFlag.
            dataDirty = false;
            adapter.resumeUpdates();

        } else {
            // This branch also runs when the adapter is null, so the badge stays current even
            // without a list.
            openMainEntry();
        }
    }

    /**
     * 初始化缓存的界面数据
     */
    private void initUI() {
        // Same gate as refreshUI, but it pauses adapter updates and does not clear dataDirty or
        // fall back to the badge.
        if (!isViewReady()) {
            LogUtil.w(TAG, "ConvRefresh::init UI not ready.");

            return;
        }

        if ((resumed == true && ScreenMetrics.displayFlag == 0) || (dataDirty == true) ) {
            if (adapter != null) {
                if (firstRefresh) {
                    LogUtil.d(TAG, "ConvRefresh::init first refresh done.");
                    LoginLogger.log(LoginLogger.LogTypeEnum.getFirstPageUI, "[End] End first page data UI refreshing");
                    firstRefresh = false;
                }

                LogUtil.d(TAG, "ConvRefresh::init refresh ...");
                adapter.pauseUpdates();
            }
        }
    }

    /**
     * 刷新缓存的界面数据
     */
    private void notifyUI() {
        // Same gate again; when it passes, the adapter reloads its list data. Otherwise nothing
        // happens and dataDirty keeps its value.
        if (!isViewReady()) {
            LogUtil.w(TAG, "ConvRefresh::notify UI not ready.");

            return;
        }

        if ((resumed == true && ScreenMetrics.displayFlag == 0) || (dataDirty == true) ) {
            if (adapter != null) {
                if (firstRefresh) {
                    LogUtil.d(TAG, "ConvRefresh::notify first refresh done.");
                    LoginLogger.log(LoginLogger.LogTypeEnum.getFirstPageUI, "[End] End first page data UI refreshing");
                    firstRefresh = false;
                }

                LogUtil.d(TAG, "ConvRefresh::notify refresh ...");
                adapter.refreshListData();
            }
        }
    }

    /**
     * 刷新未读角标
     */
    public void openMainEntry() {
        // Delegates to RecentConversationLogic, which refreshes the unread badge number.
        chatNavigator.refreshBadgeNum();
    }

    @Override
    public ConversationListAdapter getContactAdapter() {
        return adapter;
    }

    /**
     * Holds the fragment through a weak reference, so queued UIEvent messages do not keep a
     * destroyed fragment alive.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ConversationFragment> ownerRef;

        WeakHandler(ConversationFragment ownerRef) {
            this.ownerRef = new WeakReference<ConversationFragment>(ownerRef);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // If the fragment has been collected the message is dropped.
            final ConversationFragment owner = ownerRef.get();
            if (owner != null) {
                owner.handleMessage(msg);
            }
        }
    }

    /**
     * Implemented by the host: it supplies the tip text and icon views for the adapter, and is
     * told when the pull header reaches state 1.
     */
    public interface ConversationListener {
        ImageView getIconView();

        TextView getTipTextView();

        void onHeaderReady();
    }

    /**
     * Resets InboxLocator's saved position to 0, so the next locate starts from the top.
     */
    @Override
    public void refreshUnread() {
        inboxHelper.setSavedPosition(0);
    }
}
