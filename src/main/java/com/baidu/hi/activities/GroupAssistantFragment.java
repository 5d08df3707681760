/*
 * Lists the group assistant conversations in a ConversationRecyclerView and shows a guide view
 * when the total unread count is zero or less. A weakly held UIEvent handler sorts message codes
 * into two groups: one reloads the adapter data and the other recomputes the guide visibility. The
 * unread total is computed on a pool thread and applied on the UI thread. A tap on a conversation
 * of type 2 or 6 opens Chat, and a long press offers a one-item menu handled by AppListPresenter.
 * An otto subscriber refreshes each group's app unread counts. As an AppListView it gives the
 * presenter the adapter; the presenter is attached in onCreate.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ConversationListAdapter;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.otto.AppContactsEvent;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.ui.NotificationFragment;
import com.baidu.hi.ui.main.AppListPresenter;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.ConversationRecyclerView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * 群助手会话列表
 */
public class GroupAssistantFragment extends NotificationFragment implements AppListPresenter.AppListView {

    /**
     * Assigned in onCreateView before initViews, which finds every child view through it.
     */
    private View rootView;
    ConversationRecyclerView conversationList;
    /**
     * The stub is inflated at most once; guideView keeps the inflated view from then on.
     */
    ViewStub guideStub;
    View guideView;
    private ConversationListAdapter groupAdapter;
    /**
     * Attached to this fragment in onCreate; the long-press menu hands its action to
     * startChatSync.
     */
    final AppListPresenter menuHelper = new AppListPresenter();
    
    /**
     * Registered with UIEvent in onCreate and unregistered in onDestroy.
     */
    private final Handler mUIHandler = new WeakHandler(this);

    /**
     * Holds the fragment weakly and drops messages once it has been collected.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<GroupAssistantFragment> fragmentRef;
        WeakHandler(GroupAssistantFragment fragment) {
            this.fragmentRef = new WeakReference<GroupAssistantFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final GroupAssistantFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }
    
    /**
     * The first block of codes reloads the adapter data and the second recomputes the guide;
     * unlisted codes are ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
            case 17:
            case 26:
            case 4377:
            case 12364:
            case 12371:
            case 12382:
            case 12383:
            case 12385:
            case 12391:
            case 12393:
            case 12410:
            case 36887:
            case 65536:
            case 65540:
                refreshList();
                break;
            case 37:
            case 53:
            case 4113:
            case 12380:
            case 12384:
            case 12389:
            case 12390:
            case 12394:
            case 36883:
            case 36886:
            case 131089:
            case 589825:
            case 589826:
            case 589827:
            case 589828:
                updateGuideVisibility();
                break;

            default:
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the view exists; refreshList and updateGuideVisibility do
        // nothing while the adapter or list is still null.
        UIEvent.getInstance().registerHandler(mUIHandler);
        menuHelper.attach(this);
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, hence the lint suppression above.
        rootView = inflater.inflate(
                R.layout.fragment_conversation_group_assistant, null);
        initViews();
        return rootView;
    }
    
    private void initViews() {
        guideStub = (ViewStub) rootView.findViewById(R.id.viewstub_guide);
        conversationList = (ConversationRecyclerView) rootView.findViewById(R.id.lv_conversation);
        conversationList.setHasFixedSize(true);
        conversationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        conversationList.setVerticalScrollBarEnabled(true);
        groupAdapter = new ConversationListAdapter(getActivity(), null, null, 2);
        // The adapter receives the no-message view to use as its empty view.
        groupAdapter.setEmptyView(rootView.findViewById(R.id.no_msg));
        conversationList.prepareHeader();
        conversationList.setAdapter(groupAdapter);
        // Only types 2 and 6 open Chat; for any other non-null conversation the tap just hides the
        // unread badge.
        groupAdapter.setItemClickListener(new ConversationListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Conversation conversation, ConversationListAdapter.ConversationViewHolder holder) {
                if (conversationList != null && conversationList.getAdapter() != null && conversation != null) {
                    int type = conversation.getType();
                    int unreadNums = conversation.getUnreadCount();
                    int groupAppUnread = conversation.getGroupAppUnreadCount();
                    switch (type) {
                        // For a group chat the group-app unread count is passed along too, and the
                        // group's contact unread count is cleared after launch.
                        case 2:
                            //群聊
                            long gid = conversation.getGid();
                            ActivityNavigator.startActivityWithIntExtras(
                                    getActivity(), Chat.class, 
                                    "chatUserImid", gid, 
                                    "chat_intent_type", 2, 
                                    "chat_unread_nums", unreadNums, 
                                    "group_app_unread_nums", groupAppUnread);
                            GroupAppLogic.getInstance().clearGroupContactUnread(gid);
                            break;
                        // Type 6 uses the id-extras variant and passes no group-app unread count.
                        case 6:
                            gid = conversation.getGid();
                            ActivityNavigator.startActivityWithIdExtras(getActivity(), 
                                    Chat.class, "chatUserImid", gid, 
                                    "chat_intent_type", 6, 
                                    "chat_unread_nums", unreadNums);
                            break;
                        default:
                            break;
                    }

                    // The badge is hidden at once, without waiting for the list to reload.
                    View unreadCountView = holder.unreadCountView;
                    if (unreadCountView != null) {
                        unreadCountView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The press is consumed (true) whenever the list and adapter exist; the menu holds only
        // the remove-conversation item.
        groupAdapter.setItemLongClickListener(new ConversationListAdapter.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final Conversation conversation, ConversationListAdapter.ConversationViewHolder holder) {
                boolean result = false;
                if (conversationList != null && conversationList.getAdapter() != null) {
                    String[] menuArray;
                    TextView textView;
                    String title = "";

                    LongClickMenuBuilder longClickMenuBuilder = new LongClickMenuBuilder(getActivity());
                    longClickMenuBuilder.addRemoveConversationItem();
                    menuArray = longClickMenuBuilder.getLabels();
                    // Labels and types are parallel arrays, so the tapped dialog position indexes
                    // both.
                    final Integer[] types = longClickMenuBuilder.getTypes();
                    textView = holder.tvName;
                    if (textView != null) {
                        title = textView.getText().toString();
                    }
                    DialogLogic.getInstance().showListDialog(getActivity(),
                        title, menuArray, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                            int position, long arg3) {
                        // Only menu type 20 is acted on; it is handed to the presenter.
                        switch(types[position]) {
                            case 20:
                                menuHelper.startChatSync(conversation);
                                break;
                            default:
                                break;
                        }
                    }
                });
                result = true;
                }
                return result;
            }
        });
        // Sets the first guide state once the views are built.
        updateGuideVisibility();
    }

    private void refreshList() {
        if (groupAdapter != null && conversationList != null) {
            groupAdapter.refreshListData();
        }
    }

    /**
     * Resumes adapter updates, then reads the total unread count on a pool thread and applies it
     * on the UI thread. A total of 0 or less shows the guide; a positive total hides it.
     */
    private void updateGuideVisibility() {
        if (groupAdapter != null && conversationList != null) {
            groupAdapter.resumeUpdates();
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    int totalUnread = ConversationLogic.getInstance().getTotalUnread();
                    // getActivity returns null once the fragment is detached, so a late result is
                    // discarded.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (totalUnread <= 0) {
                                    if (guideView == null) {
                                        // ViewStub.inflate works only once, which is why the
                                        // result is cached in guideView.
                                        guideView = guideStub.inflate();
                                    }
                                    if (guideView != null) {
                                        guideView.setVisibility(View.VISIBLE);
                                        // Clearing the listener makes taps on the guide do
                                        // nothing.
                                        guideView.setOnClickListener(null);
                                    }
                                } else if (null != guideView && View.GONE != guideView.getVisibility()) {
                                    guideView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (groupAdapter != null) {
            groupAdapter.getRefreshHelperData();
        }
        UIEvent.getInstance().unregisterHandler(mUIHandler);
        HiApplication.getInstance().unregisterBus(this);
    }

    @Subscribe
    public void onAppContactsEvent(AppContactsEvent event) {
        LogUtil.d("GroupAssistantFragment", "onAppContactsEvent");
        if (groupAdapter != null) {
            for (Conversation conversation : groupAdapter.getCurrentList()) {
                if (conversation.getType() == 2) {
                    GroupApp groupApp = GroupAppLogic.getInstance().getGroupApp(conversation.getGid(), Constant.GROUP_CONTACTS_APP);
                    int unreadCount = -1;
                    if (groupApp != null) {
                        unreadCount = groupApp.getUnreadCount();
                        // 设置未读的联系人数量
                        conversation.setGroupContactUnreadCount(groupApp.getGroupContactUnreadCount());
                    }
                    conversation.setGroupAppUnreadCount(unreadCount);
                    LogUtil.d("GroupAssistantFragment", "setGroupAppUnread: " + unreadCount);
                    groupAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    @Override
    public ConversationListAdapter getContactAdapter() {
        return groupAdapter;
    }

    @Override
    public void refreshUnread() {}

}
